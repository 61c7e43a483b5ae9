package com.minomex.skydrive;

/**
 * Scopes passed to the auth client when BetterStorageApplication re-establishes a OneDrive
 * session.
 */
public final class SkydriveScopes {
    public static final String[] SCOPES = {
            "wl.signin", "wl.offline_access", "wl.skydrive"
    };
}
