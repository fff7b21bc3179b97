package com.sysarex.gonnago;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import com.sysarex.gonnago.my.MyTripActivity;

/**
 * Shows a loading dialog, then after 100 ms passes its own extras to MyTripActivity, closes the
 * dialog and finishes itself before starting it.
 */
public class DummyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dummy);
		final ProgressDialog prog = new ProgressDialog(DummyActivity.this);
		prog.setTitle("Loading");
		if (!isFinishing()) prog.show();

		// Forward to MyTripActivity after a short delay
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				SystemClock.sleep(100);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Intent intent = new Intent(getApplicationContext(),
						MyTripActivity.class);
				intent.putExtras(getIntent().getExtras());
				prog.dismiss();
				finish();
				DummyActivity.this.startActivity(intent);
			}
		}.execute();
		
		super.onCreate(savedInstanceState);
	}
}
