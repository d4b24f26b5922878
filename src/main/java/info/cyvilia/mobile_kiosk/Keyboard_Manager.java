package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.graphics.Color;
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

/**
 * Builds the on-screen keyboard for one page as TextViews in the activity's per-page
 * RelativeLayout. Tag_Numbers maps a key face to its index in Alpha_Text_View so keys can be shown
 * or hidden later.
 */
public class Keyboard_Manager{

	private float Button_Heights;
	private int KeyBoard_Bits = 0;
	private Kiosk_Main_Activity that;
	private Keyboard_Settings Working_Settings;
	public enum Key_Types{REGULAR, SPECIAL, SUPER}; // Kinds of keys on the keyboard.
	private int Page_ID; // Page this keyboard belongs to.
	private ConcurrentHashMap<Key_Types,ConcurrentHashMap<String,Integer>> Tag_Numbers;  // Used to locate Key Button positions in array by Using Key_Types and Key_Face for indexes.
	private ConcurrentHashMap<Key_Types,ConcurrentHashMap<String,RelativeLayout.LayoutParams>> Position_Numbers = new ConcurrentHashMap<Key_Types,ConcurrentHashMap<String,RelativeLayout.LayoutParams>>(); // Used to hold LayoutParams for view positions of keys, again using Key_Types and key_face for indexes.
	private ConcurrentHashMap<Key_Types,ConcurrentHashMap<String,Float>> Button_Font_Sizes = new ConcurrentHashMap<Key_Types,ConcurrentHashMap<String,Float>>(); // Button Font Sizes

	/** Rows of regular keys shown on the keyboard */
	public final String[] PK_Alpha_Keys = { "1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM<" };
	
	/** Special character keys appended to the matching rows */
	public final String[] PK_Special_Chars = {"@.","_-"};
	
	/** Multi-character keys appended to the matching rows */
	public final String[][] PK_Super_Keys = { { }, { }, {".net", ".com" }, { "Next"} };
	
	/**
	 * The three Tag_Numbers maps must exist before Build_Keyboard runs, because it records every
	 * key's index in them.
	 */
	Keyboard_Manager(Keyboard_Settings New_Keyboard_Settings){
		Working_Settings = New_Keyboard_Settings;
		 this.that = Working_Settings.Main_Activity;
		 this.Page_ID = Working_Settings.Page_Array_ID;
		 this.KeyBoard_Bits = Working_Settings.Keyboard_Bits;
		 Tag_Numbers = new ConcurrentHashMap<Key_Types,ConcurrentHashMap<String,Integer>>();
		 Tag_Numbers.put(Key_Types.REGULAR, new ConcurrentHashMap<String,Integer>());
		 Tag_Numbers.put(Key_Types.SPECIAL,new ConcurrentHashMap<String,Integer>());
		 Tag_Numbers.put(Key_Types.SUPER,new ConcurrentHashMap<String,Integer>());

		 Build_Keyboard(this.that,this.Page_ID,Working_Settings.Float_Sizes,Working_Settings.Int_Sizes,Working_Settings.Number_Button_Colors,Working_Settings.Number_Touch_Listener);
	}
	
	public static class Keyboard_Settings{
		public Kiosk_Main_Activity Main_Activity;public int Keyboard_Bits;
		public int Page_Array_ID; // Used to Reference Layouts on pages
		public float[] Float_Sizes;public int[] Int_Sizes;
		public int[] Number_Button_Colors;public View.OnTouchListener Number_Touch_Listener;
	}
	
