/*
 * Binds Feed items to list rows. Each row uses the caller's item layout, reused when possible, and
 * is filled with the message text and photo of the feed at that position.
 */
package com.telsatia.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.widget.AsyncImageView;

import java.util.ArrayList;

/**
 * List adapter over the caller's feed list; each item shows the feed message and its photo.
 */
public class FeedArrayAdapter extends ArrayAdapter<Feed> {
	private LayoutInflater mInflater;
	private int mItemLayout;
	
	public FeedArrayAdapter(Context context, ArrayList<Feed> feeds, int itemLayout) {
		super(context, itemLayout, feeds);
		mItemLayout = itemLayout;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as is; the layout is inflated only when there is none.
		if(view == null) {
			view = mInflater.inflate(mItemLayout, parent, false);
		}
		
		Feed feed = getItem(position);
		if(feed != null) {
			TextView tv = (TextView)view.findViewById(R.id.tv_feed_message);
			// Item layouts may omit either view; a missing one is simply skipped.
			if(tv != null) {
				tv.setText(feed.getMessage());
			}
			
			AsyncImageView iv = (AsyncImageView)view.findViewById(R.id.iv_photo);
			if(iv != null) {
				// The application context must be a YGApplication, as the cast requires.
				iv.fetch(feed.getPhotoUrl(), (YGApplication)getContext().getApplicationContext());
			}
		}
		
		return view;
	}
}
