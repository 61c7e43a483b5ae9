/*
 * Maps the same integer codes to drawables. Unlike the metro and mono sets, 4, 5, 6 and 9 each get
 * their own icon, while 2 and 8, and 3 and 11, still share one.
 */
package com.minomex.util;

import com.minomex.storagewidget.R;

import java.util.HashMap;

final class TrueIconMap extends HashMap<Integer, Integer> {
    TrueIconMap() {
        put(10, R.drawable.true_custom_32);
        put(2, R.drawable.true_android_32);
        put(8, R.drawable.true_android_32);
        put(1, R.drawable.true_cache_32);
        put(3, R.drawable.true_sd_32);
        put(11, R.drawable.true_sd_32);
        put(5, R.drawable.true_skydrive_32);
        put(4, R.drawable.true_dropbox_32);
        put(9, R.drawable.true_box_32);
        put(6, R.drawable.true_gdrive_32);
    }
}
