package org.syviro.tesou;

import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.syviro.tesou.stubs.ContactsProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as Android would, under Robolectric (its host here), and prints what the
 * main screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/** Grants what the manifest asks for, puts the contacts stand-in in place and opens MainActivity. */
	static ActivityController<MainActivity> launch() throws PackageManager.NameNotFoundException
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void start() throws Exception
	{
		MainActivity activity = launch().get();
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++)
		{
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
		MapView map = activity.findViewById(R.id.mapview);
		System.out.println("Map: " + map.getTileProvider().getTileSource().name() + ", zoom " + map.getZoomLevelDouble());
	}
}
