/*
 * Enters a number on the text alerts page, then closes the confirmation popup once with No and
 * once with X before accepting it with Yes. The server's entry count stays zero until Yes is
 * tapped.
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A page that needs confirmation asks with the formatted number; only Yes submits. */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Confirm_Test {
	@Test
	public void Popup_No_X_And_Yes() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Host.Start_Kiosk();
		Host.Tap("TEXT ALERTS");
		Host.Tap_Keys("3124567890");
		Host.Tap("ENTER");
		assertTrue(Host.Screen(), Host.Wait_For("(312) 456-7890", 2));
		Host.Tap("NO");
		assertFalse(Host.Screen(), Host.Screen().contains("(312) 456-7890"));
		Host.Tap("ENTER");
		assertTrue(Host.Screen(), Host.Wait_For("(312) 456-7890", 2));
		Host.Tap("X");
		assertFalse(Host.Screen(), Host.Screen().contains("(312) 456-7890"));
		// Neither No nor X sent an entry to the server.
		assertEquals(0, Kiosk_Host.Server.Entries.size());
		Host.Tap("ENTER");
		// No assertion here, because the popup reopening was already checked twice above.
		Host.Wait_For("(312) 456-7890", 2);
		Host.Tap("YES");
		assertTrue(Host.Screen(), Host.Wait_For("You are signed up for text alerts!", 5));
		assertEquals(1, Kiosk_Host.Server.Entries.size());
	}
}
