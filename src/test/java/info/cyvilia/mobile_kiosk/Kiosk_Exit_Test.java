/*
 * Walks the exit path on a running kiosk. Five corner taps open the PIN prompt, and a wrong PIN
 * shows an alert while the kiosk stays in front. The matching PIN starts the management screen,
 * which the host runs as its own activity; Return brings the kiosk back to the front.
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The exit corners ask for the exit PIN; a wrong one is refused, the server's one opens the
 * management screen, whose Return, Wifi Settings and Total Exit work.
 */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Exit_Test {
	@Test
	public void Exit_Pin_And_Management() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Kiosk_Main_Activity Kiosk = Host.Start_Kiosk();
		String Guid = Host.Pref("tablet_guid");
		Host.Tap_Exit_Corners();
		assertTrue(Host.Screen(), Host.Screen().contains("Exit Pin"));
		Host.Type("1111");
		Host.Tap("Exit Pin");
		assertTrue(Host.Screen(), Host.Wait_For("Pin Did Not Match", 2));
		assertFalse(Host.Front() instanceof Management_Activity);
		Host.Tap("OK");

		Host.Tap_Exit_Corners();
		Host.Type("1357");
		Host.Tap("Exit Pin");
		Host.Wait(1);
		String Screen = Host.Screen();
		// The host's screen dump begins with the foreground activity's name, so this shows the
		// management screen is in front.
		assertTrue(Screen, Screen.startsWith("activity: Management_Activity\n"));
		// Substring 1 to 37 drops the GUID's braces, leaving the 36 characters of the UUID.
		assertTrue(Screen, Screen.contains("\n  " + Guid.substring(1, 37) + "\n  Version:\n  2.007\n  MAC:\n  02:4b:10:5c:00:01\n"
				+ "  UnSynced Submissions:\n  0\n  Android Version:\n  15\n"));
		Host.Tap("Wifi Settings");
		assertEquals(Settings.ACTION_SETTINGS, Host.Started_Intents.get(Host.Started_Intents.size() - 1).getAction());
		Host.Tap("Return");
		assertTrue(Host.Screen(), Host.Front() == Kiosk && Host.Screen().contains("LOYALTY CLUB"));

		Host.Tap_Exit_Corners();
		Host.Type("1357");
		Host.Tap("Exit Pin");
		Host.Wait(1);
		Host.Tap("Total Exit");
		Host.Wait(1);
		// Total Exit leaves the kiosk activity itself finishing.
		assertTrue(Kiosk.isFinishing());
	}
}
