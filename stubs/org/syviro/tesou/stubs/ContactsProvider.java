/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * has not got. It answers the queries that the app makes (contacts, their phone numbers, and the
 * contact owning a number) on an in-memory SQLite store, filled from a plain data file: each line
 * "name;number", a contact with several numbers on several lines. The file is stubs/contacts.txt,
 * or the one named by the system property tesou.contacts.
 */
package org.syviro.tesou.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ContactsProvider extends ContentProvider
{
	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT UNIQUE)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER, normalized TEXT)");
		try
		{
			for (String line : Files.readAllLines(Paths.get(System.getProperty("tesou.contacts", "stubs/contacts.txt"))))
			{
				String[] fields = line.split(";");
				if (fields.length != 2)
				{
					continue;
				}
				String name = fields[0].trim(), number = fields[1].trim();
				db.execSQL("INSERT OR IGNORE INTO contacts (display_name) VALUES (?)", new Object[]{name});
				db.execSQL("INSERT INTO phones (contact_id, data1, data2, normalized) SELECT _id, ?, ?, ? FROM contacts WHERE display_name = ?",
						new Object[]{number, Phone.TYPE_MOBILE, normalize(number), name});
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return true;
	}

	// A number as dialled: its digits and a leading +, without spaces, dashes or dots.
	private static String normalize(String number)
	{
		return number.replaceAll("[^0-9+]", "");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		switch (uri.getPathSegments().get(0))
		{
			case "contacts":
				return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
			case "data":
				return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
			case "phone_lookup":
				return db.query("contacts JOIN phones ON contacts._id = phones.contact_id", projection,
						"phones.normalized = ?", new String[]{normalize(uri.getLastPathSegment())}, null, null, sortOrder);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}
}
