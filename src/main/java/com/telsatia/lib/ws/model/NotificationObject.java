package com.telsatia.lib.ws.model;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.telsatia.lib.ws.response.WSResultObject;

import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the JSON payload of one notification. Getters read jsonObj lazily on each call, so a
 * missing or malformed key yields 0 for numbers and null for strings rather than an exception.
 */
public class NotificationObject extends WSResultObject {
	
	/**
	 * The ID key of associated with a {@link NotificationObject}.
	 */
	public static final String NOTIFICATION_ID_KEY = "id";
	
	/**
	 * The string message displayed to the user in the system tray.
	 */
	public static final String MESSAGE_KEY = "message";
	
	/**
	 * The time this particular {@link NotificationObject} was created.
	 * The value is a Unix timestamp (seconds after Jan 1, 1970).
	 */
	public static final String TIME_CREATED_KEY = "create_time";
	
	/**
	 * A variable used to specify the kind of {@link NotificationObject} we're 
	 * dealing with. (Possible values include system and application (the latter
	 * simply invokes an application with the given information.) 
	 */
	public static final String TYPE_KEY = "type";
	
	/**
	 * Integer code specifying we're dealing with a system-type notification
	 */
	public static final int NOTIFICATION_TYPE_SYSTEM = 1;
	
	/**
	 * Integer code specifying we're dealing with an app-type notification
	 */
	public static final int NOTIFICATION_TYPE_APP = 2;
	
	/**
	 * The key of the action the notification performs when opened.
	 */
	public static final String ACTION_TYPE_KEY = "action_type";
	
	/**
	 * Variable used to pull out whether or not a notification is openeing an app
	 * or the market.
	 */
	public static final String ACTION_APP = "open_app";
	
	/**
	 * Integer constant used to signify we need to fire off an intent
	 * to run an application
	 */
	public static final int ACTION_TYPE_APP = 0;
	
	/**
	 * Variable used to pull out whether or not a notification is openeing an app
	 * or the market.
	 */
	public static final String ACTION_MARKET = "open_market";
	
	/**
	 * Integer constant used to signify we need to fire off an intent
	 * to open the Google Play Market.
	 */
	public static final int ACTION_TYPE_MARKET = 1;
	
	/**
	 * Variable used to pull out whether or not a notification is openeing an app
	 * or the market.
	 */
	public static final String ACTION_URL = "open_url";
	
	/**
	 * Integer constant used to signify we need to fire off an intent
	 * to open a URL.
	 */
	public static final int ACTION_TYPE_URL = 2;
	
	/**
	 * Key to pull out the full name the application that should be executed
	 * by this notification(ie: Yeah Go)
	 */
	public static final String APP_NAME_KEY = "app_name";
	
	/**
	 * Key to pull out the package ID of the application that should be executed
	 * by this notification(ie: com.telsatia.yeago)
	 */
	public static final String APP_PACKAGE_KEY = "app_package";
	
	/**
	 * Key to pull out the activity name. This value is appended to the
	 * {@link #APP_PACKAGE_KEY} value to form the full class name. If the
	 * {@link #APP_PACKAGE_KEY} was "com.telsatia.yeago", this value here should 
	 * start with a "." (like ".ui.main.MainTabActivity").
	 */
	public static final String APP_ACTIVITY_KEY = "app_activity";
	
	/**
	 * A key used to grab an icon URL for a notification message.
	 */
	public static final String ICON_URL_KEY = "icon_url";
	
	/**
	 * The key to grab a list of markets this application is on. Only the
	 * first market in the array is used when building the intent.
	 */
	public static final String MARKETS_KEY = "markets";
	
	/**
	 * The variable used to get the market type from a JSON market
	 * object.
	 */
	public static final String MARKET_TYPE_KEY = "market_type";
	
	/**
	 * The json key to pull market data from a marketspace. (This is the part
	 * of the market JSON element that holds info about the desired action.)
	 */
	public static final String MARKET_PARAMS_KEY = "data";
	
	/**
	 * The string constant to see if the market desired action is for 
	 * Google's Play Market.
	 */
	public static final String MARKET_GOOGLE = "google";
	
	/**
	 * The key to grab the package name off the market "data" object. It is
	 * used when the {@link #MARKET_TYPE_KEY} was {@link #MARKET_GOOGLE} and
	 * no {@link #URL_KEY} was given.
	 */
	public static final String PACKAGE_ID_KEY = "package_name";
	
	/**
	 * The key to pull off a URL from a market response.
	 */
	public static final String URL_KEY = "url";
	
	/**
	 * Construst a new {@link NotificationObject} using a {@link JSONObject}
	 * from which to initialize the data.
	 * @param jsonObjIn - A {@link JSONObject} to initialize the data 
	 * is this object's data.
	 */
	public NotificationObject(JSONObject jsonObjIn) {
		super(jsonObjIn);
	}
	
