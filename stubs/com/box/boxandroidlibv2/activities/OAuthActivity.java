// Stand-in for Box's sign-in activity (com.box.boxandroidlibv2.activities.OAuthActivity); no real sign-in.
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxOAuthToken;

import java.util.HashMap;
import java.util.Map;

public class OAuthActivity extends Activity {

    public static final String STAND_IN_TOKEN = "box-stand-in-token";
    public static final String STAND_IN_REFRESH_TOKEN = "box-stand-in-refresh-token";

    /** Sign-in is not rebuilt: the client id and secret aren't used. */
    public static Intent createOAuthActivityIntent(Context context, String clientId,
            String clientSecret, boolean allowShowRedirect) {
        return new Intent(context, OAuthActivity.class);
    }

    /** Answers at once with fixed stand-in OAuth data. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(BoxOAuthToken.FIELD_ACCESS_TOKEN, STAND_IN_TOKEN);
        map.put(BoxOAuthToken.FIELD_REFRESH_TOKEN, STAND_IN_REFRESH_TOKEN);
        map.put(BoxOAuthToken.FIELD_TOKEN_TYPE, "bearer");
        // The 3600-second expiry is fixed too, whereas the real activity passes on whatever expiry
        // Box's token response gives.
        map.put(BoxOAuthToken.FIELD_EXPIRES_IN, Integer.valueOf(3600));
        Intent result = new Intent();
        result.putExtra("boxAndroidClient_oauth", new BoxAndroidOAuthData(map));
        setResult(RESULT_OK, result);
        finish();
    }
}
