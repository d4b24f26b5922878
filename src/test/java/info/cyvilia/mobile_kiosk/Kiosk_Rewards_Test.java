/*
 * Two LOYALTY CLUB entries for one mobile number are followed by MY REWARDS on the reply page,
 * which must show that visitor's coupon list.
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rewards button on a reply page opens the visitor's coupon list. */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Rewards_Test {
	@Test
	public void Rewards_Button_Lists_Coupons() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Host.Start_Kiosk();
		Host.Visit("LOYALTY CLUB", "3124567890");
		Host.Tap("HOME");
		// The second entry gives the reply page a visitor who has rewards. Submit reports rewards
		// as true when the mobile has any unredeemed coupon.
		Host.Visit("LOYALTY CLUB", "3124567890");
		Host.Tap("MY REWARDS");
		assertTrue(Host.Screen(), Host.Wait_For("FREE COFFEE", 5));
		assertTrue(Host.Screen(), Host.Screen().contains("You have 6 coupons") && Host.Screen().contains("FREE COFFEE"));
	}
}
