package com.sysarex.gonnago.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.adapters.CompanionsGridAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.utils.DialogFactory;

/**
 * Editable grid of the companions of a trip or of one of its cards: the first cell adds friends,
 * and in remove mode a tap takes a companion out. The read-only dialog it extends sets up the
 * window, the layout they share and the close button.
 */
public class TravellingWithDialog extends FriendsTravellingWithDialog {

	/**
	 * The grid edits the cached list itself, so the caller finds the changes there and sends them.
	 */
	private CompanionsGridAdapter adapter;

	/**
	 * While set, tapping a companion takes it out of the list.
	 */
	private boolean mRemoving;

	/**
	 * @param context
	 *            the activity, where dialog was created
	 * @param id
	 *            dialog id
	 * @param tripId
	 *            trip whose companions are edited
	 * @param cardId
	 *            a positive value selects an itinerary card of the trip; 0 or -1 the trip itself
	 */
	public TravellingWithDialog(final Context context, int id, int tripId, int cardId) {
		super(context, id, tripId, cardId);
		Trip t = OperativeCache.getTripById(tripId);

		// Same card-id convention as AddFriendDialog, which adds to the same list.
		if (cardId > 0) {
			adapter = new CompanionsGridAdapter(context, t.getItineraryById(cardId).getCompanions());
		} else {
			adapter = new CompanionsGridAdapter(context, t.getCompanions());
		}

		// The editable adapter takes the place of the read-only one.
		GridView mTrawellingWith = (GridView) findViewById(R.id.trawelling_with_grid);
		mTrawellingWith.setAdapter(adapter);

		mTrawellingWith.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first cell adds friends; the others are companions, one cell after their
				// place in the list.
				if (position == 0) {
					((Activity) context).showDialog(DialogFactory.ADD_FRIEND_DLG_ID);
				} else if (mRemoving) {
					adapter.removeItem(position - 1);
				}
			}
		});

		final TextView remove = (TextView) findViewById(R.id.trawelling_with_remove);
		// The read-only dialog hides it on other users' trips; here the user edits any trip opened.
		remove.setVisibility(View.VISIBLE);
		remove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mRemoving = !mRemoving;
				remove.setText(mRemoving ? "Done" : "Remove");
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus comes back when the add-friend dialog closes, and the friends it added are shown.
		if (hasFocus) {
			adapter.notifyDataSetChanged();
		}
		super.onWindowFocusChanged(hasFocus);
	}

}
