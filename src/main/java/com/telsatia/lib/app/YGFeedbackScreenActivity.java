package com.telsatia.lib.app;

/**
 * Feedback screen: shows the "feedback" contents in the local web view. Its mailto: links open
 * the feedback mail (subject and app information filled in) through YGWebView.
 */
public class YGFeedbackScreenActivity extends YGLocalWebActivity {
	public static final String CONTENTS_NAME = "feedback";


	@Override
	protected void init() {
		super.init();

		// Set after super.init and before loadContents, which reads it to decide whether to show
		// the splash and start the load timeout.
		mUseLoadingSplash = true;

		loadContents(CONTENTS_NAME);
	}


	@Override
	protected void onClickBack() {
		finish();
	}
}
