/*
 * Reads the phone's SMS inbox through the content resolver and turns each message into an SmsInfo
 * holding a serial number, the sender's number, a formatted date, the body and a contact name.
 * fetchInbox walks the inbox newest first and, for every message, runs a second query through
 * lookupName to fill in the name. getSmsCount only counts inbox rows and never builds SmsInfo
 * objects.
 */
package in.drasanix.smstoexcel;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SmsInfo {

	private int sno;
	private String name, phonenumber, date, body;

	public int getSno() {
		return sno;
	}

	public String getName() {
		return name;
	}

	public String getPhonenumber() {
		return phonenumber;
	}

	public String getDate() {
		return date;
	}

	public String getBody() {
		return body;
	}

	// number of messages in the phone's SMS inbox, 0 where it can't be read
	public static int getSmsCount(Context context) {
		// Any exception from the query or from getCount gives 0. That includes a null cursor,
		// which try-with-resources accepts but getCount cannot use.
		try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null)) {
			return cursor.getCount();
		} catch (Exception e) {
			return 0;
		}
	}// method ends

	// every inbox message, newest first; null when there is none
	public static ArrayList<SmsInfo> fetchInbox(Context context) {
		ArrayList<SmsInfo> smsList = new ArrayList<>();
		String[] projection = { Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.BODY };
		try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, projection, null, null,
				Telephony.Sms.DATE + " DESC")) {
			// The "hh" and "a" fields give a 12-hour clock in the default time zone, so a message
			// at 17:05 shows its time as "05:05 PM".
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
			while (cursor.moveToNext()) {
				SmsInfo smsInfo = new SmsInfo();
				// The serial number is 1-based and follows cursor order, so 1 is the newest
				// message.
				smsInfo.sno = smsList.size() + 1;
				// Column indexes 0, 1 and 2 follow the projection order: address, date, body.
				smsInfo.phonenumber = cursor.getString(0);
				smsInfo.date = format.format(new Date(cursor.getLong(1)));
				smsInfo.body = cursor.getString(2);
				// This runs one contacts query per message, so a long inbox costs as many lookups
				// as it has messages.
				smsInfo.name = lookupName(context, smsInfo.phonenumber);
				smsList.add(smsInfo);
			}
		}
		// Callers must check for null rather than for an empty list.
		return smsList.isEmpty() ? null : smsList;
	}// method ends

	// display name of the contact that has this number
	private static String lookupName(Context context, String number) {
		// Uri.encode keeps the number as a single path segment; for example, a leading "+" becomes
		// "%2B".
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null)) {
			// When several contacts share the number, the first row wins; a null cursor or no
			// match falls through to "Unknown".
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		}
		return "Unknown";
	}// method ends

}// class ends
