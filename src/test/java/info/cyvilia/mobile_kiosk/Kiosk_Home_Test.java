package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An assigned tablet loads its kiosk into SQLite and shows the home menu; a restart without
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

	/** An element with no properties, or with a page and no order id, is passed over. */
	@Test
	public void Loads_Kiosk_With_Bare_Elements() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		String Guid = Host.Known_Tablet(3);
		JSONObject Kiosk_Json = new JSONObject(Files.readString(Path.of("stubs/server/kiosk.json")));
		Kiosk_Json.getJSONObject("elements").put("bare_note", new JSONObject()).put("loose_note", new JSONObject().put("page_name", "Home"));
		Files.writeString(Path.of("target/kiosk_bare.json"), Kiosk_Json.toString());
		Kiosk_Host.Server.Data.setProperty("kiosk." + Guid, "../../target/kiosk_bare.json");
		Host.Start_Known_Kiosk();
		assertTrue(Host.Screen(), Host.Screen().contains("MY COUPONS"));
	}
}
