/*
 * Background service that polls PushFetchService on a single scheduler thread and posts each
 * returned message as a notification. The first poll runs one interval after onCreate. Each run
 * then reschedules itself with the timeInterval of the last message, or keeps the previous
 * interval when the list is null or empty.
 */
package com.lormebex.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lormebex.sdk.bean.PushMessage;
import com.lormebex.sdk.service.PushFetchService;
import com.lormebex.sdk.utils.NotificationBuilder;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushService extends Service {
	
	private NotificationManager nm;
	
	private ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Starts at 15 minutes, 900000 ms.
	 */
	private long timeInterval = 15*60*1000;
	TimerTask pushTask = new TimerTask() {
		@Override
		public void run() {
			PushFetchService service = new PushFetchService(PushService.this.getApplicationContext());
			List<PushMessage> list = service.getData();
			if (list != null) {
				NotificationBuilder builder = new NotificationBuilder();
				for(PushMessage m : list) {
					// Each message overwrites the interval, so the last message in the list sets
					// the delay before the next poll.
					timeInterval = m.timeInterval;
					Notification notification = builder.build(PushService.this.getApplicationContext(), m);
					if (notification == null) {
						continue;
					} else {
						try {
							// The notification id is the message id plus one, so posting the same
							// id again replaces the earlier notification; the message id is then
							// recorded in preferences.
							nm.notify(m.id+1,notification);
							GumpPreference.getPreference(PushService.this.getApplicationContext()).updatePushIds(""+m.id);

						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				
				}
			}
			ses.schedule(this, timeInterval, TimeUnit.MILLISECONDS);
		}
		
	};

	@Override
	public void onCreate() {
		super.onCreate();

		//Notify the first alarm
		ses.schedule(pushTask, timeInterval, TimeUnit.MILLISECONDS);
		
		nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdownNow also ends the self-rescheduling loop, since later schedule calls cannot run
		// on a stopped executor.
		ses.shutdownNow();
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

}
