/*
 * Maps the same integer codes as the metro set to mono drawables. Here 4, 5 and 9 share the cloud
 * icon, while 6 gets mono_gdrive_32 and 1 gets a clock icon.
 */
package com.minomex.util;

import com.minomex.storagewidget.R;

import java.util.HashMap;

final class MonoIconMap extends HashMap<Integer, Integer> {
    MonoIconMap() {
        put(10, R.drawable.mono_custom_32);
        put(2, R.drawable.mono_android_32);
        put(8, R.drawable.mono_android_32);
        put(1, R.drawable.mono_clock_32);
        put(3, R.drawable.mono_sd_32);
        put(11, R.drawable.mono_sd_32);
        put(5, R.drawable.mono_cloud_32);
        put(4, R.drawable.mono_cloud_32);
        put(9, R.drawable.mono_cloud_32);
        put(6, R.drawable.mono_gdrive_32);
    }
}
