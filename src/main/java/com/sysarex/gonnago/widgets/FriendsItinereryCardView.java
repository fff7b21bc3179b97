/*
 * Renders one itinerary card of a friend's trip. The constructor inflates the card layout and
 * wires its clicks, and setTrip fills the companions, a browsable matching friend and the city
 * header. setTrip stores the trip and itinerary ids. The arrow clicks later use them to fetch the
 * itinerary again from OperativeCache and step through its matches, and the matching-friend click
 * passes them to MapCardMatchActivity. The share, drag, see-all-matches and show-all clicks are
 * only forwarded to the OnCardClickListener, so setOnCardClickListener must be called before any
 * of them fires.
 */
package com.sysarex.gonnago.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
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

public class FriendsItinereryCardView extends RelativeLayout {
	
	Context mContext;
	
	LayoutInflater mInflater;

	private LinearLayout mCardView;
	/**
	 * Receives the forwarded button clicks; it is assigned only through setOnCardClickListener.
	 */
	OnCardClickListener mOnCardClickListener;
	
	private CardFriendView friendFirst;
	private CardFriendView friendSecond;
	private CardFriendView friendThird;
	
	private LinearLayout matchesLayout;
	private ItineraryCardMatchingFriendView matchingFriend;
	
	private  TextView city;
	private  TextView country;
	private  TextView dates;
	private  TextView companionsTitle;

	private CounterButton showAll;
	private Button share;
	
	private LinearLayout companionsLayout;

	private CounterButton seeAllMatches;

	private TextView matchesTitle;

	private ImageView matchSwitchLeft;

	private ImageView matchSwitchRight;

	/**
	 * Shows the one match currently on screen; its stored trip id is how the arrows find their
	 * place in the match list.
	 */
	ItineraryCardMatchingFriendView friendMatch;

	/**
	 * Ids from the last setTrip call, reset to 0 by nullIds; the arrow and match clicks look the
	 * card up by them.
	 */
	private int tripId;

	private int cardId;

	public FriendsItinereryCardView(Context context) {
		super(context);
		
		mContext = context;
		inflateLayout();
	}
	
	public FriendsItinereryCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;

