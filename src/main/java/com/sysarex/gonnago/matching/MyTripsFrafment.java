package com.sysarex.gonnago.matching;

import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.repository.MatchesRepository;

/**
 * Lists the user's own trips that have matches, one group per trip with its matches as children.
 * Tapping a match opens MapMatchActivity.
 */
public class MyTripsFrafment extends FriendsTripsFragment {

	/**
	 * Sent as the match_type extra, so MapMatchActivity looks the trip up among the user's own
	 * matches.
	 */
	public final static int TYPE = 1;

	@Override
	protected MatchesRepository getRepository() {
		return OperativeCache.getMyMatchesRepository();
	}

	@Override
	protected String getScreenName() {
		return "/match_trips/my";
	}

	@Override
	protected int getMatchType() {
		return TYPE;
	}
}
