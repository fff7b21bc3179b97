package com.sysarex.gonnago.dashboard;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Content of every dashboard tab: an empty view, since the tab's fragment is added to
 * R.id.realtabcontent instead.
 */
public class DummyTabContent implements TabHost.TabContentFactory {
	private Context mContext;

	public DummyTabContent(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		return new View(mContext);
	}
}
