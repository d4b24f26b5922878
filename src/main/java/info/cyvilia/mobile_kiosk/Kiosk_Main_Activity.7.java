package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class Kiosk_Main_Activity extends Activity {
	public Kiosk_Main_Activity that = this;
	public GradientDrawable[] GD_Mobile_Input;
	public TextView[][] Number_Buttons;
	public RelativeLayout[] Input_Layouts;
	public TextView[] Number_Backspace_View;
	public TextView[] Number_Text_View;
	public RelativeLayout[] Page_Array;
	public RelativeLayout[] Page_Array_Buttons;
	public RelativeLayout[] Page_Array_Tails;
	
	public ConcurrentHashMap<Integer,Inputs_Field_Data> Extra_Input_View;
	public Page_Manager[] Page_Managers;
	
	public View.OnClickListener Number_Listener;
	public View.OnTouchListener Alpha_Touch_Listener;
	public View.OnClickListener Show_Home_Listener;
	public View.OnTouchListener Number_Touch_Listener;
	
	public int[] Page_Array_Bottom_Nums;
	public float[] Working_Heights;
	int Button_Count;
	String Mobile_Word;

	@SuppressLint("NewApi")
	private boolean Build_Numbers( Activity Base_Context, Page_Settings Base_Settings, int Page_Array_ID, String Number_Page_Name ){
		
		float[] New_View_Sizes = {0, 0, 0};
		int Last_Object_ID = 0;
		int Last_Base_Object_ID = 0;
		int Next_Object_Id = 0;
		String Field_Hint_Text = "";
		int Field_Tester_ID = -1;
		boolean Show_Button_Flag = false;
		
		ConcurrentHashMap<String, Object> Working_Element = null;
		int Working_Settings_Bits = 0;					// Element Settings Bits
		int tie_settings_bits = 0;

		int Multi_field_count = 1;
		int Multi_Field_Mode = -1;
		int Multi_Field_Mode_Bits_Raw = 0;
		int Field_bits = 0;
		
		String Full_Field_Name = "";			// Field number from the file, if MultiField
		String Kiosk_Data_Field  = "";			// field value from the Kiosk_Data, use with Field name if MultiField
		String Kiosk_Data_Field_Data = "";		// used to check what kind of Validator to use 

		boolean Is_Multi_Field = false;
		// The page is multi-field only when a redeem button element exists for it and the page is
		// not "home" (any letter case).
		if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_redeem_button" ) &&  !Number_Page_Name.equalsIgnoreCase("home") ){
			Is_Multi_Field = true;
		}
		Paddy_Utils.Log_d(256, "Build_Numbers()", "Is_Multi_Field = " + Is_Multi_Field );
		
		RelativeLayout.LayoutParams Layout_Paramz;
		RelativeLayout.LayoutParams Layout_Param2;
		RelativeLayout.LayoutParams Layout_Paramxx;
		RelativeLayout.LayoutParams Layout_Paramz1;
		int Working_Width = 0;
		int Working_Height = 0;
		
		int Number_Of_Fields_Mask = 2;
		int[] Multi_Field_Mode_Bits = {0,0,0,0,0,0};
		int Multi_Count = 0;

		int Mobile_Input_Object_ID = 0;
		int Highlight_Border_Width = 3;
		
		Button_Count = 0;
		Reset_Layout(  Base_Settings, Page_Array_ID, 1 );
		RelativeLayout Base_Layout = (RelativeLayout )findViewById( R.id.Base_Layout );
		
		int Button_Width = 0;
		int Button_Spacing = 10;
		
		Working_Width = Get_Visible_Width() ;
		Working_Height = Get_Visible_Height() ;
		// The layout works from the smaller screen side, then from the page's bottom limit if that
		// is smaller still.
		if ( Working_Height < Working_Width ){  Working_Width = Working_Height; }
Paddy_Utils.Log_d(256, "Build_Numbers(" +  Page_Array_ID + ")", "Working_Width = " + Working_Width) ;		
		if ( Page_Array_Bottom_Nums[Page_Array_ID]  < Working_Width ){ 
			Working_Width = Page_Array_Bottom_Nums[Page_Array_ID];
Paddy_Utils.Log_d(256, "Build_Numbers(" +  Page_Array_ID + ")", "Working_Width = " + Working_Width) ;		         
		}
		// Worked sizes for Working_Width 1000: scaled to 700, Button_Width int(700*.31) = 217,
		// Button_Height int(217*.65) = 141, font 141*.7 = 98.7 px.
		Button_Width = Working_Width;	
		Button_Width = (int) ( Button_Width * .70);	
		float Spacing_Scale = (int) ( Button_Width * .035);	
		Button_Width = (int) ( Button_Width * .31);
		float Button_Height = (int) ( Button_Width * .65);
		float Button_Font_Size = Button_Height * .7f;
		int Total_Height = 0;
		
		//
		// * * * *    Top Text   * * * * 
		//
		if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_top_text" ) ){
			Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_top_text" );
			// Top text is built only when bit 0 of tie_settings_bits is clear and the text is
			// non-empty. The cast throws if tie_settings_bits is stored as anything but Integer.
			if ( Working_Element.containsKey( "tie_settings_bits" ) && Working_Element.containsKey( "element_text" )
					&& ( ( (Integer) Working_Element.get( "tie_settings_bits" ) & 1 ) == 0 )
					&& Working_Element.get( "element_text" ).toString().length() > 0 ){
				// View IDs are page_order_id*1000 + element_order_id*10, e.g. page 2, element 3
				// gives 2030. The ones digit stays free for derived views: +1 for input fields and
				// +1 for the input row.
				Next_Object_Id = ( Get_Int( Working_Element, "page_order_id", 1 ) * 1000 ) + ( Get_Int( Working_Element, "element_order_id", 1 ) * 10 );
				Last_Object_ID = 0;
				Build_Text( Page_Array[Page_Array_ID], Working_Element, Last_Object_ID, Next_Object_Id, Working_Width, New_View_Sizes );
				Total_Height += New_View_Sizes[1];
				Last_Object_ID = Next_Object_Id;
			}
		}
		// Remembered so the input row is placed below the top text alone, not below views added
		// later.
		Last_Base_Object_ID = Last_Object_ID;
		
		//
		// * * * *    Mobile Input Box   * * * * 
		//
		if ( Input_Layouts[Page_Array_ID] ==null ){
			Input_Layouts[Page_Array_ID] = new RelativeLayout( that );
		}
		RelativeLayout Input_Layout = Input_Layouts[Page_Array_ID];
		Input_Layout.setPadding(3, 0, 3, 3);
		Input_Layout.setGravity( Gravity.CENTER );

		int Working_Color = 0xff000000;
		int Round_Corners = 5;
		Next_Object_Id = Last_Object_ID + 1;
		if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_mobile_input" ) ){
			Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_mobile_input" );
			Working_Color = Get_Color( Working_Element, "color", Working_Color );
			Round_Corners = Get_Int( Working_Element, "round_corners",  Round_Corners );
			Working_Settings_Bits = Get_Int( Working_Element, "tie_settings_bits", 0);
			int Page_Order_ID = Get_Int( Working_Element, "page_order_id",  1 );
			int Element_Order_ID = Get_Int( Working_Element, "element_order_id", Last_Object_ID + 1 );
			Next_Object_Id = (Page_Order_ID * 1000) + (Element_Order_ID * 10 );		
		}
		Inputs_Field_Data Num_Field_Data;
		if ( Extra_Input_View.containsKey(Next_Object_Id) ){
			Num_Field_Data = Extra_Input_View.get(Next_Object_Id);
		} else{
			Num_Field_Data = new Inputs_Field_Data();
		}
		
		// Bits 19-20 (0x180000) divided by 2^19 add 0..3 px to the border, e.g. 0x100000 gives 3 +
		// 2 = 5.
		if ( ( Working_Settings_Bits & 0x180000 )  > 0 ){
			Highlight_Border_Width = Highlight_Border_Width + (( Working_Settings_Bits & 0x180000 ) / 524288 );
		}
		Num_Field_Data.Highlight_Border_Width = Highlight_Border_Width;
		Num_Field_Data.Button_Font_Size = Button_Font_Size;
		Num_Field_Data.Button_Spacing = Button_Spacing;
		Num_Field_Data.Button_Width = Button_Width;
		Num_Field_Data.Last_Object_ID = Last_Object_ID;
		Num_Field_Data.Working_Width = Working_Width;
		Num_Field_Data.Tag_Name = "mobile";
		if ( GD_Mobile_Input[Page_Array_ID] ==null ){
			GD_Mobile_Input[Page_Array_ID] = new GradientDrawable();
		}
		Num_Field_Data.GDraw_Input = GD_Mobile_Input[Page_Array_ID];
		GD_Mobile_Input[Page_Array_ID].setColor(Color.WHITE);
		GD_Mobile_Input[Page_Array_ID].setGradientType(GradientDrawable.LINEAR_GRADIENT);
		GD_Mobile_Input[Page_Array_ID].setCornerRadius(Round_Corners);
		GD_Mobile_Input[Page_Array_ID].setStroke(Highlight_Border_Width, 0xff000000);
		// Wider input box when there is a redeem button
		if ( Is_Multi_Field ){
			// With a redeem button there is no backspace key, so the box spans three buttons.
			// Otherwise it spans two, leaving room for the backspace key (Button_Width - 20 plus a
			// 10 px gap).
			Layout_Paramz = new RelativeLayout.LayoutParams( Button_Width*3 + 20, (int) ( Button_Font_Size *.8 + (Num_Field_Data.Highlight_Border_Width  * 2) )  );
			// Height is the text box (font*.8) plus the border on both sides, e.g. 98.7*.8 + 6 =
			// 84 px. The running total counts 2.5 borders, not 2.
			Total_Height +=  ( Button_Font_Size * .8f) + (Num_Field_Data.Highlight_Border_Width * 2.5f);
		}else{
			Layout_Paramz = new RelativeLayout.LayoutParams( Button_Width * 2 + 20,  (int) ( Button_Font_Size *.8 + (Num_Field_Data.Highlight_Border_Width * 2) ) );		
			Total_Height +=  ( Button_Font_Size * .8f) + (Num_Field_Data.Highlight_Border_Width * 2.5f);
		}
		if ( Last_Object_ID > 0 ){
			Layout_Paramz.addRule(RelativeLayout.BELOW, Last_Object_ID );
			// The margin shrinks by the border width so the stroke sits inside the 10 px gap.
			Layout_Paramz.topMargin = 10 - Num_Field_Data.Highlight_Border_Width;
			Total_Height += 10;
		}else{
Paddy_Utils.Log_d(256, "Build_Numbers()", "Skip Top Margin Mobile Input");
		}
		Mobile_Input_Object_ID = Next_Object_Id;
		// On a rebuild the reused text view may still be in the row. Adding a view that already
		// has a parent throws, so it is removed first.
		if ( Number_Text_View[Page_Array_ID] != null && findViewById(Number_Text_View[Page_Array_ID].getId()) != null   ){		
Paddy_Utils.Log_d(256, "Build_Numbers()", "Try_to_Remove");
			Input_Layout.removeView( findViewById(Number_Text_View[Page_Array_ID].getId()));
		}
		if ( Number_Text_View[Page_Array_ID] == null ){
			Number_Text_View[Page_Array_ID] = new TextView( Page_Array[Page_Array_ID].getContext()   );
		}
		Number_Text_View[Page_Array_ID].setId(Next_Object_Id);
		Number_Text_View[Page_Array_ID].setTag( Number_Page_Name +"_mobile_input");
		Input_Layout.addView(Number_Text_View[Page_Array_ID], Layout_Paramz );
		
		if ( android.os.Build.VERSION.SDK_INT < 16 ){
			Number_Text_View[Page_Array_ID].setBackgroundDrawable(GD_Mobile_Input[Page_Array_ID] );		
		}else{
			Number_Text_View[Page_Array_ID].setBackground(GD_Mobile_Input[Page_Array_ID]   );	
		}
		Number_Text_View[Page_Array_ID].setGravity( Gravity.CENTER );	
		Number_Text_View[Page_Array_ID].setPadding(0, 0, 0, 0);
		Number_Text_View[Page_Array_ID].setTextSize( TypedValue.COMPLEX_UNIT_PX, (float) (Button_Font_Size * .60 ));
		Number_Text_View[Page_Array_ID].setText("");
		Number_Text_View[Page_Array_ID].setTextColor(Working_Color);
		Number_Text_View[Page_Array_ID].setHintTextColor(Color.GRAY);
		Number_Text_View[Page_Array_ID].setId(Next_Object_Id);
		Number_Text_View[Page_Array_ID].setHint( Mobile_Word );
		Num_Field_Data.This_Object_ID = Mobile_Input_Object_ID;
		Num_Field_Data.Input_View = Number_Text_View[Page_Array_ID];
		// Only a new entry is stored; an entry already in the map was updated in place above.
		if ( ! Extra_Input_View.containsKey( Next_Object_Id ) ){
			Extra_Input_View.put( Next_Object_Id, Num_Field_Data );
		}
		Last_Object_ID = Next_Object_Id;

		int PM_Bits = 0;
		if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_number_keys" ) ){
			Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_number_keys" );

			tie_settings_bits = Get_Int( Working_Element, "tie_settings_bits", 0);
			// Bits 1-3 of the keypad tie_settings_bits are moved up one place into PM_Bits bits
			// 2-4, e.g. 0x6 gives 0xC.
			if ( ( tie_settings_bits & 0xE)  > 0 ){
				PM_Bits = ( PM_Bits | ( ( tie_settings_bits & 0xE) * 2 ) ); 
			} 
		}
		
		if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_mobile_input" ) ){
			Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_mobile_input" );
			tie_settings_bits = Get_Int( Working_Element, "tie_settings_bits", 0);
			// Bits 19-20 of the input element are shifted down 15 places into PM_Bits bits 4-5,
			// e.g. 0x080000 gives 0x10.
			if ( ( tie_settings_bits & 0x180000 )  > 0 ){
				PM_Bits = PM_Bits | ((tie_settings_bits & 0x180000 ) / 32768);
			}
		}
		
		//
		// * * *  Add the first input field to the Mobile_Input_View
		//
		if ( Is_Multi_Field ){
			// PM_Bits bit 0 marks a multi-field page.
			PM_Bits = PM_Bits | 1;
		}
		// A manager is created once per page. Later builds reset it, and check slot 0 (the mobile
		// input) is set only on creation.
		if (Page_Managers[Page_Array_ID] == null  ){
			Page_Managers[Page_Array_ID] = new Page_Manager( that , Page_Array_ID, PM_Bits, Mobile_Input_Object_ID  );
			Page_Managers[Page_Array_ID].Set_Field_Check(0, Date_Field.Field_Tester[0]);
		} else{
			Page_Managers[Page_Array_ID].Reset_Object( PM_Bits, Mobile_Input_Object_ID );
		}		

		int[] Number_Button_Colors = { -14893625, 552821 } ; 		
		// Keypad IDs are Page_Array_ID*1000 + 12000 + n. The backspace key takes n = 0 and keys
		// 1-12 follow, e.g. page 2 gives 14000..14012.
		int Number_Button_ID = ( Page_Array_ID * 1000 ) + 12000 + 0;
		Round_Corners = 5;
		int Shadow_Color = 0xff000000;
		int Shadow_Size = 1;
		int Keypad_Color = 0xff000000;
		int Border_Size = 2;
		int Page_Order_ID = 0, Element_Order_ID = 0;
		
		if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_number_keys" ) ){
			Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_number_keys" );
			Keypad_Color = Get_Color( Working_Element, "color", -14893625 );
			Number_Button_Colors[0] = Get_Color( Working_Element, "gradient1_color", -14893625 );
			Number_Button_Colors[1] = Get_Color( Working_Element, "gradient2_color", 552821 );
			Round_Corners = Get_Int( Working_Element, "round_corners", Round_Corners );
			
			Shadow_Size = Get_Int( Working_Element, "shadow_size", Shadow_Size);
			Shadow_Color = Get_Color( Working_Element, "shadow_color", Shadow_Color);
			Border_Size = Get_Int( Working_Element, "border_size", 2);

			Page_Order_ID = Get_Int( Working_Element, "page_order_id",  1 );
			Element_Order_ID = Get_Int( Working_Element, "element_order_id", Last_Object_ID + 1 );
			Next_Object_Id = (Page_Order_ID * 1000 ) + (Element_Order_ID * 10 );		
		} else{
			Next_Object_Id = Last_Object_ID + 1;
Paddy_Utils.Log_d(256, "Build_Numbers()", Number_Page_Name + "_number_keys  MISSING"  );
		}
		
		GradientDrawable gd3;
		if (Build.VERSION.SDK_INT >= 16){
			gd3 = new GradientDrawable();
			gd3.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
			gd3.setColors(Number_Button_Colors);
		}else{
			gd3 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, Number_Button_Colors);
		}
		gd3.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gd3.setCornerRadius(Round_Corners);
		gd3.setStroke(Border_Size, 0xff000000);
		
		// The separate backspace key exists only on single-field pages. Multi-field pages use key
		// 10 ("<") for it.
		if ( ! Is_Multi_Field ){
			Layout_Param2 =	new RelativeLayout.LayoutParams( Button_Width - 20, (int) (Button_Font_Size * 0.8) );
			Layout_Param2.addRule( RelativeLayout.ALIGN_TOP, Number_Text_View[Page_Array_ID].getId() );
			Layout_Param2.addRule( RelativeLayout.RIGHT_OF, Number_Text_View[Page_Array_ID].getId() );
			Layout_Param2.addRule( RelativeLayout.CENTER_VERTICAL );
			Layout_Param2.leftMargin = Button_Spacing; 
			Number_Backspace_View[Page_Array_ID] = new TextView( Page_Array_Buttons[Page_Array_ID].getContext() );
			Input_Layout.addView(Number_Backspace_View[Page_Array_ID], Layout_Param2 );
			
			Number_Backspace_View[Page_Array_ID].setTextColor( 0xff000000 | Keypad_Color );
			
			if ( Shadow_Size > 0 ){ 
				Number_Backspace_View[Page_Array_ID].setShadowLayer( Shadow_Size, Shadow_Size, Shadow_Size, Shadow_Color);		
			}
			Number_Backspace_View[Page_Array_ID].setGravity( Gravity.CENTER );	
			Number_Backspace_View[Page_Array_ID].setPadding(0, 0, 0, 0);
			Number_Backspace_View[Page_Array_ID].setTextSize( TypedValue.COMPLEX_UNIT_PX, (float) (1.0f * Button_Font_Size ));

			// Tag -1 is the same tag the "<" key gets on multi-field pages.
			Number_Backspace_View[Page_Array_ID].setTag( (int) -1);
			Number_Backspace_View[Page_Array_ID].setId(Number_Button_ID);
			Number_Backspace_View[Page_Array_ID].setText("<<");
			if ( android.os.Build.VERSION.SDK_INT < 16 ){
				Number_Backspace_View[Page_Array_ID].setBackgroundDrawable(gd3 );		
			}else{
				Number_Backspace_View[Page_Array_ID].setBackground(gd3 );	
			}
			// A negative top padding lifts the text by the amount its line height exceeds the box
			// height.
			Number_Backspace_View[Page_Array_ID].setPadding(0, -( Number_Backspace_View[Page_Array_ID].getLineHeight() - Layout_Param2.height ), 0, 0);
			Number_Backspace_View[Page_Array_ID].setOnClickListener( Number_Listener );
			Last_Object_ID = Number_Button_ID;
		}		
		Layout_Paramxx = new RelativeLayout.LayoutParams(  RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT );
		if ( Last_Base_Object_ID > 0 ){
			Layout_Paramxx.addRule(RelativeLayout.BELOW,  Last_Base_Object_ID );
		}
		Layout_Paramxx.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		// The input row takes the next ID after the keypad element, e.g. 1050 gives 1051.
		Next_Object_Id += 1;
