package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class Kiosk_Main_Activity extends Activity {
	
	/**
	 * Per-field layout state kept between rebuilds. Input_View and GDraw_Input are created once
	 * and then reused.
	 */
	public class Inputs_Field_Data {
		public int 	This_Object_ID;
		public int 	Last_Object_ID;
		public int 	Left_Align_ID = 0;
		public TextView Input_View;
		public GradientDrawable GDraw_Input = new GradientDrawable();
		public int 	Button_Width;
		public int 	Button_Spacing;
		public float	Button_Font_Size;
		public int     Working_Width;
		public int     Highlight_Border_Width;
		public String 	Number_Page_Name;
		public String 	Tag_Name = "";
		public String  Hint_Text = "";
		public int		Max_Length;

		Inputs_Field_Data() {}
	}
	
	public ConcurrentHashMap<Integer, Inputs_Field_Data>Extra_Input_View = null;
	
	// Adds a text view for an element to the layout.
	
	public boolean Build_Text(RelativeLayout Context_Layout, ConcurrentHashMap<String, Object> Element_Settings, 
			        int Last_Object_ID, int This_Object_ID, int Working_Width, float[] Return_Text_Sizes, int Text_Bits)
	{
		boolean Have_Text = false;
		// If the tie bit is set do not add text.
		Paddy_Utils.Log_d(65535, "Build_Text()",
					"Working_ Width = " + Working_Width + " " + Element_Settings.get("element_text"));
		
		String Display_Top_Text = "";
		if (Element_Settings.containsKey("tie_settings_bits"))
		{
			// The value must be an Integer. When the key is absent, no text is shown either.
			int working_bits = (int)Element_Settings.get("tie_settings_bits");
			if ((working_bits&0x0001) == 0x0000)
			{
				if (Element_Settings.containsKey("element_text"))
				{
					if (Element_Settings.get("element_text") != null)
						Display_Top_Text = Element_Settings.get("element_text").toString();
				}
			}
		}
		
		// Callers read zeros when there is no text. The array needs at least two slots, and slot 2
		// is filled only when present.
		Return_Text_Sizes[0] = 0.0f;
		Return_Text_Sizes[1] = 0.0f;

		// Only build a view when there is text to show.
		if (Display_Top_Text.isEmpty() == false)
		{   	  
			Have_Text = true;
			Display_Top_Text = Fix_Line_Breaks(Display_Top_Text);
			
			int Test_Percent = Get_Int(Element_Settings, "width", 80);
			// Slot 0 is the target width, slot 1 becomes the pixel text size and slot 2 scales the
			// height. Width 1000 at 80% gives 800.
			float New_Font_Size_Settings[] = {(int)(Working_Width * (Test_Percent/100.0f)), 0.0f, -1};
			Test_Width(Display_Top_Text, New_Font_Size_Settings);

			if ((Text_Bits&0x200) == 0x200)
			{
				New_Font_Size_Settings[1] = (Float)Element_Settings.get("width");
				Test_Font_Width(Display_Top_Text, New_Font_Size_Settings);
				Return_Text_Sizes[0] = New_Font_Size_Settings[0];
				// Restores the configured "width" value as the font size, so Test_Font_Width only
				// decides Return_Text_Sizes[0].
				New_Font_Size_Settings[1] = (Float)Element_Settings.get("width");
			}
			else
			{
				Return_Text_Sizes[0] = New_Font_Size_Settings[0];
			}
			// With a size of 40 and slot 2 at 2, the height is 40 * 2 * 1.2 = 96. Each margin gap
			// below adds 40 * 0.25 = 10.
			Return_Text_Sizes[1] = New_Font_Size_Settings[1] * New_Font_Size_Settings[2] * 1.2f;
			if (Return_Text_Sizes.length > 2)
				Return_Text_Sizes[2] = New_Font_Size_Settings[1];
			
			
			RelativeLayout.LayoutParams BT_Layout_Param =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

			// The 0x118 tests must come before the 0x18 tests, because bit 0x100 switches from
			// parent-side alignment to placement beside Left_Object_ID, which must then be set as
			// an Integer.
			if ((Text_Bits&0x118) == 0x108)
				{
					BT_Layout_Param.addRule(RelativeLayout.RIGHT_OF,
							(Integer)Element_Settings.get("Left_Object_ID"));
					// Bit 0x800 drops the side margin. Bit 0x04 below drops the vertical gap, and
					// 0x02 doubles it.
					if ((Text_Bits&0x800) == 0)
						BT_Layout_Param.leftMargin = (int)(New_Font_Size_Settings[1] * 0.25);
				}
			else if ((Text_Bits&0x118) == 0x118)
				{
					BT_Layout_Param.addRule(RelativeLayout.LEFT_OF,
							(Integer)Element_Settings.get("Left_Object_ID"));
					if ((Text_Bits&0x800) == 0)
						BT_Layout_Param.rightMargin = (int)(New_Font_Size_Settings[1] * 0.25);
				}
			else if ((Text_Bits&0x18) == 0x08)
			{
				BT_Layout_Param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				if ((Text_Bits&0x800) == 0)
					BT_Layout_Param.leftMargin = (int)(New_Font_Size_Settings[1] * 0.25);
			}
			else if ((Text_Bits&0x18) == 0x18)
			{
				BT_Layout_Param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				if ((Text_Bits&0x800) == 0)
					BT_Layout_Param.rightMargin = (int)(New_Font_Size_Settings[1] * 0.25);
			}
			else
				BT_Layout_Param.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
			if (Last_Object_ID > 0)
			{
				// 0x60 stacks the text above the previous object. Any other value stacks it below.
				if ((Text_Bits&0x60) == 0x60)
				{
					BT_Layout_Param.addRule(RelativeLayout.ABOVE, Last_Object_ID);
					if ((Text_Bits&0x04) == 0)
					{
						BT_Layout_Param.bottomMargin = (int)(New_Font_Size_Settings[1] * 0.25);
						Return_Text_Sizes[1] += New_Font_Size_Settings[1] * 0.25f;
						if ((Text_Bits&0x02) == 0x02)
						{
							BT_Layout_Param.bottomMargin += (int)(New_Font_Size_Settings[1] * 0.25f); 
							Return_Text_Sizes[1] += New_Font_Size_Settings[1] * 0.25f;
						}
					}
				} 
				else 
				{
					BT_Layout_Param.addRule(RelativeLayout.BELOW, Last_Object_ID);
					if ((Text_Bits&0x04) == 0)
					{
						BT_Layout_Param.topMargin = (int)(New_Font_Size_Settings[1] * 0.25);
						Return_Text_Sizes[1] += New_Font_Size_Settings[1] * 0.25f;
						if ((Text_Bits&0x02) == 0x02)
						{
							BT_Layout_Param.topMargin += (int)(New_Font_Size_Settings[1] * 0.25); 
							Return_Text_Sizes[1] += New_Font_Size_Settings[1] * 0.25f;
						}
					}
				}
			}
			else
			{
				if ((Text_Bits&0x60) == 0x20)
				{
					BT_Layout_Param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					if ((Text_Bits&0x04) == 0)
					{
						BT_Layout_Param.topMargin = (int)(New_Font_Size_Settings[1] * 0.25);
						Return_Text_Sizes[1] += New_Font_Size_Settings[1] * 0.25f;
						if ((Text_Bits&0x02) == 0x02)
						{
							BT_Layout_Param.topMargin += (int)(New_Font_Size_Settings[1] * 0.25); 
							Return_Text_Sizes[1] += New_Font_Size_Settings[1] * 0.25f;
						}
					}
				}
				else if ((Text_Bits&0x60) == 0x60)
				{
					BT_Layout_Param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					if ((Text_Bits&0x04) == 0)
					{
						BT_Layout_Param.topMargin = (int)(New_Font_Size_Settings[1] * 0.25);
						Return_Text_Sizes[1] += New_Font_Size_Settings[1] * 0.25f;
						if ((Text_Bits&0x02) == 0x02)
						{
							BT_Layout_Param.topMargin += (int)(New_Font_Size_Settings[1] * 0.25); 
							Return_Text_Sizes[1] += New_Font_Size_Settings[1] * 0.25f;
						}
					}
				}
			}
	
			TextView Builder_Text_View = new TextView(Context_Layout.getContext());
			Builder_Text_View.setId(This_Object_ID);
			Builder_Text_View.setTag(Integer.valueOf(This_Object_ID));
			
			// String.replace is literal, so this removes only the two-character sequence of
			// newline and dollar, not a regex end anchor.
			Display_Top_Text = Display_Top_Text.replace("\n$", "");
			Builder_Text_View.setText(Display_Top_Text);
			
			int Working_Color = Get_Color(Element_Settings,
					                      "color", Integer.valueOf(0));
	
			Builder_Text_View.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						                     1.0f * (New_Font_Size_Settings[1]));
			Builder_Text_View.setTextColor(Working_Color);
			if ((Text_Bits&0x118) == 0)
				Builder_Text_View.setGravity(Gravity.CENTER);
			Builder_Text_View.setLayoutParams(BT_Layout_Param);
			
			// Bit 0x400 selects normal weight. Otherwise the text is bold, and a configured font
			// replaces either.
			if ((Text_Bits&0x400) == 0x400)
			{
				Builder_Text_View.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			}
			else
				Builder_Text_View.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		    int Working_Int = Get_Int(Element_Settings, "font", 0);
		    if (Working_Int != 0)
		    {
		    	if (Font_List_Manager.Font_Files.containsKey(Working_Int))
		    	{
		    	      // Load the custom font from assets.
		    	      try
		    	      {
		    	          Typeface tf = Typeface.createFromAsset(getAssets(),
		                                                 "fonts/" + Font_List_Manager.Font_Files.get(Working_Int));
		    	          Paddy_Utils.Log_d(65535, "Build_Text(FONT)",
		    	        		  "Working_Int = " + Working_Int + ", " +
		    	        				tf.toString() + ", " + Font_List_Manager.Font_Names.get(Working_Int), false);
	
		    	          Builder_Text_View.setTypeface(tf);
		    	      }
		    	      catch (Exception e)
		    	      {
		    	    	  Paddy_Utils.Log_d(65535, "Build_Text()", e.getMessage(), true);
		    	      }
		    	}
		    }
	
		    // If this element is tied to another use the shadow size of the text color to maintain
		    // more consistent look.
		    String Color_Prefix = "";
		    // "settings_bits" must be present as an Integer, or the unboxing fails. Bit 0x100000
		    // without 0x20 selects the "text_" shadow size.
		    if ((((int)Element_Settings.get("settings_bits"))&0x100020) 
		            == 0x100000)
		    {
		    	Color_Prefix = "text_";
		    }
		    Working_Int = Get_Int(Element_Settings, Color_Prefix + "shadow_size", 0);
		    // A negative top padding of 20% of the size pulls the text up. The right padding of
		    // four times the shadow size leaves room for the shadow offset.
		    Builder_Text_View.setPadding(0, (int)(New_Font_Size_Settings[1] * -0.20),
		    			Working_Int * 4, 0);
		    Working_Color = Get_Color(Element_Settings,
		    		                  "shadow_color", Color.BLACK);
	
		    if (Working_Int > 0)
		    {
	              Builder_Text_View.setShadowLayer(Working_Int, Working_Int, Working_Int, 
	        		                        Working_Color);
	              
	              Display_Top_Text = Display_Top_Text.replace("\n$", " \n");
	              Display_Top_Text = Display_Top_Text.replace("  \n$", " \n");
	              // A trailing space is always appended, and the shadow branch also pads line
	              // ends.
	              Builder_Text_View.setText(Display_Top_Text + " ");
		    }
		    else
		    	Builder_Text_View.setText(Display_Top_Text + " ");
	
			Context_Layout.addView(Builder_Text_View);
			Builder_Text_View.bringToFront();
			Paddy_Utils.Log_d(65536, "Build_Text(" + This_Object_ID + ")",
					"Text: " + Builder_Text_View.getText().toString().replace("\n", "\\n"));
		}
		    
		return(Have_Text);
	}
	

	private boolean Build_Input_Field(RelativeLayout Context_Layout,
			                          ConcurrentHashMap<String, Object> Element_Settings,
			                          Inputs_Field_Data Field_Data, float[] Return_Text_Sizes,
			                          int Page_Array_ID)
	{
		boolean Return_Value = true;
		
		int Working_Color = Color.BLACK;
		int Round_Corners = 5;
	
		// Get working color.
		Working_Color = Get_Color(Element_Settings,
                "color", Working_Color);
		Round_Corners = Get_Int(Element_Settings, "round_corners", Round_Corners); 
	
		if (Field_Data.GDraw_Input == null)
		{
			Field_Data.GDraw_Input = new GradientDrawable();
		}
		 
	    Field_Data.GDraw_Input.setColor(Color.WHITE);
	    Field_Data.GDraw_Input.setGradientType(GradientDrawable.RECTANGLE); 
	    Field_Data.GDraw_Input.setCornerRadius(Round_Corners);
	    Field_Data.GDraw_Input.setStroke(Field_Data.Highlight_Border_Width, Color.BLACK);
	
	    int Width_Button_Count = 2;
	    
	    // A working width above one adds one more button width.
	    if (Field_Data.Working_Width > 1)
	    	Width_Button_Count += 1;
	    
	    // The width is Button_Width * (2 or 3) + 2 * Button_Spacing. For example, 100, 3 and 10
	    // give 320. With a font of 50 and a border of 4, the height is 40 + 6 = 46.
	    RelativeLayout.LayoutParams Layout_Paramz =
			    	   new RelativeLayout.LayoutParams(Field_Data.Button_Width *
			    			   Width_Button_Count + (Field_Data.Button_Spacing * 2),
					   			  (int)(Field_Data.Button_Font_Size * 0.8 +
					   					(Field_Data.Highlight_Border_Width * 1.5)));
	
	    // The reported height uses 2.5 border widths against 1.5 in the layout height. With the
	    // same numbers it gives 50.
	    Return_Text_Sizes[1] = ((Field_Data.Button_Font_Size * 0.8f) +
								(Field_Data.Highlight_Border_Width * 2.5f));
	    
	    if (Field_Data.Last_Object_ID > 0)
	    {
	    	Layout_Paramz.addRule(RelativeLayout.BELOW, Field_Data.Last_Object_ID);
	    	// With a border of 4, topMargin is 10 - (4 - 3) * 2 = 8 pixels.
	    	Layout_Paramz.topMargin = 10 - ((Field_Data.Highlight_Border_Width -3) * 2);
	    	Return_Text_Sizes[1] += 10 - ((Field_Data.Highlight_Border_Width + 0) * 2);
	    }
	    if (Field_Data.Left_Align_ID > 0)
	    {
	    	Layout_Paramz.addRule(RelativeLayout.ALIGN_LEFT, Field_Data.Left_Align_ID);
	    }
	
		if (Field_Data.Input_View == null)
		{
			Field_Data.Input_View = new TextView(Context_Layout.getContext());
		}
		
		TextView Working_Text_View = Field_Data.Input_View;

		Working_Text_View.setId(Field_Data.This_Object_ID);
		Working_Text_View.setTag(Field_Data.Number_Page_Name + "_" + Field_Data.Tag_Name);
		// The view is reused across rebuilds, and addView throws IllegalStateException if it still
		// has a parent, so it is removed first.
		Context_Layout.removeView(Working_Text_View);
		Context_Layout.addView(Working_Text_View, Layout_Paramz);
		
		// setBackground exists only from API 16. The class-level NewApi suppression relies on this
		// runtime check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{ 
			Working_Text_View.setBackgroundDrawable(Field_Data.GDraw_Input);
		}
		else
		{
			Working_Text_View.setBackground(Field_Data.GDraw_Input);
		} 
		
		Working_Text_View.setGravity(Gravity.CENTER);
		Working_Text_View.setPadding(0, 0, 0, 0);
		Working_Text_View.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(float)(Field_Data.Button_Font_Size * 0.6));
		Working_Text_View.setText("");
		Working_Text_View.setTextColor(Working_Color);
		Working_Text_View.setHintTextColor(Color.GRAY); 
		Working_Text_View.setId(Field_Data.This_Object_ID);

	    int Working_Int = Get_Int(Element_Settings, "font", 0);
	    if (Working_Int != 0)
	    {
	    	if (Font_List_Manager.Font_Files.containsKey(Working_Int))
	    	{
	    	      // Load the custom font from assets.
	    	      try
	    	      {
	    	          Typeface tf = Typeface.createFromAsset(getAssets(),
	                                                 "fonts/" + Font_List_Manager.Font_Files.get(Working_Int));
	    	          Working_Text_View.setTypeface(tf);
	    	      }
	    	      catch (Exception e)
	    	      {
	    	    	  Paddy_Utils.Log_d("Build_Text()", e.getMessage(), true);
	    	      }
	    	}
	    }
	    
	    String Hint_Text = "Other Data";
	    if (Field_Data.Hint_Text.length() > 0)
	    	Hint_Text = Field_Data.Hint_Text;
	    
	    // The element text overrides both the default and the field's own hint.
	    if (Element_Settings.containsKey("element_text"))
	    			Hint_Text = Element_Settings.get("element_text").toString();
	    Working_Text_View.setHint(Hint_Text);
	    
	    // Store which inputs goes with which field for data persistence.
	    // Do only once per field id.
	    if (Extra_Input_View.containsKey(Field_Data.This_Object_ID) == false)
	    {
	    	Extra_Input_View.put(Field_Data.This_Object_ID, Field_Data);
	    }
	    
	    Working_Text_View.bringToFront();
	
		return (Return_Value);
	}


	// These just return screen heights.
	
	public float  Build_Text_Height(ConcurrentHashMap<String, Object> Element_Settings,
            int Last_Object_ID, int Working_Width)
	{
		float Return_Height = 0.0f;
		// If the tie bit is set there is no text.
		
		String Display_Top_Text = "";
		if (Element_Settings.containsKey("tie_settings_bits"))
		{
			int working_bits = (int)Element_Settings.get("tie_settings_bits");
			if ((working_bits&0x0001) == 0x0000)
			{
				if (Element_Settings.containsKey("element_text"))
				{
					if (Element_Settings.get("element_text") != null)
						Display_Top_Text = Element_Settings.get("element_text").toString();
				}
			}
		}
		
		// No text means no height.
		if (Display_Top_Text.isEmpty() == false)
		{   	  
			Display_Top_Text = Fix_Line_Breaks(Display_Top_Text);
			
			// This uses the same width percentage and Test_Width call as Build_Text, so the
			// estimate follows its measured font size. Only one quarter-size gap is added.
			int Test_Percent = Get_Int(Element_Settings, "width", 80);
			float New_Font_Size_Settings[] = {(int)(Working_Width * (Test_Percent/100.0f)), 0.0f, -1};

			Test_Width(Display_Top_Text, New_Font_Size_Settings);

			Return_Height = New_Font_Size_Settings[1] * New_Font_Size_Settings[2] * 1.2f;
		
			if (Last_Object_ID > 0)
				Return_Height += (New_Font_Size_Settings[1] * 0.25f);
		}

		return(Return_Height);
	}


	private float Build_Numbers_Height(Page_Settings Base_Settings, int Page_Array_ID,
			String Number_Page_Name, int Working_Width)
	{
		// Clip to the smaller screen dimension.
		int Screen_Height = 0;
		// A negative width means using the smaller visible screen dimension.
		if (Working_Width < 0)
		{
			Screen_Height = Get_Visible_Height();
			
			Working_Width = Get_Visible_Width();
			if (Screen_Height < Working_Width)
				Working_Width = Screen_Height;			
		}
		
		int Button_Width = Working_Width;
		
	    // Set base sizes for digits window.
	    Button_Width = (int)(Button_Width * 0.7);
    
    float Button_Gap = (int)(Button_Width * 0.035);
    float Button_Font_Size = 0;
    float Button_Height = (int)(Button_Width * 0.31);
    Button_Height = (int)(Button_Height * 0.65);
    Button_Font_Size = Button_Height * 0.7f;

	float  Total_Height = 0.0f;
	
	if (Base_Settings._Element_Data.containsKey(Number_Page_Name + "_top_text"))
	{
		Total_Height += Build_Text_Height(Base_Settings._Element_Data.get(Number_Page_Name + "_top_text"), 0,
				Working_Width);

	}

	Total_Height += (float)(Button_Font_Size * 0.8f + 10);
	
	boolean Has_Redeem = false;
	// The redeem button is never counted on the "home" page.
	if (Base_Settings._Element_Data.containsKey(Number_Page_Name + "_redeem_button")
		    && (Number_Page_Name.equalsIgnoreCase("home") == false))
	{
		Has_Redeem = true;
	}
	
	if (Has_Redeem)
	{
		Total_Height += (float)(Button_Font_Size * 0.8f + 10);
		ConcurrentHashMap<String, Object> Working_Element =
				Base_Settings._Element_Data.get(Number_Page_Name+ "_redeem_button");	
		Total_Height += Build_Button_Height(Working_Element, 1, Working_Width, 1);
	}
	
	Total_Height += 20;

	// This counts four button rows plus 30 pixels of spacing.
	Total_Height += (4 * Button_Height)+30;

	if (Base_Settings._Element_Data.containsKey(Number_Page_Name + "_disclaim_text"))
	{
		Total_Height += Build_Text_Height(Base_Settings._Element_Data.get(Number_Page_Name + "_disclaim_text"), 1,
				Working_Width);
	}
	
		if (Base_Settings._Element_Data.containsKey(Number_Page_Name + "_home_button"))
		{  
		    ConcurrentHashMap<String, Object> Working_Element =
		    			Base_Settings._Element_Data.get(Number_Page_Name + "_home_button");

		    // Skip the button when it is tied to another element.
			if (Working_Element.containsKey("tie_settings_bits"))
			{  
				int working_settings_bits = (Integer) Working_Element.get("tie_settings_bits");
				
				// The home button is counted only when tie_settings_bits is present with bit 0
				// clear.
				if ((working_settings_bits & 0x0001) == 0) {

					Total_Height += Build_Button_Height(Working_Element, 1, Working_Width,
							0);
				}
	    	}
		}
		
		float Temp_Height = 0;
		if (Base_Settings._Element_Data.containsKey(Number_Page_Name + "_bottom_text"))
		{
		    Temp_Height = Build_Text_Height(Base_Settings._Element_Data.get(Number_Page_Name + "_bottom_text"), 1,
		    		Working_Width);
		}
		
		// An empty bottom text still reserves 5 pixels, and otherwise a 3-pixel gap is added.
		if (Temp_Height != 0)
			Total_Height += 3 + Temp_Height;
		else
			Total_Height += 5; 
		
		return(Total_Height);
	}

}
