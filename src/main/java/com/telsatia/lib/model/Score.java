/*
 * Plain data holder for one score record: the owner's id, a score type, the score value, its
 * creation time and its global and friend ranks, with no validation in the setters.
 */
package com.telsatia.lib.model;

public class Score {
	
	private int mYoinkId;
	private int mScoreType;
	/**
	 * Every field stays 0 until it is set, since the empty constructor leaves Java's defaults.
	 */
	private long mScore;
	private long mCreatedTime;
	private long mGlobalRank;
	private long mFriendRank;
	
	public Score() {
		
	}

	public void setYoinkId(int id) {
		mYoinkId = id;
	}

	public int getYoinkId() {
		return mYoinkId;
	}

	public void setScoreType(int type) {
		mScoreType = type;
	}

	public int getScoreType() {
		return mScoreType;
	}

	public void setScore(long score) {
		mScore = score;
	}

	public long getScore() {
		return mScore;
	}

	public void setCreatedTime(long time) {
		mCreatedTime = time;
	}

	public long getCreatedTime() {
		return mCreatedTime;
	}

	public void setGlobalRank(long rank) {
		mGlobalRank = rank;
	}

	public long getGlobalRank() {
		return mGlobalRank;
	}

	public void setFriendRank(long rank) {
		mFriendRank = rank;
	}

	public long getFriendRank() {
		return mFriendRank;
	}
}