Paddy_Utils.Log_d(256, "Build_Numbers()", "Input_Layout ID = " +  Next_Object_Id  );

		Input_Layout.setId(Next_Object_Id);
		Page_Array[Page_Array_ID].addView(Input_Layout, Layout_Paramxx);
		
		//
		//  OPEN - Set up MultiField Logic, (duplicate the Input(mobile) box for each field)
		//
		if ( Is_Multi_Field  ){			

			Multi_Field_Mode_Bits_Raw = 0;
			Number_Of_Fields_Mask = 2;
			Multi_Count = 0;
			Multi_Field_Mode_Bits[0] = 0;
			Multi_Field_Mode_Bits[1] = 0;
			Multi_Field_Mode_Bits[2] = 0;
			Multi_Field_Mode_Bits[3] = 0;
			Multi_Field_Mode_Bits[4] = 0;
			Multi_Field_Mode_Bits[5] = 0;
			Multi_Field_Mode = -1;
			Multi_field_count = 1;
			int Multi_Field_Mode_ALT = 0;
						
			//
			//   Fetch the Number of fields to use for this MultiInput field 
			//
			if (  Base_Settings._Kiosk_Data.containsKey(Number_Page_Name + "_mode" )  ){
				// Without a "_mode" entry the raw bits stay 0, and one "Coupon Code" field is
				// built.
				Multi_Field_Mode = Get_Int( Base_Settings._Kiosk_Data, Number_Page_Name + "_mode" );
				if (  Base_Settings._Kiosk_Data.containsKey(Number_Page_Name + "_mode" + Multi_Field_Mode + "_bits" )  ){
					// If the chosen mode has no bits entry, the bits of mode 1 are used. Field key
					// names below still use the chosen mode.
					Multi_Field_Mode_ALT = Multi_Field_Mode;
				}else{
					Multi_Field_Mode_ALT = 1;		// fall back to Mode 1
				}
Paddy_Utils.Log_d(256, "Build_Numbers()", "looking for [" + Number_Page_Name + "_mode" + Multi_Field_Mode_ALT + "_bits]"  );				
				// Each field takes 6 bits, so fields are read in base 64.
				Number_Of_Fields_Mask = (int )Math.pow(2, 6 );   // 6 bits per field
				
				if (  Base_Settings._Kiosk_Data.containsKey(Number_Page_Name + "_mode" +  Multi_Field_Mode_ALT  + "_bits" ) ){
					
					Multi_Field_Mode_Bits_Raw = Get_Int( Base_Settings._Kiosk_Data, Number_Page_Name + "_mode" +  Multi_Field_Mode_ALT + "_bits" );	// This could be 0
					for( Multi_Count = 1; Multi_Count < 6; Multi_Count++ ){
						// Field n is bits 6(n-1)..6n-1 of the raw value. E.g. raw 195 gives field
						// 1 = 195 & 63 = 3 and field 2 = (195/64) & 63 = 3. Field 1 always counts;
						// fields 2-5 count only when their bit 0 is set, so at most 5 fields are
						// built.
						Multi_Field_Mode_Bits[Multi_Count] = ( (int) (( Multi_Field_Mode_Bits_Raw )/(Math.pow(Number_Of_Fields_Mask, ( Multi_Count -1 )))) ) & (Number_Of_Fields_Mask-1);
Paddy_Utils.Log_d(256, "Build_Numbers()", Number_Page_Name + " Multi_Field_Mode_Bits " + Multi_Count + " = " + Multi_Field_Mode_Bits[Multi_Count]  );
						if ( Multi_Count > 1 ){
							if ( (Multi_Field_Mode_Bits[Multi_Count] & 1) == 1 ){
								Multi_field_count++; 
							}
						}
					}
				}
			}
					
		    for (int Input_Field_Num = 1; Input_Field_Num <= Multi_field_count; Input_Field_Num++) {		// If no MultiFields, run once
				Working_Element = null;
				Field_bits = 0;
				Field_Tester_ID = -1;
				Kiosk_Data_Field_Data = "";
				Full_Field_Name = "";
				Kiosk_Data_Field  ="";
				
				// Raw bits of 0 give one required field built from the mobile input element.
				if ( Multi_Field_Mode_Bits_Raw == 0 ){
					Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_mobile_input" );
					Field_Hint_Text = "Coupon Code";
					Field_bits = 2;			// Known Required
					
				}else{
					
		//  * * * Read in Field # Data * * *
					Full_Field_Name = Number_Page_Name + "_field" + Input_Field_Num + "_input";
					if (  Base_Settings._Element_Data.containsKey( Full_Field_Name ) ){		
						Working_Element = Base_Settings._Element_Data.get( Full_Field_Name );
						
						// A clear bit 1 in the field's mode bits makes the field required
						// (Field_bits 2).
						if ( (Multi_Field_Mode_Bits[Input_Field_Num] & 2) != 2 ){
							Field_bits = Field_bits | 2;
						}
						
						if ( Working_Element.containsKey( "tie_settings_bits" ) ){
							// Only bits 0x20, 0x100 and 0x1000 of the element's tie_settings_bits
							// carry into the field.
							Field_bits |=  ( (Integer) Working_Element.get( "tie_settings_bits" ) ) & 0x1120;
						}
						
						// Field 1 is read from "<page>_mode_field" whatever the mode. Field n is
						// read from "<page>_mode<mode>_field<n>", e.g. page "coupon", mode 2,
						// field 3 gives "coupon_mode2_field3".
						Kiosk_Data_Field = Number_Page_Name + "_mode" + (Input_Field_Num ==1 ? "" : Multi_Field_Mode ) + "_field" + (Input_Field_Num == 1 ? "" : Input_Field_Num );
						if (  Base_Settings._Kiosk_Data.containsKey( Kiosk_Data_Field )  ){
						
							Kiosk_Data_Field_Data = Base_Settings._Kiosk_Data.get( Kiosk_Data_Field ).toString();							
							if ( Kiosk_Data_Field_Data.equals("birthdate") ) {
								// Birthdate fields use tester 2 with bits 1 and 8, plus 16 when
								// bit 2 of the field's mode bits is set.
								Field_Tester_ID = 2;
								Field_bits = Field_bits | 1 | 8;
								if ( (Multi_Field_Mode_Bits[Input_Field_Num] & 4) == 4 ){
									Field_bits = Field_bits | 16;				
								}
							}
							if ( Kiosk_Data_Field_Data.equals("email") ) {
								Field_Tester_ID = 1;
								Field_bits = Field_bits | 256 | 32;
							}
							
Paddy_Utils.Log_d(256,  "Build_Numbers", "Field " + Input_Field_Num + " = " +Kiosk_Data_Field_Data);									

						} else {
Paddy_Utils.Log_d(256,  "Build_Numbers", "Field MISSING " + Input_Field_Num + " = " +Kiosk_Data_Field, true);							
						}
							
					}
				}
Paddy_Utils.Log_d(256,  "Build_Numbers", "Field_ID for # " + Input_Field_Num + " = " + Field_Tester_ID );	

		//  * * *  * * *  End Row * * *  * * *  
				
				Page_Order_ID = Get_Int( Working_Element, "page_order_id", 1 );
				Element_Order_ID = Get_Int( Working_Element, "element_order_id", Last_Object_ID + 1);		
				// The +1 keeps field IDs apart from the element IDs built the same way, while the
				// tens place keeps tab order.
				Next_Object_Id = (Page_Order_ID * 1000) + (Element_Order_ID * 10) + 1;	// tens place keep Tab order

				Inputs_Field_Data Field_Data;
				if ( Extra_Input_View.containsKey(Next_Object_Id) ){
					Field_Data = Extra_Input_View.get(Next_Object_Id);
				} else{
					Field_Data = new Inputs_Field_Data();
				}
				
				// Field_Hint_Text is never cleared inside the loop. An empty hint leaves a reused
				// Field_Data's earlier hint in place.
				if ( Field_Hint_Text.length() > 0  ){
					Field_Data.Hint_Text = Field_Hint_Text;
				}
				Field_Data.Highlight_Border_Width = Highlight_Border_Width;
				Field_Data.Button_Font_Size = Button_Font_Size;
				Field_Data.Button_Spacing = Button_Spacing;
				Field_Data.Button_Width = Button_Width;
				Field_Data.Last_Object_ID = Last_Object_ID;
				Field_Data.Left_Align_ID = Mobile_Input_Object_ID;
				Field_Data.This_Object_ID = Next_Object_Id;
				Field_Data.Working_Width = Working_Width;
				// The tag is one above the loop index, e.g. field 1 is tagged "field2".
				Field_Data.Tag_Name = "field" + ( Input_Field_Num + 1);

				Build_Input_Field( Input_Layout, Working_Element, Field_Data,  New_View_Sizes, Page_Array_ID  );
				Total_Height += New_View_Sizes[1];
				int Field_Length = 15;
				// The "_size" value is used only when stored as Integer; otherwise the length
				// stays 15. Either way it is capped at 125.
				if ( Base_Settings._Kiosk_Data.containsKey( Kiosk_Data_Field + "_size" ) && ( Base_Settings._Kiosk_Data.get(Kiosk_Data_Field + "_size").getClass() == Integer.class)  ){
					Field_Length = (Integer) Base_Settings._Kiosk_Data.get(Kiosk_Data_Field + "_size");
				}
				if ( Field_Length > 125 ){		// Cap the field length at 0x7D
					Field_Length = 125;
				}
				Page_Managers[Page_Array_ID].Add_Input_Field( Next_Object_Id, Field_Length, Field_bits, Field_Data );	// **** Adds Field
		
Paddy_Utils.Log_d(256, "Build_Numbers(" +  Input_Field_Num +  ")", "Field Field_bits = " + Field_bits);					
				// A required field with no type-specific tester falls back to tester 3.
				if ( Field_Tester_ID == -1 && (Field_bits & 2) == 2  ){		// required field without a specific check
					Field_Tester_ID = 3;
				}
				if ( Field_Tester_ID > -1 ){
					// Check slots are numbered from 1 by field, since slot 0 belongs to the mobile
					// input.
					Page_Managers[Page_Array_ID].Set_Field_Check(Input_Field_Num, Date_Field.Field_Tester[Field_Tester_ID]);
				} else {
					Page_Managers[Page_Array_ID].Set_Field_Check(Input_Field_Num,  new Page_Manager.Field_Check_Interface() {
						@Override
						public Boolean Check_Field_Data( Page_Manager.Field_Data Field_Data, int Option_Bits) {    // accepts any data
							return true;
						}					
					}
					);
				}

				Last_Object_ID = Next_Object_Id;
			}
Paddy_Utils.Log_d(256, "Build_Numbers()", Number_Page_Name + "_redeem_button"  );
			Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_redeem_button" );
			Page_Order_ID = Get_Int( Working_Element, "page_order_id", 1 );
			Element_Order_ID = Get_Int( Working_Element, "element_order_id", Last_Object_ID + 1);		
			Next_Object_Id = (Page_Order_ID * 1000) + (Element_Order_ID * 10);
			// The redeem button is anchored below the whole input row.
			Build_Button(  Page_Array[Page_Array_ID], Working_Element, Input_Layout.getId(), Next_Object_Id, Working_Width, Number_Listener,  1, New_View_Sizes);	
((TextView )that.findViewById(Next_Object_Id)).setTag(12);
			Total_Height += New_View_Sizes[1];
		}
		//  CLOSE - Set up MultiField Logic,
		
		//
		//  * * * Create Numeric Keypad Panel * * * 
		//
		GradientDrawable[] Button_GD = new GradientDrawable[2];
		int Special_Button = 0;
		int[][] Special_Button_Colors = new int[][]{{ 0,0},{ 0,0}};
		GradientDrawable gd;

		if (Build.VERSION.SDK_INT >= 16){
			gd = new GradientDrawable();
			gd.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
			gd.setColors(Number_Button_Colors);			
		}else{
			gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, Number_Button_Colors);			
		}
		gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gd.setCornerRadius(Round_Corners);
		gd.setStroke(Border_Size, 0xff000000);

		// 20 px margin, then four key rows plus 30 px for the gaps between them.
		Total_Height += 20;
		Total_Height += ( (Button_Height * 4) + 30 );

		// The shadow offset scales with the font, e.g. 98.7*0.03*1 truncates to 2 px, so its X and
		// Y offset is 1 px.
		int Shadow_Size_X = ( int )( Button_Font_Size * 0.03 * Shadow_Size );
		
		Button_Font_Size = Button_Height * .7f;		
		float[] Special_Button_Font_Size_Parms = {0, 0, 0};

		//
		//  Generate Numeric KeyPad Buttons
		//
		for (Button_Count = 1; Button_Count <= 12; Button_Count++) {
			boolean Special_Padding_Flag = false;
			Number_Button_ID = ( Page_Array_ID * 1000 ) + 12000 + Button_Count;
			Number_Buttons[Page_Array_ID][Button_Count] = new TextView( that   );
			Number_Buttons[Page_Array_ID][Button_Count].setId( Number_Button_ID );
			Number_Buttons[Page_Array_ID][Button_Count].setTag( Button_Count);
			Number_Buttons[Page_Array_ID][Button_Count].setPadding(0, 0, 0, 0);
			Number_Buttons[Page_Array_ID][Button_Count].setOnTouchListener( Number_Touch_Listener );
			Number_Buttons[Page_Array_ID][Button_Count].setTextSize( TypedValue.COMPLEX_UNIT_PX, Button_Font_Size );
			Number_Buttons[Page_Array_ID][Button_Count].setTextColor( 0xff000000 | Keypad_Color );
			Number_Buttons[Page_Array_ID][Button_Count].setTextIsSelectable(false);
			Number_Buttons[Page_Array_ID][Button_Count].setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
Number_Buttons[Page_Array_ID][Button_Count].setShadowLayer( Shadow_Size_X, Shadow_Size_X/2,  Shadow_Size_X/2, Shadow_Color);  
			Number_Buttons[Page_Array_ID][Button_Count].setGravity( Gravity.CENTER );
			Number_Buttons[Page_Array_ID][Button_Count].setTypeface(Typeface.DEFAULT_BOLD);
			boolean Use_Special = false;
			
			// Keys 1-9 show their number, 10 is CLEAR or "<", 11 shows "0" but keeps tag 11, and
			// 12 is ENTER or "Next" (tag 13).
			if (Button_Count < 10)	{
				
				Number_Buttons[Page_Array_ID][Button_Count].setText("" + Button_Count);
			} else{			
				if ( Button_Count == 10 ){
					if ( Is_Multi_Field ){			
						Special_Button_Font_Size_Parms[0] = (float) ( Button_Width * .8 );
						Test_Width(" < ", Special_Button_Font_Size_Parms);
						Number_Buttons[Page_Array_ID][Button_Count].setTextSize( TypedValue.COMPLEX_UNIT_PX, Special_Button_Font_Size_Parms[ 1 ] );
			
						Number_Buttons[Page_Array_ID][Button_Count].setText("<");
						Number_Buttons[Page_Array_ID][Button_Count].setPadding(0, (int) ( Special_Button_Font_Size_Parms[ 1 ]  * -0.3 ), 0, 0);
						Number_Buttons[Page_Array_ID][Button_Count].setTag(  -1 );
						Special_Padding_Flag = true;
					} else{
						Special_Button_Font_Size_Parms[0] = (float) ( Button_Width * .8 );
						Test_Width("CLEAR", Special_Button_Font_Size_Parms);	//  use the Font Size to figure out what to do
						Special_Button = 0;					
						if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_clear_singlekey" )  ){
							Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_clear_singlekey" );
							Special_Button_Colors[ Special_Button ][0 ] = Get_Color( Working_Element, "gradient1_color", Number_Button_Colors[0]  );
							Special_Button_Colors[ Special_Button ][1 ] = Get_Color( Working_Element, "gradient2_color", Number_Button_Colors[1]  );
	Paddy_Utils.Log_d(256, "Special_Button_Colors()", Number_Page_Name + "_clear_singlekey " + Special_Button_Colors[0] + " " + Special_Button_Colors[1]);							
							Use_Special = true;
						}
						
						// CLEAR and ENTER both use slot 0 but get a fresh drawable each. Custom
						// colours apply only when their element exists.
						Button_GD[Special_Button] = Special_Button_Drawable( Special_Button_Colors[ Special_Button ], Round_Corners, Border_Size);
						Number_Buttons[Page_Array_ID][Button_Count].setTextSize( TypedValue.COMPLEX_UNIT_PX, Special_Button_Font_Size_Parms[1] );
						Number_Buttons[Page_Array_ID][Button_Count].setText("CLEAR");
					}
				}
	
				if ( Button_Count == 11 ){
					Number_Buttons[Page_Array_ID][Button_Count].setText("0");
				}
				if ( Button_Count == 12 ) {
					if ( Is_Multi_Field ){				
						Special_Button_Font_Size_Parms[0] = (float) ( Button_Width * .8 );
						Test_Width("Next", Special_Button_Font_Size_Parms);
						Number_Buttons[Page_Array_ID][Button_Count].setTextSize( TypedValue.COMPLEX_UNIT_PX, Special_Button_Font_Size_Parms[ 1 ] );
						Number_Buttons[Page_Array_ID][Button_Count].setTag( 13 );
						Number_Buttons[Page_Array_ID][Button_Count].setText("Next");
					} else {
						Special_Button = 0;					
						if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_enter_singlekey" )  ){
							Special_Button_Colors[ Special_Button ][0 ] = Get_Color( Base_Settings._Element_Data.get( Number_Page_Name + "_enter_singlekey" ), "gradient1_color", Number_Button_Colors[0]  );
							Special_Button_Colors[ Special_Button ][1 ] = Get_Color( Base_Settings._Element_Data.get( Number_Page_Name + "_enter_singlekey" ), "gradient2_color",  Number_Button_Colors[1]  );
	Paddy_Utils.Log_d(256, "Special_Button_Colors()", Number_Page_Name + "_enter_singlekey"  );							
							Use_Special = true;
						}
						
						Button_GD[Special_Button] = Special_Button_Drawable( Special_Button_Colors[ Special_Button ], Round_Corners, Border_Size );
						Special_Button_Font_Size_Parms[0] = (float) ( Button_Width * .8 );
						Test_Width("ENTER", Special_Button_Font_Size_Parms);
						Number_Buttons[Page_Array_ID][Button_Count].setTextSize( TypedValue.COMPLEX_UNIT_PX, Special_Button_Font_Size_Parms[ 1 ] );
						Number_Buttons[Page_Array_ID][Button_Count].setText("ENTER");
					}
				}
			}

			Layout_Paramz1 = new RelativeLayout.LayoutParams( Button_Width  , (int) Button_Height );

			// Key 1 has no anchor, so it sits at the top of the button panel, below a top margin.
			if ( Button_Count==1 ){
				float Special_Spacing_Amount = 2;
				if ( Is_Multi_Field ){ Special_Spacing_Amount = 1.5f; }
				Layout_Paramz1.topMargin = (int) (Button_Spacing * Special_Spacing_Amount);				
			 
			}else{
				// Columns follow Button_Count % 3: 1 is the left key, 2 the middle, 0 the right.
				if ( Button_Count % 3 == 0 || Button_Count % 3 == 2 ){		// 0 is RHS
					Layout_Paramz1.addRule(RelativeLayout.RIGHT_OF, Number_Button_ID - 1);
					Layout_Paramz1.addRule(RelativeLayout.ALIGN_TOP, Number_Button_ID - 1);

					Layout_Paramz1.leftMargin = Button_Spacing;
				}else{			// x % 3 == 1  is LHS
					// Left keys go below the middle key of the previous row and align with its
					// left key, e.g. key 4 sits below key 2 and is aligned with key 1.
					Layout_Paramz1.addRule(RelativeLayout.BELOW, Number_Button_ID - 2);
					Layout_Paramz1.addRule(RelativeLayout.ALIGN_LEFT, Number_Button_ID - 3 );
					if (Button_Count > 3){ 
						Layout_Paramz1.topMargin = Button_Spacing;
					}
				}
			}
			Page_Array_Buttons[Page_Array_ID].addView(Number_Buttons[Page_Array_ID][Button_Count], Layout_Paramz1);
			
			if ( Use_Special ){
				if ( android.os.Build.VERSION.SDK_INT < 16 ){
					Number_Buttons[Page_Array_ID][Button_Count].setBackgroundDrawable( Button_GD[0] );			
				}else{
					Number_Buttons[Page_Array_ID][Button_Count].setBackground(  Button_GD[0] );	
				}
			} else {
				if ( android.os.Build.VERSION.SDK_INT < 16 ){
					Number_Buttons[Page_Array_ID][Button_Count].setBackgroundDrawable( gd );			
				}else{
					Number_Buttons[Page_Array_ID][Button_Count].setBackground( gd );	
				}
			}	
			if ( ! Special_Padding_Flag ){
				// The text is raised by half the amount its line height exceeds the text size; it
				// is never pushed down.
				int new_padding =  ( ((int) Number_Buttons[Page_Array_ID][Button_Count].getTextSize() ) -  Number_Buttons[Page_Array_ID][Button_Count].getLineHeight() ) / 2;
				if ( new_padding < 0 ){
					Number_Buttons[Page_Array_ID][Button_Count].setPadding(0, new_padding, 0, 0);	
				}			
			}
		}
		
