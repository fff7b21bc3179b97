/*
 * Part of the replacement server (see GonnaGoServer): stands in for Google geocoding (places from
 * Debian's tzdata, /usr/share/zoneinfo/zone.tab and iso3166.tab), Twitter (OAuth 1.0a sign-in,
 * friends list, direct messages, status updates), Google contacts (OAuth 1.0a sign-in, contacts
 * feed) and Facebook profile pictures (one plain colour per person). The signed-in person is the
 * one the Facebook stand-in is signed in as (gonnago.facebook_account), else the first person.
 * OAuth signatures are not verified; tokens are issued here and checked.
 */
package com.sysarex.gonnago.server;

import com.sysarex.gonnago.server.GonnaGoServer.Call;
import com.sysarex.gonnago.server.GonnaGoServer.Person;

import static com.sysarex.gonnago.server.GonnaGoServer.map;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

final class OutsideServices {

	/** An OAuth token: a request token until exchanged, then an access token of a person. */
	static final class Token {
		String service, secret, callback, verifier;
		boolean access;
		Person person;
	}

	private final GonnaGoServer server;
	final Map<String, Token> oauth = new HashMap<String, Token>();
	/** Places as {city, country, lat, lng}, read once. */
	private static List<Object[]> places;

	OutsideServices(GonnaGoServer server) {
		this.server = server;
	}

