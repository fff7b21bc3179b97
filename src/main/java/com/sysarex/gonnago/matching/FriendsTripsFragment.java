/*
 * Shows the user's trips that have friend matches as an expandable list, with a footer row that
 * opens the add-trip dialog. onCreateView sets up the list, attaches a one-shot load listener to
 * the friends matches repository and starts a load. The listener shows a blocking progress dialog
 * while loading, and when the load finishes it detaches itself and calls addData. addData reports
 * a screen view, keeps only trips with matches, sorts them and binds a new adapter. Subclasses can
 * override getRepository, getScreenName and getMatchType to reuse this flow for another source.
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
import com.sysarex.gonnago.adapters.MatchingTripsExpandableAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.listeners.OnLoadListener;
import com.sysarex.gonnago.repository.MatchesRepository;
import com.sysarex.gonnago.utils.DialogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FriendsTripsFragment extends Fragment {

	/**
	 * Rebuilt by every addData call; the child click handler reads group trips from it.
	 */
	private MatchingTripsExpandableAdapter mAdapter;
	private ExpandableListView listView;
	private ArrayList<Trip> matches;
	private TextView emptyView;
	/**
	 * Sent as the "match_type" extra through getMatchType, so MapMatchActivity can tell which list
	 * opened it.
	 */
	public final static int TYPE = 2;
	private View mHeader;
	private View mFooter;
	private ProgressDialog progress;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_trips_view, container, false);
		listView = (ExpandableListView)view.findViewById(R.id.expandable_list);
		emptyView = (TextView)view.findViewById(R.id.expandable_empty);
		emptyView.setVisibility(View.GONE);
		
		listView.setFooterDividersEnabled(false);
		
		// Inflated without a parent, then added as a list footer so it scrolls below the last
		// group.
		mFooter = getActivity().getLayoutInflater().inflate(R.layout.matching_trips_list_footer, null);
    	listView.addFooterView(mFooter);
		
		// Places the group indicator near the right edge; for a 480-pixel-wide display it spans
		// pixels 410 to 460.
		Display newDisplay = getActivity().getWindowManager().getDefaultDisplay();
		int width = newDisplay.getWidth();
	    listView.setIndicatorBounds(width-70, width-20);
	    
	    listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The child row id, narrowed to int, is used as the match id, and the group's trip
				// gives the trip id.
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
    	getRepository().setOnLoadListener(new OnLoadListener() {
            @Override
            public void onStart() {
                // Cancels any dialog still showing from an earlier start, so dialogs do not stack;
                // the dialog cannot be cancelled, so the user waits for onFinish.
                if (progress != null && progress.isShowing()) progress.cancel();
                progress = new ProgressDialog(getActivity());
                progress.setTitle("Loading");
                progress.setCancelable(false);
                progress.show();
            }
            @Override
            public void onFinish() {
                if (progress != null) progress.cancel();
                // The listener detaches itself before binding, so this fragment reacts to one load
                // only.
                getRepository().setOnLoadListener(null);
                addData();
            }
		});
    	 // The return value is discarded here; the list is filled later, when addData reads the
    	 // trips again.
    	 getRepository().getTrips();	
		
		return view;
	}

	@Override
	public void onDestroy() {
		// A load that ends after this fragment is gone neither leaves its dialog nor calls back here.
		if (progress != null) progress.cancel();
		getRepository().setOnLoadListener(null);
		super.onDestroy();
	}

	public void addData() {
		// The tracker is created lazily and stored in OperativeCache, so whichever screen runs
		// first sets it up for all of them.
		if (OperativeCache.getGaTracker() == null) {
			OperativeCache.setAnalytics(GoogleAnalytics.getInstance(getActivity()));
			EasyTracker.getInstance().setContext(getActivity());
			OperativeCache.setGaTracker(EasyTracker.getTracker());
		}
		OperativeCache.getGaTracker().sendView(getScreenName());
		OperativeCache.getGaTracker().sendView();
		
		matches = getRepository().getTrips();
        Log.w("FriendsTripsFragment","addData matches: "+matches);
        // On null the previous adapter and empty-view state are left unchanged.
        if (matches != null) {
				
				// Drops trips whose match list is null or empty; for trips A with 2 matches, B
				// with null and C with 0, only A is kept.
				ArrayList<Trip> tmpMatches = new ArrayList<Trip>();
				for (Trip trip : matches) {
					if ((trip.getMatches() != null) && (trip.getMatches().size() > 0))
						tmpMatches.add(trip);
				}
				// Empty state is decided on the trips that are shown, those with matches.
				emptyView.setVisibility(tmpMatches.size() == 0 ? View.VISIBLE : View.GONE);
				
				// Orders trips by earliest start, ascending; Long.compare avoids the overflow a
				// subtraction of longs could give.
				Comparator<Trip> comparator = new Comparator<Trip>(){
					@Override
					public int compare(Trip lhs, Trip rhs) {
						return Long.compare(lhs.getMinStartDate(), rhs.getMinStartDate());
					}

				};
				if (tmpMatches.size() > 1) {
					// sort by minStartDate
					Collections.sort(tmpMatches, comparator);
				}
					Log.e("match friends", "sort");
					// for each trip sort its matches by average, highest first
					for (Trip match: tmpMatches) {
						Comparator<Trip> comparatorI = new Comparator<Trip>(){
	
							@Override
							public int compare(Trip lhs, Trip rhs) {
								// Arguments are swapped for a descending order, so averages 3, 7,
								// 5 become 7, 5, 3.
								return Integer.compare(rhs.getMatchesAvg(), lhs.getMatchesAvg());
							}
	
						};
						ArrayList<Trip> trips = match.getMatches();
						Collections.sort( trips, comparatorI);
					}
				// Built from the filtered list, so group positions in child clicks refer to
				// tmpMatches, not to matches.
				mAdapter = new MatchingTripsExpandableAdapter(getActivity(), tmpMatches);
				listView.setAdapter(mAdapter);
        }
	}
	
	/** The repository whose trips this list shows; MyTripsFrafment shows the user's own matches. */
	protected MatchesRepository getRepository() {
		return OperativeCache.getFriendsMatchesRepository();
	}

	protected String getScreenName() {
		return "/match_trips/friends";
	}

	/**
	 * A hook that subclasses override to change the "match_type" extra passed on child clicks.
	 */
	protected int getMatchType() {
		return TYPE;
	}

	/**
	 * Opens the map view for one match, identifying it by trip id, match id and match type.
	 */
	protected void startMapMatchActivity(int trip_id, int match_id) {
    	Intent intent = new Intent(getActivity(), MapMatchActivity.class);
    	Bundle extras = new Bundle();
    	extras.putInt("trip_id", trip_id);
    	extras.putInt("match_id", match_id);
    	extras.putInt("match_type", getMatchType());
    	intent.putExtras(extras);
    	getActivity().startActivity(intent);
    }

}
