/*
 * Shows the device's own position and other people's reported positions on an osmdroid map, and
 * exchanges positions by SMS. Location updates feed updateCoords, which keeps the blue "Me"
 * marker. Incoming texts caught by the receiver registered in onResume either become contact
 * markers through addMarker or are answered by sendPosition when they ask for this device's
 * position. Menu actions open ContactsActivity, and onActivityResult uses the request code to
 * choose which SMS goes to the picked number. Every marker change goes through updateMarkers,
 * which rebuilds all map overlays from myMarker and markerMap.
 */
package org.syviro.tesou;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

public 	class MainActivity extends AppCompatActivity
{
	/**
	 * Created anew on each onResume when RECEIVE_SMS is granted, and unregistered in onPause.
	 */
	private BroadcastReceiver	intentReceiver;
	/**
	 * Null until the first location fix; sendLocation, sendPosition, centerOnMyPosition and the
	 * distance snippets all check it.
	 */
	private MyMarker myMarker;
	/**
	 * Contact markers keyed by their title, the sender's name and number joined by a newline, so a
	 * new report from the same sender replaces the old marker.
	 */
	private Map<String, MyMarker> markerMap = new HashMap<String, MyMarker>();
	private MapView mapView;
	/**
	 * Three decimals for distances in kilometres, e.g. 2500 m is shown as "2.500".
	 */
	private DecimalFormat df = new DecimalFormat("#0.000");

	/**
	 * The three request codes are the ones onActivityResult switches on; the TYPE values pick a
	 * marker's icon; an accuracy circle is drawn only when accuracy is strictly above
	 * MIN_ACCURACY_DRAW_CIRCLE.
	 */
	private static final int REQUEST_LOCATION_RFV16 = 3, REQUEST_LOCATION = 2, SEND_LOCATION = 1, TYPE_MOBILE = 1, TYPE_TRACKER = 2, MIN_ACCURACY_DRAW_CIRCLE = 10;
	/**
	 * Receives the fixes requested in onCreate and onRequestPermissionsResult; provider status
	 * changes are only logged.
	 */
	LocationListener locationListener = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			updateCoords(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			switch (status)
			{
				case LocationProvider.AVAILABLE:
					Log.d("jpc", "GPS AVAILABLE");
					break;
				case LocationProvider.OUT_OF_SERVICE:
					Log.d("jpc", "GPS OUT OF SERVICE");
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					Log.d("jpc", "GPS TEMPORARILY_UNAVAILABLE");
					break;
			}
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onProviderDisabled(String provider)
		{

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// If any one of these permissions is missing, all seven are requested together; the
		// location setup below runs either way and checks fine location again on its own.
		if (
				(ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
				||
						(ContextCompat.checkSelfPermission(this,
								Manifest.permission.INTERNET)
								!= PackageManager.PERMISSION_GRANTED)
				||
						(ContextCompat.checkSelfPermission(this,
								Manifest.permission.READ_CONTACTS)
								!= PackageManager.PERMISSION_GRANTED)
				||
						(ContextCompat.checkSelfPermission(this,
								Manifest.permission.RECEIVE_SMS)
								!= PackageManager.PERMISSION_GRANTED)
				||
						(ContextCompat.checkSelfPermission(this,
								Manifest.permission.SEND_SMS)
								!= PackageManager.PERMISSION_GRANTED)
				||
						(ContextCompat.checkSelfPermission(this,
								Manifest.permission.ACCESS_NETWORK_STATE)
								!= PackageManager.PERMISSION_GRANTED)
				||
						(ContextCompat.checkSelfPermission(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED)

				) {

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
																	Manifest.permission.SEND_SMS,
																	Manifest.permission.INTERNET,
																	Manifest.permission.ACCESS_NETWORK_STATE,
																	Manifest.permission.READ_CONTACTS,
																	Manifest.permission.RECEIVE_SMS,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE},

																	123);
		}
		// osmdroid sends this value as the user agent with its tile downloads.
		Configuration.getInstance().setUserAgentValue("org.syviro.tesou");

		mapView = findViewById(R.id.mapview);
		mapView.setTileSource(TileSourceFactory.MAPNIK);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapView.setMaxZoomLevel(20.0);


		try
		{
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED)
			{
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// Opens the location settings screen when GPS is off, yet still registers for
				// updates straight after.
				if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				{
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

				}
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
				criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
				// With enabledOnly set to false, getBestProvider may return a provider that is not
				// enabled; updates come at most every 500 ms with no minimum distance.
				locationManager.requestLocationUpdates(
						locationManager.getBestProvider(criteria, false),
						500,
						0,
						locationListener);

			} else
			{

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						123);

			}

		}
		catch (SecurityException e)
		{
			Log.e("Exception", e.getMessage());
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Scans every returned permission because onCreate asks for several in one request;
		// granting fine location starts the same updates onCreate would have started.
		for (int i = 0; i < permissions.length; i++)
		{
			if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)
					&& grantResults[i] == PackageManager.PERMISSION_GRANTED)
			{
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
				criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
				locationManager.requestLocationUpdates(
						locationManager.getBestProvider(criteria, false),
						500,
						0,
						locationListener);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Stops the updates so the listener no longer calls updateCoords after the activity is
		// gone.
		super.onDestroy();

		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
	}

