/*
 * Builds an on-screen letter keyboard from TextView keys inside a RelativeLayout that the activity
 * keeps for each page, and works out font sizes that let text fit a given width. Build_Keyboard
 * walks the key rows and calls Add_Button once per key, passing the shared Numz array. Numz holds
 * the current row's first key id, the running key count, the last key id, the row and the column.
 * Add_Button updates Numz and positions each key relative to the key before it or to the first key
 * of the row above, so keys must be added in row order.
 */
package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.ConcurrentHashMap;

public class Display_Builder {
	private Context _context;

	/**
	 * Row 0 gets "@." and row 1 gets "_-" after its letters. Rows 2 and 3 get the word keys from
	 * PK_Super_Keys, so there are 12, 12, 11 and 9 keys in the four rows.
	 */
	public final static String[] PK_Alpha_Keys = {"1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM<"};
	public final static String[] PK_special_chars = {"@.", "_-"};
	public final static String[][] PK_Super_Keys = {new String[0], new String[0], new String[] { ".net", ".com"}, new String[] { "Next"} };

	public Display_Builder(Context context) {
		_context = context;
		Paddy_Utils.Log_d(0x2000000, "Display_Builder()", "NEW Display_Builder");
	}

	public Display_Builder(Context context, ConcurrentHashMap<String, String>Setting_Strings, ConcurrentHashMap<String, Integer>Setting_Ints) {
		_context = context;
		Paddy_Utils.Log_d(0x2000000, "Display_Builder()", "NEW Display_Builder");
	}
	
	public void Go() {
		_context.getApplicationContext();
	}
	
	/**
	 * Sizes are measured at a 100px bold font and then scaled. New_Font_Sizes[0] is the width
	 * available, [1] receives the font size and [2], if present, receives the line count. For
	 * example, a widest line of 400px with 200px available gives 100*(200/400)=50.
	 */
	public static boolean Test_Width(String Text_To_Test, float[] New_Font_Sizes) {
		
		TextPaint Paint_Text = new TextPaint();
		Paint_Text.setTextAlign(Paint.Align.CENTER);
		Paint_Text.setAntiAlias(true);
		Paint_Text.setTypeface(Typeface.DEFAULT_BOLD);
		Paint_Text.setTextSize(100);
		
		float Max_Text_Width = -1.0F;
		// The space appended before splitting means a trailing newline still produces a counted
		// last line. For example, "AB\n" becomes "AB\n " and gives two lines.
		String[] Text_Lines = (Text_To_Test + " ").split("\\n");
		for(int t = 0; t < Text_Lines.length; t++) {
			float Text_Width = Paint_Text.measureText(Text_Lines[t]);
			
			if(Text_Width > Max_Text_Width) {
				Max_Text_Width = Text_Width;
			}
		}
		
		// To obtain the size reduce from the max pixel size by the ratio of width needed (Max_Text_Width) against the width available/allocated (New_Font_Sizes[0])  
		New_Font_Sizes[1] = (float)(100.0 * (New_Font_Sizes[0]/Max_Text_Width));
		if(New_Font_Sizes.length > 2)
			New_Font_Sizes[2]=Text_Lines.length;

		return true;
	}

