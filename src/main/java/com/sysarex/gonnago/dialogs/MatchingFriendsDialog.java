/*
 * Shows a full-screen list of the trips matched to one itinerary card of a cached trip. Tapping an
 * entry opens MapCardMatchActivity with the current trip id and the tapped trip's id. Closing or
 * dismissing removes the dialog from its Activity, so each showing is built again for the current
 * card.
 */
package com.sysarex.gonnago.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.sysarex.gonnago.MapCardMatchActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.adapters.MatchingFriendsListAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Trip;

import java.util.ArrayList;

/**
 * Класс диалогового окна со списком совпадающих поездок друзей.
 */
public class MatchingFriendsDialog extends Dialog {

	/** Контекст, используемый для открытия диалога */
	private Context mContext;

	/** ID диалогового окна. */
	private int mId;

	/**
	 * Kept in a field because the item-click listener needs it after the constructor returns; the
	 * itinerary id is used only in the constructor.
	 */
	private int mTripId;


	/**
	 * @param context
	 *            the activity, where dialog was created
	 * @param id
	 *            dialog id
	 */
	public MatchingFriendsDialog(Context context, int id, int tripId,int itineraryId) {
		super(context, R.style.WinlessDialog);
		mContext = context;
		mId = id;
		mTripId = tripId;
		// The no-title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.matching_friends_dialog);
		// Stretches the window to the full screen width and height.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		// This layout reuses the travelling-with close-button id.
		ImageButton closeButton = (ImageButton) findViewById(R.id.trawelling_with_close_button);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity) mContext).removeDialog(mId);
			}
		});
		// Removed however it closes, Back too, so the next one is built for the current trip and card.
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				closeDialog();
			}
		});

		Trip t = OperativeCache.getTripById(tripId);
		
		ListView matchesList = (ListView) findViewById(R.id.matches_list);

		// The card's match list goes to the adapter as returned, with no copy made here.
		ArrayList<Trip> matches = t.getItineraryById(itineraryId).getMatches();
		
		
		MatchingFriendsListAdapter adapter = new MatchingFriendsListAdapter(mContext, matches);
		
		matchesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Each tap starts a new MapCardMatchActivity; the dialog itself stays open.
				Intent tripmap=new Intent((Activity)mContext,MapCardMatchActivity.class);
				Bundle b=new Bundle();
				b.putInt("trip_id", mTripId);
				// The match id is read from the tapped row's Trip, so it follows the adapter's
				// item order.
				b.putInt("match_id", ((Trip)parent.getItemAtPosition(position)).getId());
				tripmap.putExtras(b);
				mContext.startActivity(tripmap);
			}
		});
		
		matchesList.setAdapter(adapter);
		

	}

	/**
	 * Close this dialog.
	 */
	protected void closeDialog() {
		((Activity) mContext).removeDialog(mId);
	}

}