		inflateLayout();
	}
	
	private void inflateLayout() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCardView = (LinearLayout) mInflater.inflate(R.layout.friends_itinerary_card_view, null);
	
		addView(mCardView);
		
		setViews();
	}
	
	private void setViews() {
		companionsLayout = (LinearLayout)mCardView.findViewById(R.id.friends_itinerary_card_travelling_with_list_layout);
		friendFirst = (CardFriendView)mCardView.findViewById(R.id.friends_itinerary_card_travelling_with_list_friend1);
		friendSecond = (CardFriendView)mCardView.findViewById(R.id.friends_itinerary_card_travelling_with_list_friend2);
		friendThird = (CardFriendView)mCardView.findViewById(R.id.friends_itinerary_card_travelling_with_list_friend3);
		
		showAll = (CounterButton)mCardView.findViewById(R.id.friends_itinerary_card_travelling_with_show_all);
		
		matchesLayout = (LinearLayout)mCardView.findViewById(R.id.friends_itinerary_card_matching_friends);
		seeAllMatches = (CounterButton)mCardView.findViewById(R.id.friends_itinerary_card_matches_see_all_matches);
		friendMatch = (ItineraryCardMatchingFriendView)mCardView.findViewById(R.id.friends_itinerary_card_matching_friend);
		
		city = (TextView)mCardView.findViewById(R.id.friends_itinerary_card_title_city);
		country = (TextView)mCardView.findViewById(R.id.friends_itinerary_card_title_country);
		dates = (TextView)mCardView.findViewById(R.id.friends_itinerary_card_title_dates);
		companionsTitle = (TextView)mCardView.findViewById(R.id.friends_itinerary_card_travelling_with_title);
		matchesTitle = (TextView)mCardView.findViewById(R.id.friends_itinerary_card_matching_title);
		
		matchSwitchLeft = (ImageView)mCardView.findViewById(R.id.friends_itinerary_card_matching_left);
		matchSwitchRight = (ImageView)mCardView.findViewById(R.id.friends_itinerary_card_matching_right);
		
		// The left arrow steps forward with wraparound: with three matches and the shown one at
		// index 2, (2 + 1) % 3 selects index 0.
		matchSwitchLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Itinerary card = OperativeCache.getTripById(tripId).getItineraryById(cardId);
				// The id is read once before the loop, so only the entry equal to the shown
				// match's id triggers setMatch.
				int id = friendMatch.getTripId();
				ArrayList<Trip> matches = card.getMatches();
				for(int i = 0; i < matches.size(); i++) {
					if(matches.get(i).getId() == id) {
						setMatch(card, matches.get((i + 1) % (matches.size())));
					}
				}
			}
		});
		
		// The right arrow steps backward, wrapping from index 0 to the last match, e.g. index 2 of
		// three.
		matchSwitchRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Itinerary card = OperativeCache.getTripById(tripId).getItineraryById(cardId);
				int id = friendMatch.getTripId();
				ArrayList<Trip> matches = card.getMatches();
				for(int i = 0; i < matches.size(); i++) {
					if(matches.get(i).getId() == id) {
						if(i > 0) {
							setMatch(card, matches.get(i - 1));							
						} else {
							setMatch(card, matches.get(matches.size() - 1));
						}						
					}
				}
			}
		});
		
		share = (Button)mCardView.findViewById(R.id.friends_itinerary_card_title_share_button);
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mOnCardClickListener.onShareClick();
			}
		});
		
		mCardView.findViewById(R.id.friends_itinerary_card_drag_control).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mOnCardClickListener.onDragControlClick();
			}
		});
		
		seeAllMatches.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mOnCardClickListener.onAllMatchesClick();
			}
		});
		
		showAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mOnCardClickListener.onAllCompanionsClick();
			}
		});

		// Font failures are only logged; the first one skips every font after it.
		try {
			TextFormatters.setFont(companionsTitle, R.raw.enzoot_lght, mContext);
			TextFormatters.setFont(matchesTitle, R.raw.enzoot_lght, mContext);
			TextFormatters.setFont(city, R.raw.enzoot_bold, mContext);
			TextFormatters.setFont(country, R.raw.enzoot_lght, mContext);
			TextFormatters.setFont(dates, R.raw.enzoot_lght, mContext);
			TextFormatters.setFont(share, R.raw.enzoot_bold, mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}	}
	
	/**
	 * itineraryId must name an itinerary of this trip, because the lookup result is dereferenced
	 * right away.
	 */
	public void setTrip(Trip trip, int itineraryId) {
		
		this.tripId = trip.getId();
		this.cardId = itineraryId;
		
		Itinerary cardsItinerary = trip.getItineraryById(itineraryId);
		
		ArrayList<Traveler> comp = cardsItinerary.getCompanions();
		
		// Trip companions are removed before being appended, so a traveler found in both lists by
		// equals appears once, after the itinerary's own companions.
		comp.removeAll(trip.getCompanions());
		comp.addAll(trip.getCompanions());
		
		// Up to three companions get their own slots; with more, the first three are shown and the
		// show-all button carries the total, e.g. 5 for five companions.
		switch(comp.size()) {
			case 0:
				companionsLayout.setVisibility(View.GONE);
				showAll.setVisibility(View.GONE);
			break;
			
			case 1:
				companionsLayout.setVisibility(View.VISIBLE);
				
				friendFirst.setFriend(comp.get(0));
				
				friendSecond.setVisibility(View.GONE);
				friendThird.setVisibility(View.GONE);
				
				showAll.setVisibility(View.GONE);
			break;
			
			case 2:
				companionsLayout.setVisibility(View.VISIBLE);
				
				friendFirst.setFriend(comp.get(0));
				friendSecond.setFriend(comp.get(1));
				friendThird.setVisibility(View.GONE);
				
				friendSecond.setVisibility(View.VISIBLE);
				
				showAll.setVisibility(View.GONE);
			break;
			
			default:
				companionsLayout.setVisibility(View.VISIBLE);
			
				friendFirst.setFriend(comp.get(0));
				friendSecond.setFriend(comp.get(1));
				friendThird.setFriend(comp.get(2));
		
				showAll.setCount(comp.size());
				
				friendSecond.setVisibility(View.VISIBLE);
				friendThird.setVisibility(View.VISIBLE);
				
				showAll.setVisibility(View.VISIBLE);
		}
		
		// Takes the trip-level companions out of comp again once the slots are filled, undoing the
		// append above on this list.
		comp.removeAll(trip.getCompanions());
		
		// The first match is shown at first. Arrows and see-all appear only with two or more
		// matches; with one, INVISIBLE rather than GONE keeps their space in the layout.
		if(cardsItinerary.getMatches() != null && cardsItinerary.getMatches().size() > 0) {
			
			// The count is passed as text and is the total number of matches.
			seeAllMatches.setCount(String.valueOf(cardsItinerary.getMatches().size()));
			
			matchesLayout.setVisibility(RelativeLayout.VISIBLE);
			
			setMatch(cardsItinerary, cardsItinerary.getMatches().get(0));
			
			if(cardsItinerary.getMatches().size() > 1) {
				matchSwitchRight.setVisibility(VISIBLE);
				matchSwitchLeft.setVisibility(VISIBLE);
				
				matchSwitchRight.setClickable(true);
				matchSwitchLeft.setClickable(true);
				
				seeAllMatches.setVisibility(VISIBLE);
			} else {
				matchSwitchRight.setVisibility(INVISIBLE);
				matchSwitchLeft.setVisibility(INVISIBLE);	
				
				matchSwitchRight.setClickable(false);
				matchSwitchLeft.setClickable(false);	
				
				seeAllMatches.setVisibility(INVISIBLE);
			}
		} else {
			matchesLayout.setVisibility(RelativeLayout.INVISIBLE);
		}
		
		if(cardsItinerary != null) {
			// The city gets a trailing comma and space so it reads together with the separate
			// country view.
			city.setText(cardsItinerary.getCity() + ", " );
			country.setText(cardsItinerary.getCountry());
			
			String start_date = (String) DateFormat.format("dd MMM", new Date(cardsItinerary.getDateFrom()));
			String finish_date = (String) DateFormat.format("dd MMM", new Date(cardsItinerary.getDateTo()));
			
			// Different days show as "05 Mar - 09 Mar"; a same-day itinerary shows only "05 Mar".
			if(!start_date.equals(finish_date)) {
				dates.setText(start_date + " - " + finish_date);			
			} else {
				dates.setText(start_date);
			}
		}
	}
	
	/**
	 * Takes the percent and date range from the match's first itinerary with getMatchOn above 0.
	 * If none has one, the whole matches area is hidden although the match exists.
	 */
	private void setMatch(Itinerary itinerary, Trip match) {
		int percent = 0;
		String datesStr = null;
		
		for(Itinerary card : match.getItineraries()) {
			if(card.getMatchOn() > 0) {
				percent = card.getMatchOn();
				
				String start_date = (String) DateFormat.format("dd MMM", new Date(card.getDateFrom()));
				String finish_date = (String) DateFormat.format("dd MMM", new Date(card.getDateTo()));
				
				datesStr = start_date + " - " + finish_date;
				
				break;
			}
		}
		
		if(percent == 0) {
			matchesLayout.setVisibility(RelativeLayout.INVISIBLE);
		} else {
			friendMatch.setPercent(percent);
			friendMatch.setFriend(match.getOwner());
			friendMatch.setDates(datesStr);
			friendMatch.setTripId(match.getId());
			
			// Each call replaces the listener; the click reads the match id from friendMatch at
			// click time, so it follows the arrows.
			friendMatch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// mContext must be an Activity for this cast; the new screen gets the trip id
					// and the shown match's trip id as extras.
					Intent intent = new Intent((Activity)mContext, MapCardMatchActivity.class);
					
					Bundle extras = new Bundle();
					extras.putInt("trip_id", tripId);
					extras.putInt("match_id", friendMatch.getTripId());
					
					intent.putExtras(extras);
					
					mContext.startActivity(intent);
					
				}
			});
			
			matchesLayout.setVisibility(RelativeLayout.VISIBLE);
		}
	}
	
	public void setOnCardClickListener(OnCardClickListener listener) {
		this.mOnCardClickListener = listener;
	}

	public int getTripId() {
		return tripId;
	}
	
	public int getCardId() {
		return cardId;
	}

	/**
	 * Resets both ids to 0 when the card closes, so a share from the trip shares the trip.
	 */
	public void nullIds() {
		tripId = 0;
		cardId = 0;
	}

	public interface OnCardClickListener {
		public void onDragControlClick();
		public void onAllMatchesClick();
		public void onAllCompanionsClick();
		public void onShareClick();
	}
}
