// Stand-in for the Live SDK's LiveAuthClient: sign-in is not rebuilt; login connects at once with a fixed token.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class LiveAuthClient {
    public static final String STAND_IN_TOKEN = "onedrive-stand-in-token";

    private static final String PREFS_NAME = "live_stand_in";
    private static final String KEY_LOGGED_IN = "logged_in";

    private final Context context;

    public LiveAuthClient(Context context, String clientId) {
        this.context = context;
    }

    /** Reports CONNECTED after a login that no logout followed, else NOT_CONNECTED. */
    public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
        if (prefs().getBoolean(KEY_LOGGED_IN, false)) {
            listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(STAND_IN_TOKEN), null);
        } else {
            listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
        }
    }

    /** Connects at once, without any sign-in screen, and remembers the login. */
    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        prefs().edit().putBoolean(KEY_LOGGED_IN, true).commit();
        listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(STAND_IN_TOKEN), null);
    }

    public void logout(LiveAuthListener listener) {
        prefs().edit().remove(KEY_LOGGED_IN).commit();
        listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