	/**
	 * Construct a new {@link NotificationObject} using a {@link String}
	 * from which to initialize the data.
	 * @param jsonIn - A JSON object as a {@link String} to initialize the data 
	 * is this object's data.
	 * @throws JSONException - This could be thrown if problems happen
	 * during JSON parse operations.
	 */
	public NotificationObject(String jsonIn) throws JSONException {
		super(jsonIn);
	}
	
	/**
	 * @return The {@link #NOTIFICATION_ID_KEY} in this 
	 * {@link NotificationObject}'s JSON object.
	 */
	public int getId() {
		return jsonObj.optInt(NOTIFICATION_ID_KEY);
	}
	
	/**
	 * @return The {@link #TYPE_KEY} in this {@link NotificationObject}'s
	 * JSON object.
	 */
	public int getType() {
		return jsonObj.optInt(TYPE_KEY);
	}
	
	/**
	 * @return The {@link #ACTION_TYPE_KEY} in this {@link NotificationObject}'s
	 * JSON object. If it's set to some unknown value, simply choose APP, which
	 * is probably the intent.
	 */
	public int getActionType() {
		// A missing or JSON-null action_type is read as open_app. Any other string that is neither
		// open_market nor open_url also falls through to ACTION_TYPE_APP.
		String actionStr = jsonObj.isNull(ACTION_TYPE_KEY) ? ACTION_APP : jsonObj.optString(ACTION_TYPE_KEY);
		
		int actionType = ACTION_TYPE_APP;
		// The comparison ignores case, so "OPEN_MARKET" and "open_market" both map to
		// ACTION_TYPE_MARKET.
		if (ACTION_MARKET.equalsIgnoreCase(actionStr)) {
			actionType = ACTION_TYPE_MARKET;
		} else if (ACTION_URL.equalsIgnoreCase(actionStr)) {
			actionType = ACTION_TYPE_URL;
		}
		
		return actionType;
	}
	
	/**
	 * @return The {@link #MESSAGE_KEY} in this {@link NotificationObject}'s
	 * JSON object. If the latter was null, the getter will return null.
	 */
	public String getMessage() {
		// isNull is checked first because optString turns a JSON null into a non-null string. The
		// getter instead returns Java null for both an absent key and a null value.
		return jsonObj.isNull(MESSAGE_KEY) ? null : jsonObj.optString(MESSAGE_KEY);
	}
	
	/**
	 * @return The {@link #APP_NAME_KEY} in this {@link NotificationObject}'s
	 * JSON object. If the latter was null, the getter will return null.
	 */
	public String getAppName() {
		return jsonObj.isNull(APP_NAME_KEY) ? null : jsonObj.optString(APP_NAME_KEY);
	}
	
	/**
	 * @return The {@link #APP_PACKAGE_KEY} in this {@link NotificationObject}'s
	 * JSON object. If the latter was null, the getter will return null.
	 */
	public String getAppPackageName() {
		return jsonObj.isNull(APP_PACKAGE_KEY) ? null : jsonObj.optString(APP_PACKAGE_KEY);
	}
	
	/**
	 * @return The {@link #APP_ACTIVITY_KEY} in this {@link NotificationObject}'s
	 * JSON object. If the latter was null, the getter will return null.
	 */
	public String getAppActivityName() {
		return jsonObj.isNull(APP_ACTIVITY_KEY) ? null : jsonObj.optString(APP_ACTIVITY_KEY);
	}
	
	/**
	 * The getter to get the icon URL (if this particular instance required 
	 * one.) If this stuff wasn't set in the JSON, the getter will return null.
	 * @return The URL string of the icon to use for a notification,
	 * the string represented by the key {@link #ICON_URL_KEY} in 
	 * the {@link NotificationObject}'s JSON object. 
	 */
	public String getIconUrl() {
		return jsonObj.isNull(ICON_URL_KEY) ? null : jsonObj.optString(ICON_URL_KEY);
	}
	
	/**
	 * We have to multiply the {@link #TIME_CREATED_KEY} from the given instance 
	 * of the {@link NotificationObject} by 1,000 since Java's {@link Date} 
	 * object interprets time in milliseconds, not seconds (what we're getting 
	 * from the service the value is interpreted as.)
	 * @return The {@link Date}(represented as millis since Jan 1, 1970) the 
	 * target notification was created.
	 */
	public long getTimeCreated() {
		// The seconds value is scaled to milliseconds, so 1300000000 becomes 1300000000000L. An
		// absent key gives 0, which is the epoch.
		return jsonObj.optLong(TIME_CREATED_KEY) * 1000;
	}
	
