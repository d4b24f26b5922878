package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pairing error paths: a short PIN is refused on the tablet, a wrong one by the server, and a
 * waiting tablet the server no longer knows goes back to registration.
 */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Pairing_Errors_Test {
	@Test
	public void Short_Wrong_And_Unknown() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		String Guid = Host.Known_Tablet(0);
		Host.Start();
		assertTrue(Host.Screen(), Host.Wait_For("Pairing Required", 5));
		Host.Type("123");
		Host.Tap("Pin");
		assertTrue(Host.Screen(), Host.Wait_For("Pin Is too Short", 2));
		Host.Tap("OK");
		Host.Type("9999");
		Host.Tap("Pin");
		assertTrue(Host.Screen(), Host.Wait_For("Pin Not Valid", 5));
		assertTrue(Host.Screen(), Host.Screen().contains("Pairing Required"));
		Host.Tap("OK");

		Host.Type("2468");
		Host.Tap("Pin");
		assertTrue(Host.Screen(), Host.Wait_For("Waiting For Kiosk Assignment", 5));
		Kiosk_Host.Server.Tablets.remove(Guid);
		assertTrue(Host.Screen(), Host.Wait_For("Registration Required", 25));
		assertFalse(Paddy_Utils.isGuid(Host.Pref("tablet_guid")));
	}
}
