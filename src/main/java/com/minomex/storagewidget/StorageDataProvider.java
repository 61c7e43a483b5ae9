/*
 * Builds a cursor of storage rows for a widget from four sources: partitions found by
 * StorageScanner.runDf, custom folders named in the selection arguments, the Dropbox, OneDrive and
 * Box accounts, and every Drive account. A row is kept only if its filter key is in the
 * comma-separated selection. update only notifies observers of CONTENT_URI, and the other write
 * methods change nothing.
 */
package com.minomex.storagewidget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.minomex.util.StorageNode;
import com.minomex.util.StorageScanner;
import com.minomex.util.WidgetSettings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Lists the storage rows for a widget. The selection is WidgetSettings.toFilterString and the
 * selection arguments are the custom "name:path" entries.
 */
public class StorageDataProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.minomex.storagewidget.provider/storage");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null selection gives an empty filter, so the cursor has its columns but no rows. Keys
        // are not trimmed: "sd,dropbox" yields {"sd", "dropbox"}, but "sd, dropbox" yields "
        // dropbox", which matches no key.
        Set<String> filter = new HashSet<String>(Arrays.asList(selection == null ? new String[0] : selection.split(",")));
        // Column order must match the arrays built in addRow and for custom rows.
        MatrixCursor cursor = new MatrixCursor(new String[] { "name", "path", "size", "free", "type" });

        for (StorageNode node : StorageScanner.runDf(getContext())) {
            addRow(cursor, filter, node, StorageNode.typeToString(node.getType()));
        }
        if (selectionArgs != null) {
            for (String entry : selectionArgs) {
                // The limit of 2 splits only at the first colon, so "Music:/sdcard/a:b" gives name
                // "Music" and path "/sdcard/a:b". An entry without a colon is skipped.
                String[] parts = entry.split(":", 2);
                if (parts.length == 2) {
                    StorageNode node = StorageScanner.getStorageNode(parts[1].trim());
                    // Custom rows are typed 10 and named from the entry, not from the node's
                    // derived type or name. They need "custom" in the filter, and an unresolved
                    // path returns null and is skipped.
                    if (node != null && filter.contains(StorageNode.typeToString(10))) {
                        cursor.addRow(new Object[] { parts[0].trim(), node.getPath(), node.getSize(), node.getFree(), 10 });
                    }
                }
            }
        }
        // Each loader may return null, and those entries are skipped below.
        StorageNode[] cloud = { WidgetSettings.loadDropboxInfo(getContext()),
                WidgetSettings.loadSkydriveInfo(getContext()), WidgetSettings.loadBoxInfo(getContext()) };
        for (StorageNode node : cloud) {
            if (node != null) {
                addRow(cursor, filter, node, StorageNode.typeToString(node.getType()));
            }
        }
        for (StorageNode node : WidgetSettings.loadDriveInfo(getContext())) {
            // Each Drive account is keyed by type name plus path, so a node with path "x" appears
            // only if "drive:x" is in the selection; plain "drive" matches none.
            addRow(cursor, filter, node, StorageNode.typeToString(6) + ":" + node.getPath());
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, Set<String> filter, StorageNode node, String key) {
        if (filter.contains(key)) {
            // The type column is the node's own derived type, unlike custom rows, which always
            // report 10.
            cursor.addRow(new Object[] { node.getName(), node.getPath(), node.getSize(), node.getFree(), node.getType() });
        }
    }

    /** Tells whoever watches CONTENT_URI that the storage data changed. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // This fires for any uri and values, and the 0 reports that no row was changed.
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
