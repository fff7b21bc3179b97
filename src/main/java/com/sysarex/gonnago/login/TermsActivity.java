/*
 * Shows the terms text from a raw resource in custom fonts and hands the user's choice back to the
 * caller. Each button click goes through onClick to returnAnswer, which puts the boolean under
 * Constants.AGREED in a bundle and attaches it as the Constants.RESULT extra. It then sets that as
 * the activity result and finishes.
 */
package com.sysarex.gonnago.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sysarex.gonnago.BaseActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.utils.Constants;
import com.sysarex.gonnago.utils.text.TextFormatters;

/**
 * Shows the terms of use. Accept and Decline both return to LoginSecondActivity with the result
 * code TERMS_INTENT and the answer in the "result" bundle.
 */
public class TermsActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_terms);

		TextView title = (TextView) findViewById(R.id.terms_title);
		TextView text = (TextView) findViewById(R.id.terms_text);
		Button accept = (Button) findViewById(R.id.terms_accept);
		Button decline = (Button) findViewById(R.id.terms_decline);

		text.setText(TextFormatters.readRawTextFile(this, R.raw.terms));

		accept.setOnClickListener(this);
		decline.setOnClickListener(this);

		// A font that fails to load is only logged, and the fonts after it in this block are
		// skipped, so the screen still shows with default fonts.
		try {
			TextFormatters.setFont(title, R.raw.enzoot_bold, getApplicationContext());
			TextFormatters.setFont(text, R.raw.enzoot_lght, getApplicationContext());
			TextFormatters.setFont(accept, R.raw.enzoot_medi, getApplicationContext());
			TextFormatters.setFont(decline, R.raw.enzoot_medi, getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view fall through the switch and do nothing.
		switch (v.getId()) {
		case R.id.terms_accept:
			returnAnswer(true);
			break;
		case R.id.terms_decline:
			returnAnswer(false);
			break;
		}
	}

	private void returnAnswer(boolean agreed) {
		Bundle b = new Bundle();
		// Accept and Decline send the same result code, so the caller must read this flag to tell
		// them apart.
		b.putBoolean(Constants.AGREED, agreed);
		Intent data = new Intent();
		data.putExtra(Constants.RESULT, b);
		setResult(LoginSecondActivity.TERMS_INTENT, data);
		finish();
	}
}
