/*
 * Holds client ID and secret getters for several cloud services, and each getter builds its value
 * through deFrost. deFrost Base64-decodes the first and third parts, strips every "=" from the
 * middle part, joins the three pieces and Base64-decodes the joined text once more.
 */
package com.minomex.util;

import android.util.Base64;

// Stores account info (ID & Secret) for the various cloud services

public class CloudCredentials {

    public static String deFrost(String part1, String part2, String part3) {
        String result = "";

        try {
            String step1 = new String(Base64.decode(part1, 0));
            String step2 = part2.replace("=", "");
            String step3 = new String(Base64.decode(part3, 0));
            String step4 = step1 + step2 + step3;
            byte[] step5 = Base64.decode(step4, 0);
            result = new String(step5);
        } catch (Exception e) {

        }

        // Any decoding failure is swallowed and leaves the empty result, so callers get a blank
        // string instead of an exception.
        return result;
    }

    // Dropbox
    public static String getDropboxId() {
        return deFrost("", "", "");
    }

    public static String getDropboxSecret() {
        return deFrost("", "", "");
    }

    // Live
    public static String getLiveId() {
        return deFrost("", "", "");
    }

    // BOX
    public static String getBoxId() {
        return deFrost("", "", "");
    }

    public static String getBoxSecret() {
        return deFrost("", "", "");
    }

}
