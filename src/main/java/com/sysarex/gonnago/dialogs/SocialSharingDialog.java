package com.sysarex.gonnago.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.utils.twitter.TwitterApp;

import java.util.ArrayList;
import java.util.Date;

/**
 * Shares a trip, or one of its cards, on Facebook, on Twitter or by e-mail. The text names the
 * trip, its places and dates.
 */
public class SocialSharingDialog extends Dialog implements View.OnClickListener {

	/** Контекст, используемый для открытия диалога */
	private Context mContext;

	/** ID диалогового окна. */
	private int mId;

	/**
	 * The trip may be missing from the cache, for example one from the matches, and then the text
	 * only names the app.
	 */
	private int mTripId;

	/**
	 * A positive value selects the card of the trip to share; 0 means the whole trip.
	 */
	private int mCardId;

	/**
	 * @param context
	 *            the activity, where dialog was created
	 * @param id
	 *            dialog id
	 */
	public SocialSharingDialog(Context context, int id, int tripId, int cardId) {
		super(context, R.style.WinlessDialog);
		mContext = context;
		mId = id;
		mTripId = tripId;
		mCardId = cardId;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.social_sharing_dialog);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		((TextView) findViewById(R.id.share_title)).setText(cardId > 0 ? R.string.share_card : R.string.share_trip);

		findViewById(R.id.share_facebook).setOnClickListener(this);
		findViewById(R.id.share_twitter).setOnClickListener(this);
		findViewById(R.id.share_email).setOnClickListener(this);
		findViewById(R.id.share_cancel).setOnClickListener(this);
		// Removed however it closes, Back too, so the next share is built for the current trip and card.
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				closeDialog();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_facebook:
			shareOnFacebook(getMessage());
			break;
		case R.id.share_twitter:
			shareOnTwitter(getMessage());
			break;
		case R.id.share_email:
			shareByEmail(getMessage());
			break;
		}
		closeDialog();
	}

	/**
	 * For example "Summer: Rome, Italy; Paris, France (05 Jul - 20 Jul)", or for a card "Rome,
	 * Italy (05 Jul - 09 Jul), on the trip Summer".
	 */
	private String getMessage() {
		Trip trip = OperativeCache.getTripById(mTripId);
		if (trip == null) {
			return "I'm planning my trips with GonnaGo";
		}
		Itinerary card = mCardId > 0 ? trip.getItineraryById(mCardId) : null;
		if (card != null) {
			return card.getCity() + ", " + card.getCountry() + " ("
					+ dates(card.getDateFrom(), card.getDateTo()) + "), on the trip " + trip.getName();
		}
		StringBuilder message = new StringBuilder(trip.getName());
		ArrayList<Itinerary> places = trip.getItineraries();
		if (places != null && places.size() > 0) {
			message.append(": ");
			for (int i = 0; i < places.size(); i++) {
				if (i > 0) {
					message.append("; ");
				}
				message.append(places.get(i).getCity()).append(", ").append(places.get(i).getCountry());
			}
			message.append(" (").append(dates(trip.getMinStartDate(), trip.getMaxEndDate())).append(")");
		}
		return message.toString();
	}

	/**
	 * A range on one day gives that day only, as the cards show it.
	 */
	private String dates(long from, long to) {
		String start_date = (String) DateFormat.format("dd MMM", new Date(from));
		String finish_date = (String) DateFormat.format("dd MMM", new Date(to));
		return start_date.equals(finish_date) ? start_date : start_date + " - " + finish_date;
	}

	private void shareOnFacebook(String message) {
		Session session = OperativeCache.getFacebookSession() != null ? OperativeCache.getFacebookSession()
				: Session.getActiveSession();
		Request.newStatusUpdateRequest(session, message, new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					Toast.makeText(mContext, response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, "Shared on Facebook", Toast.LENGTH_SHORT).show();
				}
			}
		}).executeAsync();
	}

	/**
	 * Posts with a Twitter client made for this dialog's screen and kept in OperativeCache, as the
	 * invite screen does; the sign-in is kept in the preferences. Without one, the sign-in comes
	 * first and the post follows it.
	 */
	private void shareOnTwitter(final String message) {
		OperativeCache.setTwitter(new TwitterApp(mContext,
				"YOUR_TWITTER_CONSUMER_KEY",
				"YOUR_TWITTER_CONSUMER_SECRET"));
		final TwitterApp twitter = OperativeCache.getTwitter();
		if (twitter.getConsumer().getToken() != null) {
			tweet(twitter, message);
		} else {
			twitter.setListener(new TwitterApp.TwDialogListener() {
				@Override
				public void onComplete(String value) {
					// The listener serves this post only.
					twitter.setListener(null);
					tweet(twitter, message);
				}

				@Override
				public void onError(String value) {
					twitter.setListener(null);
					Toast.makeText(mContext, value, Toast.LENGTH_LONG).show();
				}
			});
			twitter.authorize();
		}
	}

	private void tweet(final TwitterApp twitter, final String message) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					twitter.updateStatus(message);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Toast.makeText(mContext, result ? "Shared on Twitter" : "Twitter error. Please try again later.",
						Toast.LENGTH_LONG).show();
			}
		}.execute();
	}

	private void shareByEmail(String message) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, "GonnaGo");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		mContext.startActivity(Intent.createChooser(intent, "Send by e-mail"));
	}

	/**
	 * Close this dialog.
	 */
	protected void closeDialog() {
		((Activity) mContext).removeDialog(mId);
	}

}
