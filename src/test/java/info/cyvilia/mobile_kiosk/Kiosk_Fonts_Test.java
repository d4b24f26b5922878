/*
 * Compares typefaces by the width they give one string at one size. The home menu's top text must
 * match font 13 of the asset list and differ from default bold, while the bottom text matches
 * default bold.
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Elements with a font number draw in that font from the assets; others keep the default. */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Fonts_Test {
	/**
	 * Two typefaces count as the same when they give "Welcome!" the same width at size 100, within
	 * the 0.01 tolerance.
	 */
	private static float Width(Typeface Face) {
		Paint Paint = new Paint();
		Paint.setTypeface(Face);
		Paint.setTextSize(100);
		return Paint.measureText("Welcome!");
	}

	@Test
	public void Font_Numbers_Load_From_Assets() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Kiosk_Main_Activity Kiosk = Host.Start_Kiosk();
		TextView Top_Text = Kiosk.findViewById(1010);
		TextView Bottom_Text = Kiosk.findViewById(1090);
		Typeface Lobster = Typeface.createFromAsset(Kiosk.getAssets(), "fonts/" + Font_List_Manager.Font_Files.get(13));
		assertEquals(Width(Lobster), Width(Top_Text.getTypeface()), 0.01);
		assertNotEquals(Width(Typeface.DEFAULT_BOLD), Width(Top_Text.getTypeface()), 0.01);
		assertEquals(Width(Typeface.DEFAULT_BOLD), Width(Bottom_Text.getTypeface()), 0.01);
	}
}
