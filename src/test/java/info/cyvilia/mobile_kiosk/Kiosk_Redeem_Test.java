/*
 * Redeems a coupon through the popup and checks both sides of the exchange. The server's stored
 * coupon must carry a redemption time, and the local submission table must hold a row whose
 * field_2 is that coupon's GUID.
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Kiosk_Server;

/** REDEEM opens the coupon's popup; X closes it; REDEEM in it redeems the coupon on the server. */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Redeem_Test {
	@Test
	public void Popup_Close_And_Redeem() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		// The LOYALTY CLUB visit comes first because Issue_Coupons counts the visitor's stored
		// entries. The coupon list therefore depends on entries made before MY COUPONS is opened.
		Kiosk_Main_Activity Kiosk = Host.Start_Kiosk();
		Host.Visit("LOYALTY CLUB", "3124567890");
		Host.Tap("HOME");
		Host.Visit("MY COUPONS", "3124567890");
		assertTrue(Host.Screen(), Host.Wait_For("You have 4 coupons", 5));
		Host.Tap("REDEEM");
		assertTrue(Host.Screen(), Host.Screen().contains("Confirm that you want to / redeem this Coupon"));
		assertTrue(Host.Screen(), Host.Screen().contains("2 FOR 1 MUFFINS\n  Fresh every morning\n  :"));
		Host.Tap("X");
		assertFalse(Host.Screen(), Host.Screen().contains("Confirm that you want to"));
		Host.Tap("REDEEM");
		// The first tap opens the popup again after X closed it. The second tap hits REDEEM inside
		// the popup, which sends coupon_code_id to submit.asp.
		Host.Tap("REDEEM");
		assertTrue(Host.Screen(), Host.Wait_For("Your coupon is redeemed!", 5));
		// Coupons holds coupons in the order they were issued, so index 3 is the fourth offer
		// earned.
		Kiosk_Server.Coupon Muffins = Kiosk_Host.Server.Coupons.get(3);
		assertEquals("2 FOR 1 MUFFINS", Muffins.Name);
		// Submit sets Redeemed to the current millis only while it is still 0. A second redemption
		// therefore keeps the first time.
		assertTrue(Muffins.Redeemed > 0);
		// Only the redemption is expected to store mask 64, so the first matching row is the one
		// to check.
		try (Cursor Rows = new Data_Manager(Kiosk).openSQL("SELECT field_2 FROM Kiosk_Submissions WHERE submission_mask = 64")) {
			assertTrue(Rows.moveToFirst());
			assertEquals(Muffins.Guid, Rows.getString(0));
		}
	}
}
