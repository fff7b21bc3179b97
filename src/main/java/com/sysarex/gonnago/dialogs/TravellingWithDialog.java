package com.sysarex.gonnago.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.adapters.CompanionsGridAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Trip;

/**
 * Editable grid of the companions of a trip or of one of its cards: the first cell adds friends,
 * and in remove mode a tap takes a companion out.
 */
public class TravellingWithDialog extends Dialog {

	/** Контекст, используемый для открытия диалога */
	private Context mContext;

	/** ID диалогового окна. */
	private int mId;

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
	public TravellingWithDialog(Context context, int id, int tripId, int cardId) {
		super(context, R.style.WinlessDialog);
		mContext = context;
		mId = id;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.trawellig_with_dialog);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		ImageButton closeButton = (ImageButton) findViewById(R.id.trawelling_with_close_button);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

		Trip t = OperativeCache.getTripById(tripId);

		// Same card-id convention as AddFriendDialog, which adds to the same list.
		if (cardId > 0) {
			adapter = new CompanionsGridAdapter(mContext, t.getItineraryById(cardId).getCompanions());
		} else {
			adapter = new CompanionsGridAdapter(mContext, t.getCompanions());
		}

		GridView mTrawellingWith = (GridView) findViewById(R.id.trawelling_with_grid);
		mTrawellingWith.setAdapter(adapter);

		mTrawellingWith.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first cell adds friends; the others are companions, one cell after their
				// place in the list.
				if (position == 0) {
					((Activity) mContext).showDialog(22);
				} else if (mRemoving) {
					adapter.removeItem(position - 1);
				}
			}
		});

		final TextView remove = (TextView) findViewById(R.id.trawelling_with_remove);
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

	/**
	 * Close this dialog.
	 */
	protected void closeDialog() {
		((Activity) mContext).removeDialog(mId);
	}

}
