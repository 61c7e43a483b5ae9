// Stand-in for Dropbox's AndroidAuthSession: sign-in is not rebuilt; startAuthentication completes at once with a fixed token pair.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session.AccessType;

public class AndroidAuthSession extends AbstractSession {
    public static final String STAND_IN_TOKEN = "dropbox-stand-in-token";

    private static final String STAND_IN_SECRET = "dropbox-stand-in-secret";

    private AccessTokenPair pending;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        super(appKeyPair, type);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type,
            AccessTokenPair accessTokenPair) {
        super(appKeyPair, type, accessTokenPair);
    }

    /** Marks a sign-in as done at once; no activity is started. */
    public void startAuthentication(Context context) {
        pending = new AccessTokenPair(STAND_IN_TOKEN, STAND_IN_SECRET);
    }

    public boolean authenticationSuccessful() {
        return pending != null;
    }

    public void finishAuthentication() {
        if (pending == null) {
            throw new IllegalStateException("No Dropbox authentication is pending.");
        }
        setAccessTokenPair(pending);
        pending = null;
    }
}
