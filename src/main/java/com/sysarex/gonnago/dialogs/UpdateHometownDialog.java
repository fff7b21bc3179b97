/*
 * Shows a full-screen, untitled dialog where the user picks a hometown and sends it to the server.
 * The list locations holds the candidates, and its first entry is what gets written into the input
 * and what the update button submits. The list is seeded in one of two ways: by geocoding the
 * Facebook profile's location name, or, when the profile has none, from the cached user's city,
 * country and coordinates. Pressing Enter in the input geocodes the typed text again, and the
 * dialog removes itself through the owning Activity after a successful update or on cancel.
 */
package com.sysarex.gonnago.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.LocationItem;
import com.sysarex.gonnago.data.User;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.utils.text.TextFormatters;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHometownDialog extends Dialog {
	
	/**
	 * Candidate locations from the last lookup. Each successful geocoding response empties it
	 * first, and an empty list makes the update button show an error instead of posting.
	 */
	ArrayList<LocationItem> locations;
	
	private Context mContext;
	private EditText hometown;
	/**
	 * Dialog id passed back to Activity.removeDialog when closing, so it must match the id the
	 * Activity used to show this dialog.
	 */
	private int mId;

	public UpdateHometownDialog(Context context, int id) {
		super(context, R.style.WinlessDialog);
		
		mContext = context;
		mId = id;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_hometown_dialog);
		// The width and height are changed on this attribute object but only take effect once
		// setAttributes is called further down.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        
        hometown = (EditText)findViewById(R.id.update_hometown_input);
		
		locations = new ArrayList<LocationItem>();
		
		getWindow().setAttributes(lp);
		
		hometown.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// An Enter key event with non-empty text starts a geocoding lookup; returning
				// false still lets the input handle the key itself.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (((EditText) v).getText().toString().length() > 0)
						searchLocation(((EditText) v).getText().toString());
				}
				return false;
			}
		});
				
		// A non-null Facebook location is geocoded by name asynchronously, so locations stays
		// empty until that response arrives; otherwise the cached User supplies the only candidate
		// at once.
		JSONObject hometownFB = (JSONObject)OperativeCache.getFacebookUser().getProperty("location");
		try {
			if (hometownFB != null) {
				searchLocation(hometownFB.getString("name"));
			}
			else {
				LocationItem loc = new LocationItem();
				
				User user = OperativeCache.getUser();
				
				loc.setCity(user.getCity());
				loc.setCountry(user.getCountry());
				loc.setLat(user.getLat());
				loc.setLng(user.getLng());
				
				locations.add(0, loc);
				hometown.setText(locations.get(0).getLocationName());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		findViewById(R.id.update_hometown_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});
		
		findViewById(R.id.update_hometown_update).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (locations.size() > 0)
					updateHometown();
				else
					hometown.setError("Wrong location");
			}
		});
	}
	
	/**
	 * Search location
	 * @param location
	 */
	private void searchLocation(String location) {
		// Replaces locations with every geocoding result that has a city, in the service's order,
		// so the service's first usable match becomes the selection.
		GonnaGoHttpClient.getGeolocationData(location, new AsyncHttpResponseHandler() {
			
			ProgressDialog progress;
			
			@Override
			public void onStart() {
				// A non-cancelable progress dialog covers the screen from request start until
				// onFinish dismisses it.
				progress = new ProgressDialog(mContext);
				progress.setTitle(R.string.loading);
				progress.setCancelable(false);
				progress.show();
				super.onStart();
			}
			
			@Override
			public void onFinish() {
				progress.dismiss();
				super.onFinish();
			}
			
			@Override
			public void onSuccess(String content) {
				try {
					locations.clear();
					JSONObject jobj = new JSONObject(content);
					JSONArray jarr = jobj.getJSONArray("results");
					for (int i=0; i<jarr.length(); i++) {
						LocationItem location = new LocationItem();
						location.parseGMaps(jarr.getJSONObject(i));
						if (location.getCity() != null)
							locations.add(location);
					}
					
					if (locations.size() > 0)
						hometown.setText(locations.get(0).getLocationName());
					else {
						// When no result has a city, the typed text is matched against the bundled
						// country list instead; getCapital runs synchronously, so the list can be
						// checked right after. For example, "France" with zero city results adds
						// the first country entry whose text contains "france".
						getCapital(hometown.getText().toString());
						if (locations.size() > 0)
							hometown.setText(locations.get(0).getLocationName());
						else
							Toast.makeText(mContext, "Please enter the name of a city", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(content);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				// Only the error body is logged; locations keeps its previous contents on failure.
				Log.e("getGeolocationData", "err = " + content);
				super.onFailure(error, content);
			}
		});
	}
	
	/**
	 * Look up the first entry of the raw countries list that contains the given text
	 * and add its location
	 * @param country
	 */
	private void getCapital(String country) {
		// Reads the whole bundled JSON array and tests each entry's full JSON text for a
		// case-insensitive substring, so any field can match; only the first hit is added.
		String countries = TextFormatters.readRawTextFile(mContext, R.raw.countries);
		
		try {
			JSONArray jarr = new JSONArray(countries);
			for (int i=0; i<jarr.length(); i++) {
				JSONObject jobj;
				try {
					jobj = jarr.getJSONObject(i);
					if (jobj.toString().toLowerCase().contains(country.toLowerCase())) {
						LocationItem loc = LocationItem.parseLocation(jobj);
						locations.add(loc);
						break;
					}
				} catch (JSONException e) {
					// A malformed entry is skipped and the scan goes on with the next one.
					e.printStackTrace();
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Update home town data
	 */
	private void updateHometown() {
		RequestParams params = new RequestParams();
		// Only the first candidate is sent; the update button checks that the list is non-empty
		// before calling here.
		LocationItem loc = locations.get(0);
		params.put("hometown_lng", String.valueOf(loc.getLng()));
		params.put("hometown_lat", String.valueOf(loc.getLat()));
		params.put("hometown_city", String.valueOf(loc.getCity()));
		params.put("hometown_country", String.valueOf(loc.getCountry()));
		params.put("token", OperativeCache.getToken());
		GonnaGoHttpClient.setHometown(params, new AsyncHttpResponseHandler() {
			
			ProgressDialog progress;
			
			@Override
			public void onStart() {
				progress = new ProgressDialog(mContext);
				progress.setTitle("Updating hometown location");
				progress.setCancelable(false);
				
				if (!progress.isShowing())
					progress.show();
				
				super.onStart();
			}
			
			@Override
			public void onFinish() {
				// The null check covers onFinish running without onStart having created the
				// progress dialog.
				if (progress != null && progress.isShowing())
					progress.cancel();
				super.onFinish();
			}
			
			@Override
			public void onSuccess(String content) {
				// The dialog closes on any success response; the body is only logged.
				Log.e("setHometown", "content: " + content);
				closeDialog();
				super.onSuccess(content);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(mContext, "Server error. Please try again.", Toast.LENGTH_LONG).show();
				super.onFailure(error, content);
			}
		});
	}
	
	/**
	 * Casts the constructor's context to Activity, so the dialog must be created with an Activity
	 * context.
	 */
	protected void closeDialog() {
		((Activity)mContext).removeDialog(mId);
	}

}
