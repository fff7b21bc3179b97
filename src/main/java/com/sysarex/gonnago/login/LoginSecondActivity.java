/*
 * Runs the second sign-up step after a Facebook login: it greets the user, shows the Facebook
 * avatar cut to a mask shape, resolves a hometown through a geolocation search, and requires the
 * terms checkbox before registering. The hometown comes from the Facebook profile or the typed
 * field, passes through searchLocation into the shared locations list, and signup sends the first
 * entry of that list. Pressing the get-going button installs a load listener on the Facebook
 * friends repository, and only that listener's onFinish calls signup. A successful registration,
 * or a server error with code 513, ends in signInWithFB, which closes this screen and opens
 * LoginActivity.
 */
package com.sysarex.gonnago.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sysarex.gonnago.BaseActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.GGDatabaseHelper;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.data.LocationItem;
import com.sysarex.gonnago.http.GonnaGoAPI;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.listeners.OnLoadListener;
import com.sysarex.gonnago.utils.Constants;
import com.sysarex.gonnago.utils.MCrypt;
import com.sysarex.gonnago.utils.text.TextFormatters;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSecondActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Request code for the terms screen; onActivityResult also compares the returned result code
	 * against this value.
	 */
	public static final int TERMS_INTENT = 100;

	private CheckBox termsCheckbox;
	private EditText hometown;

	/**
	 * Geolocation matches for the current hometown query, replaced on each search response; signup
	 * uses only index 0, and an empty list stops registration.
	 */
	ArrayList<LocationItem> locations;
	/**
	 * Counts consecutive sign-up failures that came back with no response body; it is shared by
	 * the recursive signup calls and reset to zero after a response with content or once the limit
	 * is reached.
	 */
	private int retries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_login_second);

		termsCheckbox = (CheckBox) findViewById(R.id.login_second_terms_checkbox);

		TextView terms = (TextView) findViewById(R.id.login_second_terms);
		TextView hi = (TextView) findViewById(R.id.login_second_hi);
		TextView thanks = (TextView) findViewById(R.id.login_second_thanks);
		TextView agree = (TextView) findViewById(R.id.login_second_agree_with);

		hometown = (EditText) findViewById(R.id.login_second_hometown);

		locations = new ArrayList<LocationItem>();
		OperativeCache.firstLogin = true;
		// The friends list of "Get going" reads the database, which no screen has opened yet
		if (OperativeCache.getDatabase() == null)
			OperativeCache.setDatabase(new GGDatabaseHelper(this));

		hometown.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The search runs once on Enter, when the key goes down, only when the field is
				// non-empty. Returning false lets the key event continue to the EditText.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (((EditText) v).getText().toString().length() > 0) {
						searchLocation(((EditText) v).getText().toString());
					}
				}
				return false;
			}
		});

		// The Facebook location property is read as a JSON object; when present its name seeds the
		// first search, and a missing name key throws a JSONException, caught below, leaving the
		// field empty.
		JSONObject hometownFB = (JSONObject) OperativeCache
				.getFacebookUser().getProperty("location");

		try {
			if (hometownFB != null) {
				searchLocation(hometownFB.getString("name"));
			} else {
				Toast.makeText(getApplicationContext(),
						"Facebook location has not been set", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Downloads the profile picture off the UI thread; a failed read returns null, and
		// onPostExecute then applies the mask on the UI thread to whatever was decoded.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap avatarImage = null;
				URL img_value;
				try {
					img_value = new URL(
							TextFormatters
									.getFacebookImageUrl(OperativeCache
											.getFacebookUser()
											.getId()));
					InputStream in = img_value.openConnection().getInputStream();
					avatarImage = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return avatarImage;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				ImageView avatar = (ImageView) findViewById(R.id.login_second_avatar);
				setMask(avatar, result);
				super.onPostExecute(result);
			}
		}.execute();

		hi.setText("Hi "
				+ OperativeCache.getFacebookUser()
						.getFirstName() + "!");

		Button getGoing = (Button) findViewById(R.id.login_second_get_going);

		terms.setOnClickListener(this);
		getGoing.setOnClickListener(this);

		try {
			TextFormatters.setFont(getGoing, R.raw.enzoot_medi,
					getApplicationContext());
			TextFormatters.setFont(terms, R.raw.enzoot_medi,
					getApplicationContext());
			TextFormatters.setFont(hi, R.raw.enzoot_lght,
					getApplicationContext());
			TextFormatters.setFont(agree, R.raw.enzoot_lght,
					getApplicationContext());
			TextFormatters.setFont(thanks, R.raw.enzoot_lght,
					getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The checkbox follows the terms screen only when the result code equals TERMS_INTENT;
		// that result must carry a "result" bundle extra holding the boolean "agreed".
		if (resultCode == TERMS_INTENT) {
			Bundle b = data.getBundleExtra("result");
			boolean agreed = b.getBoolean("agreed");
			termsCheckbox.setChecked(agreed);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.login_second_terms:
			// The terms screen's answer comes back through onActivityResult.
			Intent intent = new Intent(getApplicationContext(),
					TermsActivity.class);
			startActivityForResult(intent, TERMS_INTENT);
			break;
		case R.id.login_second_get_going:
			if (termsCheckbox.isChecked()) {

				// The listener is set before the friends are requested so that its callbacks apply
				// to this load; it shows a non-cancelable progress dialog while the friends load.
				OperativeCache.getFbFriendsRepository().setOnLoadListener(
						new OnLoadListener() {
							ProgressDialog progress;

							@Override
							public void onStart() {
								progress = new ProgressDialog(
										LoginSecondActivity.this);
								progress.setTitle("Getting Facebook friends");
								progress.setCancelable(false);
								if (!progress.isShowing() && !isFinishing())
									progress.show();
							}

							@Override
							public void onFinish() {
								if (progress != null && progress.isShowing())
									progress.cancel();
								// Removing the listener from the shared repository keeps a later
								// friends load from starting another signup.
								OperativeCache.getFbFriendsRepository()
										.setOnLoadListener(null);
								signup();
							}
						});
				// Without a connection only a toast appears, and the listener stays installed on
				// the repository.
				if (IsInternetConnected(this)) {
					OperativeCache.getFbFriends();
				} else {
					Toast.makeText(this,
							getString(R.string.error_network_not_available),
							Toast.LENGTH_LONG).show();
				}

			} else {
				// An unchecked box only marks the checkbox with an error; nothing is sent.
				termsCheckbox.setError("!");
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Registers the user with the server using the first found location, the Facebook profile and
	 * the loaded friends; without a location it only flags the hometown field. Its own response
	 * handler calls it again to retry.
	 */
	private void signup() {
		LocationItem loc = null;
		if (locations.size() > 0) {
			loc = locations.get(0);
		}
		if (loc != null) {

			SharedPreferences share = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Acceptance is stored before the request is sent, so it stays saved even if
			// registration later fails.
			share.edit().putBoolean("terms_accepted", true).commit();
			RequestParams params = new RequestParams();
			GraphUser user = OperativeCache.getFacebookUser();
			params.put("user_id", user.getId());

			// If encryption throws, the request goes out without crypted_id.
			MCrypt crypt = new MCrypt();
			try {
				String crypted = crypt.encrypt(user.getId());
				params.put("crypted_id", crypted);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// Each friend becomes an object with facebook_id, first_name and last_name, and the
			// whole array is sent as a single JSON string in the friends parameter.
			JSONArray friends = new JSONArray();
			ArrayList<FBFriend> fbf = OperativeCache.getFbFriends();
			for (FBFriend graphUser : fbf) {
				JSONObject fbFriend = new JSONObject();
				try {
					fbFriend.put("facebook_id", graphUser.getId());
					fbFriend.put("first_name", graphUser.getFirst_name());
					fbFriend.put("last_name", graphUser.getLast_name());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				friends.put(fbFriend);
			}
			params.put("friends", friends.toString());
			params.put("hometown_lng", String.valueOf(loc.getLng()));
			params.put("hometown_lat", String.valueOf(loc.getLat()));
			// String.valueOf turns a null city or country into the text "null" instead of leaving
			// the field out.
			params.put("hometown_city", String.valueOf(loc.getCity()));
			params.put("hometown_country", String.valueOf(loc.getCountry()));

			params.put("first_name", user.getFirstName());
			params.put("last_name", user.getLastName());
			try {
				// A profile without an email key throws here, and the request is then sent without
				// an email.
				String email = user.getInnerJSONObject().getString("email");
				params.put("email", email);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			String dob = user.getBirthday();
			// The birthday is optional on the Facebook profile
			if (dob != null) {
				try {
					// A birthday in month/day/year form is sent as milliseconds since the epoch,
					// measured at that day's midnight in the device's default time zone; text in
					// any other form is logged and left out.
					params.put("dob", String
							.valueOf(new SimpleDateFormat("MM/dd/yyyy", Locale.US)
									.parse(dob).getTime()));
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
			GonnaGoHttpClient.signupWithFacebook(params,
					new AsyncHttpResponseHandler() {
						ProgressDialog progress;

						@Override
						public void onStart() {

							progress = new ProgressDialog(
									LoginSecondActivity.this);
							progress.setTitle(R.string.loading);
							progress.setCancelable(false);
							if (progress != null && !progress.isShowing()
									&& !isFinishing())
								progress.show();

							super.onStart();
						}

						@Override
						public void onFinish() {
							if (progress != null && progress.isShowing()
									&& !isFinishing())
								progress.cancel();
							super.onFinish();
						}

						@Override
						public void onSuccess(int statusCode, String content) {
							Log.e("onSuccess", "content: " + content);
							// A success with no body sends the request again; this path does not
							// count toward retries.
							if (content == null) {
								signup();
							} else {
								retries = 0;
								try {
                                    GonnaGoAPI api = new GonnaGoAPI(content);
                                    // Code 513 is handled like success: the dialog closes and the
                                    // normal sign-in flow takes over. Any other error shows the
                                    // server's first error message and keeps the user on this
                                    // screen.
                                    if (api.hasErrors()) {
                                        // 513: the user is already signed up
                                        if (api.getErrors().get(0).getCode() == 513) {
                                            progress.cancel();
                                            signInWithFB();
                                        } else {
                                            Toast.makeText(
                                                            LoginSecondActivity.this,
                                                            api.getFirstError().getString(
                                                                    "message"),
                                                            Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        progress.cancel();
                                        signInWithFB();
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }

                            super.onSuccess(statusCode, content);
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            Log.e("onFailure", "content: " + content);
                            if (content == null) {
                                // An unreachable server is asked again Constants.RETRIES times, then the user is told
                                if (retries++ < Constants.RETRIES) {
                                    signup();
                                } else {
                                    // With Constants.RETRIES set to 3, retries passes 0, 1 and 2
                                    // below the limit, so three re-sends happen before the fourth
                                    // bodyless failure shows the toast and resets the count.
                                    retries = 0;
                                    Toast.makeText(LoginSecondActivity.this, getString(R.string.error_network_not_available), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // A failure with a body acts only on error code 513; other errors
                                // are just logged above, and onFinish closes the dialog.
                                try {
                                    GonnaGoAPI api = new GonnaGoAPI(content);
                                    if (api.hasErrors() && api.getErrors().get(0).getCode() == 513) {
                                        progress.cancel();
                                        signInWithFB();
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            super.onFailure(error, content);
                        }

                    });
        } else {
            hometown.setError("Location must be selected");
        }
    }

    /**
     * Draws the avatar stretched to the mask's size, then paints the mask over it in DST_IN mode,
     * which keeps avatar pixels only where the mask is opaque and scales their alpha by the mask's
     * alpha. The unmasked avatar is set first and then replaced by the masked result.
     */
    private void setMask(ImageView view, Bitmap bmp) {

        Drawable face = new BitmapDrawable(bmp);
        view.setBackgroundDrawable(face);

        Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.login_mask);

        Drawable draw = face.getCurrent();
        Bitmap original = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(original);
        draw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        draw.draw(canvas);

        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mCanvas.drawBitmap(original, 0, 0, null);
        mCanvas.drawBitmap(mask, 0, 0, paint);

        Drawable d = new BitmapDrawable(getResources(), result);
        view.setBackgroundDrawable(d);
    }

    private void searchLocation(String query) {
        // Each call opens its own blocking progress dialog, which onFinish closes. On success the
        // list is cleared and refilled with only the results that have a city, and the first of
        // them fills the field.
        GonnaGoHttpClient.getGeolocationData(query, new AsyncHttpResponseHandler() {

            ProgressDialog progress;

            @Override
            public void onStart() {
                progress = new ProgressDialog(LoginSecondActivity.this);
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
                    LocationItem location;
                    locations.clear();
                    JSONArray jarr = new JSONObject(content).getJSONArray("results");
                    for (int i = 0; i < jarr.length(); i++) {
                        location = new LocationItem();
                        location.parseGMaps(jarr.getJSONObject(i));
                        if (location.getCity() != null) {
                            locations.add(location);
                        }
                    }
                    if (locations.size() > 0) {
                        hometown.setText(locations.get(0).getLocationName());
                    } else {
                        // No city found: try to match a country and use its capital
                        getCapital(query);
                        if (locations.size() > 0) {
                            hometown.setText(locations.get(0).getLocationName());
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "Please enter the name of a city", Toast.LENGTH_SHORT).show();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                super.onSuccess(content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.e("getGeolocationData", "err = " + content);
                super.onFailure(error, content);
            }

        });
    }

    private void signInWithFB() {
        // Finishing this screen before starting LoginActivity takes it off the back stack, so
        // going back from LoginActivity does not return here.
        finish();

        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
    }

    /**
     * Scans the bundled countries JSON array for an entry whose text contains the query, ignoring
     * case; for "Spain", the text "spain" is looked for in each lowercased entry in order. A
     * malformed entry is skipped, and a file that fails to parse adds nothing.
     */
    private void getCapital(String country) {
        String countries = TextFormatters.readRawTextFile(this,
                R.raw.countries);

        try {
            JSONArray jarr = new JSONArray(countries);
            JSONObject jobj;
            LocationItem loc;
            for (int i = 0; i < jarr.length(); i++) {
                try {
                    jobj = jarr.getJSONObject(i);
                    // Matches anywhere in the entry's JSON text, including keys and other fields,
                    // and stops at the first match. At most one location is added; an empty name
                    // matches none.
                    if (country.length() > 0 && jobj.toString().toLowerCase()
                            .contains(country.toLowerCase())) {
                        loc = LocationItem.parseLocation(jobj);
                        locations.add(loc);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a UUID whose high 64 bits are the ANDROID_ID hash widened to a long, and whose low
     * bits are the device ID hash shifted into the upper 32 bits, OR'd with the SIM serial hash.
     * Concatenating with "" turns a null identifier into the text "null", so it still hashes.
     */
    public String getUDID() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = ""
                + android.provider.Settings.Secure.getString(
                getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }
}
