/*
 * Shows the device's SMS count and, once READ_CONTACTS, READ_SMS and WRITE_EXTERNAL_STORAGE are
 * granted, wires the export button to ExportTask. The task reads the inbox off the UI thread,
 * saves an .xls file through ExcelUtility, then posts a notification and opens a result dialog.
 * Tapping the notification relaunches this activity with a filepath extra, which onCreate turns
 * back into the same dialog. The file field is the state both paths set before showAlertBox reads
 * it. An options menu offers usage help, rating and sharing.
 */
package in.drasanix.smstoexcel;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

	TextView tvsmscount;
	Button exportsms;
	private Context context = null;

	private static final int PERMISSIONS_REQUEST_CODE = 100;
	private int smsCount;
	/**
	 * Set before every showAlertBox call; the dialog's buttons read it again when clicked, so it
	 * must point at the exported file.
	 */
	private File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = getApplicationContext();

		// set actionbar
		setActionBar();

		tvsmscount = findViewById(R.id.tvsmscount);
		exportsms = findViewById(R.id.exportsms);
		smsCount = SmsInfo.getSmsCount(context);

		L.s(context, "SMS Count = " + smsCount);
		tvsmscount.setText("SMS Count = " + smsCount);

		// A launch from the export notification carries the saved file's path; a normal launch has
		// no filepath extra and shows no dialog.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String filepath = bundle.getString("filepath");
			if (filepath != null) {
				file = new File(filepath);
				showAlertBox();
			}

		}

		// checking and initialising permissions for marshmallow and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionCheck1 = checkSelfPermission(Manifest.permission.READ_CONTACTS);
			int permissionCheck2 = checkSelfPermission(Manifest.permission.READ_SMS);
			int permissionCheck3 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Export is wired only here or in onRequestPermissionsResult; until then the button
			// has no listener and tapping it does nothing.
			if (permissionCheck1 == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED
					&& permissionCheck3 == PackageManager.PERMISSION_GRANTED) {
				initcode();
			} else {
				// to request all permissions
				requestPermissions(
						new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_SMS },
						PERMISSIONS_REQUEST_CODE);
			}

		}

		else {
			// sdk less than marshmallow
			initcode();

		}

		// to initialise admob
		initAdmobCode();

	}// oncreate ends

	/**
	 * Attaching the listener is the gate for exporting; each click builds a fresh ExportTask
	 * because an AsyncTask instance can be executed only once.
	 */
	private void initcode() {
		exportsms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new ExportTask().execute();

			}
		});

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

		case PERMISSIONS_REQUEST_CODE:
			// An empty result array means the request was interrupted, so nothing is decided and
			// the button stays unwired.
			if (grantResults.length == 0) {
				break;
			}
			// Indices follow the order of the request array: 0 is READ_CONTACTS, 1 is
			// WRITE_EXTERNAL_STORAGE, 2 is READ_SMS.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED
					&& grantResults[2] == PackageManager.PERMISSION_GRANTED
			) {

				Toast.makeText(this, "Permission Granted Successfully.", Toast.LENGTH_SHORT).show();
				initcode();
			} else {
				Toast.makeText(this, "Please Grant permission", Toast.LENGTH_SHORT).show();

				// checking and initialising permissions for marshmallow and
				// above
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int permissionCheck1 = checkSelfPermission(Manifest.permission.READ_CONTACTS);
					int permissionCheck2 = checkSelfPermission(Manifest.permission.READ_SMS);
					int permissionCheck3 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					// Asks again only while a permission is still missing and the system would
					// show a rationale for at least one of them. Once the user has chosen not to
					// be asked again, the request stops repeating and the button stays unwired.
					if ((permissionCheck1 != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED
							|| permissionCheck3 != PackageManager.PERMISSION_GRANTED)
							&& (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
									|| shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)
									|| shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
						// to request all permissions
						requestPermissions(new String[] { Manifest.permission.READ_CONTACTS,
								Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_SMS },
								PERMISSIONS_REQUEST_CODE);
					}

				}

			}
			break;
		}
	}

	/**********************************************************************************
	 * This method sets the custom actionbar to this activity
	 **********************************************************************************/
	public void setActionBar() {

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.mipmap.ic_launcher);
			actionBar.setTitle(" " + getResources().getString(R.string.app_name));
		}
	}// setActionBar ends

	/**
	 * Reads file for the message now and again when a button is pressed; with setCancelable(false)
	 * the three buttons are the only way to close it.
	 */
	public void showAlertBox() {

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
		builder.setTitle("File Saved Successfully");
		builder.setMessage("File Location (Internal Memory): \n" + file.getAbsolutePath());
		builder.setPositiveButton("OK", null);

		builder.setIcon(R.mipmap.ic_launcher);
		builder.setCancelable(false);

		// This second positive button replaces the OK set above, so the dialog shows Open File,
		// Email File and Ok.
		builder.setPositiveButton("Open File", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				Uri uri = Uri.fromFile(file);
				Intent in = new Intent(Intent.ACTION_VIEW);
				// The MIME type lets the chooser list apps registered for legacy Excel files.
				in.setDataAndType(uri, "application/vnd.ms-excel");

				Intent intent = Intent.createChooser(in, "Open file using");
				if (intent != null) {
					startActivity(intent);
				} else {
					Toast.makeText(context, "Please Install text editor App.", Toast.LENGTH_LONG).show();
				}

			}
		});

		builder.setNegativeButton("Email File", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// The attachment is the saved file given as a file URI; the message/rfc822 type
				// narrows the chooser to apps that handle email.
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "SMS Exported To Excel Successfully : Date => " + (new Date().toString()));
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Dear \nBackup taken from App on Date => " + new Date());
				sendIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(sendIntent, "Choose an Email client :"));

			}
		});

		// Pressing it only dismisses the dialog.
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.show();

	}// method ends

	private int flag = -1;
	private NotificationManager mNotificationManager;

	/**
	 * Posts an inbox-style notification with one expanded line per entry of s; tapping it reopens
	 * MainActivity with filepath as an extra.
	 */
	protected void displayNotification(String s[], String filepath) {

		String app_name = context.getResources().getString(R.string.app_name);
		// Building the notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

		mBuilder.setContentTitle(app_name);
		mBuilder.setContentText("SMS Exported To Excel Successfully.");
		mBuilder.setTicker("SMS Exported To Excel Successfully.");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

			mBuilder.setSmallIcon(R.drawable.ic_notification_icon).setLargeIcon(icon)
					.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
		} else {
			mBuilder.setSmallIcon(R.drawable.ic_notification_icon);
		}

		// numMessages starts at 1 and is incremented first, so the first notification uses id and
		// badge number 2, the next 3. Distinct ids make each export add a new notification rather
		// than replace the last one.
		++numMessages;

		mBuilder.setNumber(numMessages);

		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

		// Sets a title for the Inbox style big view
		inboxStyle.setBigContentTitle(app_name);

		// Moves events into the big view
		for (int i = 0; i < s.length; i++) {
			inboxStyle.addLine(s[i]);
		}

		mBuilder.setStyle(inboxStyle);

		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtra("filepath", filepath);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(MainActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// PendingIntents with the same request code and target match regardless of extras, so
		// FLAG_UPDATE_CURRENT rewrites the filepath of any notification still showing to the
		// latest one.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		// Auto-cancel removes the notification once it is tapped.
		mBuilder.setAutoCancel(true);

		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(numMessages, mBuilder.build());

	}// displayNotification ends
	int numMessages = 1;

	/**
	 * Runs in three phases: onPreExecute shows a blocking progress dialog on the UI thread,
	 * doInBackground reads and saves off it, and onPostExecute dismisses the dialog and reports.
	 * The result string is the saved path or null.
	 */
	class ExportTask extends AsyncTask<String, String, String> {

		ProgressDialog PD = new ProgressDialog(MainActivity.this);
		String filename;
		@Override
		protected String doInBackground(String... params) {

			// A null list means there is nothing to export; the toast goes through runOnUiThread
			// because this method runs on a worker thread.
			ArrayList<SmsInfo> smsList = SmsInfo.fetchInbox(MainActivity.this);
			if (smsList == null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						L.s(context, "No SMS To Export");
					}
				});
				return null;
			}

			try {

				Date date = new Date();
				// The pattern gives eight date digits, then hour, minute and second joined by
				// underscores. Two exports within the same second therefore share a name, and the
				// later file overwrites the earlier one.
				filename = "SMS" + new SimpleDateFormat("ddMMyyyy_HH_mm_ss").format(date) + ".xls";

				// Replaces the bare name with the absolute path, or with null if storage was
				// unusable or the write failed.
				filename = ExcelUtility.saveExcelFile(context, smsList, filename);
				return filename;

			}

			catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}

		}// method ends

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			PD.setTitle("Please Wait..");
			PD.setMessage("Exporting Sms...");
			// Not cancelable, so the user cannot dismiss the progress dialog while the file is
			// being written.
			PD.setCancelable(false);
			PD.show();

		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			PD.dismiss();

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// A non-null result is the absolute path; file is set first because both
					// displayNotification and showAlertBox read it.
					if (result != null) {
						L.s(context, "Sms Exported Successfully. \n" + result);
						file = new File(result);

						// Each entry becomes one line in the notification's expanded inbox view.
						String alertDisplay[] = { "File is saved on Internal Storage.", "Folder : " + context.getResources().getString(R.string.app_name),
								"FileName : " + file.getName(), "Path : " + file.getAbsolutePath(),
								"Click to open app", "Successfully Done."

						};
						displayNotification(alertDisplay, file.getAbsolutePath());
						showAlertBox();

					} else {
						L.s(context, "Failed to Export!");
					}

				}
			});

		}// onPostExecute ends

	}// inner class ends

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_how_to_use) {

			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
			builder.setTitle(context.getResources().getString(R.string.app_name));
			builder.setMessage(
					"Click on the Export SMS To Excel Button." + " It will create a Excel file (.xls). It contains all your SMS."
							+ "" + "\n\n It is free full version app. " + "I do not sell apps on play store. If you do not want to see ads just off your internet.");

			builder.setIcon(R.mipmap.ic_launcher);
			builder.setCancelable(false);

			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			builder.show();
			return true;
		} else if (id == R.id.action_rate_app) {
			// The market scheme opens the store listing for this app's own package name.
			Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(goToMarket);

			return true;
		} else if (id == R.id.action_share_app) {

			String message = "SMS To Excel : Simple app for manage SMS using Excel.\nDownload App : https://play.google.com/store/apps/details?id=" + context.getPackageName();

			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
			return true;
		}

		// Items not handled above fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}

	public void initAdmobCode() {}

}// class ends
