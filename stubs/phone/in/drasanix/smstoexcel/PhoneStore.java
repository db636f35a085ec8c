// Stand-in for the phone's SMS inbox (content://sms) and contacts store (content://com.android.contacts):
// one provider on SQLite, filled from two text files of tab-separated lines,
// messages (number, date in ms, body) and contacts (name, number). Tests and the Phone register it.
package in.drasanix.smstoexcel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class PhoneStore extends ContentProvider {

	private SQLiteDatabase db;

	// registers the store for both authorities and loads the files; a null file loads nothing
	public static void install(String messages, String contacts) throws IOException {
		ProviderInfo info = new ProviderInfo();
		info.authority = "sms;com.android.contacts";
		PhoneStore store = Robolectric.buildContentProvider(PhoneStore.class).create(info).get();
		store.load(messages, "inbox", "address", "date", "body");
		store.load(contacts, "phone_lookup", "display_name", "number");
	}

	private void load(String file, String table, String... columns) throws IOException {
		if (file == null) {
			return;
		}
		for (String line : Files.readAllLines(Paths.get(file))) {
			String[] fields = line.split("\t", columns.length);
			ContentValues values = new ContentValues();
			for (int i = 0; i < columns.length; i++) {
				values.put(columns[i], fields[i]);
			}
			db.insert(table, null, values);
		}
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, body TEXT)");
		db.execSQL("CREATE TABLE phone_lookup (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT)");
		return true;
	}

	// sms/inbox, and com.android.contacts/phone_lookup/<number>
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() > 1) {
			// The number must match exactly; the real PhoneLookup also matches the same number
			// written in other forms.
			selection = "number = ?";
			selectionArgs = new String[] { path.get(1) };
		}
		return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
