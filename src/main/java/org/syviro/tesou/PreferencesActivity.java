/*
 * Builds a settings screen from a preferences resource and fills parts of it at runtime. A link
 * entry opens the osmdroid website, an about entry shows the installed version name, and a list
 * entry offers every tile source that osmdroid's factory returns. The activity listens for changes
 * so the tile source entry's summary follows the chosen name.
 */
package org.syviro.tesou;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.util.List;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);

		Preference osmdroidPref = findPreference("osmdroid");
		// Not persistent, so clicking this link entry stores no value.
		osmdroidPref.setPersistent(false);
		osmdroidPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse("http://osmdroid.org/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return false;
			}
		});

		Preference aboutPreference = findPreference("about");
		aboutPreference.setOnPreferenceChangeListener(this);
		// Appending to an empty string turns a null version name into the text "null" instead of
		// failing.
		String ver = "";
		try {
			ver += getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ver = "no version";
			Log.e("NameNotFoundException", e.getLocalizedMessage());
		}
		aboutPreference.setTitle("Version : " + ver);

		ListPreference maps = (ListPreference) findPreference("map_tile_source");
		List<ITileSource> list = TileSourceFactory.getTileSources();
		CharSequence entries[] = new CharSequence[list.size()];
		CharSequence entryValues[] = new CharSequence[list.size()];
		// Each source name is both the label and the stored value, so the saved setting is the
		// name itself.
		for (int i = 0; i < list.size(); i++) {
			entries[i] = list.get(i).name();
			entryValues[i] = list.get(i).name();
		}
		maps.setEntries(entries);
		maps.setEntryValues(entryValues);
		maps.setDefaultValue(entryValues[0]);
		// The summary starts as the first source and changes only if the stored value matches an
		// entry.
		maps.setSummary(entryValues[0].toString());
		for (int i = 0; i < entryValues.length; i++) {
			if (entryValues[i].toString().equals(maps.getValue())) {
				maps.setSummary(entryValues[i].toString());
				break;
			}
		}
		maps.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key.equals("map_tile_source")) {
			String text = (String) newValue;
			preference.setSummary(text);
		}
		// Returning true accepts the change, so the new value is saved.
		return true;
	}

}
