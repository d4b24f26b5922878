package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An entry goes to the server and into Kiosk_Submissions, the reply
 * page shows the server's message by the visitor's history, its buttons work, and the watchdog
 * brings the home menu back.
 */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Submit_Test {
	@Test
	public void Entry_Reply_Buttons_And_Watchdog() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Kiosk_Main_Activity Kiosk = Host.Start_Kiosk();
		Host.Visit("LOYALTY CLUB", "3124567890");
		assertTrue(Host.Screen(), Host.Wait_For("Welcome to the Loyalty Club! / You are member number 1", 5));
		Host.Tap("HOME");
		assertTrue(Host.Screen(), Host.Wait_For("TEXT ALERTS", 2));

		Host.Visit("LOYALTY CLUB", "3124567890");
		assertTrue(Host.Screen(), Host.Wait_For("Welcome back! / This is visit number 2", 5));
		Host.Tap("SHARE ON FACEBOOK");
		assertTrue(Host.Screen(), Host.Wait_For("Thanks for sharing us with your friends!", 5));
		assertEquals(3, Kiosk_Host.Server.Entries.size());
		assertEquals("18", Kiosk_Host.Server.Entries.get(2).Fields.get("options"));
		try (Cursor Rows = new Data_Manager(Kiosk).openSQL("SELECT mobile, processing_bits FROM Kiosk_Submissions")) {
			assertEquals(3, Rows.getCount());
			Rows.moveToLast();
			assertEquals("3124567890", Rows.getString(0));
			assertEquals(1, Rows.getInt(1));
		}
		assertTrue(Host.Screen(), Host.Wait_For("TEXT ALERTS", 20));
	}
}
