package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.widget.TextView;
import java.util.concurrent.ConcurrentHashMap;

// Main Activity

	@SuppressLint("NewApi")
	public class Kiosk_Main_Activity extends Activity {

		// Nested Classes
		public enum DISPLAY_SCREEN {
			INIT,
			REGISTRATION,
			PIN_REQUEST,
			KIOSK_ASSIGNMENT,
			MAIN_VIEW_WAITCONNECTION,
			MAIN_VIEW_FIRST_LOAD,
			MAIN_VIEW;				
			/**
			 * Each screen's mask is 2 to the power of its ordinal, so INIT is 1 and MAIN_VIEW is
			 * 64. Reordering or inserting constants changes every mask and position.
			 */
			int getMask() {return (int) java.lang.Math.pow(2,this.compareTo(DISPLAY_SCREEN.INIT));}
			int getPosition() {return this.compareTo(DISPLAY_SCREEN.INIT);}
		}
		enum STATUS_TYPE {
			INIT,
			REGISTRATION,
			PIN_REQUEST,
			KIOSK_ASSIGNMENT,
			MAIN_VIEW_FIRST_LOAD,
			MAIN_VIEW_WAITCONNECTION,
			MAIN_VIEW,
			DATABASE_UPDATED;
			private int Special_Bits = 0;
			STATUS_TYPE(){ Special_Bits = 0; }
			/**
			 * No constant passes an ID, so Special_Bits is 0 for every status.
			 */
			STATUS_TYPE(int TypeID){Special_Bits = TypeID;}
			/**
			 * The position is the ordinal, so reordering these constants shifts every position bit
			 * and mask. DATABASE_UPDATED has mask 128.
			 */
			int getPosition() {return this.compareTo(STATUS_TYPE.INIT);}					// For position bits	
			int getMask() {return (int) java.lang.Math.pow(2,this.compareTo(STATUS_TYPE.INIT));}
			int getSpecial_Bits() {return Special_Bits;}
		}
	
		public class Inputs_Field_Data {
			public TextView Input_View;
			public GradientDrawable GDraw_Input;
			public String Number_Page_Name;
			public int 
				Max_Length, 		// The maximum allowed length for the input field
				Left_Align_ID,		// This is set by each button's Left resID, to get them aligned to this one
				Working_Width;		// Width of area usable 
		    public int 
		    	Button_Width,
		    	Button_Spacing,
				Highlight_Border_Width;    
		    public float
		    	Button_Font_Size;
		    public int
		    
		    	Last_Object_ID,			// This is the bottom most object ID for this page fragment (or the main object if there is no recorded bottom most object ID)
		    	This_Object_ID;			// So that the bottom most test object can be updated to match whatever the main object is at the time, so only top and bottom most show up
		    /**
		     * Only these fields get defaults. The others start at 0 or null.
		     */
		    Inputs_Field_Data() {Left_Align_ID = 0; Tag_Name = ""; Hint_Text = ""; GDraw_Input = new GradientDrawable();}
		    public String Tag_Name;
		    public String Hint_Text;
		   
		}

    //	Class Fields
	    private int Main_Max_Height;
		
		public Page_Settings Main_Page_Settings;	
		
		/**
		 * Only the first two colors are used, top to bottom, so the array needs at least two
		 * entries.
		 */
		private GradientDrawable Special_Button_Drawable(int[] Number_Button_Colors, int Round_Corners, int Border_Size) {
	        	int[] Number_Button_Colorz = { Number_Button_Colors[0], Number_Button_Colors[1] };
	        	GradientDrawable sbd_GD;
	        	// From Jelly Bean on, the colors are set after construction. Older versions take
	        	// them through the constructor.
	        	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
	        		sbd_GD = new GradientDrawable();
			        sbd_GD.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
		        	sbd_GD.setColors(Number_Button_Colorz);
	        	} else {
	        		sbd_GD = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, Number_Button_Colorz);
	        	}
	        	sbd_GD.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	        	sbd_GD.setCornerRadius(Round_Corners);
	        	sbd_GD.setStroke(Border_Size, Color.BLACK); 
				return sbd_GD;
		}
		
		public Integer Get_Color(ConcurrentHashMap<String,Object> Element_Settings, String Color_Name, Integer Default_Color) {
			Integer GC_Color;
			GC_Color = Get_Color(Element_Settings, Color_Name);
			// The alpha is forced opaque, so a default of 0x123456 becomes 0xff123456.
			if (GC_Color == null) GC_Color = (int) (Default_Color | 0xff000000);
			return GC_Color;
		}	
		public Integer Get_Color(ConcurrentHashMap<String,Object> Element_Settings, String Color_Name) {
			Integer GC_Color = null;
			// Returns null when the key is absent. A stored value must be an Integer, and its
			// alpha is forced to 0xff.
			if (Element_Settings.containsKey(Color_Name)) {GC_Color = (Integer) Element_Settings.get(Color_Name) | 0xff000000;}
			return GC_Color;
		}		
		
		/**
		 * An absent key gives 0.0, not the default. The default is used only when the key is
		 * present with a null value.
		 */
		public Float Get_Float(ConcurrentHashMap<String,Object> Element_Settings, String Float_Name, Float Default_Float) {
			Float GF_Float = (float) 0.0;
			if (Element_Settings.containsKey(Float_Name)) {
				if (Element_Settings.get(Float_Name) == null) {
					GF_Float = Default_Float;
				} else {
					GF_Float = Float.valueOf(Element_Settings.get(Float_Name).toString());
				}	
			}
			return GF_Float;
		}			
		/**
		 * An absent key gives 0. Non-numeric text gives the default. Decimal text is cut at the
		 * period, so "12.7" gives 12 and "-3.9" gives -3.
		 */
		public int Get_Int(ConcurrentHashMap<String,Object> Element_Settings, String Int_Name, int Default_Int) {
			int GI_Int = 0;
			if (Element_Settings.containsKey(Int_Name)) {
				if (Element_Settings.get(Int_Name) == null) {
					GI_Int = Default_Int;
				} else if (!isNumeric(Element_Settings.get(Int_Name).toString())) {
					GI_Int = Default_Int;
				} else if (Element_Settings.get(Int_Name).toString().contains(".")) {
					GI_Int = Integer.valueOf(Element_Settings.get(Int_Name).toString().substring(0, Element_Settings.get(Int_Name).toString().indexOf(".")));
				} else GI_Int = Integer.valueOf(Element_Settings.get(Int_Name).toString());	
			}
			return GI_Int;
		}			
		/**
		 * An absent key, a null value or non-numeric text all give 0.
		 */
		public int Get_Int(ConcurrentHashMap<String,Object> Element_Settings, String Int_Name) {
			int GI_Int = 0;
			if (Element_Settings.containsKey(Int_Name)) {
				if (Element_Settings.get(Int_Name) == null) {
					// Missing value: stays 0
				} else if (!isNumeric(Element_Settings.get(Int_Name).toString())) {
					// Not a number: stays 0
				} else  { 
					GI_Int = Integer.valueOf(Element_Settings.get(Int_Name).toString());	
				} 
			}
			return GI_Int;
		}					
		
		public boolean isNumeric(String Num_to_Test) {
			// Accepts "12", "-3.5" and ".5". Rejects "5.", "1e3" and "".
			if (Num_to_Test != null && Num_to_Test.matches("^[-+]?\\d*\\.?\\d+$")) {return true; 	// Regex explanation "^[-+]?" 0 or 1 hyphen or plus at the start, 
																									// "\\d*" followed by a minimum of 0 digits
																									// \\. and then 0 or 1 period
																									// \\d+$ followed by at least 1 number
			} else {
				return false;
			}
		}	
				
		public String Fix_Line_Breaks(String Raw_Text) { // Turns <br> tags given as text into newline characters
			String Cleaned_Text;
			if (Raw_Text.length() == 0) {
				Cleaned_Text = "";
			} else {
				// Matches <br>, <BR>, <br/> and <br /> in any letter case.
				Cleaned_Text = Raw_Text.replaceAll("<[Bb][Rr][ ]?[/]?>", "\n");
			}
			return Cleaned_Text;
		}			
    	    	
		public boolean Test_Font_Width(String Text_To_Test, float[] New_Font_Sizes) { // Stores the widest line width in [1] and the line count in [2]; always returns true
    		Paint Paint_Text = new TextPaint();
    		Paint_Text.setTextAlign(Paint.Align.CENTER);
    		Paint_Text.setAntiAlias(true);	
    		Paint_Text.setTypeface(Typeface.DEFAULT_BOLD);	
    		Paint_Text.setTextSize(New_Font_Sizes[0]);
    		float Max_Text_Width = (float) (-1.0), Text_Width;
    		// The appended space stops split() from dropping a trailing empty line, so "A\n" gives
    		// two lines. The space is measured as part of the last line.
    		String[] Text_Lines = (Text_To_Test + " ").split("\\n");

    		for (int t = 0; t < Text_Lines.length; t++) {
    			Text_Width = Paint_Text.measureText(Text_Lines[t]);
    			if (Text_Width > Max_Text_Width) {
    				Max_Text_Width = Text_Width;
    			}	
    		}	
    		New_Font_Sizes[1] = Max_Text_Width;
    		if (New_Font_Sizes.length > 2) New_Font_Sizes[2] = Text_Lines.length;

    		return true;    		
    	}
    	    	
		public boolean Test_Width(String Text_To_Test, float[] New_Font_Sizes) { // Stores the font size that fits width [0] in [1] and the line count in [2]; always returns true
    		Paint Paint_Text = new TextPaint();
    		Paint_Text.setTextAlign(Paint.Align.CENTER);
    		Paint_Text.setAntiAlias(true);	
    		Paint_Text.setTypeface(Typeface.DEFAULT_BOLD);	
    		Paint_Text.setTextSize(100);  // Measure at size 100, then scale to the wanted width
    		float Max_Text_Width = (float) (-1.0), Text_Width;
    		// Same trailing space as in Test_Font_Width. The last line always holds at least that
    		// space, so it is never empty.
    		String[] Text_Lines = (Text_To_Test + " ").split("\\n");
    		boolean remove_last_line = false;
    		for (int t = 0; t < Text_Lines.length; t++) {
    			if (Text_Lines[t].length() == 0) { // Empty lines are measured with a 20 character placeholder; an empty last line is not counted
    				if (t == Text_Lines.length-1 && t>0) remove_last_line = true;
    				Text_Lines[t] = "-123456789012345678-";
    			}
    			Text_Width = Paint_Text.measureText(Text_Lines[t]);
				if (Text_Width > Max_Text_Width) {
					Max_Text_Width = Text_Width;				
				}	
    		}	
    		// Width scales linearly with text size. If the target in [0] is 300 and the widest
    		// line is 600 at size 100, [1] becomes 50.
    		New_Font_Sizes[1] = (float) (100.0 * (New_Font_Sizes[0] / Max_Text_Width));
    		if (New_Font_Sizes.length > 2) {
    			New_Font_Sizes[2] = Text_Lines.length;
    			if (remove_last_line && New_Font_Sizes[2] > 1) { // Drop the trailing empty line from the count
    				New_Font_Sizes[2] -= 1;
    			}
    		}
    		return true;    		
    	}	
    	
    	public int Get_Visible_Height() {
			Rect Rect_Out = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(Rect_Out);
			if (Rect_Out.height() != Rect_Out.bottom - Rect_Out.top) {
				Paddy_Utils.Log_d(8, "Get_Visible_Height()", "Height " + Rect_Out.height() + " to " + (Rect_Out.bottom - Rect_Out.top));
			}
			// Main_Max_Height only ever decreases here, so it tracks the smallest visible height
			// seen.
			if (Rect_Out.height() < Main_Max_Height) {
				Paddy_Utils.Log_d(8, "Get_Visible_Height()", "Main_Max_Height Reduced From " + Main_Max_Height + " to " + Rect_Out.height() );
				Main_Max_Height = Rect_Out.height();
			}
			return Math.abs(Rect_Out.bottom - Rect_Out.top);
		}	
    	public int Get_Visible_Width() {
    		return Get_Visible_Width(false);
    	}
		public int Get_Visible_Width(boolean Full_Width_Flag) {
			Rect Rect_Out = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(Rect_Out);	// The width is reduced when the page layout splits the display
			int return_Width = Math.abs(Rect_Out.right - Rect_Out.left);
			float size_reduction = (float) 1.0;
			if (!Full_Width_Flag) {
				int debug_stage_id = 0;
				Exception Ex = null;				
				try {
					if (Main_Page_Settings != null) {
						debug_stage_id = 10;
						// Bit value 2 of page_layout marks a split display. It may be stored as an
						// Integer or as text.
						if (Main_Page_Settings._Kiosk_Data.containsKey("page_layout")) {
							debug_stage_id = 22;
							int temp_bits;
							if (Main_Page_Settings._Kiosk_Data.get("page_layout").getClass() == Integer.class) {
								temp_bits = (int) Main_Page_Settings._Kiosk_Data.get("page_layout");								
							} else {
								temp_bits = Integer.valueOf(Main_Page_Settings._Kiosk_Data.get("page_layout").toString());
							}
							if ((temp_bits & 2) == 2) {
								debug_stage_id = 30;
								if (Main_Page_Settings._Kiosk_Data.containsKey("split_width")) {
									debug_stage_id = 40;
									if (Main_Page_Settings._Kiosk_Data.get("split_width").getClass() == Float.class) {
										size_reduction = (float) Main_Page_Settings._Kiosk_Data.get("split_width");								
									} else {
										size_reduction = Float.valueOf(Main_Page_Settings._Kiosk_Data.get("split_width").toString());
									}
									// The split share is clamped to 0.3..0.5, so the width keeps
									// 50% to 70% of the frame. For example, 1080 with 0.4 gives
									// 648.
									if (size_reduction > 0.5) size_reduction = (float) 0.5;
									if (size_reduction < 0.3) size_reduction = (float) 0.3;									
								}
							}
						}						
					}
					if (size_reduction != (float) 1.0) return_Width = (int) ((float) return_Width * (1 - size_reduction));
				} catch (Exception E) {
					Ex = E;
					Paddy_Utils.Log_d("Get_Visible_Width()","Error: " + debug_stage_id + "  " + Ex, true);
				}
			}	
			return return_Width;
		}
	
}
