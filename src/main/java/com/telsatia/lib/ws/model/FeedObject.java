/*
 * Wraps one feed entry from web service JSON and derives display data from it. getMessage fills
 * the message template, replacing each :name: placeholder with the text field of the matching
 * object under data, and caches the result. getPhotoUrl reads data.pic, caches its URL and sets
 * the feed action from its action field; getFeedAction relies on that side effect. getTimeCreated
 * converts create_time from seconds to milliseconds.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedObject extends WSResultObject {
	
	/**
	 * Stays ACTION_NONE until getPhotoUrl finds data.pic with a leaderboard or app action.
	 */
	private int mFeedAction = ACTION_NONE;
	/**
	 * Cache for getMessage. Null also means not yet parsed, so an entry with no message is parsed
	 * again on each call.
	 */
	private String mParsedMessage = null;
	private String mPhotoUrl = null;

	public final static String FEED_ID_KEY			= "feedid";
	public final static String YID_KEY				= "yid";
	public final static String TIME_CREATED_KEY		= "create_time";
	public final static String MESSAGE_KEY			= "message";
	public final static String FEED_ACTION_KEY		= "feed_action";
	public final static String TAG_KEY				= "action";
	public final static String TYPE_KEY				= "typeid";
	public final static String PARAMS_KEY			= "data";

	public final static String FEED_PARAM_USER			= "user";
	public final static String FEED_PARAM_SCORE			= "score";
	public final static String FEED_PARAM_APP			= "app";
	public final static String FEED_PARAM_PIC			= "pic";

	public final static String ACTION_KEY_USER			= "user";
	public final static String ACTION_KEY_LEADERBAORD	= "leaderboard";
	public final static String ACTION_KEY_APP			= "app";
		
	public final static int ACTION_NONE					= 0;
	public final static int ACTION_LEADERBOARD			= 1;
	public final static int ACTION_FRIENDS				= 2;
	public final static int ACTION_APP					= 3;
	
	private final String PARAM_DELIMITER = ":";

	public FeedObject(String jsonStr) throws JSONException {
		super(jsonStr);
	}

	public FeedObject(JSONObject jsonObj) {
		super(jsonObj);
	}
	
	public int getId() {
		return jsonObj.optInt(FEED_ID_KEY);
	}
	
	public int getYoinkId() {
		return jsonObj.optInt(YID_KEY);
	}
	
	public String getActionTag() {
		return (jsonObj.isNull(TAG_KEY))? null : jsonObj.optString(TAG_KEY);
	}
	
	public int getFeedAction() {
		
		// Null means pic has not been parsed yet, or there is no pic; either way getPhotoUrl runs
		// and may set mFeedAction.
		if (mPhotoUrl==null) {
			getPhotoUrl();
		}
		
		return mFeedAction;
	}
	
	public String getPhotoUrl() {
		if (mPhotoUrl==null) {
			JSONObject paramDataObj = jsonObj.optJSONObject(PARAMS_KEY);
			JSONObject paramObj = (paramDataObj==null)? null : paramDataObj.optJSONObject(FEED_PARAM_PIC);
			
			if (paramObj!=null) {
				// The nested object and its URL share the key, so the URL is read from
				// data.pic.pic.
				mPhotoUrl = paramObj.optString(FEED_PARAM_PIC);
				
				String paramAction = paramObj.optString("action");
				// The match ignores case; any other action value leaves mFeedAction unchanged.
				if (ACTION_KEY_LEADERBAORD.equalsIgnoreCase(paramAction)) {
					mFeedAction = ACTION_LEADERBOARD;
				}
				else if (ACTION_KEY_APP.equalsIgnoreCase(paramAction)) {
					mFeedAction = ACTION_APP;
				}
			}
		}
		
		return mPhotoUrl;
	}
	
	public String getMessage() {
		if (mParsedMessage==null) {
			mParsedMessage = parseMessage();
		}
		
		return mParsedMessage;
	}
	
	public String parseMessage() {
		String strMessage = (jsonObj.isNull(MESSAGE_KEY))? null : jsonObj.optString(MESSAGE_KEY);
		String strFinalMessage = null;
		
		if (strMessage!=null) {
			strFinalMessage = formatMessage(strMessage);
		}
		
		return strFinalMessage;
	}
	
	private String formatMessage(String strMessage) {
		
		String strFormattedMessage = strMessage;
		
		String params[] = getParamKeys(strMessage);
		
		if (params!=null) {

			int numParams = params.length;
			String paramName;

			JSONObject paramDataObj = jsonObj.optJSONObject(PARAMS_KEY);
			JSONObject paramObj;
			String paramText;
			
			for (int i=0; i<numParams; i++) {
				paramName = params[i];
				paramObj = (paramDataObj==null)? null : paramDataObj.optJSONObject(paramName);
				
				// A placeholder with no matching object under data stays in the message as :name:.
				if (paramObj!=null) {
					paramText = paramObj.optString("text");
					// optString gives an empty string when text is missing, so missing and empty
					// text both show as (unknown).
					if (paramText==null || paramText.length()==0) {
						paramText = "(unknown)";
					}
					
					// replace swaps every occurrence, so a repeated placeholder is filled in one
					// pass.
					strFormattedMessage = strFormattedMessage.replace(PARAM_DELIMITER+paramName+PARAM_DELIMITER, paramText);
				}
			}
		}
		
		return strFormattedMessage;
	}
	
	/**
	 * Splitting on the colon puts placeholder names at odd indexes. For example, Hello :user: got
	 * :score: splits into Hello , user, got , score, which gives the keys user and score. Any
	 * colon splits the text, so colons outside placeholders also produce odd-index words.
	 */
	public String[] getParamKeys(String strMessage) {
		
		if (strMessage!=null) {
			
			String words[] = strMessage.split(PARAM_DELIMITER);
			int lenWords = words.length;
			// lenWords/2 equals the number of odd indexes below lenWords, so the loop fills the
			// array exactly.
			int numParamKeys = lenWords/2;
			String keys[] = new String[numParamKeys];
			
			for (int i = 1, cnt = 0; i<lenWords; i+=2 ,cnt++) {
				keys[cnt] = words[i];
			}
			
			return keys;
		}
		else {
			return null;
		}
	}
	
	public JSONObject getActionParams() {
		
		JSONObject jsonParams = null;
		
		try {
			// getJSONObject throws when data is missing or not an object, so both cases return
			// null.
			jsonParams = jsonObj.getJSONObject(PARAMS_KEY);
		}
		catch (JSONException e) {
			// no params
		}
		
		return jsonParams;
	}
	
	public long getTimeCreated() {
		// A missing key gives 0; otherwise seconds become milliseconds, so 12 becomes 12000.
		return (jsonObj.optLong(TIME_CREATED_KEY)*1000);
	}
	
}
