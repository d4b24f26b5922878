/*
 * Joins the loyalty club and text alerts with one mobile number to build up its coupons. It then
 * opens that number's coupon list, pages through it, and switches to the redeemed view and back,
 * checking which coupon names show.
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An entry on the coupon page lists the coupons in pages, and switches to the redeemed ones. */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Coupon_List_Test {
	@Test
	public void Lists_Pages_And_Redeemed() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Host.Start_Kiosk();
		// Visit waits for HOME, so each reply has arrived before the next step begins.
		Host.Visit("LOYALTY CLUB", "3124567890");
		Host.Tap("HOME");
		Host.Visit("TEXT ALERTS", "3124567890");
		Host.Tap("YES");
		Host.Wait_For("You are signed up", 5);
		Host.Tap("HOME");
		Host.Visit("MY COUPONS", "3124567890");
		assertTrue(Host.Screen(), Host.Wait_For("FREE COFFEE", 5));
		String Page_1 = Host.Screen();
		assertTrue(Page_1, Page_1.contains("  1\n  of\n  2\n") && !Page_1.contains("BIRTHDAY TREAT"));
		Host.Tap("NEXT>");
		assertTrue(Host.Screen(), Host.Screen().contains("BIRTHDAY TREAT") && !Host.Screen().contains("FREE COFFEE"));
		Host.Tap("<BACK");
		assertTrue(Host.Screen(), Host.Screen().contains("FREE COFFEE"));
		Host.Tap("VIEW REDEEMED");
		assertTrue(Host.Screen(), Host.Screen().contains("REDEEMED COUPONS") && !Host.Screen().contains("FREE COFFEE"));
		Host.Tap("VIEW COUPONS");
		assertFalse(Host.Screen(), Host.Screen().contains("REDEEMED COUPONS"));
		assertTrue(Host.Screen(), Host.Screen().contains("FREE COFFEE"));
	}
}
