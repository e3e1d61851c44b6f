package com.telsatia.lib.ws.model;

import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player as JSON: the player keys of LeaderboardScoreObject, whose getters it reads them with,
 * and "scores", an array of LeaderboardScoreObject records (yid, lbid, score, global_rank,
 * friend_rank, earned_date).
 */
public class PlayerObject extends LeaderboardScoreObject {

	public final static String SCORES_KEY					= "scores";

	/**
	 * player.getScores() must not be null. Scores are written in the order the map returns them,
	 * and null entries are skipped.
	 */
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
		// Always written, as an empty array when there are no scores. getScores() therefore
		// returns null only for parsed JSON that lacks the key.
		jsonObj.put(SCORES_KEY, jsonScores);
	}

	public PlayerObject(String jsonStr) throws JSONException {
		super(jsonStr);
	}
	
	public LeaderboardScoreArray getScores() {
		JSONArray jsonScores = jsonObj.optJSONArray(SCORES_KEY);
		
		return (jsonScores==null)? null : new LeaderboardScoreArray(jsonScores);
	}

}
