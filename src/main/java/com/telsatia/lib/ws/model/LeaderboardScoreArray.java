/*
 * Gives typed access to a JSON array of leaderboard score entries, either by position or by the
 * first entry whose lbid matches.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardScoreArray extends WSResultArray {

	public LeaderboardScoreArray(JSONArray jsonArray) {
		super(jsonArray);
	}

	public LeaderboardScoreArray(String jsonString) throws JSONException {
		super(jsonString);
	}
	
	public LeaderboardScoreObject get(int index) {
		
		JSONObject jsonObj = jsonArray.optJSONObject(index);
		
		// An index out of range or an element that is not an object gives null.
		return (jsonObj==null)? null : new LeaderboardScoreObject(jsonObj);
	}
	
	/**
	 * Scans in order and returns the first match, so later entries with the same lbid are never
	 * returned.
	 */
	public LeaderboardScoreObject getByType(int lbid) {
		
		LeaderboardScoreObject scoreObj = null;

		int numScores = jsonArray.length();
		
		JSONObject jsonObj = null;
		for (int i=0; i<numScores; i++) {
			
			jsonObj = jsonArray.optJSONObject(i);
			scoreObj = new LeaderboardScoreObject(jsonObj);
			
			if (lbid==scoreObj.getScoreType()) {
				return scoreObj;
			}
			
			scoreObj = null;
		}
		
		// Reaching this point means nothing matched, and the reset inside the loop makes this
		// null.
		return scoreObj;
	}
	
}
