/*
 * A tablet without a GUID registers, gets a GUID from the server, keeps it as tablet_guid and
 * moves to the pairing prompt with its PIN field.
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register gets the tablet a GUID from the server and asks for pairing. */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Register_Test {
	@Test
	public void Register_Gets_Guid_Then_Pairing() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Host.Start();
		assertTrue(Host.Screen(), Host.Wait_For("Registration Required", 5));
		Host.Tap("Register");
		assertTrue(Host.Screen(), Host.Wait_For("Pairing Required", 5));
		String Guid = Host.Pref("tablet_guid");
		// The server's Register makes a braced upper-case UUID and adds a Tablet under that key.
		// The kept preference must pass isGuid and also be a key the server knows.
		assertTrue(Guid, Paddy_Utils.isGuid(Guid) && Kiosk_Host.Server.Tablets.containsKey(Guid));
		assertTrue(Host.Screen(), Host.Screen().contains("Enter Pin"));
	}
}