	@SuppressLint("NewApi") 
	public static void Build_Keyboard(Kiosk_Main_Activity that, int Page_Array_ID, float[]Float_Sizes, int[]Int_Sizes, int[]Number_Button_Colors, View.OnTouchListener Number_Touch_Listener) {
		
		// The layout for a page is created only once and reused. Keys from any later call are
		// added to the same layout.
		if(that.Page_Array_Alpha_Keyboards[Page_Array_ID] == null) that.Page_Array_Alpha_Keyboards[Page_Array_ID] = new RelativeLayout(that);
		
		final int Round_Corners = Int_Sizes[4];
		// A single drawable instance is built here and passed to every key on this keyboard.
		GradientDrawable gd = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) ? new GradientDrawable() : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, Number_Button_Colors);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			gd.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
			gd.setColors(Number_Button_Colors);
		}
		gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gd.setCornerRadius(Round_Corners);
		gd.setStroke(2, 0xff000000);

		// row start button id, button count, last button id, row, column
		int[] Numz = new int[] {1, 0, -1, 0, 0, 
								0, 0, 0};
		
		// Slots are indexed by Button_Count, which starts at 1, so slot 0 stays empty and the 44
		// keys use slots 1 to 44.
		that.Alpha_Text_View[Page_Array_ID] = new TextView[90];

		for(int y = 0; y < PK_Alpha_Keys.length; y++) {
			Numz[3]=y;
			for(int x = 0; x < PK_Alpha_Keys[y].length(); x++) {
				Numz[4]=x;
				Paddy_Utils.Log_d(0x2000000, "Build_Keyboard()", y+" "+x+" = "+PK_Alpha_Keys[y].charAt(x)+" "+PK_Alpha_Keys[y].codePointAt(x));
				Add_Button(that, Page_Array_ID, Numz, Int_Sizes, Float_Sizes, Number_Touch_Listener, gd, PK_Alpha_Keys[y].charAt(x)+"");
			}
			if(y < PK_special_chars.length) {
				for(int x = 0; x < PK_special_chars[y].length(); x++) {
					Numz[4]++;
					Add_Button(that, Page_Array_ID, Numz, Int_Sizes, Float_Sizes, Number_Touch_Listener, gd, PK_special_chars[y].charAt(x)+"");
				}
			}
			if(y < PK_Super_Keys.length) {
				for(int x = 0; x < PK_Super_Keys[y].length; x++) {
					Numz[4]++;
					Add_Button(that, Page_Array_ID, Numz, Int_Sizes, Float_Sizes, Number_Touch_Listener, gd, PK_Super_Keys[y][x]);
				}
			}
			// Ids are consecutive, so the last id minus the last column gives the id of the row's
			// first key. For example, row 0 on page 0 ends at id 24012, column 11, which gives
			// 24001. The next row's first key is placed below that key.
			Numz[0]=Numz[2]-Numz[4];
		}
		
	}
	
	
	
	
	
	
	@SuppressLint("NewApi") 
	static private void Add_Button(Kiosk_Main_Activity that, int Page_Array_ID, int[] Numz, int[] Int_Sizes, float[] Float_Sizes, View.OnTouchListener Number_Touch_Listener, GradientDrawable gd, String Displayed_Key) {
		// This holds the id of the current row's first key, which is used as the anchor when x is
		// 0. Its starting value of 1 is never used, because the very first key takes the
		// Button_Count == 1 branch.
		final int Last_Button_Count = Numz[0];
		int Button_Count = Numz[1];
		
		final int y = Numz[3];
		final int x = Numz[4];
		Button_Count++;
		Numz[1]=Button_Count;
		float Button_Font_Size   = Float_Sizes[0];
		float Button_Height = Float_Sizes[1];
		int Shadow_Size   = Int_Sizes[0];
		int Shadow_Color  = Int_Sizes[1];
		
		int Button_Width = Int_Sizes[2];
		int Button_Spacing = Int_Sizes[3];
		
		
		// The sizes passed in are scaled down for letter keys: width to 50%, height to 65%, font
		// to 60% and spacing to 40%.
		Button_Width = (int)(Button_Width*0.5F);
		Button_Height = Button_Height*0.65F;
		Button_Font_Size = Button_Font_Size*0.6F;

		Button_Spacing = (int)(Button_Spacing*0.4F);
		
		final int Shadow_Size_X = (int) (Button_Font_Size*0.03*Shadow_Size);
		boolean Special_Padding_Flag = false;
	
		// Add new Button Descriptive Arrays
		int Number_Button_Id = Page_Array_ID*1000+24000+Button_Count;
		// The resulting id is page*1000+24000+count, so the third key on page 2 gets 26003.
		// Build_Keyboard reads this value back as the last key id.
		Numz[2]=Number_Button_Id;
		
		that.Alpha_Text_View[Page_Array_ID][Button_Count] = new TextView(that);
		TextView Alpha_Text_View = that.Alpha_Text_View[Page_Array_ID][Button_Count];
		Alpha_Text_View.setId(Number_Button_Id);
		
		// "Next" Key
		if(!Displayed_Key.equals("Next")) {
			Alpha_Text_View.setTag(Displayed_Key);
		} else {
			// The "Next" key is tagged with the Integer 13, while every other key is tagged with
			// its label String. The touch listener can therefore tell the two cases apart by the
			// tag's type.
			Alpha_Text_View.setTag(13);
		}

		Alpha_Text_View.setPadding(0, 0, 0, 0);
		Alpha_Text_View.setOnTouchListener(Number_Touch_Listener);
		Alpha_Text_View.setTextSize(TypedValue.COMPLEX_UNIT_PX, Button_Font_Size);
		Alpha_Text_View.setTextColor(0xffffffff);
		Alpha_Text_View.setTextIsSelectable(false);
		Alpha_Text_View.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		Alpha_Text_View.setShadowLayer(Shadow_Size_X, Shadow_Size_X, Shadow_Size_X, Shadow_Color);
		Alpha_Text_View.setGravity(Gravity.CENTER);
		Alpha_Text_View.setTypeface(Typeface.DEFAULT_BOLD);
		
		// This only changes the label. The tag set above stays "<".
		if (Displayed_Key.equals("<")) Displayed_Key = "<<";
		
		Alpha_Text_View.setText(Displayed_Key);
		
		// Form field font size test
		Paint Paint_Text = new TextPaint();
		Paint_Text.setTextAlign(Paint.Align.CENTER);
		Paint_Text.setAntiAlias(true);
		Paint_Text.setTypeface(Typeface.DEFAULT_BOLD);
		// The paint's text size is set to the button width, so the widths measured below scale
		// with the key size, and the width of "0" is the baseline for a single character.
		Paint_Text.setTextSize(Button_Width);
		
		int O_size = (int)Paint_Text.measureText("0");
		int Calculated_Button_Width = (int) Paint_Text.measureText(Displayed_Key);
		
		
		Paddy_Utils.Log_d(0x2000000, "Add_Button()", "CALC: "+Displayed_Key+"  "+Calculated_Button_Width);
		// If field is bigger than Zero's width 
		if(Calculated_Button_Width > O_size) {
			// Subtract on button side width from key size
			Calculated_Button_Width -= Button_Spacing*2;
			Paddy_Utils.Log_d(0x2000000, "Add_Button()", "letter: "+Displayed_Key+"  "+Calculated_Button_Width);
		}
		
		// If calculated string width is too big 
		if(Calculated_Button_Width > Button_Width*1.5F) {
			// A label wider than 1.5 button widths, such as a word key, gets a font at 70% size
			// and a key width cut to 60%, minus one spacing.
			Alpha_Text_View.setTextSize(TypedValue.COMPLEX_UNIT_PX, Button_Font_Size*0.7F);
			Calculated_Button_Width = (int) (Calculated_Button_Width * 0.6F);
			Calculated_Button_Width -= (Button_Spacing);
		} else if(Calculated_Button_Width < Button_Width*0.5F) { // If calculated string width is too small 
			// A label narrower than half a button width is widened to the width of "0", so thin
			// letters keep the same key width as the others.
			Calculated_Button_Width = (int)Paint_Text.measureText("0");
		}
		
		
		// add the page view
		RelativeLayout.LayoutParams Layout_Paramz = new RelativeLayout.LayoutParams(Calculated_Button_Width , (int)Button_Height);

		// The very first key has no anchor. It sits at the top left of the layout with an extra
		// top margin of 1.25 spacings.
		if(Button_Count == 1) {
			float Special_Spacing_Amount = 1.25F;
			
			Layout_Paramz.topMargin = (int) ((Special_Spacing_Amount * Button_Spacing));
		} else if(x == 0) {
			// first key of a row goes below the first key of the previous row
			Layout_Paramz.addRule(RelativeLayout.ALIGN_LEFT, Last_Button_Count);
			// Each row after the first sits one spacing below the row above. Rows 2 and 3 are also
			// shifted right by 1 and 2 spacings, which gives a staggered layout.
			Layout_Paramz.addRule(RelativeLayout.BELOW, Last_Button_Count);
			if(y > 0) {
				Layout_Paramz.topMargin = (Button_Spacing);
				if(y > 1)
					Layout_Paramz.leftMargin = ((y-1) * Button_Spacing);
			}
		} else {
			// Ids within a row are consecutive, so id-1 is always the key to the left.
			Layout_Paramz.addRule(RelativeLayout.RIGHT_OF, Number_Button_Id-1);
			
			Layout_Paramz.addRule(RelativeLayout.ALIGN_TOP, Number_Button_Id-1);
			Layout_Paramz.leftMargin = (Button_Spacing);
		}

		
		that.Page_Array_Alpha_Keyboards[Page_Array_ID].addView(Alpha_Text_View, Layout_Paramz);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			Alpha_Text_View.setBackgroundDrawable(gd);
		} else {
			Alpha_Text_View.setBackground(gd);
		}
		
		if(!Special_Padding_Flag) {
			// When the line height is larger than the text size, a negative top padding of half
			// the difference moves the label up so it stays centred on the key.
			int new_padding = ((int) Alpha_Text_View.getTextSize() - Alpha_Text_View.getLineHeight()) / 2;
			if(new_padding < 0) {
				Alpha_Text_View.setPadding(0, new_padding, 0, 0);
			}
		}
	}

}
