/*
 * Shows a full-screen grid of the companions of a cached trip. For a positive itinerary id it
 * lists that card's companions followed by the trip's companions; otherwise it lists only the
 * trip's. The remove control is hidden unless the current user's Facebook id matches the trip
 * owner's. Closing or dismissing removes the dialog from its Activity, so the next one is built
 * fresh.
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
import android.widget.GridView;
import android.widget.ImageButton;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.adapters.FriendsCompanionsGridAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Traveler;
import com.sysarex.gonnago.data.Trip;

import java.util.ArrayList;

/**
 * Класс диалогового окна со списком попутчиков.
 */
public class FriendsTravellingWithDialog extends Dialog {

	/** Контекст, используемый для открытия диалога */
	private Context mContext;

	/** ID диалогового окна. */
	private int mId;

	private int mTripId;

	private int mItineraryId ;

	/**
	 * @param context
	 *            the activity, where dialog was created
	 * @param id
	 *            dialog id
	 */
	public FriendsTravellingWithDialog(Context context, int id, int tripId,int itineraryId) {
		super(context, R.style.WinlessDialog);
		mContext = context;
		mId = id;
		mTripId = tripId;
		mItineraryId = itineraryId;
		// The no-title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.trawellig_with_dialog);
		// Stretches the window to the full screen width and height.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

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

		// The constructor parameters are used directly; the stored fields are not read here.
		Trip t = OperativeCache.getTripById(tripId);
		
		GridView mTrawellingWith = (GridView) findViewById(R.id.trawelling_with_grid);

		ArrayList<Traveler> companions = new ArrayList<Traveler>();
		
		// For example, a card with companion A and a trip with B and C gives the grid A, B, C.
		// Nobody is left out when the two lists share a person.
		if(itineraryId>0){
			companions.addAll(t.getItineraryById(itineraryId).getCompanions());
			companions.addAll(t.getCompanions());
		}else{
			companions.addAll(t.getCompanions());
		}
		
		
		FriendsCompanionsGridAdapter adapter = new FriendsCompanionsGridAdapter(mContext, companions);
		
		mTrawellingWith.setAdapter(adapter);
		
		// INVISIBLE hides the remove control for non-owners but keeps its space in the layout.
		if(t.getOwner().getFacebookId()!=OperativeCache.getUser().getFacebookId()){
			findViewById(R.id.trawelling_with_remove).setVisibility(View.INVISIBLE);
		}

	}


	/**
	 * Close this dialog.
	 */
	protected void closeDialog() {
		((Activity) mContext).removeDialog(mId);
	}

}