	/**
	 * Keys are hidden only by alpha, and hidden keys take params with no RIGHT_OF rule, so they
	 * stack at the parent's left. Showing a key puts back the params stored when it was built.
	 */
	public void Key_Settings(Boolean Show_Special,Boolean Show_Super,Boolean Show_Next){
		// Show or hide the special and super keys; hidden keys are moved to the far left
		RelativeLayout.LayoutParams Xyz = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,(int) this.Button_Heights);
		Xyz.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		for(String Key_Face:this.Tag_Numbers.get(Key_Types.SPECIAL).keySet()){
			// Alpha is only ever set to exactly 0 or 1, so the exact float compare works. New keys
			// start at alpha 1, so a first call that shows them does nothing.
			if(that.Alpha_Text_View[Page_ID][Tag_Numbers.get(Key_Types.SPECIAL).get(Key_Face)].getAlpha() == (Show_Special?1:0)){continue;} // already in the wanted state
			if(Show_Special){ if(this.Position_Numbers.get(Key_Types.SPECIAL).containsKey(Key_Face)){
				that.Alpha_Text_View[Page_ID][(Tag_Numbers.get(Key_Types.SPECIAL).get(Key_Face))].setLayoutParams(this.Position_Numbers.get(Key_Types.SPECIAL).get(Key_Face));}
			}else{
				that.Alpha_Text_View[Page_ID][Tag_Numbers.get(Key_Types.SPECIAL).get(Key_Face)].setLayoutParams(Xyz);
			}
			that.Alpha_Text_View[Page_ID][Tag_Numbers.get(Key_Types.SPECIAL).get(Key_Face)].setAlpha(Show_Special?1:0);
		}
		for(String Key_Face:this.Tag_Numbers.get(Key_Types.SUPER).keySet()){
			// Next is handled after this loop, so here it keeps its place in the row.
			if(Key_Face.equals("Next")){continue ;};
			if((that.Alpha_Text_View[Page_ID][(Tag_Numbers.get(Key_Types.SUPER).get(Key_Face))]).getAlpha() == (Show_Super?1:0)){continue;} // already in the wanted state
			if(Show_Super?true:Key_Face.equals("Next")?Show_Next:false){that.Alpha_Text_View[Page_ID][(Tag_Numbers.get(Key_Types.SUPER).get(Key_Face))].setLayoutParams(this.Position_Numbers.get(Key_Types.SUPER).get(Key_Face));
				}else{that.Alpha_Text_View[Page_ID][Tag_Numbers.get(Key_Types.SUPER).get(Key_Face)].setLayoutParams(Xyz); // Make sure it is far left,even if its invisible
			}
			that.Alpha_Text_View[Page_ID][Tag_Numbers.get(Key_Types.SUPER).get(Key_Face)].setAlpha((Key_Face.equals("Next")?Show_Next:Show_Super)?1:0);
		}
		// The Next key only changes its visibility
			if((that.Alpha_Text_View[Page_ID][Tag_Numbers.get(Key_Types.SUPER).get("Next")]).getAlpha() != (Show_Next?1:0)){ (that.Alpha_Text_View[Page_ID][Tag_Numbers.get(Key_Types.SUPER).get("Next")]).setAlpha(Show_Next?1:0);}
	}
	
	/**
	 * Changes only alpha and leaves the layout as it is, so the row does not shift.
	 */
	public void Show_Next(Boolean Show_Next){
		if((that.Alpha_Text_View[Page_ID][(Tag_Numbers.get(Key_Types.SUPER).get("Next"))]).getAlpha() != (Show_Next?1:0)){
			that.Alpha_Text_View[Page_ID][(Tag_Numbers.get(Key_Types.SUPER).get("Next"))].setAlpha(Show_Next?1:0);
		}
	}

	/*
	 * Builds the on screen keyboard
	*/
	@SuppressLint("NewApi")
	private void Build_Keyboard(Kiosk_Main_Activity that,int Page_Array_ID,float[] Float_Sizes,int[] Int_Sizes,int[] Number_Button_Colors,View.OnTouchListener Number_Touch_Listener) {
		// set up layout for keyboard (for this activity)	
		
		int[] Numz = new int[8]; Numz[0] = 1; Numz[2] = -1;
		// Numz carries state between Add_Button calls: [0] id of the first key of the previous
		// row, [1] key count and array index, [2] id of the last key added, [3] row, [4] column.
		// An existing layout for the page is reused.
		if(that.Page_Array_Alpha_Keyboards[Page_Array_ID] == null){
			that.Page_Array_Alpha_Keyboards[Page_Array_ID] = new RelativeLayout(that);
			that.Page_Array_Alpha_Keyboards[Page_Array_ID].setGravity(Gravity.CENTER);
		}
		// Kept for Key_Settings, which builds the params for hidden keys from it.
		this.Button_Heights = Float_Sizes[1]; // Button Area Height
		
		int Round_Corners = Int_Sizes[4];
		
		// Make button shape.
		GradientDrawable gd;
		// setColors needs API 16; both branches build the same top-to-bottom gradient.
		if (Build.VERSION.SDK_INT >= 16){
			gd = new GradientDrawable();
			gd.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
			gd.setColors(Number_Button_Colors);
		}else{
			gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, Number_Button_Colors);
		}
		gd.setGradientType(GradientDrawable.RECTANGLE);
		// Corner radius is a percentage of the button area height. Height 100 with Int_Sizes[4] =
		// 20 gives 20 px. The float cast stops 20/100 from becoming 0.
		gd.setCornerRadius(this.Button_Heights*((float) Round_Corners/100));
		// This one drawable is the background of every key, so a change to it shows on every key.
		gd.setStroke(2, Color.BLACK);
		// Index 0 is never used because the count is raised before use. The 44 keys fill indices 1
		// to 44.
		that.Alpha_Text_View[Page_Array_ID] = new TextView[90]; // keep the TextView ID in this array for reference
		

		for (int y = 0; y < PK_Alpha_Keys.length; y++) {// For Each Row Of Keys
			
			Numz[3] = y; // set Total Rows loops
			
			if(y == 0){
				// The maps are created once, on the first row, before any Add_Button call stores
				// into them.
				if(!this.Position_Numbers.containsKey(Key_Types.REGULAR)){this.Position_Numbers.put(Key_Types.REGULAR, new ConcurrentHashMap<String,RelativeLayout.LayoutParams>());
						this.Button_Font_Sizes.put(Key_Types.REGULAR, new ConcurrentHashMap<String,Float>());}
				if(!this.Position_Numbers.containsKey(Key_Types.SPECIAL)){this.Position_Numbers.put(Key_Types.SPECIAL,new ConcurrentHashMap<String,RelativeLayout.LayoutParams>());
						this.Button_Font_Sizes.put(Key_Types.SPECIAL, new ConcurrentHashMap<String,Float>());}
				if(!this.Position_Numbers.containsKey(Key_Types.SUPER)){this.Position_Numbers.put(Key_Types.SUPER,new ConcurrentHashMap<String,RelativeLayout.LayoutParams>());
						this.Button_Font_Sizes.put(Key_Types.SUPER, new ConcurrentHashMap<String,Float>());}
			}
			
			for (int x = 0; x < PK_Alpha_Keys[y].length(); x++) { // Col For each key
				Numz[4] = x; // set Keys Loop
				Add_Button(that, Page_Array_ID, Numz, Int_Sizes, Float_Sizes, Number_Touch_Listener, gd, PK_Alpha_Keys[y].charAt(x)+"", Key_Types.REGULAR);Tag_Numbers.get(Key_Types.REGULAR).put(PK_Alpha_Keys[y].charAt(x)+"", Numz[1]);
			}
			if(y < PK_Special_Chars.length){ // We Have special chars for this row
				for(int x = 0; x < PK_Special_Chars[y].length(); x++){ // For Each special Char for this row
					// Extra keys continue the column count, so they are never treated as first in
					// line and sit right of the key before.
					Numz[4]++; // Increment col tracker
					Add_Button(that, Page_Array_ID, Numz, Int_Sizes, Float_Sizes, Number_Touch_Listener, gd, PK_Special_Chars[y].charAt(x)+"", Key_Types.SPECIAL);Tag_Numbers.get(Key_Types.SPECIAL).put(PK_Special_Chars[y].charAt(x)+"", Numz[1]);
				}
			}
			// Rows 0 and 1 have empty super-key arrays, so only rows 2 and 3 add keys here.
			if(y < PK_Super_Keys.length){ // We Have a super key for this Row
				for(int x = 0; x < PK_Super_Keys[y].length; x++){
					Numz[4]++;
					Add_Button(that, Page_Array_ID, Numz, Int_Sizes, Float_Sizes, Number_Touch_Listener, gd, PK_Super_Keys[y][x], Key_Types.SUPER);Tag_Numbers.get(Key_Types.SUPER).put(PK_Super_Keys[y][x], Numz[1]);
				}
			}
			// Id of the first button of this row, used to place the next row below it
			Numz[0] = Numz[2]-Numz[4];
		}
		
	}
	
	/*
	 *  Adds one on screen keyboard button to the keyboard layout.
	*/
	@SuppressLint("NewApi")
	private void Add_Button(Kiosk_Main_Activity that,int Page_Array_ID,int[] Numz,int[] Int_Sizes,float[] Float_Sizes,View.OnTouchListener Number_Touch_Listener,GradientDrawable gd
			,String Displayed_Key,Key_Types Key_Type){
		
		int Last_Button_Count = Numz[0]; // Id of the first button of the last row
		int Button_Count = Numz[1]; // button_count
		int y = Numz[3]; // Row Number Loop
		int x = Numz[4]; // Col Number Loop
		String Key_Tag = Displayed_Key;
	
		// The count is raised before use, so the first key gets index 1 and id 24000 + page*1000 +
		// 1.
		Button_Count++;Numz[1]= Button_Count;
		boolean Special_Padding_Flag = false;
		float Button_Font_Size = Float_Sizes[0]; // Button Font Sizes
		float Button_Height = Float_Sizes[1]; // Button Area Height
		int Shadow_Size = Int_Sizes[0]; // Font Shadow Size
		int Shadow_Color = Int_Sizes[1]; // Font Shadow Color
		int Button_Width = Int_Sizes[2]; // Used for Scaling Number Buttons
		int Button_Spacing = Int_Sizes[3];
		int Key_Text_Color = Int_Sizes[5]; // Main Text Color
		// Example: width 100, spacing 10, font 40 become 60, 7 and 28.
		Button_Width = (int) (Button_Width*0.6f);// Reduce Button Width to 60%
		Button_Height = Button_Height * 0.65f; // Reduce total Button Area to 65%
		Button_Font_Size = Button_Font_Size * 0.7f; // Reduce Font to 70%
		Button_Spacing = (int) (Button_Spacing*0.7f);
		// Font 28 with shadow size 2 gives 28*0.03*2 = 1.68, cut to 1 px.
		int Shadow_Size_X = (int) (Button_Font_Size*0.03*Shadow_Size);
		
		// Page 2, fifth key gives id 26005. Ids on a page are consecutive, so Number_Button_Id-1
		// is always the previous key.
		int Number_Button_Id = (24000+(Page_Array_ID*1000)+Button_Count);
		Numz[2] = Number_Button_Id; 
		// Create TextView for button
		that.Alpha_Text_View[Page_Array_ID][Button_Count] = new TextView(that);
		TextView Alpha_Text_View = that.Alpha_Text_View[Page_Array_ID][Button_Count];
		Alpha_Text_View.setId(Number_Button_Id);
		if(!Displayed_Key.equals("Next")){
			Alpha_Text_View.setTag(Displayed_Key);
		}else{
			// This tag is an Integer while the others are Strings, so the touch listener must
			// handle both types.
			Alpha_Text_View.setTag(13); // Next acts as Enter
		}
		Alpha_Text_View.setPadding(0, 0, 0, 0);
		Alpha_Text_View.setOnTouchListener(Number_Touch_Listener); // Set OnTouchListener
		Alpha_Text_View.setTextSize(TypedValue.COMPLEX_UNIT_PX, Button_Font_Size); // Set Default Text Size For Button
		// Forces full alpha, so a color given without alpha still draws.
		Alpha_Text_View.setTextColor(0xff000000|Key_Text_Color);
		
		Alpha_Text_View.setTextIsSelectable(false);
		Alpha_Text_View.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		Alpha_Text_View.setShadowLayer(Shadow_Size_X, Shadow_Size_X, Shadow_Size_X, Shadow_Color);
		Alpha_Text_View.setGravity(Gravity.CENTER);
		Alpha_Text_View.setTypeface(Typeface.DEFAULT_BOLD);
		
		// Only the shown text changes. Key_Tag and the view tag stay "<".
		if(Displayed_Key.equals("<")){
			Displayed_Key = "<<";
		}
		
		// Display Key
		Alpha_Text_View.setText(Displayed_Key);
				
		Paint Paint_Text = new TextPaint();
		Paint_Text.setTextAlign(Paint.Align.CENTER);
		Paint_Text.setAntiAlias(true);
		Paint_Text.setTypeface(Typeface.DEFAULT_BOLD);
		// Widths are measured against a "0" drawn at a size equal to the button width.
		Paint_Text.setTextSize(Button_Width);

		int O_size = (int) Paint_Text.measureText("0"); // Measure Width
		int W_Desire = (int) Paint_Text.measureText(Displayed_Key); // Width the key text needs
		W_Desire -= Button_Spacing;
		
		if(W_Desire > O_size){W_Desire -= Button_Spacing*2;} // Reduce even more if to long
		// Special keys are never shrunk. Keys longer than 2 characters (".net", ".com", "Next")
		// always get 70% font, and all but Next shrink again while wider than 1.5 zeros.
		if((W_Desire > Button_Width*1.5f || Displayed_Key.length() > 2) && !(Key_Type == Key_Types.SPECIAL)){ // Adjust Font Size for long keys
			Button_Font_Size = Button_Font_Size*0.7f;Alpha_Text_View.setTextSize(TypedValue.COMPLEX_UNIT_PX, Button_Font_Size);W_Desire = (int) (W_Desire*0.6f);
			if(W_Desire > (O_size*1.5f) && !Displayed_Key.equals("Next")){
				W_Desire = (int) (W_Desire*0.8f);Button_Font_Size = Button_Font_Size/1.3f;Alpha_Text_View.setTextSize(TypedValue.COMPLEX_UNIT_PX, Button_Font_Size);
			}
		}else{ if(W_Desire < (O_size/1.5f)){W_Desire = (int) (O_size/1.5f);} }
		Alpha_Text_View.setMinimumWidth(W_Desire);
		
		RelativeLayout.LayoutParams Layout_Paramz = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,(int) Button_Height);
		
		// The first key sits one button height below the top.
		if(Button_Count == 1){ // First Button
			Layout_Paramz.topMargin = (int) Button_Height;
		}else{
			if(x == 0){ // First in line
				Layout_Paramz.addRule(RelativeLayout.BELOW, Last_Button_Count); // Must be placed below the first button of the last row
				Layout_Paramz.addRule(RelativeLayout.ALIGN_LEFT, Last_Button_Count); // Aligned with its left edge
				if(y > 0){Layout_Paramz.topMargin = Button_Spacing*3; // vertical spacer, 3 thickness
					// Margins are relative to the first key of the row above, so indents add up.
					// With spacing 7, row 2 starts 7 px and row 3 starts 21 px right of row 0.
					if(y > 1){Layout_Paramz.leftMargin=(y-1)*Button_Spacing;} // Second Row + indents
				}
			}else{ // Every other button goes beside the previous button
				Layout_Paramz.addRule(RelativeLayout.RIGHT_OF, Number_Button_Id-1); // Right of the previous button
				Layout_Paramz.addRule(RelativeLayout.ALIGN_TOP, Number_Button_Id-1); // Aligned with its top
				Layout_Paramz.leftMargin = Button_Spacing;
			}
		}
		
		that.Page_Array_Alpha_Keyboards[Page_Array_ID].addView(Alpha_Text_View ,Layout_Paramz);
		
		// Store View Layout params and font sizes.
		this.Position_Numbers.get(Key_Type).put(Key_Tag, Layout_Paramz);
		this.Button_Font_Sizes.get(Key_Type).put(Key_Tag, Button_Font_Size);
		
		if (Build.VERSION.SDK_INT < 16){
			Alpha_Text_View.setBackgroundDrawable(gd);
		}else{
			Alpha_Text_View.setBackground(gd);
		}
		
		if(!Special_Padding_Flag){
			
			// Padding is applied only when negative, pulling the text up when the line height is
			// larger than the text size.
			int new_padding = (( int) Alpha_Text_View.getTextSize()- Alpha_Text_View.getLineHeight())/2;
			if(new_padding < 0){Alpha_Text_View.setPadding(0, new_padding, 0, 0);}
			
		}
		
	}
	
}
