package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Entries kept while the server was down are sent over TLS once the kiosk idles on its home
 * page, marked synced and held once by the server; a record whose Hash_Code no longer matches
 * is refused and stays unsynced.
 */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Resync_Test {
	private static int Synced(Kiosk_Main_Activity Kiosk, String Mobile) {
		try (Cursor Rows = new Data_Manager(Kiosk).getReadableDatabase().rawQuery(
				"SELECT processing_bits & 1 FROM Kiosk_Submissions WHERE mobile = ?", new String[] {Mobile})) {
			Rows.moveToFirst();
			return Rows.getInt(0);
		}
	}

	@Test
	public void Offline_Entries_Resync() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Kiosk_Main_Activity Kiosk = Host.Start_Kiosk();
		Kiosk_Host.Server.Stop();
		Host.Visit("LOYALTY CLUB", "3124567890");
		assertTrue(Host.Screen(), Host.Screen().contains("This kiosk is offline right now."));
		Host.Tap("HOME");
		Host.Visit("LOYALTY CLUB", "3124567891");
		Host.Tap("HOME");
		new Data_Manager(Kiosk).getWritableDatabase().execSQL(
				"UPDATE Kiosk_Submissions SET Hash_Code = ? WHERE mobile = ?", new Object[] {"0badc0de", "3124567891"});
		Kiosk_Host.Server.Start();

		long End = System.currentTimeMillis() + 130000;
		while (Synced(Kiosk, "3124567890") == 0 && System.currentTimeMillis() < End) Host.Wait(1);
		assertEquals(1, Synced(Kiosk, "3124567890"));
		assertEquals(0, Synced(Kiosk, "3124567891"));
		assertEquals(1, Kiosk_Host.Server.Entries.size());
		assertEquals("3124567890", Kiosk_Host.Server.Entries.get(0).Fields.get("mobile"));
		assertEquals(Kiosk.Tablet_Guid, Kiosk_Host.Server.Entries.get(0).Fields.get("tuid"));
	}
}