	private void affectePreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// An empty or "1" value keeps the current tile source; any other value is looked up as an
		// osmdroid tile source name. Running from onResume means a change made in
		// PreferencesActivity shows on return.
		if (!prefs.getString("map_tile_source", "").equals("") && !prefs.getString("map_tile_source", "").equals("1"))
		{
			mapView.setTileSource(TileSourceFactory.getTileSource(prefs.getString("map_tile_source", "")));
			mapView.invalidate();
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Null until onResume has run once with RECEIVE_SMS granted.
		if (intentReceiver != null)
		{
			unregisterReceiver(intentReceiver);
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECEIVE_SMS)
				== PackageManager.PERMISSION_GRANTED)
		{
			IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			intentReceiver = new BroadcastReceiver()
			{

				@Override
				public void onReceive(Context context, Intent intent)
				{
					Bundle extras = intent.getExtras();
					if (extras != null)
					{
						// "pdus" holds one byte array per SMS part; each part is parsed and
						// checked separately, so a prefix is only recognised at the start of a
						// part's body.
						Object[] smsextras = (Object[]) extras.get("pdus");
						final SmsMessage[] messages = new SmsMessage[smsextras.length];
						for (int i = 0; i < smsextras.length; i++)
						{
							messages[i] = SmsMessage.createFromPdu((byte[]) smsextras[i]);
							final String currentMessage = messages[i].getMessageBody();

							// Reply from another device running this code, built by sendPosition
							// as "tesou iamhere ;lat;lon;accuracy".
							if (currentMessage.startsWith("tesou iamhere "))
							{
								addMarker(getNom(messages[i].getOriginatingAddress()), messages[i].getOriginatingAddress(), "" + getLatitude(currentMessage), "" + getLongitude(currentMessage), "" + getAccuracy(currentMessage), TYPE_MOBILE);
							}

							// Tracker messages start with GPS or LBS and carry the position after
							// "q=" as "lat,lon"; the prefix also sets the accuracy in
							// getAccuracyTracker.
							if (currentMessage.startsWith("GPS") || currentMessage.startsWith("LBS"))
							{
								addMarker(getNom(messages[i].getOriginatingAddress()), messages[i].getOriginatingAddress(), "" + getLatitudeTracker(currentMessage), "" + getLongitudeTracker(currentMessage), "" + getAccuracyTracker(currentMessage), TYPE_TRACKER);
							}

							if (currentMessage.startsWith("tesou whereareyou"))
							{
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
								boolean everyone = prefs.getBoolean("sendToEveryone", false);
								boolean contactsonly = prefs.getBoolean("sendToContact", false);
								// Answers when "sendToEveryone" is on, or when "sendToContact" is
								// on and the sender is found in the contacts; both default to
								// false, so with no saved settings every request is refused with a
								// toast.
								if ((everyone) || (contactsonly && isContact(messages[i].getOriginatingAddress())))
								{
									sendPosition(messages[i].getOriginatingAddress());
								}
								else
								{
									Toast.makeText(context, context.getString(R.string.message_requester_not_allowed, messages[i].getOriginatingAddress()), Toast.LENGTH_LONG).show();
								}

							}
						}
					}
				}

			};

			registerReceiver(intentReceiver, filter);
		}
		else
		{

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.RECEIVE_SMS},
					123);
		}

		affectePreferences();
	}

	private void addMarker(String nom, String num, String latitudeS, String longitudeS, String accuracyS, int type)
	{
		// Starting at 0 makes a value that fails to parse fall into the "no location" branch
		// below.
		float latitude = 0;
		float longitude = 0;

		try
		{
			latitude = Float.valueOf(latitudeS);
			longitude = Float.valueOf(longitudeS);

		}
		catch (NumberFormatException nfe)
		{
			Log.d("tesou", nfe.getMessage());
		}

		// A sender without a fix sends zeros, and the getters return "0" for a field that doesn't
		// match, e.g. "48" with no decimal point; both end here with a toast and no marker.
		if (latitudeS.equals("0") || longitudeS.equals("0") || latitude == 0 || longitude == 0)
		{
			Toast.makeText(MainActivity.this, nom + "(" + num + ") " + getString(R.string.message_contact_no_location), Toast.LENGTH_LONG).show();
			return;
		}

		String onglet = nom + "\n" + num;

		if (markerMap.containsKey(onglet))
		{
			markerMap.remove(markerMap.get(onglet));
		}

		// Both strings are known to parse here, since a failure above leaves 0 and returns. The
		// accuracy comes from getAccuracy or getAccuracyTracker, so it is a matched decimal or a
		// fixed value.
		GeoPoint startPoint = new GeoPoint(Float.parseFloat(latitudeS), Float.parseFloat(longitudeS));
		MyMarker startMarker = new MyMarker(mapView);
		startMarker.setPosition(startPoint);
		startMarker.setAccuracy(Float.parseFloat(accuracyS));
		switch (type)
		{
			case TYPE_MOBILE:
				startMarker.setIcon(getResources().getDrawable(R.drawable.red_marker));
				break;
			case TYPE_TRACKER:
				startMarker.setIcon(getResources().getDrawable(R.drawable.tracker_marker));
				break;

		}

		startMarker.setTitle(onglet);
		startMarker.setSnippet("Distance=---");
		// Anchors the bottom centre of the icon on the point, so the pin's tip marks the position.
		startMarker.setAnchor(0.5f, 1.0f);
		startMarker.showInfoWindow();

		// put replaces any marker already stored under the same title, so one sender keeps one
		// marker.
		markerMap.put(onglet, startMarker);

		updateMarkers();
		Toast.makeText(MainActivity.this, nom + "(" + num + ") " + getString(R.string.message_contact_new_location), Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.action_center:
				centerOnMyPosition();
				break;
			case R.id.action_settings:
				Intent newIntent = new Intent(MainActivity.this, PreferencesActivity.class);
				startActivityForResult(newIntent, 0);
				break;
			case R.id.action_send_location:
				sendLocation();
				break;
			case R.id.action_request_location:
				requestLocation();
				break;
			case R.id.action_request_location_rfv16:
				requestLocationRFV16();
				break;
			case R.id.action_delete_contacts:
				deleteMarkers();
				break;

			default:
				break;
		}

		// The selected action has already run; the superclass result is returned for every item.
		return super.onOptionsItemSelected(item);
	}

	public void updateCoords(Location location)
	{

		boolean centerMap = false;
		// The first fix creates the marker and centres the map once; later fixes only move it and
		// refresh its accuracy and snippet.
		if (myMarker == null)
		{
			myMarker = new MyMarker(mapView);
			myMarker.setIcon(getResources().getDrawable(R.drawable.blue_marker));
			myMarker.setTitle("Me");
			myMarker.setAnchor(0.5f, 1.0f);
			centerMap = true;
		}

		GeoPoint startPoint = new GeoPoint(location.getLatitude(), location.getLongitude());

		myMarker.setPosition(startPoint);
		myMarker.setAccuracy(location.getAccuracy());
		myMarker.setSnippet(location.getLatitude() + "," + location.getLongitude());

		updateMarkers();
		if (centerMap)
		{
			centerOnMyPosition();
		}
	}

	private void sendPosition(String number)
	{
		if (myMarker != null)
		{
			// The receiver splits on ';' into four parts, e.g. "tesou iamhere ;48.85;2.35;12.0"
			// yields latitude 48.85, longitude 2.35 and accuracy 12.0.
			String sms = "tesou iamhere ;";
			sms += myMarker.getPosition().getLatitude();
			sms += ";" + myMarker.getPosition().getLongitude();
			sms += ";" + myMarker.getAccuracy();
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.SEND_SMS)
					== PackageManager.PERMISSION_GRANTED)
			{
				SmsManager.getDefault().sendTextMessage(number, null, sms, null, null);
				Toast.makeText(MainActivity.this, getString(R.string.message_location_sended), Toast.LENGTH_SHORT).show();
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.SEND_SMS},
						123);
			}
		}
		else
		{
			// Without a fix, zeros are sent, which the receiving addMarker turns into a "no
			// location" toast instead of a marker.
			String sms = "tesou iamhere ;";
			sms += 0;
			sms += ";" + 0;
			sms += ";" + 0;

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.SEND_SMS)
					== PackageManager.PERMISSION_GRANTED)
			{
				SmsManager.getDefault().sendTextMessage(number, null, sms, null, null);
				Toast.makeText(MainActivity.this, getString(R.string.message_gps_available_nook), Toast.LENGTH_SHORT).show();
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.SEND_SMS},
						123);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// resultCode is not checked; leaving ContactsActivity without picking gives no data, so
		// nothing is sent.
		if (data != null)
		{
			final String number = data.getStringExtra("numero");
			if (number != null)
			{
				// The request code set by sendLocation, requestLocation or requestLocationRFV16
				// decides which text goes to the picked number.
				switch (requestCode)
				{
					case SEND_LOCATION:
						sendPosition(number);
						break;
					case REQUEST_LOCATION:
						if (ContextCompat.checkSelfPermission(this,
								Manifest.permission.SEND_SMS)
								== PackageManager.PERMISSION_GRANTED)
						{
							// This exact text is what the receiver in onResume answers with
							// sendPosition, subject to the sharing settings.
							SmsManager.getDefault().sendTextMessage(number, null, "tesou whereareyou", null, null);
							Toast.makeText(MainActivity.this, getString(R.string.message_location_requested), Toast.LENGTH_SHORT).show();
						}
						else
						{
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.SEND_SMS},
									123);
						}
						break;
					case REQUEST_LOCATION_RFV16:
						if (ContextCompat.checkSelfPermission(this,
								Manifest.permission.SEND_SMS)
								== PackageManager.PERMISSION_GRANTED)
						{
							// Same flow as REQUEST_LOCATION, but with a different fixed text and
							// toast.
							SmsManager.getDefault().sendTextMessage(number, null, "dw#", null, null);
							Toast.makeText(MainActivity.this, getString(R.string.message_location_requested_rfv16), Toast.LENGTH_SHORT).show();
						}
						else
						{
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.SEND_SMS},
									123);
						}
						break;
					default:
						Log.e("test", "nop");
				}
			}
		}
	}

	private void sendLocation()
	{
		// Opens the picker only when a fix exists, whereas an incoming request without a fix still
		// gets a zero reply.
		if (myMarker != null)
		{
			startActivityForResult(new Intent(MainActivity.this, ContactsActivity.class), SEND_LOCATION);
		}
		else
		{
			Toast.makeText(MainActivity.this, getString(R.string.message_gps_available_nook), Toast.LENGTH_SHORT).show();
		}

	}

	private void requestLocation()
	{
		startActivityForResult(new Intent(MainActivity.this, ContactsActivity.class), REQUEST_LOCATION);
	}

	private void requestLocationRFV16()
	{
		startActivityForResult(new Intent(MainActivity.this, ContactsActivity.class), REQUEST_LOCATION_RFV16);
	}

	private void updateMarkers()
	{
		// Everything is cleared, then re-added in order: my marker, its circle, then each contact
		// marker followed by its circle.
		mapView.getOverlays().clear();

		if (myMarker != null)
		{

			mapView.getOverlays().add(myMarker);

			// Closing and reopening an open info window makes it show the updated snippet.
			if (myMarker.isInfoWindowShown())
			{
				myMarker.closeInfoWindow();
				myMarker.showInfoWindow();
			}

			// The circle's radius is the accuracy value; e.g. a tracker GPS report has accuracy
			// 10, not above the threshold, so it gets no circle, while an LBS report's 100 does.
			if (myMarker.getAccuracy() > MIN_ACCURACY_DRAW_CIRCLE)
			{
				Polygon circle = new Polygon(mapView);
				circle.setPoints(Polygon.pointsAsCircle(myMarker.getPosition(), myMarker.getAccuracy()));
				circle.setFillColor(0x12121212);
				circle.setStrokeColor(Color.BLUE);
				circle.setStrokeWidth(2);
				mapView.getOverlays().add(circle);
			}

		}

		for (MyMarker entry : markerMap.values())
		{
			if (myMarker != null)
			{
				// distanceToAsDouble gives metres, scaled by 0.001 to kilometres; without a fix
				// the snippet keeps the "Distance=---" set in addMarker.
				entry.setSnippet("Distance=" + df.format(entry.getPosition().distanceToAsDouble(myMarker.getPosition()) * 0.001) + " km");
			}
			mapView.getOverlays().add(entry);

			if (entry.isInfoWindowShown())
			{
				entry.closeInfoWindow();
				entry.showInfoWindow();
			}

			if (entry.getAccuracy() > MIN_ACCURACY_DRAW_CIRCLE)
			{

				Polygon circle2 = new Polygon(mapView);

				circle2.setPoints(Polygon.pointsAsCircle(entry.getPosition(), entry.getAccuracy()));
				circle2.setFillColor(0x12121212);
				circle2.setStrokeColor(Color.RED);
				circle2.setStrokeWidth(2);
				mapView.getOverlays().add(circle2);
			}
		}
		mapView.invalidate();

	}

	private void deleteMarkers()
	{
		// A fresh empty map followed by a redraw leaves only my marker and its circle.
		markerMap = new HashMap<String, MyMarker>();
		updateMarkers();
	}

	private void centerOnMyPosition()
	{
		// Does nothing before the first fix; otherwise zooms to level 16 on my position.
		if (myMarker != null)
		{
			IMapController mapController = mapView.getController();
			mapController.setZoom(16);
			mapController.setCenter(myMarker.getPosition());
			mapController.animateTo(myMarker.getPosition());
		}
	}

	private String getNom(String numero)
	{
		// Falls back to the unknown string when PhoneLookup finds no contact for the number.
		String nom = getString(R.string.unknown);
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numero));
		Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		if (cursor.moveToFirst())
		{
			nom = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}
		cursor.close();
		return nom;
	}

	private boolean isContact(String numero)
	{
		boolean trouve = false;
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numero));
		Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		// Any matching row counts as a contact.
		if (cursor.moveToFirst())
		{
			trouve = true;
		}

		cursor.close();
		return trouve;
	}

	private String getLatitude(String message)
	{
		String latitude = "0";
		// E.g. "tesou iamhere ;48.85;2.35;12.0" splits into four parts and index 1 gives "48.85";
		// any other number of parts, or a field without a decimal point, gives "0".
		String coords[] = message.split(";");
		if ((coords.length == 4) && (coords[1].matches("[-]?[0-9]+\\.[0-9]*")))
		{
			latitude = coords[1];
		}

		return latitude;
	}

	private String getLongitude(String message)
	{
		String longitude = "0";
		String coords[] = message.split(";");
		// Same split and rule as getLatitude, reading the field at index 2.
		if ((coords.length == 4) && (coords[2].matches("[-]?[0-9]+\\.[0-9]*")))
		{
			longitude = coords[2];
		}

		return longitude;
	}

	private String getAccuracy(String message)
	{
		String accuracy = "0";
		String coords[] = message.split(";");

		// Same split and rule, reading the field at index 3.
		if ((coords.length == 4) && (coords[3].matches("[-]?[0-9]+\\.[0-9]*")))
		{
			accuracy = coords[3];
		}

		return accuracy;
	}

	private String getLatitudeTracker(String message)
	{
		String latitude = "0";

		// "q=" is matched without regard to case and must not be at the very start; e.g. "GPS
		// q=48.85,2.35" gives "48.85", the text up to the first comma.
		if (message.toLowerCase().indexOf("q=") > 0)
		{
			String coords = message.substring(message.toLowerCase().indexOf("q=") + 2);
			if (coords.indexOf(",") > 0)
			{
				latitude = coords.substring(0, coords.indexOf(","));
			}

		}

		return latitude;
	}

	private String getLongitudeTracker(String message)
	{
		String longitude = "0";
		// Takes everything after the first comma following "q=" to the end of the message; e.g.
		// "GPS q=48.85,2.35" gives "2.35", while trailing text would make parsing fail in
		// addMarker.
		int coordsStart = message.toLowerCase().indexOf("q=");
		if (message.toLowerCase().indexOf(",", coordsStart) > 0)
		{
			longitude = message.substring(message.toLowerCase().indexOf(",", coordsStart) + 1);
		}

		return longitude;
	}

	private String getAccuracyTracker(String message)
	{
		String accuracy = "0";
		// LBS gives "100" and GPS gives "10", which decides whether updateMarkers draws an
		// accuracy circle.
		if (message.startsWith("LBS"))
		{
			accuracy = "100";
		}
		else
		{
			accuracy = "10";
		}

		return accuracy;
	}

}
