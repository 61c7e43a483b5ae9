/*
 * Maps integer type codes to drawable resource IDs. Several codes share one icon: 2 and 8 share
 * the android icon, 3 and 11 the sd icon, and 4, 5, 6 and 9 the cloud icon.
 */
package com.minomex.util;

import com.minomex.storagewidget.R;

import java.util.HashMap;

final class MetroIconMap extends HashMap<Integer, Integer> {
    MetroIconMap() {
        put(10, R.drawable.metro_custom_32);
        put(2, R.drawable.metro_android_32);
        put(8, R.drawable.metro_android_32);
        put(1, R.drawable.metro_loading_32);
        put(3, R.drawable.metro_sd_32);
        put(11, R.drawable.metro_sd_32);
        put(5, R.drawable.metro_cloud_32);
        put(4, R.drawable.metro_cloud_32);
        put(9, R.drawable.metro_cloud_32);
        put(6, R.drawable.metro_cloud_32);
    }
}
