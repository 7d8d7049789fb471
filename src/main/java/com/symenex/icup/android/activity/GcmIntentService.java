/*
 * Turns incoming Google Cloud Messaging data messages into system notifications. onHandleIntent
 * runs on the IntentService worker thread. It posts a notification only for a non-empty data
 * message, then releases the wake lock taken by the WakefulBroadcastReceiver that started it.
 * sendNotification reads the text and two booking fields from the payload and picks the tap target
 * by whether the root of the foreground task is MainActivity: DetailsPrenotaActivity with action
 * OPENPDF if it is, otherwise MainActivity. notification_id is used both as the PendingIntent
 * request code and as the id passed to notify.
 */
package com.symenex.icup.android.activity;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.symenex.icup.android.multi.R;

import java.util.List;
import java.util.Random;

public class GcmIntentService extends IntentService {
    /**
     * Drawn once per service instance in 0..999, and each notification this instance posts uses
     * it, so a later one replaces the earlier one instead of adding a new entry.
     */
    public int notification_id = new Random().nextInt(1000);
	NotificationCompat.Builder builder;
	public static final String TAG ="ICUP LOG";
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Any other message type, or an empty payload, posts nothing, but the wake lock is
            // still released below in every case.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // Post notification of received message.
				sendNotification(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
	/**
	 * Reads the payload keys msg (the shown text), ccup and nump. A missing key gives null, which
	 * string concatenation turns into "Numero: null" in the subtext.
	 */
	private void sendNotification(Bundle msg) {
		Intent startApp;
		Boolean bAppAttiva = false;
		NotificationCompat.Builder mBuilder;
		String testomsg = msg.getString("msg");
		String ccup = msg.getString("ccup");
		String nump = msg.getString("nump");

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// The tap target depends on whether the current foreground task was started from
		// MainActivity. Newer systems list only the app's own tasks, so the list may be empty.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		ActivityManager.RunningTaskInfo task = tasks.isEmpty() ? null : tasks.get(0); // current task
		ComponentName rootActivity = task == null ? null : task.baseActivity;
		// The match is against the fully qualified class name as a string, so moving or renaming
		// MainActivity sends every tap down the else branch.
		if (rootActivity != null && rootActivity.getClassName().contentEquals("com.symenex.icup.android.activity.MainActivity"))
			bAppAttiva = true;

		if (bAppAttiva) {
			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent myIntent = new Intent(this, DetailsPrenotaActivity.class);
			myIntent.addCategory(Intent.CATEGORY_DEFAULT);
			myIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// DetailsPrenotaActivity checks for this action and, when it finds it, forwards the
			// booking instead of staying open.
			myIntent.setAction("OPENPDF");
			myIntent.putExtra("NUMPRENOTAZIONE",nump);
			myIntent.putExtra("CODENTE",ccup);
			// The request code is the notification id, so each notification keeps a PendingIntent
			// of its own, and one that replaces it (same id) also updates its extras.
			PendingIntent contentIntent = PendingIntent.getActivity(this, notification_id,
					myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Auto-cancel is off, so tapping leaves the notification in the shade; sound, lights
			// and vibration use the system defaults.
			mBuilder = new NotificationCompat.Builder(this)
					.setAutoCancel(false)
					.setSubText("Numero: " + nump)
					.setTicker(testomsg)
					.setSmallIcon(R.drawable.sigma)
					.setContentTitle("Prenotazione ICUP")
					.setStyle(new NotificationCompat.BigTextStyle().bigText(testomsg))
					.setContentInfo(testomsg)
					.setDefaults(
							Notification.DEFAULT_SOUND
									| Notification.DEFAULT_LIGHTS
									| Notification.DEFAULT_VIBRATE)
					.setContentText(testomsg);
			mBuilder.setContentIntent(contentIntent);
		}
		else {

			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);

			startApp = new Intent(this, MainActivity.class);
			startApp.putExtra("NUMPRENOTAZIONE",nump);
			startApp.putExtra("CODENTE",ccup) ;
			// As above: one PendingIntent per notification id, updated with the newest extras.
			PendingIntent contentIntent = PendingIntent.getActivity(this, notification_id, startApp,
					PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder = new NotificationCompat.Builder(this)
					.setAutoCancel(false)
					.setSubText("Numero: " + nump)
					.setTicker(testomsg)
					.setSmallIcon(R.drawable.sigma)
					.setContentTitle("Prenotazione ICUP")
					.setStyle(new NotificationCompat.BigTextStyle().bigText(testomsg))
					.setContentInfo(testomsg)
					.setDefaults(
							Notification.DEFAULT_SOUND
									| Notification.DEFAULT_LIGHTS
									| Notification.DEFAULT_VIBRATE)
					.setContentText(testomsg);
			mBuilder.setContentIntent(contentIntent);

		}

		// Posting with an id that is already showing replaces that notification in place.
		mNotificationManager.notify(notification_id, mBuilder.build());
	}	
}