	void handle(Call c) throws IOException {
		String p = c.path;
		if (p.endsWith("/maps/api/geocode/json")) {
			Map<String, Object> place = geocode(c.param("address"));
			List<Object> results = new ArrayList<Object>();
			if (place != null)
				results.add(map("address_components", list(component(place.get("city"), "locality"), component(place.get("country"), "country")),
						"geometry", map("location", map("lat", place.get("lat"), "lng", place.get("lng")))));
			// Only results is sent, with no status field, whereas Google's geocoding reply also
			// carries a status such as OK or ZERO_RESULTS; here an unknown place just gives an
			// empty list.
			c.reply(200, "application/json", Json.write(map("results", results)));
		} else if (p.equals("/oauth/request_token") || p.equals("/accounts/OAuthGetRequestToken")) {
			Token t = new Token();
			t.service = p.startsWith("/oauth") ? "twitter" : "google";
			t.callback = c.param("oauth_callback");
			reply(c, "oauth_token", issue(t), "oauth_token_secret", t.secret, "oauth_callback_confirmed", "true");
		} else if (p.equals("/oauth/authorize") || p.equals("/accounts/OAuthAuthorizeToken")) {
			authorize(c, p.startsWith("/oauth") ? "twitter" : "google");
		} else if (p.equals("/oauth/access_token") || p.equals("/accounts/OAuthGetAccessToken")) {
			String service = p.startsWith("/oauth") ? "twitter" : "google";
			Token request = oauth.get(c.param("oauth_token"));
			if (request == null || request.access || !request.service.equals(service) || request.verifier == null
					|| !request.verifier.equals(c.param("oauth_verifier"))) {
				c.reply(401, "text/plain", "Invalid request token or verifier");
				return;
			}
			oauth.remove(c.param("oauth_token"));
			Token t = new Token();
			t.service = service;
			t.access = true;
			t.person = request.person;
			String token = issue(t);
			if (service.equals("twitter"))
				reply(c, "oauth_token", token, "oauth_token_secret", t.secret, "screen_name", t.person.screenName);
			else
				reply(c, "oauth_token", token, "oauth_token_secret", t.secret);
		} else if (p.startsWith("/1.1/")) {
			Person me = signedIn(c, "twitter");
			if (me == null)
				c.reply(401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			else
				twitter(c, me);
		} else if (p.equals("/m8/feeds/contacts/default/full")) {
			Person me = signedIn(c, "google");
			if (me == null)
				c.reply(401, "text/plain", "Token invalid");
			else
				contacts(c, me);
		} else if (p.matches("/\\d+/picture") && server.people.containsKey(Long.parseLong(p.split("/")[1]))) {
			// The picture ignores the width and height parameters and is always a 100x100 plain
			// colour, unlike Facebook, which serves the person's profile photo.
			c.reply(200, "image/png", png(server.people.get(Long.parseLong(p.split("/")[1])).facebookId));
		} else
			c.reply(404, "text/plain", "Not found: " + p);
	}

	// ---- geocoding ----

	/** The place a name like "Paris" or "Paris, France" names, as city, country, lat, lng; or null. */
	synchronized Map<String, Object> geocode(String address) {
		if (places == null)
			places = readPlaces();
		if (address == null)
			return null;
		String[] parts = address.split(",");
		// Only an exact, case-blind match of the city name, and of the country when one is given,
		// counts, and the first match wins; Google's geocoder also resolves partial, misspelt and
		// street-level addresses and can return several results.
		for (Object[] place : places)
			if (((String) place[0]).equalsIgnoreCase(parts[0].trim())
					&& (parts.length < 2 || ((String) place[1]).equalsIgnoreCase(parts[1].trim())))
				return map("city", place[0], "country", place[1], "lat", place[2], "lng", place[3]);
		return null;
	}

	private static List<Object[]> readPlaces() {
		try {
			Map<String, String> countries = new HashMap<String, String>();
			for (String line : Files.readAllLines(Paths.get("/usr/share/zoneinfo/iso3166.tab"), StandardCharsets.UTF_8))
				if (!line.startsWith("#") && line.contains("\t"))
					countries.put(line.split("\t")[0], line.split("\t")[1]);
			List<Object[]> list = new ArrayList<Object[]>();
			for (String line : Files.readAllLines(Paths.get("/usr/share/zoneinfo/zone.tab"), StandardCharsets.UTF_8)) {
				if (line.startsWith("#") || !line.contains("\t"))
					continue;
				// e.g. "NO	+5955+01045	Europe/Oslo": the city's country, coordinates and zone
				String[] f = line.split("\t");
				String zone = f[2].substring(f[2].lastIndexOf('/') + 1).replace('_', ' ');
				int split = Math.max(f[1].lastIndexOf('+'), f[1].lastIndexOf('-'));
				list.add(new Object[] { zone, countries.get(f[0].split(",")[0]), degrees(f[1].substring(0, split)), degrees(f[1].substring(split)) });
			}
			return list;
		} catch (IOException e) {
			throw new IllegalStateException("tzdata is not installed: " + e, e);
		}
	}

	/** "+4852" or "-0740023" (sign, degrees, minutes, seconds) as degrees rounded to 4 places. */
	private static Double degrees(String s) {
		int deg = s.length() % 2 == 1 ? 2 : 3;
		double d = Integer.parseInt(s.substring(1, 1 + deg)) + Integer.parseInt(s.substring(1 + deg, 3 + deg)) / 60.0;
		if (s.length() > 3 + deg)
			d += Integer.parseInt(s.substring(3 + deg)) / 3600.0;
		return Math.round((s.charAt(0) == '-' ? -d : d) * 10000) / 10000.0;
	}

	private static Map<String, Object> component(Object name, String type) {
		return map("long_name", name, "types", list(type));
	}

	// ---- OAuth 1.0a ----

	private String issue(Token t) {
		String token = UUID.randomUUID().toString().replace("-", "");
		t.secret = UUID.randomUUID().toString().replace("-", "");
		oauth.put(token, t);
		return token;
	}

	/** Approves at once for the signed-in person and sends the browser back to the callback. */
	private void authorize(Call c, String service) throws IOException {
		Token t = oauth.get(c.param("oauth_token"));
		if (t == null || t.access || !t.service.equals(service)) {
			c.reply(401, "text/plain", "Invalid request token");
			return;
		}
		String fb = System.getProperty("gonnago.facebook_account");
		t.person = fb != null ? server.person(Long.parseLong(fb)) : server.people.values().iterator().next();
		if (service.equals("twitter") && t.person.screenName == null) {
			c.reply(403, "text/plain", t.person.getName() + " has no Twitter account");
			return;
		}
		t.verifier = UUID.randomUUID().toString().substring(0, 8);
		c.redirect(t.callback + (t.callback.contains("?") ? "&" : "?") + "oauth_token=" + encode(c.param("oauth_token")) + "&oauth_verifier=" + t.verifier);
	}

	/** The person whose access token of that service signs the call, or null. */
	private Person signedIn(Call c, String service) {
		Token t = oauth.get(c.param("oauth_token"));
		return t != null && t.access && t.service.equals(service) ? t.person : null;
	}

	private static void reply(Call c, String... keysAndValues) throws IOException {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2)
			out.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(encode(keysAndValues[i + 1]));
		c.reply(200, "application/x-www-form-urlencoded", out.toString());
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- Twitter ----

	private Person twitterUser(long id) {
		for (Person p : server.people.values())
			if (p.screenName != null && p.twitterId == id)
				return p;
		return null;
	}

	private void twitter(Call c, Person me) throws IOException {
		Object reply;
		if (c.path.equals("/1.1/friends/list.json")) {
			List<Person> friends = new ArrayList<Person>();
			for (Long id : me.twitterFriends)
				if (twitterUser(id) != null)
					friends.add(twitterUser(id));
			// pages of 20, as Twitter's; the cursor is the index of the page's first friend, -1 the first page
			long cursor = c.param("cursor") != null ? Long.parseLong(c.param("cursor")) : -1;
			// A count parameter is ignored, so pages hold at most 20, whereas Twitter's
			// friends/list lets the caller ask for up to 200.
			int from = (int) Math.max(0, cursor);
			int to = Math.min(friends.size(), from + 20);
			List<Object> users = new ArrayList<Object>();
			for (Person p : friends.subList(Math.min(from, to), to))
				users.add(map("id", p.twitterId, "name", p.getName(),
						"profile_image_url_https", server.url() + "/" + p.facebookId + "/picture?width=100&height=100"));
			reply = map("users", users, "next_cursor", to < friends.size() ? to : 0);
		} else if (c.path.equals("/1.1/direct_messages/new.json") && c.param("text") != null) {
			Person to = twitterUser(c.param("user_id") != null ? Long.parseLong(c.param("user_id")) : 0);
			if (to == null) {
				c.reply(404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
				return;
			}
			Map<String, String> dm = new LinkedHashMap<String, String>();
			dm.put("from", String.valueOf(me.twitterId));
			dm.put("to", String.valueOf(to.twitterId));
			dm.put("text", c.param("text"));
			server.directMessages.add(dm);
			// The reply holds only an id, the list's new size, where Twitter returns the whole
			// direct message object.
			reply = map("id", server.directMessages.size());
		} else if (c.path.equals("/1.1/statuses/update.json") && c.param("status") != null) {
			Map<String, String> post = new LinkedHashMap<String, String>();
			post.put("from", String.valueOf(me.twitterId));
			post.put("text", c.param("status"));
			server.posts.add(post);
			// Likewise only an id, the count of posts so far, comes back, not Twitter's full tweet
			// object.
			reply = map("id", server.posts.size());
		} else {
			c.reply(404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
			return;
		}
		c.reply(200, "application/json", Json.write(reply));
	}

	// ---- Google contacts ----

	private void contacts(Call c, Person me) throws IOException {
		int start = c.param("start-index") != null ? Integer.parseInt(c.param("start-index")) : 1;
		int max = c.param("max-results") != null ? Integer.parseInt(c.param("max-results")) : 25;
		List<Object> entries = new ArrayList<Object>();
		for (int i = start - 1; i >= 0 && i < me.contacts.size() && i < start - 1 + max; i++)
			entries.add(map("title", map("$t", me.contacts.get(i)[0]),
					"gd$email", list(map("address", me.contacts.get(i)[1], "primary", "true"))));
		Map<String, Object> feed = map("openSearch$totalResults", map("$t", String.valueOf(me.contacts.size())),
				"openSearch$startIndex", map("$t", String.valueOf(start)), "openSearch$itemsPerPage", map("$t", String.valueOf(max)), "entry", entries);
		c.reply(200, "application/json", Json.write(map("feed", feed)));
	}

	// ---- pictures ----

	/** A 100x100 PNG in one colour derived from the Facebook id. */
	private static byte[] png(long facebookId) throws IOException {
		long h = facebookId * 2654435761L;
		int[] pixels = new int[100 * 100];
		Arrays.fill(pixels, (int) (0x404040 + (h >>> 8 & 0x7f7f7f)));
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 100, 100, pixels, 0, 100);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static List<Object> list(Object... items) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : items)
			l.add(o);
		return l;
	}
}
