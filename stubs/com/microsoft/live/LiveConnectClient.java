// Stand-in for the Live SDK's LiveConnectClient: GETs https://apis.live.net/v5.0/<path> with the session's token.
package com.microsoft.live;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Only a blocking get is offered here; the Live SDK's client also has post, put, delete, copy,
 * move, upload and download, plus async forms that report through listeners.
 */
public class LiveConnectClient {
    private static final String API_ROOT = "https://apis.live.net/v5.0/";

    private final LiveConnectSession session;

    public LiveConnectClient(LiveConnectSession session) {
        this.session = session;
    }

    /** An error object the server sends (with a 4xx status) is returned as the result. */
    public LiveOperation get(String path) throws LiveOperationException {
        String separator = path.indexOf('?') < 0 ? "?" : "&";
        String url = API_ROOT + path + separator + "access_token="
                + URLEncoder.encode(session.getAccessToken(), StandardCharsets.UTF_8);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                int status = connection.getResponseCode();
                InputStream in = status >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                if (in == null) {
                    throw new LiveOperationException("Empty response, HTTP " + status, null);
                }
                return new LiveOperation(new JSONObject(readAll(in)));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new LiveOperationException("Request to " + path + " failed: " + e.getMessage(), e);
        } catch (JSONException e) {
            throw new LiveOperationException("Bad JSON from " + path + ": " + e.getMessage(), e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
