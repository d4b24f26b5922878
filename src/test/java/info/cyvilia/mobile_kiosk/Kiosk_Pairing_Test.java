/*
 * Runs one pairing exchange: the started tablet reaches the PIN prompt, the PIN this test treats
 * as right is entered, and the tablet must move to waiting for its kiosk and keep status_bits "1".
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The right pairing PIN turns the tablet to waiting for its kiosk. */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Pairing_Test {
	@Test
	public void Right_Pin_Waits_For_Kiosk() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Host.Known_Tablet(0);
		Host.Start();
		assertTrue(Host.Screen(), Host.Wait_For("Pairing Required", 5));
		Host.Type("2468");
		Host.Tap("Pin");
		assertTrue(Host.Screen(), Host.Wait_For("Waiting For Kiosk Assignment", 5));
		// The server's Pair clears bits 0 and 1 and then sets bit 0, so a tablet whose status
		// started at 0 answers status=1 after pairing.
		assertTrue(Host.Pref("status_bits"), Host.Pref("status_bits").equals("1"));
	}
}
