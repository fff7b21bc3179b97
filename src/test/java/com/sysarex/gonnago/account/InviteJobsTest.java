/*
 * Drives the invite and share screens end to end on an AppHost backed by the replacement server,
 * checking what that server records. PhoneContacts answers the phone's contact queries, and each
 * test registers it or adds server data before logging in, so the app sees them on its first load.
 * The first test loads the Contacts, Gmail and Twitter categories, filters them, ticks three
 * people and checks the invites and direct message sent. The second test opens a friend's trip and
 * checks the text shared by e-mail, Facebook and Twitter. The helpers walk only the rows the
 * ListView has laid out as children.
 */
package com.sysarex.gonnago.account;

import static com.sysarex.gonnago.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.Request;
import com.sysarex.gonnago.AppHost;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.dashboard.FriendsDummyActivity;
import com.sysarex.gonnago.dashboard.FriendsTripActivity;
import com.sysarex.gonnago.server.GonnaGoServer;
import com.sysarex.gonnago.utils.Constants;
import com.sysarex.gonnago.utils.gmail.RequestTokenActivity;
import com.sysarex.gonnago.widgets.FriendDashboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Jobs 16-17: invite friends from the phone's contacts, Gmail and Twitter; share a trip or a card by
 * e-mail, on Facebook and on Twitter.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteJobsTest {

	/** The phone's address book: contact id, e-mail row id, name, e-mail (null: no address). */
	static final Object[][] PHONE = { { 1L, 11L, "Mark Hill", "mark.hill@mail.example" },
			{ 2L, 12L, "Carla Nunes", "carla.nunes@mail.example" }, { 3L, 13L, "Paul Roth", null } };

	/**
	 * The phone's contacts provider for the two queries the invite screen makes: the contacts, and
	 * a contact's e-mail rows (data4, the address's own label, is empty as on most phones).
	 */
	public static class PhoneContacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The e-mail query goes to a path under /data/emails, as with ContactsContract's Email
			// content URI; any other URI is treated as the contact list.
			boolean emails = uri.getPath().startsWith("/data/emails");
			MatrixCursor c = new MatrixCursor(emails ? new String[] { "_id", "contact_id", "display_name", "data1", "data4", "photo_id" }
					: new String[] { "_id", "display_name" });
			// The contact list returns all three people whatever the selection, while the e-mail
			// query keeps only the contact whose id is args[0] and skips a null address, so Paul
			// Roth has no e-mail row.
			for (Object[] p : PHONE)
				if (!emails)
					c.addRow(new Object[] { p[0], p[2] });
				else if (p[3] != null && String.valueOf(p[0]).equals(args[0]))
					c.addRow(new Object[] { p[1], p[0], p[2], p[3], null, 0 });
			return c;
		}

		/**
		 * Returning true marks the provider as loaded; of its methods the app only needs query.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The tall screen lets more rows be laid out as list children, which row, count and names
	 * depend on.
	 */
	@Test
	@Config(qualifiers = "h1000dp")
	public void inviteFriendsFromContactsGmailAndTwitter() throws Exception {
		AppHost host = new AppHost(AppHost.ANNA);
		// Registered under the contacts authority, so the app's ContactsContract queries reach
		// PhoneContacts instead of an empty provider.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		// more Google contacts than one page of the feed holds
		for (int i = 1; i <= 250; i++)
			host.server.person(AppHost.ANNA).contacts.add(new String[] { String.format("Guest %03d", i), "guest" + i + "@mail.example" });

		ListView menu = host.menu(host.logIn()).findViewById(R.id.menu_list);
		host.waitFor(() -> menu.getChildCount() > 0);
		// The menu entry is found by its button text inside the first menu row.
		find(menu.getChildAt(0), Button.class, "Invite your friends").performClick();
		Activity invite = host.follow(InviteFriendsActivity.class);
		ListView list = invite.findViewById(R.id.invite_friends_list);
		host.waitFor(() -> row(list, "Contacts") != null && row(list, "Gmail") != null && row(list, "Twitter") != null);

		// Send with nothing ticked sends nothing
		invite.findViewById(R.id.send_button).performClick();

		// Opening Contacts first asks in an AlertDialog, and its positive button allows the read.
		row(list, "Contacts").findViewById(R.id.friend_right_show_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Three people are in the address book but Paul Roth has no e-mail, so the category counts
		// 2.
		host.waitFor(() -> "2".equals(count(list, "Contacts")) && row(list, "Mark Hill") != null && row(list, "Carla Nunes") != null);

		// Gmail: the sign-in in the browser, then the contacts feed page by page
		row(list, "Gmail").findViewById(R.id.friend_right_show_button).performClick();
		Activity signIn = host.follow(RequestTokenActivity.class);
		Intent browser = host.started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		// The server's sign-in page answers with a redirect, and its Location is the app's
		// callback, delivered as a browser would to the activity waiting for it.
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect(browser.getDataString())));
		assertTrue(callback.getDataString().startsWith("gonnago://gmail"));
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(signIn, callback);
		// The sign-in activity finishes once it has handled the callback, so the Gmail tap below
		// finds a token.
		host.waitFor(signIn::isFinishing);
		host.server.failing = "/m8/feeds"; // a feed that does not answer is asked three times more, then the user is told
		row(list, "Gmail").findViewById(R.id.friend_right_show_button).performClick();
		host.waitFor(() -> host.app.getString(R.string.error_network_not_available).equals(ShadowToast.getTextOfLatestToast()));
		// the feed's HTTP client itself sends a request that gets no answer four times
		assertEquals((1 + Constants.RETRIES) * 4, (int) host.server.requests.get("/m8/feeds/contacts/default/full"));
		// With the failure cleared the next tap loads every page of the feed.
		host.server.failing = null;
		row(list, "Gmail").findViewById(R.id.friend_right_show_button).performClick();
		host.waitFor(() -> "253".equals(count(list, "Gmail")));

		// Twitter: the sign-in page in a WebView, then the friends with their pictures
		row(list, "Twitter").findViewById(R.id.friend_right_show_button).performClick();
		signInOnTwitter(host);
		host.waitFor(() -> "Connected to Twitter as anna_berg".equals(ShadowToast.getTextOfLatestToast()));
		row(list, "Twitter").findViewById(R.id.friend_right_show_button).performClick();
		host.waitFor(() -> "3".equals(count(list, "Twitter")));

		// the filter narrows every category
		((EditText) invite.findViewById(R.id.invite_friends_filter)).setText("ar");
		// None of the Guest entries contains "ar" and Paul Roth has no row, so only the three
		// category headers and four people remain, each person under their own category.
		host.waitFor(() -> names(list).equals(Arrays.asList("Contacts", "Gmail", "Twitter", "Carla Nunes", "Mark Hill", "Carl Weber", "Clara Diaz")));
		// The Twitter picture arrives in the background, and the drawable is a BitmapDrawable only
		// once it has been loaded.
		host.waitFor(() -> ((ImageView) row(list, "Clara Diaz").findViewById(R.id.friend_image)).getDrawable() instanceof BitmapDrawable);

		row(list, "Carla Nunes").findViewById(R.id.friend_checkbox).performClick();
		row(list, "Carl Weber").findViewById(R.id.friend_checkbox).performClick();
		row(list, "Clara Diaz").findViewById(R.id.friend_checkbox).performClick();
		invite.findViewById(R.id.send_button).performClick();
		// The waits accept at least the expected counts, and the exact asserts below catch any
		// extra invite or message.
		host.waitFor(() -> host.server.invites.size() >= 2 && host.server.directMessages.size() >= 1);
		// Both e-mail invites come from Anna's account in the order the rows were ticked, and
		// Clara Diaz, without an e-mail address, gets a direct message instead.
		assertEquals("[{from=100001, email=carla.nunes@mail.example, name=Carla Nunes}, {from=100001, email=carl.weber@mail.example, name=Carl Weber}]",
				host.server.invites.toString());
		assertEquals(1, host.server.directMessages.size());
		assertEquals("7003", host.server.directMessages.get(0).get("to"));
		assertTrue(host.server.directMessages.get(0).get("text").startsWith("Hi Clara Diaz"));
	}

	@Test
	public void shareATripByEmailAndFacebookAndACardOnTwitter() throws Exception {
		AppHost host = new AppHost(AppHost.BEN);
		// Times are in seconds: a day is 86400, and now is the current epoch second.
		long day = 24 * 60 * 60, now = System.currentTimeMillis() / 1000;
		// The trip belongs to Anna and is opened by Ben, so the share runs on a friend's trip.
		GonnaGoServer.Trip summer = host.server.addTrip(AppHost.ANNA, "Summer", false);
		host.server.addCard(summer, "Rome", now + 10 * day, now + 14 * day);
		host.server.addCard(summer, "Paris", now + 15 * day, now + 20 * day);
		// Facebook posts are counted before the test, so only those made after this point are
		// checked.
		int facebookPosts = Request.getPosts().size();

		Activity dashboard = host.logIn();
		TabHost tabs = dashboard.findViewById(android.R.id.tabhost);
		host.waitFor(() -> tabs.getCurrentTabTag() != null);
		tabs.setCurrentTab(0);
		host.waitFor(() -> find(dashboard.getWindow().getDecorView(), FriendDashboardView.class, null) != null);
		find(dashboard.getWindow().getDecorView(), FriendDashboardView.class, null).performClick();
		host.follow(FriendsDummyActivity.class);
		Activity trip = host.follow(FriendsTripActivity.class);
		host.waitFor(() -> trip.findViewById(4001) != null);

		// a card opened and closed again: the trip's Share shares the trip
		trip.findViewById(4000).performClick();
		trip.findViewById(R.id.friends_itinerary_card_drag_control).performClick();
		// The trip text spans from the first card's start to the last card's end: now plus 10 days
		// to now plus 20 days, each formatted by day.
		String text = "Summer: Rome, Italy; Paris, France (" + day(now + 10 * day) + " - " + day(now + 20 * day) + ")";
		trip.findViewById(R.id.friends_trip_share).performClick();
		assertEquals("Share your trip", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.share_title));
		ShadowDialog.getLatestDialog().findViewById(R.id.share_email).performClick();
		// The e-mail share is wrapped in a chooser, and the SEND intent travels in its
		// EXTRA_INTENT.
		Intent mail = host.started(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

		trip.findViewById(R.id.friends_trip_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_facebook).performClick();
		host.waitFor(() -> Request.getPosts().size() > facebookPosts);
		assertEquals(text, Request.getPosts().get(facebookPosts).getString("message"));
		// The post is made as Ben, the signed-in user, not as the trip's owner.
		assertEquals(String.valueOf(AppHost.BEN), Request.getPosts().get(facebookPosts).getString("from"));

		// the trip's share closed with Back; a card on Twitter: the sign-in comes first, then the post
		trip.findViewById(R.id.friends_trip_share).performClick();
		// Back dismisses the trip's share dialog, and running the main thread lets the dismissal
		// finish before the card's own share dialog opens.
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		trip.findViewById(4001).performClick();
		trip.findViewById(R.id.friends_trip_card_details).findViewById(R.id.friends_itinerary_card_title_share_button).performClick();
		assertEquals("Share this stop", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.share_title));
		ShadowDialog.getLatestDialog().findViewById(R.id.share_twitter).performClick();
		signInOnTwitter(host);
		host.waitFor(() -> host.server.posts.size() > 0);
		// A card's text uses its own dates, 15 to 20 days ahead for Paris, and names the trip it
		// belongs to.
		assertEquals("Paris, France (" + day(now + 15 * day) + " - " + day(now + 20 * day) + "), on the trip Summer", host.server.posts.get(0).get("text"));
		assertEquals("7002", host.server.posts.get(0).get("from"));
	}

	static String day(long seconds) {
		// Seconds become milliseconds for Date; the pattern gives day and short month, for example
		// 05 Jan.
		return DateFormat.format("dd MMM", new Date(seconds * 1000)).toString();
	}

	/** The Twitter page in the sign-in dialog's WebView: it approves and sends the WebView to the callback. */
	static void signInOnTwitter(AppHost host) throws Exception {
		host.waitFor(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, null) != null);
		WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, null);
		// The WebView's client gets the redirect target as if the page had loaded it, which is how
		// the app learns the sign-in was approved.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect(shadowOf(page).getLastLoadedUrl()));
	}

	/** Fetches the page as a browser would and returns where it sends the browser. */
	static String redirect(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 3xx status and its Location header can be read; the
		// assertion fails if the page does not redirect.
		c.setInstanceFollowRedirects(false);
		assertEquals(3, c.getResponseCode() / 100);
		return c.getHeaderField("Location");
	}

	static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows without a friend_name view give null and are passed over.
			TextView t = list.getChildAt(i).findViewById(R.id.friend_name);
			if (t != null && name.equals(t.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	static String count(ListView list, String category) {
		View row = row(list, category);
		// A hidden right panel means the category has not loaded, so the count is null and waitFor
		// keeps waiting.
		return row == null || row.findViewById(R.id.friend_right_panel).getVisibility() != View.VISIBLE ? null
				: text(row, R.id.friend_count);
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.friend_name);
			if (t != null)
				names.add(t.getText().toString());
		}
		return names;
	}

	/** The first view of that type under root, with that text when one is given. */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type, String text) {
		// Depth-first, parent before children; a given text is compared through a TextView cast,
		// so with text the type must be a TextView or a subclass such as Button.
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
			return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
