/*
 * Checks the contact picker under Robolectric: the rows it builds from the contacts provider,
 * filtering by name, the number handed back on a tap, and the READ_CONTACTS request. Each test
 * first runs Start.launch, which grants every manifest permission and registers the in-memory
 * contacts provider, then builds a fresh picker.
 */
package org.syviro.tesou;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest
{
	ContactsActivity picker;

	@Before
	public void open() throws Exception
	{
		Start.launch();
		picker = Robolectric.buildActivity(ContactsActivity.class).setup().get();
	}

	ListView list()
	{
		return picker.findViewById(R.id.listViewContacts);
	}

	/**
	 * Flattens the adapter into "name/number" strings: each item is a map with the name under
	 * text1 and the number under text2, so a contact with two numbers gives two rows.
	 */
	List<String> rows()
	{
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
			rows.add(row.get("text1") + "/" + row.get("text2"));
		}
		return rows;
	}

	@Test
	public void listsOneRowPerNumberOrderedByName()
	{
		assertEquals(List.of("Alice Martin/06 12 34 56 78", "Alice Martin/+33123456789", "Bob Durand/0698765432",
				"Claire Petit/07 11 22 33 44"), rows());
	}

	@Test
	public void filterNarrowsByNameAsOneTypes()
	{
		EditText filter = picker.findViewById(R.id.editTextFilter);
		filter.setText("mart");
		// Matching ignores case, since "mart" finds "Martin"; an unmatched filter leaves an
		// adapter with no rows.
		assertEquals(List.of("Alice Martin/06 12 34 56 78", "Alice Martin/+33123456789"), rows());
		filter.setText("nobody");
		assertEquals(List.of(), rows());
	}

	@Test
	public void tappingARowHandsItsNumberBack()
	{
		// Position 2 is Bob Durand in the order asserted above; his number comes back under
		// "numero" exactly as stored, and the picker finishes.
		shadowOf(list()).performItemClick(2);
		assertEquals("0698765432", shadowOf(picker).getResultIntent().getStringExtra("numero"));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void asksForReadContactsWhenItLacksItThenFillsTheListOnceGranted()
	{
		// open() granted everything, so the permission is denied first and a second picker built,
		// which must ask for it and leave the list without an adapter.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
		picker = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(list().getAdapter());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// Robolectric only records the request, so the callback is invoked by hand as if the user
		// had accepted; the picker then fills the list.
		picker.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(4, rows().size());
	}
}
