package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-up field rules: Next and the e-mail keys show only where they belong, and a bad e-mail, a
 * short date (a year past this one is not taken) and an empty required field each stop the entry
 * with their message.
 */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Field_Rules_Test {
	@Test
	public void Email_Date_Required_And_Next() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Host.Start_Kiosk();
		Host.Tap("SIGN UP");
		Host.Tap_Keys("3124567890");
		assertTrue(Host.Screen(), Host.Screen().contains("\n  @\n") && Host.Screen().contains("\n  .com\n"));
		Host.Tap_Keys("JOE@EXAMPLE");
		assertFalse(Host.Screen(), Host.Screen().contains("\n  Next\n"));
		Host.Tap("SUBMIT");
		assertTrue(Host.Screen(), Host.Screen().contains("Invalid E-Mail"));
		Host.Wait_For("JOE@EXAMPLE\n", 4);
		Host.Tap(".com");
		assertTrue(Host.Screen(), Host.Screen().contains("\n  Next\n"));
		Host.Tap("Next");
		Host.Tap_Keys("07042030");
		Host.Tap("SUBMIT");
		assertTrue(Host.Screen(), Host.Screen().contains("Invalid Date"));
		assertTrue(Host.Screen(), Host.Wait_For("07/04/203\n", 4));
		Host.Tap_Keys("<<<1990");
		Host.Tap("Next");
		assertFalse(Host.Screen(), Host.Screen().contains("\n  @\n"));
		Host.Tap("SUBMIT");
		assertTrue(Host.Screen(), Host.Screen().contains("First Name Please"));
		assertEquals(0, Kiosk_Host.Server.Entries.size());
	}
}
