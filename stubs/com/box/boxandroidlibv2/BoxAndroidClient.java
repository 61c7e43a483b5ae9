// Stand-in for Box's Android client (com.box.boxandroidlibv2.BoxAndroidClient), on the real Box Java SDK.
package com.box.boxandroidlibv2;

import com.box.boxandroidlibv2.jsonparsing.AndroidBoxResourceHub;
import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;

public class BoxAndroidClient extends BoxClient {

    public BoxAndroidClient(String clientId, String clientSecret, IBoxResourceHub hub,
            IBoxJSONParser parser, IBoxConfig config) {
        super(clientId, clientSecret, hub, parser, config);
    }

    /** Used when no hub is given, so refreshed OAuth data is parsed as BoxAndroidOAuthData. */
    @Override
    protected IBoxResourceHub createResourceHub() {
        return new AndroidBoxResourceHub();
    }
}
