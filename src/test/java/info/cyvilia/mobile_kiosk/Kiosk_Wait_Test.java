package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Kiosk_Server;

/**
 * A paired tablet polls until the server assigns its kiosk, shows the server's message and
 * keeps the exit PIN it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Wait_Test {
	@Test
	public void Polls_Until_Kiosk_Assigned() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		String Guid = Host.Known_Tablet(1);
		Host.Start();
		assertTrue(Host.Screen(), Host.Wait_For("Waiting For Kiosk Assignment", 5));
		assertTrue(Host.Screen(), Host.Wait_For("Welcome to the kiosk network", 5));
		assertTrue(Host.Screen(), Host.Wait_For("Loading Kiosk...", 20));
		assertEquals(3, Kiosk_Host.Server.Tablets.get(Guid).Status_Bits & 3);
		assertEquals(Kiosk_Server.Crc_Hex("1357"), Host.Pref("exit_pin"));

	}
}