// The tail elements start from a fresh base per page, e.g. page 1 gives 10001.
Last_Object_ID = (Page_Array_ID * 10000) + 1;
				
		if ( Is_Multi_Field  ){			
			float[] Floaters = new float[]{ Button_Font_Size, Button_Height };
			
			// Alpha keys take 21% of the visible width, capped at two number-key widths, e.g. 1080
			// px gives 226 px.
			int max_Button_Width = (int) (Get_Visible_Width() * .21f);
			if ( max_Button_Width > ( Button_Width * 2 ) ){
				max_Button_Width = ( Button_Width * 2 );
			}
			// These sizes are passed as bare arrays, so the entry order is the only thing that
			// identifies each value.
			int[] Inters = new int[]{Shadow_Size, Shadow_Color, max_Button_Width, Button_Spacing, Round_Corners, Keypad_Color };

			Keyboard_Manager.Keyboard_Settings New_KB_Settings = new Keyboard_Manager.Keyboard_Settings();
			New_KB_Settings.Main_Activity =  this;
			New_KB_Settings.Page_Array_ID = Page_Array_ID;
			New_KB_Settings.Float_Sizes = Floaters;
			New_KB_Settings.Int_Sizes = Inters;
			New_KB_Settings.Number_Button_Colors = Number_Button_Colors;			
			// The alpha keyboard gets the alpha touch listener, even though the field is named for
			// number keys.
			New_KB_Settings.Number_Touch_Listener = Alpha_Touch_Listener;
			Page_Managers[Page_Array_ID].Alpha_Keyboard = new Keyboard_Manager( New_KB_Settings );
		}
		
		// *** End CREATE NUMPAD ROW ***
		
		//
		//  * * *  Add Home, Disclaim & Bottom Text to Page_Array_Tails[Page_Array_ID ]  * * * 
		//
		if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_disclaim_text" ) ){
			Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_disclaim_text" );
			Page_Order_ID = Get_Int( Working_Element, "page_order_id",  1 );
			Element_Order_ID = Get_Int( Working_Element, "element_order_id", Last_Object_ID + 1 );		
			Next_Object_Id = (Page_Order_ID * 1000) + (Element_Order_ID * 10 );

			if ( Build_Text(  Page_Array_Tails[Page_Array_ID], Working_Element, Last_Object_ID, Next_Object_Id, Working_Width, New_View_Sizes )){
Paddy_Utils.Log_d(256, "Build_Numbers()","DISCLAIM TEXT Height = " + New_View_Sizes[1] + "  " + Total_Height + "  " + New_View_Sizes[1] + " " + New_View_Sizes[2] + "  Next_Object_Id = " +Next_Object_Id);				
				Total_Height += New_View_Sizes[1];
				Last_Object_ID = Next_Object_Id;
			}
		}

		Working_Element = null;
		Show_Button_Flag = false;
		if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_home_button" ) ){
			Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_home_button" );
			if (  Working_Element.containsKey( "tie_settings_bits" ) ){
				// The home button shows only when bit 0 of its tie_settings_bits is clear. It
				// stays hidden when that key is absent.
				if ( ( (Integer) Working_Element.get( "tie_settings_bits"  ) &  1 ) ==  0 ){
					Show_Button_Flag = true;
				}
			}
		}
