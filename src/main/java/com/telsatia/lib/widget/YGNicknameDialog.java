/*
 * Asks for a nickname in a popup that cannot be cancelled, and passes the trimmed text to the
 * registered listener once its length lies between Player.NICKNAME_MIN_CHARS and
 * NICKNAME_MAX_CHARS inclusive. The done button validates the text, logs an ok entry through
 * YGLogManager, calls the listener and dismisses. On a bad length it shows the iv_nickname_error
 * view instead. A key listener on the nickname field repeats the length check so the same error
 * view is shown or hidden as the user types. The context must be an Activity.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;

public class YGNicknameDialog extends Dialog {
	
	public interface OnNicknameListener {
		
		void onConfirmed(String nickname);
	}
	
	private OnNicknameListener mlistenerNickname = null;

	public YGNicknameDialog(Context context, int layout_id) {
		super(context, R.style.PopupDialog);
		setOwnerActivity((Activity)context);
		setContentView(layout_id);
		
		initControls();
	}
	
	public YGNicknameDialog(Context context, View view) {
		super(context, R.style.PopupDialog);
		setOwnerActivity((Activity)context);
		setContentView(view);
		initControls();
	}
	
	public YGNicknameDialog(Context context) {
		this(context, R.layout.nickname_prompt);
	}
	
	private void initControls() {
		
		ImageButton btn = (ImageButton)findViewById(R.id.btn_done);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Assumes the done button's direct parent is a RelativeLayout that holds
				// et_nickname and iv_nickname_error; any other layout structure breaks these
				// casts.
				RelativeLayout dlg = (RelativeLayout)v.getParent();
				EditText et = (EditText)dlg.findViewById(R.id.et_nickname);
				String nickname = et.getText().toString();
				nickname = nickname.trim();
				// Writes the trimmed text back into the field, so it shows exactly what is
				// validated and sent.
				et.setText(nickname);
				
				int len = (nickname==null)? 0 : nickname.length();
				if (len>=Player.NICKNAME_MIN_CHARS && len<=Player.NICKNAME_MAX_CHARS) {
					YGLogManager.getInstance().addLog("nickname.prompt.ok", "", System.currentTimeMillis());
					
					if (mlistenerNickname!=null) {
						mlistenerNickname.onConfirmed(nickname);
					}
					// The dialog is dismissed only on a valid length, so it stays open until the
					// check passes.
					YGNicknameDialog.this.dismiss();
				}
				else {
					dlg.findViewById(R.id.iv_nickname_error).setVisibility(View.VISIBLE);
				}
			}
		});
		
		// The back key and touches outside do not close the dialog, so a valid name on the done
		// button is the only way out offered here.
		setCancelable(false);
		
		EditText et = (EditText)findViewById(R.id.et_nickname);
		et.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				EditText et = (EditText)v;
				RelativeLayout dlg = (RelativeLayout)v.getParent();
				
				int len = et.getText().toString().trim().length();
				if (len>=Player.NICKNAME_MIN_CHARS && len<=Player.NICKNAME_MAX_CHARS) {
					dlg.findViewById(R.id.iv_nickname_error).setVisibility(View.INVISIBLE);
				}
				else {
					dlg.findViewById(R.id.iv_nickname_error).setVisibility(View.VISIBLE);
				}
				
				// Returns false so the key still reaches the EditText. The listener fires on both
				// key down and key up; on key down the text does not yet include the key, so the
				// up event settles the error icon.
				return false;
			}
		});
		
	}
	
	/**
	 * Replaces any earlier listener. With no listener set, a valid name still dismisses the
	 * dialog, just without a callback.
	 */
	public void setNicknameListener(OnNicknameListener listener) {
		mlistenerNickname = listener;
	}
}
