/*
 * Two logging shortcuts: m writes a debug log line under the tag smsapp, and s shows a long toast.
 */
package in.drasanix.smstoexcel;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class L {

	static String tag = "smsapp";

	public static void m(String msg) {
		Log.d(tag, msg);
	}

	public static void s(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

}
