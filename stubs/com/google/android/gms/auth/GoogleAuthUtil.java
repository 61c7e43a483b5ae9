// Stand-in for Play services' GoogleAuthUtil, as google-api-client-android's GoogleAccountCredential calls it.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** Sign-in is not rebuilt: every account gets the token "drive-" + accountName. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        return "drive-" + accountName;
    }

    /** Does nothing: the stand-in tokens never change. */
    public static void invalidateToken(Context context, String token) {
    }
}
