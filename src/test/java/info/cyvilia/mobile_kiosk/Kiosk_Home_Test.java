package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J5: an assigned tablet loads its kiosk into SQLite and shows the home menu; a restart without
 * the server shows it from the SQLite copy; dummy_button rebuilds it.
 */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Home_Test {
	@Test
	public void Loads_Kiosk_And_Shows_Home_Menu() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Kiosk_Main_Activity Kiosk = Host.Start_Kiosk();
		String Screen = Host.Screen();
		assertTrue(Screen, Screen.contains("Welcome! / Tap a button to begin") && Screen.contains("TEXT ALERTS")
				&& Screen.contains("SIGN UP") && Screen.contains("MY COUPONS"));
		try (Cursor Rows = new Data_Manager(Kiosk).openSQL("SELECT Setting_Value FROM Main_Settings WHERE Setting_Name = 'primary_screen_name'")) {
			assertTrue(Rows.moveToFirst());
			assertEquals("Home", Rows.getString(0));
		}

		Kiosk_Host.Server.Stop();
		Host.Kiosk_Controller.pause().stop().destroy();
		Kiosk = Host.Start();
		assertTrue(Host.Screen(), Host.Wait_For("LOYALTY CLUB", 20));

		Kiosk.Page_Array[1].removeAllViews();
		Kiosk.findViewById(R.id.dummy_button).performClick();
		assertTrue(Host.Screen(), Host.Wait_For("MY COUPONS", 2));
	}
}
