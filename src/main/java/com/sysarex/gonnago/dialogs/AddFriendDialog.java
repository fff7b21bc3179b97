/*
 * Shows a full-screen dialog for picking Facebook friends from OperativeCache to add to a trip, or
 * to one itinerary card of that trip. setDialog builds the list of candidates. It leaves out
 * anyone whose Facebook id already belongs to a trip companion or, for a card, to a card
 * companion. The add button turns each checked friend into a Traveler and appends it to the cached
 * trip's or card's companion list. Closing, dismissing or adding removes the dialog from its
 * Activity.
 */
package com.sysarex.gonnago.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.adapters.AddFriendAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.data.Traveler;
import com.sysarex.gonnago.data.Trip;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * Класс диалогового окна для добавления друзей.
 */
public class AddFriendDialog extends Dialog {

	/** Контекст, используемый для открытия диалога */
	private Context mContext;

	/** ID диалогового окна. */
	private int mId;

	/**
	 * Id of the cached trip whose companions are edited.
	 */
	private int mTripId;

	/**
	 * Itinerary card id; 0 or -1 means the trip itself, not a card.
	 */
	private int mCardId;

	/** Adapter with facebook friends */
	private AddFriendAdapter adapter;

	/**
	 * @param context
	 *            the activity, where dialog was created
	 * @param id
	 *            dialog id
	 */
	public AddFriendDialog(Context context, int id, int trip_id, int card_id) {
		super(context, R.style.WinlessDialog);
		mContext = context;
		mId = id;
		mTripId = trip_id;
		mCardId = card_id;
		// Android requires the window feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_friend_dialog);
		// Stretches the dialog window to fill the screen in both directions.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		try {
			setDialog();
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block runs whether or not the first call threw, so setDialog always runs
			// a second time, after a 100 ms sleep on the calling thread. That second pass replaces
			// the listeners and the adapter.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setDialog();
		}
	}

	/**
	 * Sets widgets to created dialog.
	 */
	private void setDialog() {
		ImageButton closeButton = (ImageButton) findViewById(R.id.add_trip_close_button);
		Button addFriends = (Button) findViewById(R.id.add_trip_add_button);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});
		// Removed however it closes, Back too, so the next one is built for the current trip and card.
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				closeDialog();
			}
		});
		
		ArrayList<FBFriend> fbFriendsUNF = new ArrayList<FBFriend>();
		// Copies the cached friends into a local list, so the filtering below does not touch the
		// cache's own list.
		fbFriendsUNF.addAll(OperativeCache.getFbFriends());
		
		// friends who are not yet companions of the trip or of the card
		ArrayList<FBFriend> fbFriends = new ArrayList<FBFriend>();

		Trip nTrip = OperativeCache.getTripById(mTripId);

		ArrayList<Long> fbIds = new ArrayList<Long>();

		for (Traveler trav : nTrip.getCompanions()) {
			fbIds.add(trav.getFacebookId());
		}
		
		// The card companions are added to the excluded ids only for a positive card id.
		if(mCardId > 0){
			
			for (Traveler trav : nTrip.getItineraryById(mCardId).getCompanions()) {
				fbIds.add(trav.getFacebookId());
			}
		}

		// Worked example: trip companions with ids 5 and 7 and friends 7 and 9 leave only friend 9
		// offered.
		for (FBFriend graphUser : fbFriendsUNF) {
			if (!fbIds.contains(graphUser.getId())) {
				fbFriends.add(graphUser);
			}
		}
		GridView mFriendsGrid = (GridView) findViewById(R.id.add_friend_grid);
		
		EditText filter = (EditText) findViewById(R.id.add_friend_input);
		
		// Kept in a field so the add-button listener can read which friends are checked.
		adapter = new AddFriendAdapter(mContext, fbFriends,filter);
		mFriendsGrid.setAdapter(adapter);

		addFriends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<FBFriend> friends = adapter.getChecked();

				for (FBFriend gUser : friends) {

					Traveler trav = new Traveler();

					// Every added traveler gets the same local id, 100.
					trav.setId(100);
					trav.setFacebookId(gUser.getId());
					trav.setFirstName(gUser.getFirst_name());
					trav.setLastName(gUser.getLast_name());
					trav.setName(gUser.getName());
					// Card id 0 or -1 adds the friend to the whole trip; any other value adds it
					// to that itinerary's companion list.
					if (mCardId == 0 || mCardId == -1) {
						OperativeCache.getTripById(mTripId).getCompanions().add(trav);
					} else {
						OperativeCache.getTripById(mTripId).getItineraryById(mCardId).getCompanions()
								.add(trav);
					}
					// This runs inside the loop, so with no friend checked the dialog stays open.
					closeDialog();
				}
			}
		});
	}

	/**
	 * Close this dialog.
	 */
	protected void closeDialog() {
		((Activity) mContext).removeDialog(mId);
	}

}
