/*
 * Background loop for AwokeService: until the service is destroyed it scans for a syncable user
 * unless an immediate update is pending, then waits 600000 ms, which is ten minutes.
 */
package com.norsato.zhongyun.ui.background;

final class ScanThread extends Thread {
	
	final AwokeService service;

	ScanThread(AwokeService service, String threadName) {
		super(threadName);
		this.service = service;
	}

	@Override
	public final void run() {
		while (!service.destroyed) {
			if (service.isUserSyncable()) {
				try {
					if (!service.updating) {
						service.scanOrders();
					}
				} catch (Exception e) {
					service.updating = false;
				}
			}
			synchronized (this) {
				try {
					wait(600000L);
				} catch (InterruptedException e) {
					// 失去等待，继续循环
				}
			}
		}
	}
}
