/*
 * Raises an alarm for the Awoker whose id arrives in the aid extra, and finishes at once unless
 * that record exists and is on. Otherwise it wakes the screen, vibrates, loops the default ring
 * and shows a non-cancelable dialog with the msg extra and a 查看 button. stopAwoke ends the
 * vibration and playback, switches the record off and flushes it, and onDestroy releases the wake
 * lock, vibrator and player.
 */
package com.norsato.zhongyun.ui;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.Ring;
import com.norsato.ui.myview.MessageDialog;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.system.Awoker;
import com.norsato.zhongyun.ticket.KyOrder;

import java.io.File;

public class AwokeActivity extends FragmentBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alarmId = CacheUtils.toString(getIntent().getStringExtra("aid"));
		awoker = (Awoker) serviceContainer
				.getEntityStore(Awoker.class).find(alarmId);
		if (awoker == null || !awoker.isStateOn()) {
			finish();
		} else {
			awoker.getType();
			order = (KyOrder) serviceContainer.findEntity(awoker.getTitle());
			String msg = getIntent().getStringExtra("msg");
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken, and the lock has no
			// timeout, so it is held until onDestroy releases it.
			wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "SimpleTimer");
			wakeLock.acquire();
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// The first value is a delay and the following values alternate on and off. With
			// repeat index 1, the vibrator waits 300 ms once, then loops 100 ms on, 300 ms off,
			// 100 ms on, 300 ms off until it is cancelled.
			vibrator.vibrate(vibratePattern, 1);

			Ring ring = AppUtil.getDefaultRing(this);
			try {
				player = new MediaPlayer();
				// A ring with no path, or whose file is missing or unreadable, falls back to the
				// bundled beep.
				if (ring.path == null || !new File(ring.path).canRead()) {
					AssetFileDescriptor fileDescriptor = getResources()
							.openRawResourceFd(R.raw.beep);
					player.setDataSource(fileDescriptor.getFileDescriptor(),
							fileDescriptor.getStartOffset(),
							fileDescriptor.getLength());
				} else {
					player.setDataSource(ring.path);
				}
				player.prepare();
				player.setScreenOnWhilePlaying(true);
				player.setLooping(true);
				player.start();
			} catch (Exception exception) {
			}

			MessageDialog messageDialog = new MessageDialog(this, "坐车助手提示",
					msg);
			messageDialog.setPositiveText("查看");
			messageDialog.setPositiveListener(new AwokeConfirmListener(this));
			messageDialog
					.setNegativeListener(null);
			messageDialog.setCancelable(false);
			messageDialog.setCanceledOnTouchOutside(false);
			messageDialog.show();
		}
	}

	/**
	 * 停止震动和铃声，并关闭提醒
	 */
	static void stopAwoke(AwokeActivity activity) {
		activity.vibrator.cancel();
		activity.player.stop();
		if (activity.awoker != null) {
			activity.awoker.setStateFlag(false);
			activity.awoker.markChanged();
			activity.awoker.flush();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When onCreate finished early, all three fields are still null, so these guards skip
		// them.
		if (wakeLock != null) {
			wakeLock.release();
		}
		// Destroyed while ringing, or after the alarm was stopped: the vibration and the player
		// end with the screen.
		if (vibrator != null) {
			vibrator.cancel();
		}
		if (player != null) {
			player.release();
		}

	}

	long vibratePattern[] = new long[] { 300L, 100L, 300L, 100L, 300L };

	private PowerManager powerManager;

	private PowerManager.WakeLock wakeLock;

	Vibrator vibrator;

	MediaPlayer player;

	Awoker awoker;

	KyOrder order;

	private String alarmId;

}
