package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A waiting tablet that the server has blocked says so at its next check. */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Blocked_Test {
	@Test
	public void Blocked_Tablet_Shows_Blocked() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		String Guid = Host.Known_Tablet(1);
		Kiosk_Host.Server.Tablets.get(Guid).Status_Bits = 0x20000003;
		Host.Start();
		assertTrue(Host.Screen(), Host.Wait_For("Tablet Blocked...", 15));
		assertTrue(Host.Pref("status_bits"), Host.Pref("status_bits").equals(String.valueOf(0x20000003)));
	}
}
