/*
 * Fills the sign-up page field by field with on-screen keys: the mobile number, then an e-mail, a
 * birthdate and a name. The test checks that the server's stored entry and the local
 * Kiosk_Submissions row both hold them.
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The multi-field page takes an e-mail, a birthdate and a name and sends them with the entry. */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Signup_Test {
	@Test
	public void Full_Form_Is_Sent() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Kiosk_Main_Activity Kiosk = Host.Start_Kiosk();
		Host.Tap("SIGN UP");
		Host.Tap_Keys("3124567890");
		// The regex turns each letter into two spaces, the letter and a newline. So the screen
		// must list the QWERTY row one key per line, meaning the letter keyboard is up.
		assertTrue(Host.Screen(), Host.Screen().contains("QWERTYUIOP".replaceAll("(.)", "  $1\n")));
		Host.Tap_Keys("JOE@EXAMPLE");
		Host.Tap(".com");
		Host.Tap("Next");
		Host.Tap_Keys("07041990");
		// The eight digits typed must appear already formatted as a slashed date on a line of
		// their own.
		assertTrue(Host.Screen(), Host.Screen().contains("\n  07/04/1990\n"));
		Host.Tap("Next");
		Host.Tap_Keys("ANN");
		Host.Tap("SUBMIT");
		assertTrue(Host.Screen(), Host.Wait_For("Thanks for signing up!", 5));
		// Submit stores a copy of the whole form, so field2 to field4 come back as posted. Index 0
		// is the first entry stored since start.
		Map<String, String> Sent = Kiosk_Host.Server.Entries.get(0).Fields;
		assertEquals("JOE@EXAMPLE.com", Sent.get("field2"));
		assertEquals("07/04/1990", Sent.get("field3"));
		assertEquals("ANN", Sent.get("field4"));
		try (Cursor Rows = new Data_Manager(Kiosk).openSQL("SELECT field_2, field_3, field_4 FROM Kiosk_Submissions")) {
			assertTrue(Rows.moveToFirst());
			// The columns are joined with "|" so one assertion compares all three values.
			assertEquals("JOE@EXAMPLE.com|07/04/1990|ANN", Rows.getString(0) + "|" + Rows.getString(1) + "|" + Rows.getString(2));
		}
	}
}
