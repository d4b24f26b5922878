package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Status bits 0x600 turn the kiosk to landscape and its pages are built for it; a rotation
 * leaves the pages while bit 0x200 is saved, and rebuilds them once it is not.
 */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Orientation_Test {
	@Test
	public void Landscape_And_Rotations() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Host.Known_Tablet(0x603);
		Kiosk_Main_Activity Kiosk = Host.Start_Known_Kiosk();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Kiosk.getRequestedOrientation());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, Kiosk.getResources().getConfiguration().orientation);
		assertEquals(1280, Kiosk.Get_Visible_Width(true));
		assertEquals(800, Kiosk.Page_Array_Bottom_Nums[1]);

		// The menu is built again once its logos are downloaded; the rotations come after that.
		long End = System.currentTimeMillis() + 15000;
		while (!(Kiosk.Logo_Views[1] != null && Kiosk.Logo_Views[1].isShown() && (Kiosk.Active_Display_Bits & 0x60) == 0)
				&& System.currentTimeMillis() < End) Host.Wait(0.2);
		Host.Wait(2);
		View Top_Text = Kiosk.findViewById(1010);
		Host.Rotate();
		Host.Wait(3);
		assertEquals(Configuration.ORIENTATION_PORTRAIT, Kiosk.getResources().getConfiguration().orientation);
		assertSame(Top_Text, Kiosk.findViewById(1010));

		Host.Preset("status_bits", "3");
		Host.Rotate();
		Host.Wait(3);
		assertNotSame(Top_Text, Kiosk.findViewById(1010));
	}
}
