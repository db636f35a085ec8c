/*
 * Robolectric tests that drive MainActivity through its screen: the inbox count, the permission
 * request, the export to an .xls file in SmsToExcel on external storage, the saved-file dialog,
 * the notification and the menu. Before each test, setUp installs PhoneStore with the fixture
 * files and mounts storage. start grants every permission before building the activity, so no
 * request is raised. export taps the button and polls until the progress dialog closes. chooser
 * unwraps the intent inside a chooser.
 */
package in.drasanix.smstoexcel;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The order must match the names array the activity requests, which answer asserts.
	 */
	private static final String[] PERMISSIONS = { READ_CONTACTS, WRITE_EXTERNAL_STORAGE, READ_SMS };
	private final Application app = RuntimeEnvironment.getApplication();
	private final File folder = new File(Environment.getExternalStorageDirectory(), "SmsToExcel");

	@Before
	public void setUp() throws Exception {
		// The message fixture holds four messages, which is where the counts of 4 below come from.
		PhoneStore.install("stubs/messages.txt", "stubs/contacts.txt");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private MainActivity start(Intent intent) {
		// Permissions are granted before setup, so the activity starts without asking for them.
		shadowOf(app).grantPermissions(PERMISSIONS);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	// taps export and waits for the progress dialog to go
	private AlertDialog export(MainActivity activity) throws Exception {
		activity.findViewById(R.id.exportsms).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The loop allows at most 200 rounds of 50 ms, about ten seconds. Sleeping gives work off
		// the main looper time to finish, and idle then runs whatever it posted back.
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
		// This is the result dialog shown once the export ends.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Intent chooser(MainActivity activity, String title) {
		// Idling first lets a start that was posted by the click reach the shadow.
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void showsAndToastsTheInboxCount() {
		// No permissions are granted here, so the activity raises its permission request on start.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The expected title keeps its leading space.
		assertEquals(" SMS To Excel", activity.getActionBar().getTitle());
		assertEquals("SMS Count = 4", ((TextView) activity.findViewById(R.id.tvsmscount)).getText().toString());
		assertTrue(ShadowToast.showedToast("SMS Count = 4"));
	}

	// answers the permission request as the system does
	private void answer(MainActivity activity, int... results) {
		// The results follow PERMISSIONS order, with 0 for granted and -1 for denied. For example,
		// (0, -1, 0) denies only WRITE_EXTERNAL_STORAGE.
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertArrayEquals(PERMISSIONS, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	@Test
	public void asksForPermissionsUntilAllAreGranted() throws Exception {
		// refused for good: not asked again
		answer(Robolectric.setupActivity(MainActivity.class), 0, -1, 0);
		// Rationale is still false at this point, and no further activity has been started.
		assertNull(shadowOf(app).getNextStartedActivity());

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Without granted permissions, the click shows no dialog at all.
		activity.findViewById(R.id.exportsms).performClick();
		assertNull(ShadowDialog.getLatestDialog());

		// With rationale true for the refused permission, the same denial now brings the "Please
		// Grant permission" toast.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		answer(activity, 0, -1, 0);
		assertEquals("Please Grant permission", ShadowToast.getTextOfLatestToast());

		// Granting in the shadow as well keeps later permission checks in line with the
		// all-granted answer.
		shadowOf(app).grantPermissions(PERMISSIONS);
		answer(activity, 0, 0, 0);
		assertEquals("Permission Granted Successfully.", ShadowToast.getTextOfLatestToast());
		assertEquals("File Saved Successfully", shadowOf(export(activity)).getTitle());
	}

	/**
	 * Each cell is prefixed with "|", so a row "S No", "Name" gives "|S No|Name". A numeric cell
	 * prints as a double, such as "1.0".
	 */
	private static String cells(Row row) {
		String text = "";
		for (Cell cell : row) {
			text += "|" + cell;
		}
		return text;
	}

	@Test
	public void exportsInboxToExcel() throws Exception {
		MainActivity activity = start(null);
		assertEquals("File Saved Successfully", shadowOf(export(activity)).getTitle());
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		// The name is "SMS", eight digits, three "_"-separated pairs of digits, then ".xls".
		assertTrue(files[0].getName().matches("SMS\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.xls"));
		assertTrue(ShadowToast.showedToast("Sms Exported Successfully. \n" + files[0].getAbsolutePath()));
		try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(files[0]))) {
			Sheet sheet = workbook.getSheet("Sms Backup");
			// getLastRowNum is zero-based, so 4 means the header plus four message rows.
			assertEquals(4, sheet.getLastRowNum());
			assertEquals("|S No|Name|Mobile Number|Date|Message Body", cells(sheet.getRow(0)));
			// Taking the date from fetchInbox makes the expectation use the same pattern and time
			// zone as the export.
			String date = SmsInfo.fetchInbox(app).get(0).getDate();
			assertEquals("|1.0|Asha|+919800000001|" + date + "|Call me when free.", cells(sheet.getRow(1)));
		}

		// With storage unmounted, the export fails and leaves the folder at one file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		export(activity);
		assertEquals("Failed to Export!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, folder.listFiles().length);
	}

	@Test
	public void emptyInboxExportsNothing() throws Exception {
		// This registers a store with contacts but no messages, so fetchInbox gives null.
		PhoneStore.install(null, "stubs/contacts.txt");
		export(start(null));
		assertTrue(ShadowToast.showedToast("No SMS To Export"));
		// The "No SMS To Export" toast comes first, and "Failed to Export!" is the last toast.
		assertEquals("Failed to Export!", ShadowToast.getTextOfLatestToast());
		assertFalse(folder.exists());
	}

	@Test
	public void savedFileDialogOpensAndEmailsTheFile() throws Exception {
		MainActivity activity = start(null);
		// The positive button of the saved-file dialog opens the file through a chooser.
		export(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Uri file = Uri.fromFile(folder.listFiles()[0]);
		Intent open = chooser(activity, "Open file using");
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(file, open.getData());
		assertEquals("application/vnd.ms-excel", open.getType());

		// Reopening the saved-file dialog makes the next button available to click.
		activity.showAlertBox();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent email = chooser(activity, "Choose an Email client :");
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The mail attaches the same file as a stream.
		assertEquals(file, email.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("SMS Exported To Excel"));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Dear"));
		assertEquals("message/rfc822", email.getType());

		activity.showAlertBox();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button only closes the dialog.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void notificationOpensTheSavedFileDialog() throws Exception {
		export(start(null));
		File file = folder.listFiles()[0];
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		// The second and third inbox lines carry the file name and the full path.
		assertEquals("FileName : " + file.getName(), lines[2].toString());
		assertEquals("Path : " + file, lines[3].toString());
		// Sending the content intent records a started activity. start then builds MainActivity
		// from that intent, which shows the file-location dialog.
		notification.contentIntent.send();
		start(shadowOf(app).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("File Location (Internal Memory): \n" + file, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void menuShowsHowToUseRatesAndShares() {
		MainActivity activity = start(null);
		// RoboMenu stands in for the menu the system would pass, and onCreateOptionsMenu fills it.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.action_how_to_use));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Click on the Export SMS To Excel Button."));

		activity.onOptionsItemSelected(menu.findItem(R.id.action_rate_app));
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=in.drasanix.smstoexcel", rate.getDataString());

		activity.onOptionsItemSelected(menu.findItem(R.id.action_share_app));
		Intent share = chooser(activity, "Share via");
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=in.drasanix.smstoexcel"));
	}

}
