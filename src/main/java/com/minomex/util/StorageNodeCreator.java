/*
 * Parcelable creator that rebuilds a StorageNode through its Parcel constructor and allocates
 * typed arrays of the requested size for unparcelling.
 */
package com.minomex.util;

import android.os.Parcel;
import android.os.Parcelable;

final class StorageNodeCreator implements Parcelable.Creator<StorageNode> {
    @Override
    public StorageNode createFromParcel(Parcel in) {
        return new StorageNode(in);
    }

    @Override
    public StorageNode[] newArray(int size) {
        return new StorageNode[size];
    }
}
