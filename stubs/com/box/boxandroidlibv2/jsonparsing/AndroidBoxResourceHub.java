// Stand-in for Box's Android resource hub (com.box.boxandroidlibv2.jsonparsing.AndroidBoxResourceHub).
package com.box.boxandroidlibv2.jsonparsing;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxResourceType;
import com.box.boxjavalibv2.dao.IBoxType;
import com.box.boxjavalibv2.jsonparsing.BoxResourceHub;

/** BoxResourceHub's own methods use the raw Class type, hence the suppression. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class AndroidBoxResourceHub extends BoxResourceHub {

    /** Maps the OAuth type to BoxAndroidOAuthData; every other type as BoxResourceHub does. */
    @Override
    protected Class getObjectClassGivenConcreteIBoxType(IBoxType type) {
        if (type == BoxResourceType.OAUTH_DATA) {
            return BoxAndroidOAuthData.class;
        }
        return super.getObjectClassGivenConcreteIBoxType(type);
    }
}
