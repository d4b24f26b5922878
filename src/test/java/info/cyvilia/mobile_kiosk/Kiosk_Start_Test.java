/*
 * With no stored GUID the app opens on registration, offering Register and Exit.
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new tablet starts on the registration screen. */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Start_Test {
	@Test
	public void Start_Shows_Registration() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Host.Start();
		assertTrue(Host.Screen(), Host.Wait_For("Registration Required", 5));
		String Screen = Host.Screen();
		// Register and Exit are matched as plain substrings of the screen dump.
		assertTrue(Screen, Screen.contains("Register") && Screen.contains("Exit"));
	}
}
