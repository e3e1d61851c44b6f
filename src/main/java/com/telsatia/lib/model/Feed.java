/*
 * Plain data holder for one feed entry: an id, an action code with its params kept as text, a
 * message, a photo URL and three timestamps, each stored by a setter and read back by a getter
 * without any checks.
 */
package com.telsatia.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Feed {
	
	private int mId;
	private int mFeedAction;
	private String mFeedActionParams;
	private String mMessage;
	private String mPhotoUrl;
	private long mCreatedTime;
	private long mModifiedTime;
	private long mFeededTime;
	
	public Feed() {
		
	}

	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	public void setFeedAction(int action) {
		mFeedAction = action;
	}

	public int getFeedAction() {
		return mFeedAction;
	}

	public void setFeedActionParams(String params) {
		mFeedActionParams = params;
	}

	public String getFeedActionParams() {
		return mFeedActionParams;
	}
	
	/**
	 * @return The action params parsed as a JSON object, or null when there are none or they
	 * cannot be parsed.
	 */
	public JSONObject getFeedActionParamsInJSON() {
		// The params text is parsed again on each call, so every call returns a new object, and
		// changes made to it never reach mFeedActionParams.
		JSONObject jsonParams = null;
		
		if (mFeedActionParams != null) {
			try {
				// Text that is valid JSON but not an object, such as an array, also throws
				// JSONException here and so yields null.
				jsonParams = new JSONObject(mFeedActionParams);
			}
			catch (JSONException e) {
				// not a JSON object
			}
		}
		
		return jsonParams;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setPhotoUrl(String url) {
		mPhotoUrl = url;
	}

	public String getPhotoUrl() {
		return mPhotoUrl;
	}

	public void setCreatedTime(long time) {
		mCreatedTime = time;
	}

	public long getCreatedTime() {
		return mCreatedTime;
	}

	public void setModifiedTime(long time) {
		mModifiedTime = time;
	}

	public long getModifiedTime() {
		return mModifiedTime;
	}

	public void setFeededTime(long time) {
		mFeededTime = time;
	}

	public long getFeededTime() {
		return mFeededTime;
	}
}
