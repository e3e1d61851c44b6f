package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.LeaderboardItemView;

import java.util.ArrayList;

/**
 * List adapter over the caller's leaderboard list, in the list's order: row i shows rank i+1.
 * Each item is a LeaderboardItemView; the local player's row is highlighted.
 */
public class LeaderboardArrayAdapterFlip extends ArrayAdapter<Player> {
	private LayoutInflater mInflater;
	private int mItemLayout;
	private int mScoreType;
	
	public LeaderboardArrayAdapterFlip(Context context, ArrayList<Player> players,
			int itemLayout, int scoreType) {
		super(context, itemLayout, players);
		mItemLayout = itemLayout;
		mScoreType = scoreType;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Rows already drawn keep the old score type until the list draws them again.
	 */
	public void setScoreType(int scoreType) {
		mScoreType = scoreType;
	}
	
	/**
	 * Returns the row of the local player, or -1 when the list does not hold the local player.
	 */
	public int getPlayersPosition() {
		// A linear scan over the rows. If the local player appears more than once, the first row
		// wins.
		int n = getCount();
		for(int i = 0; i < n; i++) {
			if(isLocalPlayer(getItem(i))) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LeaderboardItemView view = null;
		// A recycled view of another class is not reused. The item layout's root must be a
		// LeaderboardItemView, or the cast throws.
		if(convertView instanceof LeaderboardItemView) {
			view = (LeaderboardItemView)convertView;
		} else {
			view = (LeaderboardItemView)mInflater.inflate(mItemLayout, parent, false);
		}
		
		Player player = getItem(position);
		// A null item leaves a recycled row with its old contents and highlight.
		if(player != null) {
			view.setContents(player, position + 1, mScoreType);
			if(isLocalPlayer(player)) {
				view.setHighlighted(LeaderboardItemView.SCORE_PLAYER);
			} else {
				view.setHighlighted(LeaderboardItemView.SCORE_OTHER);
			}
		}
		
		return view;
	}
	
	private boolean isLocalPlayer(Player player) {
		if(player == null) {
			return false;
		}
		YGApplication app = (YGApplication)getContext().getApplicationContext();
		Player me = app.getPlayer();
		// Players match by yoink id. When no local player is set, no row matches.
		return me != null && me.getYoinkId() == player.getYoinkId();
	}
}
