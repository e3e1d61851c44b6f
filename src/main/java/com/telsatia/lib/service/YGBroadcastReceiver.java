/*
 * Starts the notification service after boot or a package install, and swaps player identity data
 * with other apps through broadcasts. A REQUEST_PLAYER_INFO from another app id is answered with
 * an UPDATE_PLAYER_INFO broadcast carrying this app's token, YoinkId, nickname and device id,
 * delivered only to receivers holding PERMISSION_PLAYER_INFO. An incoming UPDATE only fills the
 * token and device id when this app has none stored. A positive YoinkId or a valid nickname in it
 * overwrites the player's and is saved.
 */
package com.telsatia.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;

public class YGBroadcastReceiver extends BroadcastReceiver {

	// Signature permission (AndroidManifest.xml) that senders and receivers of player info hold
	public static final String PERMISSION_PLAYER_INFO = "com.telsatia.lib.permission.PLAYER_INFO";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			Intent serviceIntent = new Intent(
					"com.telsatia.lib.service.YGNotificationService.intent.action.Launch");
			// setPackage keeps the launch intent inside this app.
			serviceIntent.setPackage(context.getPackageName());
			context.startService(serviceIntent);
		} else if (Intent.ACTION_PACKAGE_INSTALL.equals(action)) {
			Intent serviceIntent = new Intent(
					"com.telsatia.lib.service.YGNotificationService.intent.action.Launch");
			serviceIntent.setPackage(context.getPackageName());
			context.startService(serviceIntent);
		}  else if ("com.telsatia.lib.intent.action.REQUEST_PLAYER_INFO".equals(action)) {
			// The application object is cast to YGApplication; any other type throws
			// ClassCastException.
			YGApplication ygApp = (YGApplication) context.getApplicationContext();

			Preferences prefs = ygApp.getPreferences();
			// A missing AppId reads as 0; a request carrying this app's own id is ignored, so the
			// app never answers itself.
			int senderAppId = intent.getIntExtra("AppId", 0);
			if ( prefs != null && senderAppId != ygApp.getAppId() ) {
				// Some other apps send a request and it's not me, so my app will 
				// broadcast the data immediately, to the apps holding the permission
				Intent infoIntent = new Intent("com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO");
	            infoIntent.putExtra("AppId", ygApp.getAppId());

				// Get token
				String token = prefs.getYoinkToken();
				if ( token != null ) {
					infoIntent.putExtra("YoinkToken", token);
				}
				
				Player player = ygApp.getPlayer();
				if( player != null ) {
					// Yoink ID
					int yid = player.getYoinkId();
					// Only positive ids and nicknames of 4 to 16 characters are sent, the same
					// checks the receiving branch applies.
					if ( yid > 0 ) {
						infoIntent.putExtra("YoinkId", yid);
					}
					
					// Nickname
					String nickname = player.getNickname();
					int nameLen = nickname == null ? 0 : nickname.length();
					if(nameLen >= Player.NICKNAME_MIN_CHARS && nameLen <=  Player.NICKNAME_MAX_CHARS) {
						infoIntent.putExtra("Nickname", nickname);
					}
				}
				
				// Device ID
	            String deviceId = prefs.getDeviceId();
				if ( deviceId != null ) {
					infoIntent.putExtra("DeviceId", deviceId);
				}
				
				// Only receivers holding the permission get this broadcast.
				ygApp.sendBroadcast(infoIntent, PERMISSION_PLAYER_INFO);
			}
		} else if ("com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO".equals(action)) {
			YGApplication ygApp = (YGApplication) context.getApplicationContext();

			Preferences prefs = ygApp.getPreferences();
			int senderAppId = intent.getIntExtra("AppId", 0);
			if ( prefs != null && senderAppId != ygApp.getAppId()) {
				String token = prefs.getYoinkToken();
				// A token already stored here is kept; the incoming one only fills a gap.
				if ( token == null ) {
					token = intent.getStringExtra("YoinkToken");
					if ( token != null ) {
						prefs.setYoinkToken(token);
					}
				}
				
				Player player = ygApp.getPlayer();
				if( player != null ) {
					boolean isSavePlayer = false;
					
					int yid = intent.getIntExtra("YoinkId", 0);
					if ( yid > 0 ) {
						player.setYoinkId(yid);
						isSavePlayer = true;
					} else if(token != null) {
						// We still try to gather the Yoink ID from token
						String[] params = token.split("\\Q|\\E");
						if(params.length > 1) {
							try {
								yid = Integer.parseInt(params[0]);
								if ( yid > 0 ) {
									player.setYoinkId(yid);
									isSavePlayer = true;
								}
							} catch (Exception e) {
							}
						}
					}
					
					String nickname = intent.getStringExtra("Nickname");
					int nameLen = nickname == null ? 0 : nickname.length();
					if(nameLen >= Player.NICKNAME_MIN_CHARS && nameLen <=  Player.NICKNAME_MAX_CHARS) {
						player.setNickname(nickname);
						isSavePlayer = true;
					} 
					
					// The player is saved only when an id or nickname was changed.
					if ( isSavePlayer ) {
						prefs.savePlayer(player);
					}
				}
				
				String deviceId = prefs.getDeviceId();
				// As with the token, a stored device id is never replaced.
				if ( deviceId == null ) {
					deviceId = intent.getStringExtra("DeviceId");
					if ( deviceId != null ) {
						prefs.setDeviceId(deviceId);
					}
				}
			}
		}
    }
}
