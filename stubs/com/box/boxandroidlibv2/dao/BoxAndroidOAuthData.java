// Stand-in for Box's Android OAuth data (com.box.boxandroidlibv2.dao.BoxAndroidOAuthData).
package com.box.boxandroidlibv2.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.box.boxandroidlibv2.jsonparsing.AndroidBoxResourceHub;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.jsonparsing.BoxJSONParser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/** Parcelable's getStability() is not part of the JSON. */
@JsonIgnoreProperties({"stability"})
public class BoxAndroidOAuthData extends BoxOAuthToken implements Parcelable {

    /** Used by Jackson when parsing. */
    public BoxAndroidOAuthData() {
        super();
    }

    /** Keys are BoxOAuthToken's FIELD_* names. */
    public BoxAndroidOAuthData(Map<String, Object> map) {
        super(map);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The data travels as its Box JSON. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new BoxJSONParser(new AndroidBoxResourceHub())
                .convertBoxObjectToJSONStringQuietly(this));
    }

    public static final Parcelable.Creator<BoxAndroidOAuthData> CREATOR =
            new Parcelable.Creator<BoxAndroidOAuthData>() {
                @Override
                public BoxAndroidOAuthData createFromParcel(Parcel source) {
                    String json = source.readString();
                    if (json == null) {
                        return new BoxAndroidOAuthData();
                    }
                    return new BoxJSONParser(new AndroidBoxResourceHub())
                            .parseIntoBoxObjectQuietly(json, BoxAndroidOAuthData.class);
                }

                @Override
                public BoxAndroidOAuthData[] newArray(int size) {
                    return new BoxAndroidOAuthData[size];
                }
            };
}
