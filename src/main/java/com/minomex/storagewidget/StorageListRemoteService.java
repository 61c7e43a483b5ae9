/*
 * Supplies the widget's collection views, creating a new StorageRemoteViewsFactory from each
 * received intent.
 */
package com.minomex.storagewidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class StorageListRemoteService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StorageRemoteViewsFactory(this, intent);
	}
}
