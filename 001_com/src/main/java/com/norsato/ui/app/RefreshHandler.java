/*
 * Runs header changes posted for a RefreshListView on its Handler thread, setting the header's top
 * margin from arg2 on each of the three message codes.
 */
package com.norsato.ui.app;

import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

final class RefreshHandler extends Handler {
	
	final RefreshListView refreshList;

	RefreshHandler(RefreshListView refreshList) {
		this.refreshList = refreshList;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			refreshList.headerParams.topMargin = msg.arg2;
			refreshList.headerView.setLayoutParams(refreshList.headerParams);
			break;
		case 2:
			refreshList.headerParams.topMargin = msg.arg2;
			refreshList.headerView.setLayoutParams(refreshList.headerParams);
			// arg1 == 1 marks a refresh request; the header is updated only when a listener is
			// registered.
			if (msg.arg1 == 1 && refreshList.refreshListener != null) {
				refreshList.updateHeader();
				RefreshListView.OnRefreshListener listener = refreshList.refreshListener;
				ListView listView = refreshList.listView;
			}
			break;
		case 3:
			// Unlike code 2, the header is updated before the margin changes and without checking
			// arg1.
			refreshList.updateHeader();
			refreshList.headerParams.topMargin = msg.arg2;
			refreshList.headerView.setLayoutParams(refreshList.headerParams);
			if (msg.arg1 == 1 && refreshList.refreshListener != null) {
				RefreshListView.OnRefreshListener listener = refreshList.refreshListener;
				ListView listView = refreshList.listView;
			}
			break;
		}
	}
}
