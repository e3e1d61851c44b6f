/*
 * Shows an error popup in the PopupDialog style, built from a layout id or from a ready view,
 * whose done and close image buttons both dismiss it. Every constructor casts the context to
 * Activity to set the owner, so the caller must pass an Activity. The content must contain
 * ImageButtons with ids btn_done and btn_close, and setBackgroundImage also needs an ImageView
 * with id iv_bg.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telsatia.lib.R;

public class YGErrorDialog extends Dialog {

	public YGErrorDialog(Context context, int layout_id) {
		super(context, R.style.PopupDialog);
		setOwnerActivity((Activity)context);
		setContentView(layout_id);
		initControls();
	}
	
	public YGErrorDialog(Context context, View view) {
		super(context, R.style.PopupDialog);
		setOwnerActivity((Activity)context);
		setContentView(view);
		initControls();
	}
	
	public YGErrorDialog(Context context) {
		this(context, R.layout.error_popup);
	}
	
	/**
	 * Must run after setContentView, because findViewById only searches the content that was just
	 * set; if a button id is missing, the lookup returns null and the setOnClickListener call
	 * throws.
	 */
	private void initControls() {
		ImageButton btn = (ImageButton)findViewById(R.id.btn_done);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				YGErrorDialog.this.dismiss();
			}
		});
		
		btn = (ImageButton)findViewById(R.id.btn_close);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				YGErrorDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Swaps the image in the iv_bg view; call this only after construction, once the content is in
	 * place.
	 */
	public void setBackgroundImage(int resId) {
		ImageView iv = (ImageView)findViewById(R.id.iv_bg);
		iv.setImageResource(resId);
	}
}