	/**
	 * If this instance of a {@link NotificationObject} is tied to
	 * some action (as opposed to showing some random strings and nothing else), 
	 * this factory method will generate the proper {@link Intent} to do the 
	 * intent job.
	 * @return An {@link Intent} for the target notification, or null if it doesn't
	 * tie to an intent.
	 */
	public Intent generateIntent() {
		Intent generatedIntent = null;
		
		// This must resolve the action the same way as getActionType, so that the intent built
		// here matches the type reported there.
		String actionStr = jsonObj.isNull(ACTION_TYPE_KEY) ? ACTION_APP : jsonObj.optString(ACTION_TYPE_KEY);
		if (ACTION_APP.equalsIgnoreCase(actionStr)) {
			String appPkg = jsonObj.optString(APP_PACKAGE_KEY);
			// The activity value is appended directly to the package. "com.telsatia.yeago" plus
			// ".ui.main.MainTabActivity" gives "com.telsatia.yeago.ui.main.MainTabActivity". An absent
			// package or activity contributes "".
			String activityClass = appPkg + jsonObj.optString(APP_ACTIVITY_KEY);
			generatedIntent = new Intent();
			generatedIntent.setClassName(appPkg, activityClass);
			// The type is filled from NOTIFICATION_ID_KEY.
			generatedIntent.putExtra("NotificationId", jsonObj.optInt(NotificationObject.NOTIFICATION_ID_KEY));
			generatedIntent.setType(String.valueOf(jsonObj.optInt(NotificationObject.NOTIFICATION_ID_KEY)));
		} else if (ACTION_MARKET.equalsIgnoreCase(actionStr)) {
			/*
			 * We get an array of markets; the intent is built from the first one.
			 */
			JSONArray marketJSONArray;
			try {
				// A missing or non-array "markets" value ends with a null intent instead of an
				// exception.
				marketJSONArray = jsonObj.getJSONArray(MARKETS_KEY);
			} catch (JSONException e) {
				return generatedIntent;
			}
			
			int size = marketJSONArray.length();
			if (size == 0) {
				/* If there were no shops in the JSON array, there's no data to  make an action. */
				generatedIntent = null;
			} else {
				/* Let's always grab the first element off the top of the market list for now. */
				JSONObject marketElement;
				try {
					// The cast assumes the first element is an object. A non-object first element
					// raises ClassCastException, which this catch does not handle.
					marketElement = (JSONObject) marketJSONArray.get(0);
				} catch (JSONException e) {
					return generatedIntent;
				}
				
				final String marketType = marketElement.isNull(MARKET_TYPE_KEY) ? null : marketElement.optString(MARKET_TYPE_KEY);
				final JSONObject marketData = marketElement.isNull(MARKET_PARAMS_KEY) ? null : marketElement.optJSONObject(MARKET_PARAMS_KEY);
					
				/*
				 * If there is no market type or no market data, we have few options but to pass. 
				 */ 
				if (marketType == null || marketData == null) {
					generatedIntent = null;
				} else {
					/* If there's a URL field, it will override everything below. */
					String url = marketData.isNull(URL_KEY) ? null : marketData.optString(URL_KEY);
					
					/* This condition may be better off in another method, but for now, let's handle this Google
					 * Play Store stuff right here.
					 */
					if (MARKET_GOOGLE.equalsIgnoreCase(marketType) && url == null) {
						String packageId = marketData.isNull(PACKAGE_ID_KEY) ? null : marketData.optString(PACKAGE_ID_KEY);
						if (packageId != null) {
							url = "market://details?id=" + packageId;
						}
					}
					
					// When neither a URL nor a package id was found, url stays null and so does the
					// intent. Parse failures leave the intent null too.
					try {
						generatedIntent = parseViewIntent(url);
					} catch (ActivityNotFoundException e) {
					} catch (URISyntaxException e) {
					}
				}
			}
		} else if (ACTION_URL.equalsIgnoreCase(actionStr)) {
			// In the open_url case, the URL is read from the top-level object, not from a market
			// entry.
			String url = jsonObj.isNull(URL_KEY) ? null : jsonObj.optString(URL_KEY);
			try {
				generatedIntent = parseViewIntent(url);
			} catch (ActivityNotFoundException e) {
			} catch (URISyntaxException e) {
			}
		}
		return generatedIntent;
	}
	
	/**
	 * Builds a browsable VIEW {@link Intent} from the given URI string. Any
	 * explicit component or selector carried by the URI is dropped so that the
	 * system resolves the target like a link opened from a browser.
	 * @param url The URI string to parse.
	 * @return A VIEW {@link Intent} for the given URI, or null when there is no URI.
	 * @throws URISyntaxException If the URI string could not be parsed.
	 */
	private static Intent parseViewIntent(String url) throws URISyntaxException {
		if (url == null) {
			return null;
		}
		// parseUri accepts intent: URIs that can name any component. Clearing the component and
		// the selector forces ordinary resolution against ACTION_VIEW and CATEGORY_BROWSABLE.
		Intent intent = Intent.parseUri(url, 0);
		intent.setComponent(null);
		intent.setSelector(null);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK is needed because the intent may be started from outside an Activity, such as
		// from a notification. setFlags replaces any flags parsed from the URI.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
}
