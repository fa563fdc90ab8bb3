/*
 * Keeps reminder alarms in step with the user's upcoming orders. A ScanThread started on the first
 * onStartCommand rescans periodically, and a start intent carrying "updaterightnow" runs an
 * immediate ScanTask. While that task is pending, the updating flag makes the thread skip its
 * scan, and scanOrders is synchronized so two scans never overlap. Each scan either schedules a
 * new alarm or matches an existing alarm's on/off state to the global switch.
 */
package com.norsato.zhongyun.ui.background;

import android.content.Intent;
import android.os.IBinder;

import com.norsato.ui.app.AppUtil;
import com.norsato.zhongyun.system.Awoker;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.ticket.OrderRepository;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 定时扫描行程，创建提醒
 */
public class AwokeService extends BaseService {

	private AwokeService.ScanTask updateTask;
	private OrderRepository orderRepository;
	/**
	 * Read again from systemFacade on each scan and passed to scheduleAwoke.
	 */
	private int advanceHours;
	private Thread scanThread;
	/**
	 * This flag is separate from BaseService's private one; ScanThread polls it to end its loop.
	 */
	boolean destroyed;
	/**
	 * Set by an immediate-update start and cleared when a scan ends or fails, or when there is no
	 * user; while it is true ScanThread skips its own scan.
	 */
	boolean updating;

	@Override
	public IBinder onBind(Intent intent) {
		setForeground(true);
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			updating = intent.getBooleanExtra("updaterightnow", false);
			if (updating) {
				updateTask = new AwokeService.ScanTask();
				updateTask.execute();
			}
		}
	}

	final synchronized void scanOrders() {

		// The global reminder switch is read once per scan and applied to every order's awoker.
		boolean isAwokeOn = AppUtil.isAwokeEnabled(this);
		advanceHours = systemFacade.getAdvanceHours();
		orderRepository = (OrderRepository) container.getComponent(OrderRepository.class);
		List orders = orderRepository.listUpcomingOrders();
		if (orders == null) {
			orders = Collections.emptyList();
		}
		Iterator iterator = orders.iterator();
		KyOrder order;
		Awoker awoker;
		while (iterator.hasNext()) {
			order = (KyOrder) iterator.next();
			// Awokers are looked up by the order key's bare id; a missing one is created from the
			// order with the current switch state.
			awoker = (Awoker) container
					.getEntityStore(Awoker.class)
					.find(order.getKey().getBareId());
			if (awoker == null) {
				awoker = systemFacade.createAwoker(order, isAwokeOn);
			}
			if (!awoker.isFlag()) {
				// Once its alarm is set, the awoker is flagged, so later scans only sync its state.
				if (AppUtil.scheduleAwoke(awoker, appContext, advanceHours, order)) {
					awoker.markFlag();
					awoker.refreshTimestamp();
				}
			} else {
				// A flagged awoker gets a new state and timestamp only when its state differs from
				// the switch.
				if (awoker.isStateOn() != isAwokeOn) {
					awoker.setStateFlag(isAwokeOn);
					awoker.refreshTimestamp();
				}
			}
		}
		// Reached only on normal completion; when an exception is thrown, the caller's catch
		// clears the flag instead.
		updating = false;
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Starts one scan thread per service instance, however many start commands arrive.
		if (this.scanThread == null) {
			this.scanThread = new ScanThread(this, "ScanThread");
			this.scanThread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ScanTask extends BaseAsyncTask {

		@Override
		protected final Object doInBackground(Object... params) {
			// runScan returns null, so BaseAsyncTask.onPostExecute stops at its null check.
			return runScan();
		}

		private Boolean runScan() {
			if (isUserSyncable()) {
				try {
					scanOrders();
				} catch (Exception e) {
					updating = false;
				}
			} else {
				// With no user to scan for, updating is cleared too, so ScanThread scans after a login.
				updating = false;
			}
			return null;
		}
	}
}
