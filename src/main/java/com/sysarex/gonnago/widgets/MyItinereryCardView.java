/*
 * Renders one itinerary card of a trip: a title with city, country and date range, a row of
 * companions headed by an "Add friends" button, and a panel that shows one matching trip at a time
 * with arrows to step through the rest. The constructors inflate the layout and wire the buttons,
 * but nothing is filled in until setTrip runs, which also stores the trip and itinerary ids. The
 * arrow handlers later use those ids to fetch the itinerary again from OperativeCache and hand the
 * chosen match to setMatch. The share, edit, drag, see-all and add buttons forward their clicks to
 * the OnCardClickListener, while the match panel itself opens MapCardMatchActivity.
 */
package com.sysarex.gonnago.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysarex.gonnago.MapCardMatchActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Traveler;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.utils.text.TextFormatters;

import java.util.ArrayList;
import java.util.Date;

public class MyItinereryCardView extends RelativeLayout {

	LayoutInflater mInflater;
	private LinearLayout mCardView;
	private LinearLayout companionsLayout;
	private CardFriendView friendFirst;
	private CardFriendView friendSecond;
	private CardFriendView friendThird;
	private CounterButton showAll;
	
	private LinearLayout matchesLayout;
	private CounterButton seeAllMatches;
	private ItineraryCardMatchingFriendView friendMatch;
	private TextView city;
	private TextView country;
	private TextView dates;
	private TextView companionsTitle;
	private TextView matchesTitle;
	private Button edit;
	private Button share;
	Context mContext;
	private ItineraryCardMatchingFriendView matchingFriend;
	
	private ImageView matchSwitchLeft;
	private ImageView matchSwitchRight;
	/**
	 * Id of the trip last passed to setTrip; together with cardId it locates this card's itinerary
	 * in OperativeCache when an arrow is clicked, and both are 0 after nullIds.
	 */
	private int tripId;
	private int cardId;
	
    /**
     * Callbacks for the card's buttons; the handlers call it without a null check, so
     * setOnCardClickListener has to be called before the first click.
     */
    public interface OnCardClickListener
    {
		void onAddClick();
		void onEditClick();
		void onDragControlClick();
		void onAllCompanionsClick();
		void onAllMatchesClick();
		void onShareClick();
	}
	OnCardClickListener mOnCardClickListener;
	
	public MyItinereryCardView(Context context) {
		super(context);
		mContext = context;
		inflateLayout();
	}
	
