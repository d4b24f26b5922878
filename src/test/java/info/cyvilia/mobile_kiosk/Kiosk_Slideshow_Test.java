/*
 * Runs a known tablet on a kiosk definition with a split layout. The slideshow pane must be shown
 * to the right of the page, its first three slides must have images, and its scroll position must
 * move over time.
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The split layout shows the slideshow pane beside the menu, its slides scrolling. */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Slideshow_Test {
	@Test
	public void Split_Pane_Slides_Scroll() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		String Guid = Host.Known_Tablet(3);
		// Kiosk reads the file named by "kiosk.<tuid>" and falls back to kiosk.json. This property
		// gives the tablet the split definition instead.
		Kiosk_Host.Server.Data.setProperty("kiosk." + Guid, "kiosk_split.json");
		Kiosk_Main_Activity Kiosk = Host.Start_Known_Kiosk();
		long End = System.currentTimeMillis() + 15000;
		// Polls every 0.2 s for up to 15 s until the slider exists and has scrolled off 0. This
		// makes sure the slideshow has started before anything is checked.
		while ((SlideShow_Manager.Image_Slider == null || SlideShow_Manager.Image_Slider.getScrollX() == 0)
				&& System.currentTimeMillis() < End) Host.Wait(0.2);
		assertNotNull(Kiosk.Slide_Show_Layout);
		assertTrue(Kiosk.Slide_Show_Layout.isShown() && Kiosk.Slide_Show_Layout.getLeft() >= Kiosk.Page_Array[1].getRight());
		LinearLayout Slides = SlideShow_Manager.Image_Slider_Images;
		for (int x = 0; x < 3; x++) assertNotNull(((ImageView) Slides.getChildAt(x)).getDrawable());
		int First = SlideShow_Manager.Image_Slider.getScrollX();
		Host.Wait(5);
		// Five seconds later the scroll position must differ from the one recorded, showing the
		// slides keep moving.
		assertNotEquals(First, SlideShow_Manager.Image_Slider.getScrollX());
	}
}
