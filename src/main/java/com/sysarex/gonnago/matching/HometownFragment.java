/*
 * Shows hometown matches in an expandable list with every group opened, and a footer row that
 * opens the add-trip dialog. onCreateView sets up the list, attaches a one-shot load listener to
 * the hometown matches repository in OperativeCache and asks OperativeCache for the hometown
 * matches. The listener shows a blocking progress dialog, and when the load finishes it detaches
 * itself and calls addData. addData reports a screen view and binds the returned list as it is,
 * with no filtering or sorting. A child click opens MapMatchActivity with match type 3.
 */
package com.sysarex.gonnago.matching;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.adapters.HometownMatchingTripsExpandableAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.listeners.OnLoadListener;
import com.sysarex.gonnago.utils.DialogFactory;

import java.util.ArrayList;

public class HometownFragment extends Fragment{

	private HometownMatchingTripsExpandableAdapter mAdapter;
	private ExpandableListView listView;
	private ArrayList<Trip> matches;
	private TextView emptyView;
	/**
	 * Sent as the "match_type" extra, so MapMatchActivity can tell the hometown list from the
	 * friends list, which uses 2.
	 */
	public final static int TYPE = 3;
	private View mHeader;
	private View mFooter;
	private ProgressDialog progress;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.my_trips_view, container, false);
		listView = (ExpandableListView)view.findViewById(R.id.expandable_list);
		emptyView = (TextView)view.findViewById(R.id.expandable_empty);
		emptyView.setVisibility(View.GONE);
		
		mFooter = getActivity().getLayoutInflater().inflate(R.layout.matching_trips_list_footer, null);
    	listView.addFooterView(mFooter);
    	
    	listView.setFooterDividersEnabled(false);
		
		Display newDisplay = getActivity().getWindowManager().getDefaultDisplay();
		int width = newDisplay.getWidth();
	    listView.setIndicatorBounds(width-70, width-20);
	    
	    listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The child row id, narrowed to int, serves as the match id, and the group's trip
				// supplies the trip id.
				startMapMatchActivity(mAdapter.getGroup(groupPosition).getId(),
						(int)id);

				return false;
			}
		});
		
		// the footer has id -1
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (id == -1) {
					getActivity().showDialog(DialogFactory.ADD_TRIP_DLG_ID);
				}
			}
		});
    	OperativeCache.getHometownMatchesRepository().setOnLoadListener(new OnLoadListener() {
            @Override
            public void onStart() {
                // Any dialog still showing is cancelled first so that only one is ever on screen;
                // a new one that cannot be cancelled stays up until onFinish.
                if (progress != null && progress.isShowing()) progress.cancel();
                progress = new ProgressDialog(getActivity());
                progress.setTitle("Loading");
                progress.setCancelable(false);
                progress.show();
            }
            @Override
            public void onFinish() {
                if (progress != null) progress.cancel();
                // The listener is cleared before binding, so later loads of this repository do not
                // call this fragment.
                OperativeCache.getHometownMatchesRepository().setOnLoadListener(null);
                addData();
            }
		});
    	// The result is ignored here; addData fetches the matches again once the listener reports
    	// the load as finished.
    	OperativeCache.getHometownMatches();	
    	
		return view;
    }

	@Override
	public void onDestroy() {
		// A load that ends after this fragment is gone neither leaves its dialog nor calls back here.
		if (progress != null) progress.cancel();
		OperativeCache.getHometownMatchesRepository().setOnLoadListener(null);
		super.onDestroy();
	}
	
	public void addData() {
		// The shared tracker is created on first use and kept in OperativeCache for later screens.
		if (OperativeCache.getGaTracker() == null) {
			OperativeCache.setAnalytics(GoogleAnalytics.getInstance(getActivity()));
			EasyTracker.getInstance().setContext(getActivity());
			OperativeCache.setGaTracker(EasyTracker.getTracker());
		}
		OperativeCache.getGaTracker().sendView("/match_trips/hometown");
		OperativeCache.getGaTracker().sendView();
		
		matches = OperativeCache.getHometownMatches();
        Log.w("HometownFragment","addData matches: "+matches);
        // On null nothing is rebound, and the list and empty view keep their current state.
        if (matches != null) {
		   // The empty text shows only for a non-null list with no entries.
		   emptyView.setVisibility(matches.size() == 0 ? View.VISIBLE : View.GONE);
		   
		   mAdapter = new HometownMatchingTripsExpandableAdapter(getActivity(), matches);
		   listView.setAdapter(mAdapter);
		      
		   // Groups can only be expanded after setAdapter; the loop indexes the same list the
		   // adapter was built from, so every group opens.
		   for (int i = 0; i < matches.size(); i++) {
			   listView.expandGroup(i);
		   }
        }
	}
	
	/**
	 * The match type is always TYPE here, since this class has no getMatchType hook.
	 */
	protected void startMapMatchActivity(int trip_id, int match_id) {
    	Intent intent = new Intent(getActivity(), MapMatchActivity.class);
    	Bundle extras = new Bundle();
    	extras.putInt("trip_id", trip_id);
    	extras.putInt("match_id", match_id);
    	extras.putInt("match_type", TYPE);
    	intent.putExtras(extras);
    	getActivity().startActivity(intent);
    }

}
