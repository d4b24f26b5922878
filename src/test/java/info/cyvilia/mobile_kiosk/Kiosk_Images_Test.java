package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The background image and the two logos are downloaded once, kept by size and shown around
 * the home menu; a second start without the server still shows them. A kiosk without the split
 * layout bit has no slideshow pane.
 */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Images_Test {
	private static void Wait_Images(Kiosk_Host Host, Kiosk_Main_Activity Kiosk) {
		long End = System.currentTimeMillis() + 15000;
		while (!(Kiosk.Main_BG_Image != null && Kiosk.Main_BG_Image.getVisibility() == View.VISIBLE
				&& Kiosk.Logo_Views[0] != null && Kiosk.Logo_Views[0].isShown()
				&& Kiosk.Logo_Views[1] != null && Kiosk.Logo_Views[1].isShown()) && System.currentTimeMillis() < End) {
			Host.Wait(0.2);
		}
	}

	@Test
	public void Background_And_Logos() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Kiosk_Main_Activity Kiosk = Host.Start_Kiosk();
		Wait_Images(Host, Kiosk);
		assertNotNull(Kiosk.Main_BG_Image.getDrawable());
		assertEquals(ImageView.ScaleType.CENTER, Kiosk.Main_BG_Image.getScaleType());
		assertEquals(3247, Kiosk.getFileStreamPath("B6A0C0DE-0000-4000-8000-00000000000B.png").length());
		int Logo_Top = Kiosk.Logo_Views[0].getBottom(), Menu_Top = Kiosk.findViewById(1010).getTop();
		assertTrue(Logo_Top + " " + Menu_Top, Logo_Top <= Menu_Top);
		assertTrue(Kiosk.Logo_Views[1].getTop() >= Kiosk.findViewById(1090).getBottom());
		assertNull(Kiosk.Slide_Show_Layout);

		Kiosk_Host.Server.Stop();
		Host.Kiosk_Controller.pause().stop().destroy();
		Kiosk = Host.Start();
		Host.Wait_For("LOYALTY CLUB", 20);
		Wait_Images(Host, Kiosk);
		assertTrue(Kiosk.Main_BG_Image.getVisibility() == View.VISIBLE && Kiosk.Logo_Views[0].isShown());
	}
}
