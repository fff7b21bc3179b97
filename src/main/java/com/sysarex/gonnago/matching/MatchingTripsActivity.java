/*
 * Hosts three tabs (my trips, friends' trips, hometown), each a fragment in a FragmentTabHost,
 * under an action bar that shows the number of cached notifications. If OperativeCache.logout is
 * set when the activity resumes, it closes itself.
 */
package com.sysarex.gonnago.matching;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TabHost;
import android.widget.TextView;

import com.sysarex.gonnago.BaseFragmentActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.utils.DialogFactory;
import com.sysarex.gonnago.utils.text.TextFormatters;
import com.sysarex.gonnago.widgets.AppActionBar;

public class MatchingTripsActivity extends BaseFragmentActivity {
	private FragmentTabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matching_trips);

		AppActionBar bar = (AppActionBar) findViewById(R.id.action_bar);
		bar.setActivity(this);
		bar.setNotifications(OperativeCache.getNotifications().size());
		
		setTabs();
	}

	private void setTabs() {
		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// setup must be called before any addTab call. Tab fragments are placed in the
		// realtabcontent container.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		
		addTab("my_trips", getString(R.string.my_trips), MyTripsFrafment.class);
		addTab("friends_trips", getString(R.string.friends_trips), FriendsTripsFragment.class);
		addTab("hometown", getString(R.string.hometown), HometownFragment.class);
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				Log.w("MatchingTripsActivity", "onTabChanged: " + tabId);
			}
		});
	}

	private void addTab(String tag, String label, Class<?> instance) {
		// A font failure is only logged, so the tab is still added with its default typeface. No
		// arguments bundle is passed to the tab fragment.
		TextView tabView = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.matching_trips_tab_indicator, null);
		tabView.setText(label);
		try {
			TextFormatters.setFont(tabView, R.raw.enzoot_medi, getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(tabView), instance, null);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Bundle extras = new Bundle();
		// -1 is passed as trip_id because no single trip is selected on this screen.
		extras.putInt("trip_id", -1);
		return DialogFactory.getDialogById(id, this, extras);
	}
	
	
	@Override
	protected void onResume() {
		// finish() does not return early, so super.onResume still runs before the activity closes.
		if (OperativeCache.logout) {
			finish();
		}
		super.onResume();
	}

}
