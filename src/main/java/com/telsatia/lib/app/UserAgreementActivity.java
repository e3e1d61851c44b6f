/*
 * Builds its screen in code: a scrolling terms text above a row with agree and cancel buttons.
 * Only the agree path writes the preference and attaches a result Intent; every other way out ends
 * with RESULT_CANCELED.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the terms of service. Agreeing stores the agreement and returns RESULT_OK with the boolean
 * extra "AgreementStatus" set; cancel (or back) returns RESULT_CANCELED.
 */
public class UserAgreementActivity extends Activity {
	/**
	 * Result extra key; it is set only on agreement, and always to true.
	 */
	public static final String AGREEMENT_STATUS = "AgreementStatus";

	private static final String TEXT_TITLE = "Terms of Service";
	private static final String TEXT_TERMS =
			"To use the online features of this game (sign-in, leaderboards, feeds) you agree that "
			+ "your nickname, your scores and, when you sign in with Facebook, your public profile "
			+ "are sent to and stored on the game's server, and that your nickname, photo and scores "
			+ "are shown to other players.\n\n"
			+ "You agree not to use offensive nicknames and not to cheat or interfere with the "
			+ "service. The service is provided as is and may change or end at any time.";
	private static final String TEXT_AGREE = "I Agree";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(TEXT_TITLE);
		// Set before anything else, so that leaving by back, without pressing either button, still
		// reports canceled.
		setResult(RESULT_CANCELED);

		setContentView(createContentView());
	}


	private View createContentView() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Ten density-independent pixels converted to pixels and truncated: at density 1.5 this
		// gives 15.
		int padding = (int)(10 * getResources().getDisplayMetrics().density);
		root.setPadding(padding, padding, padding, padding);

		// terms
		ScrollView scroll = new ScrollView(this);
		TextView tvTerms = new TextView(this);
		tvTerms.setText(TEXT_TERMS);
		scroll.addView(tvTerms);
		// Height 0 with weight 1 gives the terms all the height the button row leaves, so long
		// text scrolls and the buttons stay on screen.
		root.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		// buttons
		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER_HORIZONTAL);

		Button btnAgree = new Button(this);
		btnAgree.setText(TEXT_AGREE);
		btnAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAgreed();
			}
		});
		buttons.addView(btnAgree);

		Button btnCancel = new Button(this);
		// The platform's own Cancel label.
		btnCancel.setText(android.R.string.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCanceled();
			}
		});
		buttons.addView(btnCancel);

		root.addView(buttons, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return root;
	}


	private void onAgreed() {
		YGApplication app = (YGApplication)getApplication();
		// The agreement is stored before the result is set and the activity finishes.
		app.getPreferences().setAgreedOnTOS(true);

		Intent data = new Intent();
		data.putExtra(AGREEMENT_STATUS, true);
		setResult(RESULT_OK, data);
		finish();
	}


	private void onCanceled() {
		// Repeats the result set in onCreate, with no data Intent.
		setResult(RESULT_CANCELED);
		finish();
	}
}
