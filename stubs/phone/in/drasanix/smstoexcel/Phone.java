// Stand-in for the phone, on Robolectric: starts the app, then takes typed actions (README) and prints the screen.
// main() runs this Robolectric class through JUnitCore. Arguments: [messages file [contacts file]].
package in.drasanix.smstoexcel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	public static void main(String[] args) {
		System.setProperty("phone.files", String.join("\n", args));
		Result result = JUnitCore.runClasses(Phone.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;
	private Intent permissionRequest;
	private int toasts, notifications;

	@Test
	public void run() throws Exception {
		String[] files = (System.getProperty("phone.files") + "\n\n").split("\n", -1);
		PhoneStore.install(files[0].isEmpty() ? "stubs/messages.txt" : files[0], files[1].isEmpty() ? "stubs/contacts.txt" : files[1]);
		ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		show();
		for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
		}
		settle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			System.out.println("> " + line);
			try {
				act(line.trim().split(" +"));
			} catch (RuntimeException e) {
				System.out.println("Failed: " + e);
			}
			settle();
		}
	}

	private void act(String[] words) throws Exception {
		switch (words[0]) {
		case "allow":
		case "deny":
			String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			int[] results = new int[names.length];
			// Allow grants every permission in one step and deny refuses them all together; the
			// system dialog asks about each permission group on its own.
			if (words[0].equals("allow")) {
				shadowOf(app).grantPermissions(names);
			} else {
				Arrays.fill(results, PackageManager.PERMISSION_DENIED);
				for (String name : names) {
					shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, true);
				}
			}
			shadowOf(activity).receiveResult(permissionRequest, Activity.RESULT_OK, new Intent()
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
			break;
		case "tap":
			activity.findViewById(id(words[1])).performClick();
			break;
		case "menu":
			shadowOf(activity).clickMenuItem(id(words[1]));
			break;
		case "dialog":
			int which = -1 - Arrays.asList("positive", "negative", "neutral").indexOf(words[1]);
			ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
			break;
		case "notification":
			List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
			// Only the newest notification is opened, where a phone lets the user pick any.
			posted.get(posted.size() - 1).contentIntent.send();
			break;
		default:
			System.out.println("Unknown action: " + words[0]);
		}
	}

	// runs the main looper until no progress dialog shows, opens the app's activities that were started, then shows the screen
	private void settle() throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (!(dialog instanceof ProgressDialog && dialog.isShowing())) {
				break;
			}
			Thread.sleep(50);
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
				open(intent);
			} else {
				// Only the app's own activities are opened; anything else, the permission request
				// included, is just printed, where a phone would show it.
				if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
					permissionRequest = intent;
				}
				System.out.println("Started: " + describe(intent, "  "));
			}
		}
		show();
	}

	private void open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void show() {
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " | " + activity.getActionBar().getTitle());
		views(activity.findViewById(android.R.id.content));
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (Toast toast : shown.subList(toasts, shown.size())) {
			System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
		toasts = shown.size();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog shadow = shadowOf(dialog);
			System.out.println("Dialog: " + shadow.getTitle() + "\n  " + shadow.getMessage());
			for (int which = -1; which >= -3; which--) {
				Button button = dialog.getButton(which);
				System.out.print(button.getVisibility() == View.VISIBLE ? "  [" + button.getText() + "]" : "");
			}
			System.out.println();
		}
		List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		for (Notification notification : posted.subList(notifications, posted.size())) {
			System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " | "
					+ notification.extras.get(Notification.EXTRA_TEXT));
			for (CharSequence line : notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
				System.out.println("  " + line);
			}
		}
		notifications = posted.size();
	}

	private void views(View view) {
		if (view instanceof TextView) {
			String name = view.getId() == View.NO_ID ? "text" : app.getResources().getResourceEntryName(view.getId());
			System.out.println("  " + name + ": " + ((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			views(((ViewGroup) view).getChildAt(i));
		}
	}

	private String describe(Intent intent, String indent) {
		String text = intent.getAction() + " " + intent.getData() + " " + intent.getType();
		Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			text += "\n" + indent + key + " = " + (value instanceof Intent ? describe((Intent) value, indent + "  ")
					: value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
		}
		return text;
	}

	private int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

}
