/*
 * Acts as a brief loading screen. It shows a progress dialog, waits about 100 milliseconds on a
 * background thread, then passes its own intent extras unchanged to the friends trip screen and
 * closes itself.
 */
package com.sysarex.gonnago.dashboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import com.sysarex.gonnago.R;

public class FriendsDummyActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dummy);
		ProgressDialog prog = new ProgressDialog(this);
		prog.setTitle("Loading");
		if(prog != null ){
			if(!isFinishing()){
				prog.show();
			}
		}
		// Short delay, then hand the extras over to the trip screen
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				SystemClock.sleep(100);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				
				Intent intent = new Intent(FriendsDummyActivity.this.getApplicationContext(), FriendsTripActivity.class);

				intent.putExtras(FriendsDummyActivity.this.getIntent().getExtras());
				prog.dismiss();
				// Finishing before starting the next screen takes this one off the back stack, so
				// going back from the trip screen skips it.
				FriendsDummyActivity.this.finish();
				FriendsDummyActivity.this.startActivity(intent);
				
			}
		}.execute();
		super.onCreate(savedInstanceState);
	}
}
