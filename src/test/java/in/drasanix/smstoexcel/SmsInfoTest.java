/*
 * Tests SmsInfo against the PhoneStore fixtures: reading the inbox in order with contact names,
 * the count when no store is installed, and UtilityAK.writeToFileCSV's quoted CSV in SmsToCSV.
 */
package in.drasanix.smstoexcel;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsInfoTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void fetchInboxGivesNewestFirstWithContactNames() throws Exception {
		PhoneStore.install("stubs/messages.txt", "stubs/contacts.txt");
		ArrayList<SmsInfo> inbox = SmsInfo.fetchInbox(app);
		// The list is newest first. A number with no contact gets "Unknown", and both messages
		// from the same number resolve to the same name.
		String[] expected = { "1 Asha +919800000001 Call me when free.", "2 Ravi +919800000002 Your parcel is out for delivery.",
				"3 Unknown +919800000003 OTP for login is 4821.", "4 Asha +919800000001 Meeting at 5 pm today." };
		assertEquals(expected.length, inbox.size());
		for (int i = 0; i < expected.length; i++) {
			SmsInfo sms = inbox.get(i);
			assertEquals(expected[i], sms.getSno() + " " + sms.getName() + " " + sms.getPhonenumber() + " " + sms.getBody());
		}
		// The expected date is built with the same pattern and default time zone that fetchInbox
		// uses.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new Date(1765300000000L)), inbox.get(0).getDate());
	}

	@Test
	public void unreadableInboxCountsNone() {
		// No store is installed in this test, so no inbox can be read and the count falls back to
		// 0.
		assertEquals(0, SmsInfo.getSmsCount(app));
	}

	@Test
	public void writeToFileCsvWritesHeaderAndOneRowPerSms() throws Exception {
		PhoneStore.install("stubs/messages.txt", "stubs/contacts.txt");
		ArrayList<SmsInfo> inbox = SmsInfo.fetchInbox(app);
		String path = UtilityAK.writeToFileCSV("sms.csv", inbox);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "SmsToCSV/sms.csv").getAbsolutePath(), path);
		List<String> lines = Files.readAllLines(Paths.get(path));
		// Five lines are one header plus the four fixture messages.
		assertEquals(5, lines.size());
		// Every field is quoted, and the columns put Date second, unlike the Excel sheet.
		assertEquals("\"Sno\",\"Date\",\"Contact Name\",\"Number\",\"SMS Body\"", lines.get(0));
		assertEquals("\"1\",\"" + inbox.get(0).getDate() + "\",\"Asha\",\"+919800000001\",\"Call me when free.\"", lines.get(1));
	}

}
