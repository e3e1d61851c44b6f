/*
 * Runs as a short-lived started service: a launch intent submits one notifications request, and
 * the request callbacks process the reply and stop the service. mrequestNotifications marks a
 * request in flight; it is cleared before processing or on error, and cancelled in onDestroy.
 */
package com.telsatia.lib.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.model.NotificationObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the latest notifications from the server, posts the ones newer than the last seen
 * notification time to the status bar, stores the newest time and stops itself.
 */
public class YGNotificationService extends Service implements WSRequest.IWSRequestCallback {
	private static final String ACTION_LAUNCH =
			"com.telsatia.lib.service.YGNotificationService.intent.action.Launch";
	
	private static final String CHANNEL_ID = "yg_notifications";
	private static final String CHANNEL_NAME = "Notifications";
	
	private WSRequest mrequestNotifications = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any other start, including a null intent, stops the service only if no request is
		// pending, so a running request is not cut off.
		if(intent != null && ACTION_LAUNCH.equals(intent.getAction())) {
			if(!loadNotificationsFromServer()) {
				stopSelf();
			}
		} else if(mrequestNotifications == null) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		if(mrequestNotifications != null) {
			mrequestNotifications.cancel();
			mrequestNotifications = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Only one request is in flight at a time. Returns false when no request could be submitted.
	 */
	private boolean loadNotificationsFromServer() {
		// Returning true keeps onStartCommand from stopping the service that the pending request
		// still needs.
		if(mrequestNotifications != null) {
			return true;
		}
		
		YGApplication app = (YGApplication)getApplication();
		WSRequestFactory requestFactory = app.getRequestFactory();
		if(requestFactory == null) {
			return false;
		}
		
		mrequestNotifications = requestFactory.createRequestGetNotifications(this);
		if(mrequestNotifications == null) {
			return false;
		}
		mrequestNotifications.submit();
		return true;
	}
	
	private void onNotificationsLoadedFromServer(WSRequest request) {
		Object result = request.getResult();
		if(result instanceof JSONArray) {
			JSONArray notifications = (JSONArray)result;
			
			YGApplication app = (YGApplication)getApplication();
			Preferences prefs = app.getPreferences();
			long latestTime = prefs.getLatestNotificationTime();
			long newestTime = latestTime;
			
			int n = notifications.length();
			for(int i = 0; i < n; i++) {
				JSONObject json = notifications.optJSONObject(i);
				if(json == null) {
					continue;
				}
				
				NotificationObject notification = new NotificationObject(json);
				long timeCreated = notification.getTimeCreated();
				// Only times strictly newer than the stored one are posted. Example: stored 100
				// and times 90, 120, 110 post the last two and store 120.
				if(timeCreated > latestTime) {
					postNotification(notification);
					
					if(timeCreated > newestTime) {
						newestTime = timeCreated;
					}
				}
			}
			
			// newestTime starts at latestTime, so the stored time never moves backwards.
			if(newestTime > latestTime) {
				prefs.setLatestNotificationTime(newestTime);
			}
		}
	}
	
	private void postNotification(NotificationObject notification) {
		NotificationManager notifManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if(notifManager == null) {
			return;
		}
		
		// The id is both the notify id and the PendingIntent request code, so a repeated id
		// replaces the earlier notification and its tap intent.
		int id = notification.getId();
		String message = notification.getMessage();
		String title = ((YGApplication)getApplication()).getAppName();
		
		int icon = getApplicationInfo().icon;
		// An icon id of 0 means the application declares none, and a notification needs a small
		// icon, so a system icon stands in.
		if(icon == 0) {
			icon = android.R.drawable.stat_notify_more;
		}
		
		Notification.Builder builder;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
					NotificationManager.IMPORTANCE_DEFAULT);
			// Creating a channel whose id already exists does not duplicate it, so this runs on
			// every post.
			notifManager.createNotificationChannel(channel);
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		
		builder.setSmallIcon(icon)
			.setContentTitle(title)
			.setContentText(message)
			.setTicker(message)
			.setWhen(notification.getTimeCreated())
			.setAutoCancel(true);
		
		Intent intent = notification.generateIntent();
		if(intent != null) {
			int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Newer Android versions require a mutability flag on a PendingIntent;
				// FLAG_IMMUTABLE exists from M on.
				pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
			}
			builder.setContentIntent(PendingIntent.getActivity(this, id, intent, pendingFlags));
		}
		
		notifManager.notify(id, builder.build());
	}
	
	public void receivedResponse(WSRequest request) {
		// Callbacks for any other request are ignored, including a late one after onDestroy
		// cleared the field.
		if(request == mrequestNotifications) {
			mrequestNotifications = null;
			onNotificationsLoadedFromServer(request);
			stopSelf();
		}
	}
	
	public void receivedError(WSRequest request) {
		if(request == mrequestNotifications) {
			mrequestNotifications = null;
			stopSelf();
		}
	}
}
