/*
 * Runs the RefreshListView header step chosen by its scrollAction field; values other than 1, 2
 * and 3 do nothing.
 */
package com.norsato.ui.app;

final class RefreshRunnable implements Runnable {
	
	final RefreshListView refreshList;

	RefreshRunnable(RefreshListView refreshList) {
		this.refreshList = refreshList;
	}

	@Override
	public final void run() {
		switch (refreshList.scrollAction) {
		case 1:
			refreshList.hideHeader();
			break;
		case 2:
			refreshList.expandHeaderToRefresh();
			break;
		case 3:
			refreshList.shrinkHeaderToRefresh();
			break;
		}
	}
}
