/*
 * Reads one leaderboard score entry from the JSON held by WSResultObject: player ids, names, two
 * photo URLs, the leaderboard id, the score, global and friend ranks, the time earned and gender.
 * String getters return null for a missing or JSON-null key. Numeric getters fall back to 0
 * through optInt and optLong, so a missing rank and a rank of 0 look the same.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardScoreObject extends WSResultObject {

	public final static String YOINK_ID_KEY 				= "yid";
	public final static String PLAY_ID_KEY 					= "playid";
	public final static String FIRST_NAME_KEY 				= "first_name";
	public final static String LAST_NAME_KEY 				= "last_name";
	/**
	 * The nickname is read from display_name.
	 */
	public final static String NICK_NAME_KEY 				= "display_name";
	public final static String PHOTO_1_KEY 					= "pic1";
	public final static String PHOTO_2_KEY 					= "pic2";
	/**
	 * The leaderboard id that LeaderboardScoreArray.getByType compares against.
	 */
	public final static String SCORE_TYPE_KEY				= "lbid";
	public final static String SCORE_KEY					= "score";
	public final static String GLOBAL_RANK_KEY				= "global_rank";
	public final static String FRIEND_RANK_KEY				= "friend_rank";
	public final static String TIME_EARNED_KEY				= "earned_date";
	public final static String GENDER_KEY					= "gender";
	
	public LeaderboardScoreObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public LeaderboardScoreObject(String jsonStr) throws JSONException {
		super(jsonStr);
	}
	
	public int getYoinkId() {
		return jsonObj.optInt(YOINK_ID_KEY);
	}

	public String getPlayId() {
		return (jsonObj.isNull(PLAY_ID_KEY))? null : jsonObj.optString(PLAY_ID_KEY);
	}
	
	public String getFirstName() {
		return (jsonObj.isNull(FIRST_NAME_KEY))? null : jsonObj.optString(FIRST_NAME_KEY);
	}
	
	public String getLastName() {
		return (jsonObj.isNull(LAST_NAME_KEY))? null : jsonObj.optString(LAST_NAME_KEY);
	}
	
	public String getNickName() {
		return (jsonObj.isNull(NICK_NAME_KEY))? null : jsonObj.optString(NICK_NAME_KEY);
	}
	
	public String getPhotoUrl1() {
		return (jsonObj.isNull(PHOTO_1_KEY))? null : jsonObj.optString(PHOTO_1_KEY);
	}
	
	public String getPhotoUrl2() {
		return (jsonObj.isNull(PHOTO_2_KEY))? null : jsonObj.optString(PHOTO_2_KEY);
	}
	
	public int getScoreType() {
		return jsonObj.optInt(SCORE_TYPE_KEY);
	}
	
	public long getScore() {
		return jsonObj.optLong(SCORE_KEY);
	}
	
	public long getGlobalRank() {
		return jsonObj.optLong(GLOBAL_RANK_KEY);
	}
	
	public long getFriendRank() {
		return jsonObj.optLong(FRIEND_RANK_KEY);
	}

	public long getTimeEarned() {
		// earned_date holds seconds; multiplying by 1000 in long arithmetic gives milliseconds, so
		// 12 becomes 12000.
		return (jsonObj.optLong(TIME_EARNED_KEY)*1000);
	}
	
	public int getGender() {
		// Returns the raw number from the JSON, and 0 when it is absent.
		return jsonObj.optInt(GENDER_KEY);
	}

}
