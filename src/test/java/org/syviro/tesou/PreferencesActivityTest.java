/*
 * Opens the settings screen from MainActivity's menu and checks what each preference stores, shows
 * and sets off: the tile source list, the two SMS reply checkboxes, the version line and the
 * osmdroid link. The main activity is kept as a controller so a test can pause and resume it, and
 * the shared preferences are read directly to see what a tap stored.
 */
package org.syviro.tesou;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest
{
	ActivityController<MainActivity> main;
	PreferencesActivity settings;
	SharedPreferences prefs;

	@Before
	public void open() throws Exception
	{
		main = Start.launch();
		prefs = PreferenceManager.getDefaultSharedPreferences(main.get());
	}

	/** Opens the settings from the main screen's menu, as a user would. */
	void openFromMenu()
	{
		shadowOf(main.get()).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		// A fresh settings activity is built from the started intent on each call, so its
		// summaries are read back from storage.
		settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
	}

	void tap(String key)
	{
		// The click goes by position in the root adapter, found by identity with the keyed
		// preference, so an unknown key clicks nothing; the idle runs what the click posted, such
		// as a list dialog.
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
		{
			if (screen.getRootAdapter().getItem(i) == settings.findPreference(key))
			{
				screen.onItemClick(null, null, i, 0);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	ListPreference tileSources()
	{
		return (ListPreference) settings.findPreference("map_tile_source");
	}

	@Test
	public void chosenTileSourceIsStoredShownAndAppliedToTheMap()
	{
		openFromMenu();
		String first = TileSourceFactory.getTileSources().get(0).name();
		// One entry per osmdroid tile source; with nothing stored, the summary is the first
		// source's name.
		assertEquals(TileSourceFactory.getTileSources().size(), tileSources().getEntryValues().length);
		assertEquals(first, tileSources().getSummary());
		tap("map_tile_source");
		// Dialog item 2 is expected to be tile source 2, so entries follow the factory's order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		String chosen = TileSourceFactory.getTileSources().get(2).name();
		assertEquals(chosen, prefs.getString("map_tile_source", null));
		assertEquals(chosen, tileSources().getSummary());
		// The test expects the main map to take the stored source once the screen is paused and
		// resumed.
		main.pause().resume();
		assertEquals(chosen, ((MapView) main.get().findViewById(R.id.mapview)).getTileProvider().getTileSource().name());
		openFromMenu();
		assertEquals(chosen, tileSources().getSummary());
	}

	@Test
	public void unknownStoredTileSourceShowsTheFirst()
	{
		prefs.edit().putString("map_tile_source", "Nowhere").commit();
		openFromMenu();
		// A stored name that matches no tile source falls back to the first one in the summary.
		assertEquals(TileSourceFactory.getTileSources().get(0).name(), tileSources().getSummary());
	}

	@Test
	public void checkboxesAreStoredUnderTheKeysTheSmsReceiverReads()
	{
		openFromMenu();
		tap("sendToEveryone");
		// These are the keys MainActivityTest's allow() writes before incoming requests.
		assertTrue(prefs.getBoolean("sendToEveryone", false));
		tap("sendToContact");
		assertTrue(prefs.getBoolean("sendToContact", false));
	}

	@Test
	public void aboutShowsTheManifestVersion()
	{
		openFromMenu();
		assertEquals("Version : " + BuildConfig.VERSION_NAME, settings.findPreference("about").getTitle());
	}

	@Test
	public void osmdroidOpensItsSiteAndStoresNothing()
	{
		openFromMenu();
		tap("osmdroid");
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://osmdroid.org/", intent.getDataString());
		// The osmdroid entry only opens the site; nothing is stored under its key.
		assertFalse(prefs.contains("osmdroid"));
	}
}
