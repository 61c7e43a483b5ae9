/*
 * Whenever the Box library reports a token refresh, the new OAuth data is saved through the
 * configure screen.
 */
package com.minomex.storagewidget;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.authorization.OAuthRefreshListener;
import com.box.boxjavalibv2.dao.IAuthData;

class OAuthRefreshHandler implements OAuthRefreshListener
{
    final WidgetConfigure configure;

    OAuthRefreshHandler(WidgetConfigure configure)
    {
        this.configure = configure;
    }

    @Override
    public void onRefresh(IAuthData oauth)
    {
        // The library is expected to pass BoxAndroidOAuthData here; any other IAuthData type fails
        // the cast.
        this.configure.storeBoxData((BoxAndroidOAuthData) oauth);
    }
}
