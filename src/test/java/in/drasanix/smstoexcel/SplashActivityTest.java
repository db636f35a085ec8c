/*
 * Checks that the splash screen starts nothing during its first second, then starts MainActivity
 * and finishes within a few more seconds of wall-clock time.
 */
package in.drasanix.smstoexcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void startsMainActivityAfterTwoSecondsAndFinishes() throws Exception {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		Thread.sleep(1000);
		// After one second, no activity has been started yet.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		// The loop polls up to 100 times at 50 ms, about five seconds more, until the splash
		// finishes.
		for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
			Thread.sleep(50);
		}
		assertTrue(splash.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

}
