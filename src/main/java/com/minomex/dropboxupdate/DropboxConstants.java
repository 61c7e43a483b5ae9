/*
 * Holds the Dropbox access type, fixed to the app-folder scope.
 */
package com.minomex.dropboxupdate;

import com.dropbox.client2.session.Session.AccessType;

public class DropboxConstants {
    public final static AccessType accessType = AccessType.APP_FOLDER;
}
