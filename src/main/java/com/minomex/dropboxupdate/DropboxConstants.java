package com.minomex.dropboxupdate;

import com.dropbox.client2.b.n;

public class DropboxConstants {
    /**
     * The APP_FOLDER access type is kept in one shared constant.
     */
    public final static n accessType = n.APP_FOLDER;
}
