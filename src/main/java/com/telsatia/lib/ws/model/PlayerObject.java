package com.telsatia.lib.ws.model;

import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.ws.response.WSResultObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player as JSON: the player keys of LeaderboardScoreObject, and "scores", an array of
 * LeaderboardScoreObject records (yid, lbid, score, global_rank, friend_rank, earned_date).
 */
public class PlayerObject extends WSResultObject {

	public final static String YOINK_ID_KEY 				= "yid";
	public final static String FIRST_NAME_KEY 				= "first_name";
	public final static String LAST_NAME_KEY 				= "last_name";
	public final static String NICK_NAME_KEY 				= "display_name";
	public final static String PHOTO_1_KEY 					= "pic1";
	public final static String PHOTO_2_KEY 					= "pic2";
	public final static String SCORES_KEY					= "scores";

	public PlayerObject(Player player) throws JSONException {
		super(new JSONObject());
		
		jsonObj.put(YOINK_ID_KEY, player.getYoinkId());
		// put() drops a key whose value is null, so absent names read back as null.
		jsonObj.put(FIRST_NAME_KEY, player.getFirstName());
		jsonObj.put(LAST_NAME_KEY, player.getLastName());
		jsonObj.put(NICK_NAME_KEY, player.getNickname());
		jsonObj.put(PHOTO_1_KEY, player.getPhotoUrl1());
		jsonObj.put(PHOTO_2_KEY, player.getPhotoUrl2());
		
		JSONArray jsonScores = new JSONArray();
		for (Score score : player.getScores().values()) {
			if (score != null) {
				JSONObject jsonScore = new JSONObject();
				jsonScore.put(LeaderboardScoreObject.YOINK_ID_KEY, score.getYoinkId());
				jsonScore.put(LeaderboardScoreObject.SCORE_TYPE_KEY, score.getScoreType());
				jsonScore.put(LeaderboardScoreObject.SCORE_KEY, score.getScore());
				jsonScore.put(LeaderboardScoreObject.GLOBAL_RANK_KEY, score.getGlobalRank());
				jsonScore.put(LeaderboardScoreObject.FRIEND_RANK_KEY, score.getFriendRank());
				// Stored in seconds, as the server sends it: getTimeEarned() gives it back in
				// milliseconds.
				jsonScore.put(LeaderboardScoreObject.TIME_EARNED_KEY, score.getCreatedTime()/1000);
				
				jsonScores.put(jsonScore);
			}
		}
		jsonObj.put(SCORES_KEY, jsonScores);
	}

	public PlayerObject(String jsonStr) throws JSONException {
		super(jsonStr);
	}
	
	public int getYoinkId() {
		return jsonObj.optInt(YOINK_ID_KEY);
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
	
	public LeaderboardScoreArray getScores() {
		JSONArray jsonScores = jsonObj.optJSONArray(SCORES_KEY);
		
		return (jsonScores==null)? null : new LeaderboardScoreArray(jsonScores);
	}

}
