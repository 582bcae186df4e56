/*
 * Lets the user pick a phone number from the device contacts and hands it back to the activity
 * that started it. The list is built by rempliContacts, which first makes sure READ_CONTACTS is
 * granted, then queries the contacts whose display name contains the filter text and expands each
 * one into a row per phone number. Every change in the filter field rebuilds the list. A granted
 * permission result rebuilds it with the current filter text. Tapping a row returns its number in
 * the "numero" extra and closes the activity.
 */
package org.syviro.tesou;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TwoLineListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{

	/**
	 * Result code sent back with the picked number; MainActivity acts on the "numero" extra and
	 * its own request code, not on this value.
	 */
	private static final int SUCCESS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_contacts);

		ListView liste = findViewById(R.id.listViewContacts);
		liste.setOnItemClickListener(this);
		
		// Shows every contact at start, because the empty filter becomes the pattern "%%", which
		// matches any name.
		rempliContacts();

		EditText filterText = findViewById(R.id.editTextFilter);
		filterText.addTextChangedListener(new TextWatcher()
		{
			// Rebuilds the whole list on each keystroke, so each change costs a fresh contacts
			// query plus one phone query per matching contact.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				rempliContacts(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
			}
		});
		
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// The cast relies on rows coming from android.R.layout.simple_list_item_2; text2 carries
		// the phone number, not the name.
		TwoLineListItem item = (TwoLineListItem) v;
		String contactnumero = item.getText2().getText().toString();
		Intent intent = new Intent();
		intent.putExtra("numero", contactnumero);
		setResult(SUCCESS, intent);

		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, since rempliContacts asks for READ_CONTACTS alone.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			rempliContacts(((EditText) findViewById(R.id.editTextFilter)).getText().toString());
		}
	}

	private void rempliContacts()
	{
		rempliContacts("");
	}
	private void rempliContacts(String filter)
	{
		// Without the permission the current list is left as it is; the answer arrives in
		// onRequestPermissionsResult, which calls back in here.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_CONTACTS},
						123);


		} else {


			List<HashMap<String, String>> contacts = new ArrayList<HashMap<String, String>>();
			final ContentResolver contentResolver=getContentResolver();
			final String[] projection={ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME};
			final String selection =ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
			// The filter is wrapped for LIKE, e.g. "ar" becomes "%ar%", so a name matches when it
			// contains the text anywhere; results are sorted by display name.
			final String[] selectionArgs = {"%" + filter + "%"};
			final Cursor cursor=contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME);
			if(cursor.getCount()>0){
				while(cursor.moveToNext())
				{
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("text1", cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
					// Phone rows are looked up by the contact's _ID, so a contact without any
					// number adds no row to the list.
					final Cursor phoneCursor=contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = "+cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)), null, null);
					while (phoneCursor.moveToNext())
					{
						// Dashes become spaces, e.g. "555-0100" is shown and returned as "555
						// 0100".
						String contactNumber=phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("-", " ");
						// one list row per phone number of the contact
						HashMap<String, String> phoneMap = new HashMap<String, String>(map);
						// Each row is a copy of map, so every number keeps the contact's name as
						// text1 while text2 differs.
						phoneMap.put("text2", contactNumber);
						contacts.add(phoneMap);
					}
					phoneCursor.close();					
				}
			}
			cursor.close();
			// Keys text1 and text2 feed the two text views of the row layout; each call installs a
			// new adapter, replacing the previous list.
			SimpleAdapter adapter = new SimpleAdapter(this, contacts, android.R.layout.simple_list_item_2, new String[] { "text1", "text2" }, new int[] { android.R.id.text1, android.R.id.text2 });
			ListView liste = findViewById(R.id.listViewContacts);
			liste.setAdapter(adapter);

		}
	}

}
