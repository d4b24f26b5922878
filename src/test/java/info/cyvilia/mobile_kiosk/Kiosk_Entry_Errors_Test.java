package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Entry error paths: a short or invalid number is refused on the page, and an entry made while
 * the server is down shows the offline message and stays unsynced in Kiosk_Submissions.
 */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Entry_Errors_Test {
	@Test
	public void Short_Invalid_And_Offline() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Kiosk_Main_Activity Kiosk = Host.Start_Kiosk();
		Host.Tap("LOYALTY CLUB");
		Host.Tap_Keys("312456789");
		Host.Tap("ENTER");
		assertTrue(Host.Screen(), Host.Screen().contains("10-digit Number"));
		assertTrue(Host.Screen(), Host.Wait_For("\n  312456789\n", 4));
		Host.Tap("CLEAR");
		Host.Tap_Keys("5552345678");
		Host.Tap("ENTER");
		assertTrue(Host.Screen(), Host.Screen().contains("Invalid Number"));
		assertEquals(0, Kiosk_Host.Server.Entries.size());

		Kiosk_Host.Server.Stop();
		Host.Wait(3);
		Host.Tap("CLEAR");
		Host.Tap_Keys("3124567890");
		Host.Tap("ENTER");
		assertTrue(Host.Screen(), Host.Wait_For("This kiosk is offline right now.", 5));
		try (Cursor Rows = new Data_Manager(Kiosk).openSQL("SELECT mobile, processing_bits FROM Kiosk_Submissions")) {
			assertTrue(Rows.moveToFirst());
			assertEquals("3124567890", Rows.getString(0));
			assertEquals(0, Rows.getInt(1));
		}
	}
}
