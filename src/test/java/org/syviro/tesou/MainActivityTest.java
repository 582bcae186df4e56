/*
 * Drives MainActivity under Robolectric through what a user sees: GPS fixes, incoming SMS, menu
 * actions, the contact picker and the SMS reply settings. Helpers build the inputs (fix pushes a
 * location through the shared LocationManager, receive encodes and broadcasts an SMS, pickFromMenu
 * runs the picker round trip) and others read the outputs: the last sent SMS, markers and accuracy
 * circles among the map overlays, the map centre and the latest toast. Every manifest permission
 * is granted at launch until a test denies one.
 */
package org.syviro.tesou;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * ALICE is one of Alice Martin's numbers in the contacts data, so her markers carry that name;
	 * STRANGER matches no contact and shows as Unknown.
	 */
	static final String ALICE = "+33123456789", STRANGER = "+33999999999";

	MainActivity activity;
	MapView map;

	@Before
	public void launch() throws Exception
	{
		activity = Start.launch().get();
		map = activity.findViewById(R.id.mapview);
		// The SmsManager record is shared, so it is cleared here; sent() then stays null until
		// this test makes the activity send.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	void fix(double latitude, double longitude, float accuracy)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // updates come at most every 500 ms
		// The stamp is taken after the clock advance, so the fix carries the current elapsed time;
		// the last idle runs the listener callback on the main looper.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An incoming SMS: a GSM SMS-DELIVER PDU with a UCS-2 body, in an SMS_RECEIVED broadcast. */
	void receive(String from, String body)
	{
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Address digits are written as nibble-swapped pairs, padded with F when their count is
		// odd. For ALICE, "+33123456789" (length 12) gives eleven digits, a length byte of 11, and
		// "33123456789F" written as 33 21 43 65 87 F9.
		String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
		pdu.write(0); // no service centre
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(from.length() - 1);
		pdu.write(0x91); // international number
		for (int i = 0; i < digits.length(); i += 2)
		{
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0); // protocol
		pdu.write(0x08); // UCS-2
		pdu.writeBytes(new byte[]{0x62, 0x21, 0x61, 0, 0, 0, 0}); // 2026-12-16 00:00:00
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		// For UCS-2 the user-data length counts octets, two per character here: "tesou
		// whereareyou" (17 characters) gives 34.
		pdu.write(text.length);
		pdu.writeBytes(text);
		// The "pdus" extra holds one byte array per message part; the idle then delivers the
		// broadcast to the receiver registered for it.
		activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()}));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses a menu item that opens the contact picker, then taps the picker's row. */
	void pickFromMenu(int item, int row)
	{
		shadowOf(activity).clickMenuItem(item);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ContactsActivity.class.getName(), request.intent.getComponent().getClassName());
		// Robolectric neither starts the picker nor routes its result, so the picker is built from
		// the exact intent the menu started and its result is fed back with the original request
		// code.
		ContactsActivity picker = Robolectric.buildActivity(ContactsActivity.class, request.intent).setup().get();
		shadowOf((ListView) picker.findViewById(R.id.listViewContacts)).performItemClick(row);
		activity.onActivityResult(request.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	ShadowSmsManager.TextSmsParams sent()
	{
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	List<MyMarker> markers()
	{
		List<MyMarker> markers = new ArrayList<>();
		// Keeps overlay order, so get(0) is whichever MyMarker comes first among the overlays.
		for (Overlay overlay : map.getOverlays())
		{
			if (overlay instanceof MyMarker)
			{
				markers.add((MyMarker) overlay);
			}
		}
		return markers;
	}

	MyMarker marker(String name, String number)
	{
		for (MyMarker marker : markers())
		{
			// Titles hold the name and number on two lines; null comes back when no marker
			// matches.
			if (marker.getTitle().equals(name + "\n" + number))
			{
				return marker;
			}
		}
		return null;
	}

	int circles(int color)
	{
		int count = 0;
		for (Overlay overlay : map.getOverlays())
		{
			// Accuracy circles are Polygons told apart by outline colour, blue around Me and red
			// around others; the tests expect one at 25, 50 and 100 m and none at 5 or 10 m.
			count += overlay instanceof Polygon && ((Polygon) overlay).getOutlinePaint().getColor() == color ? 1 : 0;
		}
		return count;
	}

	void assertCenter(double latitude, double longitude)
	{
		IGeoPoint center = map.getMapCenter();
		assertEquals(latitude, center.getLatitude(), 1e-4);
		assertEquals(longitude, center.getLongitude(), 1e-4);
	}

	@Test
	public void opensWithMapMenuAndGpsUpdates()
	{
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// With every permission granted and GPS on, launch gives six menu items, Mapnik tiles, a
		// zoom ceiling of 20 and one location listener, and neither starts an activity nor asks
		// for a permission.
		assertEquals("Tesou", activity.getSupportActionBar().getTitle());
		assertEquals(6, toolbar.getMenu().size());
		assertEquals(TileSourceFactory.MAPNIK, map.getTileProvider().getTileSource());
		assertEquals(20.0, map.getMaxZoomLevel(), 0);
		assertEquals(1, shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getRequestLocationUpdateListeners().size());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void opensLocationSettingsWhenGpsIsOff()
	{
		// The LocationManager is shared but the first activity has already started, so a second
		// one is built to find GPS off at startup and open the location settings.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(second).getNextStartedActivity().getAction());
	}

	@Test
	public void asksForMissingPermissionsThenStartsGpsOnceGrantedAndStopsItAtDestroy()
	{
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_SMS);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity second = controller.get();
		// With both denied, the last request the second activity makes is for RECEIVE_SMS.
		assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(second).getLastRequestedPermission().requestedPermissions[0]);
		ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// Only the first activity's listener is registered; the second adds none without fine
		// location.
		assertEquals(1, gps.getRequestLocationUpdateListeners().size());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		second.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertTrue(gps.getRequestLocationUpdateListeners().contains(second.locationListener));
		// Destroying the second activity removes its listener and leaves the first one's.
		controller.pause().stop().destroy();
		assertEquals(List.of(activity.locationListener), gps.getRequestLocationUpdateListeners());
	}

	@Test
	public void gpsFixMovesMeMarkerCentresOnceAndRefreshesDistances()
	{
		receive(ALICE, "tesou iamhere ;48.86;2.35;5.0");
		// With no own fix yet there is nothing to measure from, so the distance shows as ---.
		assertEquals("Distance=---", markers().get(0).getSnippet());
		fix(48.85, 2.35, 25);
		MyMarker me = markers().get(0);
		assertEquals("Me", me.getTitle());
		assertEquals("48.85,2.35", me.getSnippet());
		assertEquals(1, circles(Color.BLUE));
		assertCenter(48.85, 2.35);
		// 48.86 and 48.85 lie 0.01° of latitude apart on one meridian, shown as 1.113 km.
		assertEquals("Distance=1.113 km", marker("Alice Martin", ALICE).getSnippet());
		fix(48.80, 2.30, 10);
		assertEquals(48.80, me.getPosition().getLatitude(), 1e-9);
		assertEquals(0, circles(Color.BLUE));
		// The second fix moves Me and drops the blue circle at 10 m, but the view stays where the
		// first fix centred it.
		assertCenter(48.85, 2.35);
	}

	@Test
	public void centerMovesToMyPositionOnlyWithAFix()
	{
		shadowOf(activity).clickMenuItem(R.id.action_center);
		// With no fix, centring leaves the map at its initial 0,0.
		assertCenter(0, 0);
		fix(48.85, 2.35, 5);
		map.getController().setCenter(new GeoPoint(10.0, 10.0));
		shadowOf(activity).clickMenuItem(R.id.action_center);
		// After panning away, centring returns to the fix and sets zoom 16.
		assertCenter(48.85, 2.35);
		assertEquals(16.0, map.getZoomLevelDouble(), 0);
	}

	@Test
	public void sendLocationNeedsAFixThenSendsItToThePickedContact()
	{
		shadowOf(activity).clickMenuItem(R.id.action_send_location);
		// Without a fix, sending only toasts and starts no picker.
		assertEquals("GPS not available", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		fix(48.85, 2.35, 25);
		pickFromMenu(R.id.action_send_location, 0);
		// Row 0 is Alice's first number, used as stored with its spaces; the text is "tesou
		// iamhere ;" then latitude, longitude and accuracy separated by semicolons.
		assertEquals("06 12 34 56 78", sent().getDestinationAddress());
		assertEquals("tesou iamhere ;48.85;2.35;25.0", sent().getText());
		assertEquals("Location sent", ShadowToast.getTextOfLatestToast());
		// Feeding that text back as an SMS from Alice checks that the sent format parses into her
		// marker with the same position and accuracy.
		receive(ALICE, sent().getText());
		MyMarker alice = marker("Alice Martin", ALICE);
		assertEquals(48.85, alice.getPosition().getLatitude(), 1e-5);
		assertEquals(25.0, alice.getAccuracy(), 0);
	}

	@Test
	public void requestLocationAsksThePickedContact()
	{
		pickFromMenu(R.id.action_request_location, 2);
		assertEquals("0698765432", sent().getDestinationAddress());
		assertEquals("tesou whereareyou", sent().getText());
		assertEquals("Location requested", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void requestLocationWithoutSendSmsAsksForIt()
	{
		// Denied after launch, so the picker still runs but the send gives way to a SEND_SMS
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
		pickFromMenu(R.id.action_request_location, 2);
		assertNull(sent());
		assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void requestLocationOfTrackerSendsDw()
	{
		pickFromMenu(R.id.action_request_location_rfv16, 3);
		// Row 3 is Claire Petit's number; trackers are asked with the bare text "dw#".
		assertEquals("07 11 22 33 44", sent().getDestinationAddress());
		assertEquals("dw#", sent().getText());
		assertEquals("Location of the RFV16 tracker requested", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteContactsKeepsOnlyMe()
	{
		fix(48.85, 2.35, 25);
		receive(ALICE, "tesou iamhere ;48.86;2.35;50.0");
		// Deleting contacts removes every other marker with its red circle and keeps Me.
		shadowOf(activity).clickMenuItem(R.id.action_delete_contacts);
		assertEquals(1, markers().size());
		assertEquals("Me", markers().get(0).getTitle());
		assertEquals(0, circles(Color.RED));
	}

	@Test
	public void incomingPositionPlacesOneMarkerPerSenderWhenValid()
	{
		receive(ALICE, "tesou iamhere ;48.86;2.35;50.0");
		MyMarker alice = marker("Alice Martin", ALICE);
		assertEquals(R.drawable.red_marker, shadowOf(alice.getIcon()).getCreatedFromResId());
		assertEquals(1, circles(Color.RED));
		assertEquals("Alice Martin(" + ALICE + ") has a new location", ShadowToast.getTextOfLatestToast());
		// A second position from the same number moves her existing marker instead of adding one;
		// at 5 m no circle is drawn.
		receive(ALICE, "tesou iamhere ;48.87;2.36;5.0");
		assertEquals(1, markers().size());
		assertEquals(48.87, markers().get(0).getPosition().getLatitude(), 1e-5);
		assertEquals(0, circles(Color.RED));
		receive(STRANGER, "tesou iamhere ;48.88;2.37;5.0");
		assertNotNull(marker("Unknown", STRANGER));
		// A latitude that does not parse only toasts and adds no marker.
		receive(ALICE, "tesou iamhere ;north;2.35;5.0");
		assertEquals("Alice Martin(" + ALICE + ") has no location", ShadowToast.getTextOfLatestToast());
		assertEquals(2, markers().size());
	}

	@Test
	public void trackerMessagesPlaceTrackerMarkers()
	{
		// Tracker replies carry q=latitude,longitude; the tests expect 10 m accuracy for a GPS
		// line and 100 m for an LBS one, so only the LBS marker gets a red circle.
		receive(ALICE, "GPS q=48.86,2.35");
		receive(STRANGER, "LBS, bat 80%, q=48.87,2.36");
		MyMarker gps = marker("Alice Martin", ALICE);
		assertEquals(R.drawable.tracker_marker, shadowOf(gps.getIcon()).getCreatedFromResId());
		assertEquals(10.0, gps.getAccuracy(), 0);
		assertEquals(2.35, gps.getPosition().getLongitude(), 1e-5);
		assertEquals(100.0, marker("Unknown", STRANGER).getAccuracy(), 0);
		assertEquals(2.36, marker("Unknown", STRANGER).getPosition().getLongitude(), 1e-5);
		assertEquals(1, circles(Color.RED));
	}

	void allow(String key)
	{
		// commit() writes synchronously, so the setting holds before the next SMS arrives.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(key, true).commit();
	}

	@Test
	public void requestsAreAnsweredWhenTheSettingsAllow()
	{
		allow("sendToEveryone");
		// With no fix the reply still goes out, with zeros for position and accuracy, and a toast
		// reports the missing GPS.
		receive(STRANGER, "tesou whereareyou");
		assertEquals("tesou iamhere ;0;0;0", sent().getText());
		assertEquals("GPS not available", ShadowToast.getTextOfLatestToast());
		fix(48.85, 2.35, 25);
		receive(STRANGER, "tesou whereareyou");
		assertEquals(STRANGER, sent().getDestinationAddress());
		assertEquals("tesou iamhere ;48.85;2.35;25.0", sent().getText());
		// SEND_SMS is denied only after two replies; the record is cleared so the null check sees
		// only the third request.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		receive(STRANGER, "tesou whereareyou");
		assertNull(sent());
		assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void requestsFromStrangersAreRefusedUnlessEveryoneIsAllowed()
	{
		// With neither setting on, even a known contact is refused.
		receive(ALICE, "tesou whereareyou");
		assertEquals("Requester " + ALICE + " not allowed", ShadowToast.getTextOfLatestToast());
		allow("sendToContact");
		// sendToContact answers only senders found among the contacts.
		receive(STRANGER, "tesou whereareyou");
		assertNull(sent());
		assertEquals("Requester " + STRANGER + " not allowed", ShadowToast.getTextOfLatestToast());
		receive(ALICE, "tesou whereareyou");
		assertEquals(ALICE, sent().getDestinationAddress());
	}
}