	public MyItinereryCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		inflateLayout();
	}
	
	private void inflateLayout() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout is attached explicitly with addView.
		mCardView = (LinearLayout) mInflater.inflate(R.layout.my_itinerary_card_view, null);
		addView(mCardView);
		setViews();
	}
	
	private void setViews () {
		companionsLayout = (LinearLayout) mCardView.findViewById(R.id.friends_itinerary_card_travelling_with_list_layout);
		friendFirst = (CardFriendView) mCardView.findViewById(R.id.friends_itinerary_card_travelling_with_list_friend1);
		friendSecond = (CardFriendView) mCardView.findViewById(R.id.friends_itinerary_card_travelling_with_list_friend2);
		friendThird = (CardFriendView) mCardView.findViewById(R.id.friends_itinerary_card_travelling_with_list_friend3);
		showAll = (CounterButton) mCardView.findViewById(R.id.friends_itinerary_card_travelling_with_show_all);
		
		matchesLayout = (LinearLayout) mCardView.findViewById(R.id.friends_itinerary_card_matching_friends);
		seeAllMatches = (CounterButton) mCardView.findViewById(R.id.friends_itinerary_card_matches_see_all_matches);
		friendMatch= (ItineraryCardMatchingFriendView) mCardView.findViewById(R.id.friends_itinerary_card_matching_friend);
		
		city = (TextView) mCardView.findViewById(R.id.friends_itinerary_card_title_city);
		country = (TextView) mCardView.findViewById(R.id.friends_itinerary_card_title_country);
		dates = (TextView) mCardView.findViewById(R.id.friends_itinerary_card_title_dates);
		
		companionsTitle = (TextView) mCardView.findViewById(R.id.friends_itinerary_card_travelling_with_title);
		matchesTitle = (TextView) mCardView.findViewById(R.id.friends_itinerary_card_matching_title);
		
		matchSwitchLeft = (ImageView) mCardView.findViewById(R.id.friends_itinerary_card_matching_left);
		matchSwitchRight = (ImageView) mCardView.findViewById(R.id.friends_itinerary_card_matching_right);
		
		matchSwitchLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The itinerary is read fresh from the cache, so this works only after setTrip has
				// stored the ids of a trip that OperativeCache holds.
				Itinerary cardsItinerary = OperativeCache.getTripById(tripId).getItineraryById(cardId);
				int currentMatchId = friendMatch.getTripId();
				ArrayList <Trip> matches = cardsItinerary.getMatches();
				for (int i = 0; i < matches.size(); i++) {
					if (matches.get(i).getId() == currentMatchId) {
						// Moves to the next match and wraps around: with 3 matches and the current
						// one at index 2, (2+1)%3 selects index 0.
						setMatch(cardsItinerary, matches.get((i+1)%matches.size()));
					}
				}
			}
		});
		
		matchSwitchRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Itinerary cardsItinerary = OperativeCache.getTripById(tripId).getItineraryById(cardId);
				int currentMatchId = friendMatch.getTripId();
				ArrayList <Trip> matches = cardsItinerary.getMatches();
				for (int i = 0; i < matches.size(); i++) {
					if (matches.get(i).getId() == currentMatchId) {
						if (i>0) {
							setMatch(cardsItinerary, matches.get(i-1));
						} else {
							// Moves to the previous match; from index 0 it wraps to the last one.
							setMatch(cardsItinerary, matches.get(matches.size()-1));
						}
					}
				}
			}
		});
		
		share = (Button) mCardView.findViewById(R.id.friends_itinerary_card_title_share_button);
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnCardClickListener.onShareClick();
			}
		});
		
		edit = (Button) mCardView.findViewById(R.id.friends_itinerary_card_title_edit_button);
		edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnCardClickListener.onEditClick();
			}
		});
		
		mCardView.findViewById(R.id.friends_itinerary_card_drag_control).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnCardClickListener.onDragControlClick();
			}
		});
		
		seeAllMatches.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mOnCardClickListener.onAllMatchesClick();
			}
		});
		
		showAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnCardClickListener.onAllCompanionsClick();
			}
		});
		
		// Font failures are only printed, so a missing font does not stop the card from being
		// built.
		try {
			TextFormatters.setFont(companionsTitle, R.raw.enzoot_lght, mContext);
			TextFormatters.setFont(matchesTitle, R.raw.enzoot_lght, mContext);
			TextFormatters.setFont(city, R.raw.enzoot_bold, mContext);
			TextFormatters.setFont(country, R.raw.enzoot_lght, mContext);
			TextFormatters.setFont(dates, R.raw.enzoot_lght, mContext);
			TextFormatters.setFont(share, R.raw.enzoot_bold, mContext);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the card from trip and its itinerary with id itineraryId; that itinerary is used right
	 * away, so it must exist in trip.
	 */
	public void setTrip (Trip trip, int itineraryId) {
		tripId = trip.getId();
		cardId = itineraryId;
		
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnCardClickListener.onAddClick();
			}
		}; 
		
		// Union of the trip and itinerary companions for this card
		Itinerary cardsItinerary = trip.getItineraryById(itineraryId); 
		ArrayList<Traveler> travellers = cardsItinerary.getCompanions();
		// Removing the trip companions before appending them keeps them from appearing twice:
		// itinerary companions [A, B] and trip companions [B, C] give [A, B, C].
		travellers.removeAll(trip.getCompanions());
		travellers.addAll(trip.getCompanions());
		int numberOfTravellers = travellers.size();
		// Besides the add button there are only two companion slots: none hides both, one fills
		// the second slot, two or more fill both with the first two travellers while showAll
		// carries the full count.
		switch(numberOfTravellers){
		case 0:
			friendSecond.setVisibility(View.GONE);
			friendThird.setVisibility(View.GONE);
			break;
		case 1:
			friendSecond.setFriend(travellers.get(0));
			friendThird.setVisibility(View.GONE);
			friendSecond.setVisibility(View.VISIBLE);
			break;
		default:
			friendSecond.setFriend(travellers.get(0));
			friendThird.setFriend(travellers.get(1));
			friendThird.setVisibility(View.VISIBLE);
			friendSecond.setVisibility(View.VISIBLE);
			break;
		}
		
		// The first slot is always the add button, whose click goes to onAddClick.
		friendFirst.setImageResource(R.drawable.add_friend_button);
		friendFirst.setText("Add friends");
		friendFirst.setOnClickListener(listener);
		
		showAll.setCount(numberOfTravellers);
		// Takes the trip companions back out of the list, leaving only the itinerary's own
		// companions in it.
		travellers.removeAll(trip.getCompanions());
		//If it is a matching card...
		if (cardsItinerary.getMatches() == null || cardsItinerary.getMatches().size() <= 0) 
			matchesLayout.setVisibility(View.GONE);
		else {
			// With matches present the first one is shown; the arrows and the see-all button
			// appear only when there is more than one.
			seeAllMatches.setCount(String.valueOf(cardsItinerary.getMatches().size()));
			matchesLayout.setVisibility(View.VISIBLE);
			setMatch(cardsItinerary, cardsItinerary.getMatches().get(0));
			if (cardsItinerary.getMatches().size() > 1) {
				matchSwitchRight.setVisibility(View.VISIBLE);
				matchSwitchLeft.setVisibility(View.VISIBLE);
				matchSwitchRight.setClickable(true);
				matchSwitchLeft.setClickable(true);
				seeAllMatches.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the arrows' space in the layout, and their
				// clicks are disabled too.
				matchSwitchRight.setVisibility(View.INVISIBLE);
				matchSwitchLeft.setVisibility(View.INVISIBLE);
				matchSwitchRight.setClickable(false);
				matchSwitchLeft.setClickable(false);
				seeAllMatches.setVisibility(View.INVISIBLE);
			}
		}
		
		//Setting card title...
		if (cardsItinerary != null) {
			city.setText(cardsItinerary.getCity() + ", ");
			country.setText(cardsItinerary.getCountry());
			// Both ends are formatted as day and short month; when they print the same, e.g. both
			// "05 Mar", only one is shown, otherwise "05 Mar - 09 Mar".
			String start_date = (String) DateFormat.format("dd MMM", new Date(cardsItinerary.getDateFrom()));
	    	String finish_date = (String) DateFormat.format("dd MMM", new Date(cardsItinerary.getDateTo()));
	    	if (!start_date.equals(finish_date))
	    		dates.setText(start_date + " - " + finish_date);
	    	else 
	    		dates.setText(start_date);
		} 
	}
	
	/**
	 * Fills the match panel from the first itinerary of match with a positive getMatchOn value,
	 * used as the percentage together with that itinerary's dates; if none has one, the whole
	 * panel is made invisible.
	 */
	private void setMatch(Itinerary itinerary, Trip match) {
		int matchingPercentage = 0;
		String dates = null;
		
		for (Itinerary card : match.getItineraries()) {
			Log.e("", card.getId() + " card.getMatchOn() " + card.getMatchOn());
			if (card.getMatchOn() > 0) {
				matchingPercentage = card.getMatchOn();
				String start_date = (String) DateFormat.format("dd MMM", new Date(card.getDateFrom()));
		    	String finish_date = (String) DateFormat.format("dd MMM", new Date(card.getDateTo()));
		    	dates = start_date + " - " + finish_date;
				break;
			}
		}
		
		if (matchingPercentage == 0) 
			matchesLayout.setVisibility(View.INVISIBLE);
		else {
			friendMatch.setPercent(matchingPercentage);
			friendMatch.setFriend(match.getOwner()); 
			friendMatch.setDates(dates);
			// Storing the match's trip id in friendMatch is how the arrow handlers know which
			// match is current.
			friendMatch.setTripId(match.getId());
			friendMatch.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// mContext is cast to Activity, so this card must be created with an Activity
					// context; the started activity gets this card's trip id and the shown match's
					// id.
					Intent intent = new Intent((Activity)mContext, MapCardMatchActivity.class);
					Bundle extras = new Bundle();
					extras.putInt("trip_id", tripId);
					extras.putInt("match_id", friendMatch.getTripId());
					intent.putExtras(extras);
					mContext.startActivity(intent);
				}
			});
			matchesLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void setOnCardClickListener (OnCardClickListener listener) {
		mOnCardClickListener = listener;
	}
	
	public int getTripId() {
		return tripId;
	}
	
	public int getCardId() {
		return cardId;
	}
	
	/**
	 * Resets both ids to 0, the values a new card holds before setTrip.
	 */
	public void nullIds() {
		tripId = 0;
		cardId = 0;
	}
	
}
