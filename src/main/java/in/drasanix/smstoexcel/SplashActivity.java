/*
 * Shows the splash layout while a background thread sleeps for two seconds, then starts
 * MainActivity. The finally block finishes the splash even if the sleep is interrupted, so it does
 * not stay in the back stack.
 */
package in.drasanix.smstoexcel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		Thread background = new Thread() {
			@Override
			public void run() {

				try {
					sleep(2000);

					Intent i = new Intent(getBaseContext(), MainActivity.class);
					startActivity(i);

				} catch (Exception e) {
					e.printStackTrace();

				} finally {
					finish();
				}
			}
		};

		// start thread
		background.start();

	}

}// class ends
