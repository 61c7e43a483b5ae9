// Stand-in for the Live SDK's LiveConnectSession: holds the access token.
package com.microsoft.live;

public class LiveConnectSession {
    private final String accessToken;

    public LiveConnectSession(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