Paddy_Utils.Log_d(256, "Build_Numbers()", Number_Page_Name + "_home_button = " + Show_Button_Flag);					
		if ( Show_Button_Flag ){
			Page_Order_ID = Get_Int( Working_Element, "page_order_id", 1 );
			Element_Order_ID = Get_Int( Working_Element, "element_order_id", Last_Object_ID + 1);		
			Next_Object_Id = (Page_Order_ID * 1000) + (Element_Order_ID * 10);
			Build_Button(  Page_Array_Tails[Page_Array_ID], Working_Element, Last_Object_ID, Next_Object_Id, Working_Width, Show_Home_Listener,  0, New_View_Sizes);
			Total_Height += New_View_Sizes[1];
			Last_Object_ID = Next_Object_Id;
		}
		
		if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_bottom_text" ) ){
			Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_bottom_text" );
			Page_Order_ID = Get_Int( Working_Element, "page_order_id", 1 );
			Element_Order_ID = Get_Int( Working_Element, "element_order_id", Last_Object_ID + 1 );		
			Next_Object_Id = (Page_Order_ID * 1000) + (Element_Order_ID * 10 );

			if ( Build_Text( Page_Array_Tails[Page_Array_ID], Working_Element, Last_Object_ID, Next_Object_Id, Working_Width, New_View_Sizes )){
				Total_Height += New_View_Sizes[1]; 
			}
		}
		
		// Remove-then-add moves the panels to the end of Base_Layout, so they draw above earlier
		// children. It also avoids adding a view that already has this parent.
		Base_Layout.removeView( Page_Array_Buttons[Page_Array_ID] );
		Base_Layout.addView( Page_Array_Buttons[Page_Array_ID] );
		Base_Layout.removeView( Page_Array_Tails[Page_Array_ID] );
		Base_Layout.addView( Page_Array_Tails[Page_Array_ID] );
				
		// Record the total height of the page
		Working_Heights[Page_Array_ID] = Total_Height;
		// Runs last, after every field has been added to the manager.
		Page_Managers[Page_Array_ID].Reset_Mobile( Mobile_Input_Object_ID );
		return true;
	} //Build_Numbers
	
	/**
	 * Layout settings for one input view, kept in Extra_Input_View under the view's ID. Instances
	 * are reused and overwritten on each rebuild.
	 */
	public class Inputs_Field_Data{
		public int Working_Width;
		public int This_Object_ID;
		public int Last_Object_ID;
		public int Left_Align_ID = 0;
		public int Highlight_Border_Width;
		public float Button_Font_Size;
		public int Button_Spacing;
		public int Button_Width;
		public String Number_Page_Name;
		public String Tag_Name = "";  
		public String Hint_Text = "";
		public int Max_Length;
		public GradientDrawable GDraw_Input = new GradientDrawable();
		public TextView Input_View;

		Inputs_Field_Data() {}
	}

}
