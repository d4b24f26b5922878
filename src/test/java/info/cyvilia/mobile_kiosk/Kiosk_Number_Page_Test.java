/*
 * Opens the loyalty club number page from the home menu and types digits on its keypad. It erases
 * one digit with <<, clears the box back to its Mobile hint, then returns home to page 1.
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A home button opens its number page, whose keys type into the mobile box. */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Number_Page_Test {
	@Test
	public void Keys_Type_Clear_And_Erase() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Kiosk_Main_Activity Kiosk = Host.Start_Kiosk();
		Host.Tap("LOYALTY CLUB");
		assertTrue(Host.Screen(), Host.Wait_For("Join our Loyalty Club", 2));
		assertTrue(Host.Screen(), Host.Screen().contains("(Mobile)") && Host.Screen().contains("ENTER"));
		Host.Tap_Keys("3124560");
		// Screen puts each text on its own line, indented by two spaces, so this matches the whole
		// text of the box.
		assertTrue(Host.Screen(), Host.Screen().contains("\n  3124560\n"));
		Host.Tap("<<");
		assertTrue(Host.Screen(), Host.Screen().contains("\n  312456\n"));
		Host.Tap("CLEAR");
		assertTrue(Host.Screen(), Host.Screen().contains("(Mobile)"));
		Host.Tap("HOME");
		assertTrue(Host.Screen(), Host.Wait_For("TEXT ALERTS", 2));
		assertTrue(Kiosk.Active_Page_Id == 1);
	}
}
