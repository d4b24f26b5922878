/*
 * Builds and handles a popup that asks the user to confirm a mobile number before a submission is
 * sent again. Start_Confirm stores the pending submission in a Confirmation, clears bit 2 of the
 * activity's Active_Display_Bits and calls Build_Popup. Build_Popup lays out, in the activity's
 * layer slot 10, a close button, a top message, the formatted number, Yes and No buttons and a
 * bottom text, all styled from Main_Page_Settings element data. Show_Type_Listener routes clicks
 * by view tag: Yes resubmits the stored Confirmation with bit 2 set and then closes the popup,
 * while No and the close button only close it.
 */
package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.concurrent.ConcurrentHashMap;

public class Confirm_Popup  
{
	/**
	 * Maps feature names to one-bit masks from 2 to 64, filled by Init and shared by all
	 * instances; these are the same bits that Confirm_Popup_Needed tests with mask 0x07E.
	 */
	private static ConcurrentHashMap<String,Integer> mobile_confirm_bits = new ConcurrentHashMap<String,Integer>();
	private static Boolean Confirm_Popup_Init_Flag = false;
	/**
	 * Holds the submission from the latest Start_Confirm, and the Yes button resubmits this one,
	 * so a second Start_Confirm replaces what an open popup would confirm.
	 */
	private Confirmation Last_Confirmation;
	/**
	 * Inner class, so ReSubmit reaches the outer popup's activity through that.
	 */
	public class Confirmation
	{
		public String Mobile_Num;
		public int Section_ID;
		public int Option_Bits;
		public Kiosk_Submitter.Submit_Data New_Submit;
		public Confirmation(String _Mobile_Num, int _Section_ID, int _Option_Bits, Kiosk_Submitter.Submit_Data _New_Submit)
		{
			Mobile_Num  = _Mobile_Num ;
			Section_ID  = _Section_ID ;
			Option_Bits = _Option_Bits;
			New_Submit =  _New_Submit;
		}
		/**
		 * ORs bit 2 into Option_Bits, so 8 becomes 10. Returns the result of Submit_Enter, or
		 * false if it throws, and shows the message only when debug bit 0x1000000 is set.
		 */
		public boolean ReSubmit()
		{
    		boolean Ret = false;
    		try {
    			// bit 2 marks the submission as already confirmed
        		Ret = that.Main_Submitter.Submit_Enter(
    					Mobile_Num ,
    					Section_ID ,
    					Option_Bits | 2,
    					New_Submit 
    					);
			}catch(Exception Ex) {
				if((Kiosk_Main_Activity.debug_bits & 0x1000000) > 0) Message_Box.MessageBox("Confirmation.ReSubmit() Exception: " + Ex.getMessage());
			}
			
			return Ret;
		}
	}
	
	/**
	 * Element name to view id, as assigned by Build_Popup; the spacing step and the listener's id
	 * check read it.
	 */
	private ConcurrentHashMap<String,Integer> Object_ids = new ConcurrentHashMap<String,Integer>();
	
	private Kiosk_Main_Activity that;
	/**
	 * Index into the activity's page layer arrays for this popup, fixed at 10 by the constructor.
	 */
	private int This_Page_Num;
	
	public Confirm_Popup(Kiosk_Main_Activity The_This){
		that = The_This;
		if(!Confirm_Popup_Init_Flag){
			// Init refills the static table, and putting the same keys again only overwrites them
			// with equal values.
			Init(that);
		}
		This_Page_Num = 10;
	}

	public static Boolean Confirm_Popup_Needed(int Bits_To_Check){
    	// The mask 0x07E keeps the values 2 to 64. For example, 9 gives 8, so the result is true,
    	// while 1 gives 0, so it is false.
    	return (Bits_To_Check & 0x07E) > 0;
	}
	
	public boolean Init(Kiosk_Main_Activity The_This){
		that = The_This;
		mobile_confirm_bits.put("optin",2);
		mobile_confirm_bits.put("optin2",4);
		mobile_confirm_bits.put("loyalty",8);
		mobile_confirm_bits.put("collector",16);
		mobile_confirm_bits.put("redeem",32);
		mobile_confirm_bits.put("coupon",64);
		return true;
	}
	
	/**
	 * Returns false when the kiosk data has no settings2_bits or the name is not in the table.
	 * Otherwise it tests that name's bit: loyalty (8) against settings2_bits 12 gives true.
	 */
	public boolean Needs_Confirmation(String Who) {
		if(!that.Main_Page_Settings._Kiosk_Data.containsKey("settings2_bits")){
			return false;
		}
		if(!mobile_confirm_bits.containsKey(Who)){
				return false;
		}
		int settings2_bits = that.Get_Int(that.Main_Page_Settings._Kiosk_Data , "settings2_bits" , 0);
		return (mobile_confirm_bits.get(Who) & settings2_bits) > 0;
	}

	public boolean Start_Confirm(String Mobile_Num, int Section_ID, int Option_Bits, Kiosk_Submitter.Submit_Data New_Submit){
		//Store these somewhere
		Last_Confirmation = new Confirmation(Mobile_Num, Section_ID, Option_Bits, New_Submit );
		//lock page out
		that.Active_Display_Bits &= ~2;
 		return Build_Popup(Mobile_Num);
	}
	
	/**
	 * Empties and hides layer 10 but leaves it in the parent layout, so Build_Popup can reuse it.
	 * It always returns true, and a failure only shows a message.
	 */
	public boolean Remove_Confirm(){
 			try {
    			that.Page_Array_Tails[This_Page_Num].removeAllViewsInLayout();
    			that.Page_Array_Tails[This_Page_Num].setVisibility(View.INVISIBLE);
 			} catch(Exception Ex) {
 				Message_Box.MessageBox("Remove_Confirm() Exception: " + Ex.getMessage());
 			}
    	return true;
	}
	
	/**
	 * Strips every non-digit and then formats exactly ten digits, so 555.123.4567 becomes (555)
	 * 123-4567, while eleven digits come back as bare digits.
	 */
	public String Format_Mobile(String Mobile_Num_In) {
		String Cleaned_Mobile = Mobile_Num_In;
		if(Mobile_Num_In.matches(".*\\D.*")){
			Cleaned_Mobile = Mobile_Num_In.replaceAll("\\D","");
		}
		
		// formatting code that turns xxxxxx1234 into (xxx) xxx-1234
		if(Cleaned_Mobile.length() == 10){
			Cleaned_Mobile =  "(" + Cleaned_Mobile.substring(0, 3) + ") " +
							Cleaned_Mobile.substring(3, 6) + "-" +
							Cleaned_Mobile.substring(6);
		}
		
		return Cleaned_Mobile;
	}
	
	/**
	 * Always returns true. An exception stops the build partway and, when debug bit 0x1000000 is
	 * set, shows the id counters so the failing element can be found.
	 */
	@SuppressLint("NewApi")
	public boolean Build_Popup(String Mobile_Number)
	{
		int Starting_INT = 0;
		int Next_Object_Id = 0;
		try
		{
			// make the relative layout (if it doesn't exist)/(if it does exist clear it), and assign as 
			// the "next page"/next layer up.
			if(that.Page_Array_Tails[This_Page_Num] == null) {
				// The layer is created once with the parent layout's context; later calls clear it
				// and reuse it.
				that.Page_Array_Tails[This_Page_Num] = new RelativeLayout(((RelativeLayout)that.findViewById(R.id.Parent_Layout)).getContext());
				
			}
			else
				that.Page_Array_Tails[This_Page_Num].removeAllViewsInLayout();
			
			that.Page_Array_Tails[This_Page_Num].setVisibility(View.VISIBLE);
			
			// make a gradient so we get a border
			GradientDrawable PU_Gd = new GradientDrawable();
			PU_Gd.setCornerRadius(3.0f);
			PU_Gd.setColor(Color.WHITE); // make a white background
			PU_Gd.setStroke(2, Color.BLACK); // add black border
			
			that.Page_Array_Tails[This_Page_Num].setBackgroundColor(Color.WHITE);

			int New_Layout_W = that.Get_Visible_Width(true);
			int New_Layout_H = that.Get_Visible_Height();
			int Total_Objects_Height = 0;
			// The popup takes 80% of the visible width and height and is centred. It is removed
			// and re-added so that the parent holds one copy with these new params, and
			// bringToFront puts it above the other pages.
			RelativeLayout.LayoutParams Popup_Layout = new RelativeLayout.LayoutParams( (int) (New_Layout_W * .8), (int) (New_Layout_H * .80));
			Popup_Layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			Popup_Layout.addRule(RelativeLayout.CENTER_VERTICAL);
			// Stores the popup width in the bottom-number slot, and every builder call below
			// receives this value.
			that.Page_Array_Bottom_Nums[This_Page_Num] = (int) (New_Layout_W *.8);
			
			((RelativeLayout)that.findViewById(R.id.Parent_Layout)).removeView(that.Page_Array_Tails[This_Page_Num]);
			
			((RelativeLayout)that.findViewById(R.id.Parent_Layout)).addView(that.Page_Array_Tails[This_Page_Num], Popup_Layout);

			that.Page_Array_Tails[This_Page_Num].bringToFront();
			// Below API 16 setBackground does not exist, so setBackgroundDrawable is used there;
			// either way the bordered drawable replaces the plain white set earlier.
			if (Build.VERSION.SDK_INT < 16)
				that.Page_Array_Tails[This_Page_Num].setBackgroundDrawable(PU_Gd);
			else
				that.Page_Array_Tails[This_Page_Num].setBackground(PU_Gd);

			//Add valid objects from pool
			int Last_Object_Id = 13001 + 500;
			// Ids start at 13501 for the close button and rise by one per element: top text 13502,
			// number 13503, Yes 13504, No 13505, bottom text 13506.
			Starting_INT = Last_Object_Id;
			Next_Object_Id = Last_Object_Id;
			// The builders write each built view's size here, and the code below reads index 0 as
			// the width and index 1 as the height.
			float[] New_View_Sizes = new float[3];
			
			//internal data structures		
			ConcurrentHashMap<String,Integer> Object_Heights = new ConcurrentHashMap<String,Integer>();
			ConcurrentHashMap<String,Object> Text_Element = that.Main_Page_Settings._Element_Data.get("home_contop_text");
			ConcurrentHashMap<String,Object> Button_Element = that.Main_Page_Settings._Element_Data.get("coupon_display_button");
			ConcurrentHashMap<String,Object> Button_Gen_Element = new ConcurrentHashMap<String,Object>();
			ConcurrentHashMap<String,Object> Text_Gen_Element = new ConcurrentHashMap<String,Object>();

			// Copies are made so that the overrides below leave the stored Main_Page_Settings maps
			// unchanged.
			for (String Key : Button_Element.keySet()){
				Button_Gen_Element.put(Key, Button_Element.get(Key));
			}
			
			for (String Key : Text_Element.keySet()){
				Text_Gen_Element.put(Key, Text_Element.get(Key));
			}
			
			// The close button takes the coupon display button's style, overridden to a small grey
			// X with no shadow.
			Button_Gen_Element.put("element_text","X");
			Button_Gen_Element.put("width", 7);
			Button_Gen_Element.put("color", Color.BLACK);
			Button_Gen_Element.put("gradient1_color", Color.GRAY);
			Button_Gen_Element.put("gradient2_color", Color.GRAY);
			Button_Gen_Element.put("border_size", 3);	
			Button_Gen_Element.put("shadow_size", 0);	
			
			for(String Element_Attr_Name: Button_Gen_Element.keySet()){
				Paddy_Utils.Log_d(16777216, "build_Confirm()", Element_Attr_Name + " = " + Button_Gen_Element.get(Element_Attr_Name));
			}
			// The height is measured before the build so that the corner radius can be half of it,
			// which makes the ends fully round; a height of 40 gives a radius of 20.
			float X_Button_Height = that.Build_Button_Height(Button_Gen_Element,0,(int) (New_Layout_W * .80),0);
			Paddy_Utils.Log_d(16777216, "build_Confirm()", " X_Button_Height = " + X_Button_Height + " Button_Gen_Element.put(\"round_corners\") = " + Button_Gen_Element.get("round_corners"));
			Button_Gen_Element.put("round_corners", (int) (X_Button_Height/2.0f));
			Paddy_Utils.Log_d(16777216, "build_Confirm()", "X_Button_Height = " + X_Button_Height + " Button_Gen_Element.put(\"round_corners\") = " + Button_Gen_Element.get("round_corners"));
			// Built with 0 as the preceding id and with the shared listener; its tag is what
			// onClick matches.
			that.Build_Button(that.Page_Array_Tails[This_Page_Num], Button_Gen_Element, 0  , Last_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], Show_Type_Listener, 571, New_View_Sizes );
			Object_ids.put("close_popup_button", Last_Object_Id);
			that.Page_Array_Tails[This_Page_Num].findViewById(Last_Object_Id).setTag("close_popup_button");
			

			((RelativeLayout.LayoutParams)that.Page_Array_Tails[This_Page_Num].findViewById(Last_Object_Id).getLayoutParams()).rightMargin = 6;
			((RelativeLayout.LayoutParams)that.Page_Array_Tails[This_Page_Num].findViewById(Last_Object_Id).getLayoutParams()).topMargin = 6;
			
			// These defaults apply only when home_contop_text or its element_text is missing. A
			// non-empty configured text replaces the message and sets coupon_popup_text_flag.
			String Top_Message = "Please Confirm Your Number !!---";
			String Top_Message_Width = "60";
			boolean coupon_popup_text_flag = false;
			if(
					that.Main_Page_Settings._Element_Data.containsKey("home_contop_text")
					&&
					that.Main_Page_Settings._Element_Data.get("home_contop_text").containsKey("element_text")
				){
					if(that.Main_Page_Settings._Element_Data.get("home_contop_text").get("element_text").toString().length() > 0){
							
							if(that.Main_Page_Settings._Element_Data.get("home_contop_text").get("element_text").toString().equals(Top_Message) == false){
							
								Top_Message = that.Main_Page_Settings._Element_Data.get("home_contop_text").get("element_text").toString();
							}
							coupon_popup_text_flag = true;
					}					
					
					// The width is taken from the configured element whenever element_text exists,
					// even when that text is empty.
					Top_Message_Width = that.Main_Page_Settings._Element_Data.get("home_contop_text").get("width").toString();
			}
			
			Text_Gen_Element.put("element_text", Top_Message);	
			Text_Gen_Element.put("width", Top_Message_Width);
			
			//Top Message
			Next_Object_Id++;
			// When the configured text is non-empty, the stored map itself is passed instead of
			// the copy. Later elements pass the id of the view built before them as the preceding
			// id.
			that.Build_Text(that.Page_Array_Tails[This_Page_Num], coupon_popup_text_flag ? that.Main_Page_Settings._Element_Data.get("home_contop_text") : Text_Gen_Element ,  0, Next_Object_Id		, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 1056 );
			
			Last_Object_Id = Next_Object_Id;
			Object_ids.put("home_contop_text", Last_Object_Id);
			Total_Objects_Height += (int)(New_View_Sizes[1]);
			Object_Heights.put("home_contop_text", (int) New_View_Sizes[1]);
			
			//Mobile Number Text
			ConcurrentHashMap<String,Object> Temp_Settings =  that.Main_Page_Settings._Element_Data.get("home_conmobile_text");
			// The number text starts from the top-text copy, then home_conmobile_text's settings
			// are laid over it, followed by the formatted number and a width of 80.
			for (String Key : Temp_Settings.keySet()){
				Text_Gen_Element.put(Key, Temp_Settings.get(Key));
			}
			Text_Gen_Element.put("element_text", Format_Mobile(Mobile_Number));	
			Text_Gen_Element.put("width", 80);
			
			Next_Object_Id++;
			that.Build_Text(that.Page_Array_Tails[This_Page_Num], Text_Gen_Element ,  Last_Object_Id, Next_Object_Id	, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 1060 );
			Last_Object_Id = Next_Object_Id;
			Object_ids.put("home_conmobile_text", Last_Object_Id);
			Total_Objects_Height += (int)(New_View_Sizes[1]);
			Object_Heights.put("home_conmobile_text", (int) New_View_Sizes[1]);
			
			
			//Yes button
			for (String Key : that.Main_Page_Settings._Element_Data.get("home_confirm_button").keySet() ){
				Button_Gen_Element.put(Key, that.Main_Page_Settings._Element_Data.get("home_confirm_button").get(Key));
			}
			// Yes and No each get a third of their configured width, defaulting to 80, so 60
			// becomes 20.
			Button_Gen_Element.put("width", that.Get_Float(Button_Gen_Element,"width",80.f)/3.0f);
			Next_Object_Id++;
			// Last_Object_Id stays on the number text after this call, so No gets the same
			// preceding id as Yes.
			that.Build_Button(that.Page_Array_Tails[This_Page_Num], Button_Gen_Element, Last_Object_Id, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], Show_Type_Listener, 8, New_View_Sizes );
			Object_ids.put("home_confirm_button", Next_Object_Id);
			that.Page_Array_Tails[This_Page_Num].findViewById(Next_Object_Id).setTag("home_confirm_button");
			// Places Yes at the centre of the left quarter. A popup width of 800 and a button
			// width of 60 give 800/4 − 30 = 170.
			int New_Left_Margin = (int) ((New_Layout_W * 0.8/4 ) -  (New_View_Sizes[0] /2.0f));
			((RelativeLayout.LayoutParams)that.Page_Array_Tails[This_Page_Num].findViewById(Next_Object_Id).getLayoutParams()).leftMargin = New_Left_Margin;
			int Yes_Button_Height = (int) (New_View_Sizes[1]);
			
			Object_Heights.put("home_confirm_button", (int) New_View_Sizes[1]);
			
			//No button, placed relative to the mobile number text like the Yes button
			for (String Key : that.Main_Page_Settings._Element_Data.get("home_condeny_button").keySet() ){
				Button_Gen_Element.put(Key, that.Main_Page_Settings._Element_Data.get("home_condeny_button").get(Key));
			}
			Button_Gen_Element.put("width", that.Get_Float(Button_Gen_Element,"width",80.f)/3.0f);
			Next_Object_Id++;
			that.Build_Button(that.Page_Array_Tails[This_Page_Num], Button_Gen_Element, Last_Object_Id, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], Show_Type_Listener, 24, New_View_Sizes );
			Last_Object_Id = Next_Object_Id;
			Object_ids.put("home_condeny_button", Last_Object_Id);
			that.Page_Array_Tails[This_Page_Num].findViewById(Last_Object_Id).setTag("home_condeny_button");
			// The same formula, used as a right margin, sets No the same distance from the right
			// edge.
			int New_Right_Margin = (int) ((New_Layout_W * 0.8/4 ) - (New_View_Sizes[0]/2.0f));
			((RelativeLayout.LayoutParams)that.Page_Array_Tails[This_Page_Num].findViewById(Last_Object_Id).getLayoutParams()).rightMargin = New_Right_Margin;
			
			// Yes and No share one row, so only the smaller of their two heights is added to the
			// total.
			Total_Objects_Height += ((int) (New_View_Sizes[1]) > Yes_Button_Height ? Yes_Button_Height : (int) New_View_Sizes[1]);
			Object_Heights.put("home_condeny_button", (int) New_View_Sizes[1]);
			Object_Heights.put("home_conbigger_button", (int) New_View_Sizes[1] > Yes_Button_Height ? Yes_Button_Height : (int) New_View_Sizes[1]);
			
			Next_Object_Id++;
			// The bottom text follows the No button's id and uses the stored element map directly,
			// not a copy.
			that.Build_Text(that.Page_Array_Tails[This_Page_Num],that.Main_Page_Settings._Element_Data.get("home_conbottom_text"),Last_Object_Id, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 1060 );
			
			Total_Objects_Height += (int) New_View_Sizes[1];
			Object_Heights.put("home_conbottom_text", (int) New_View_Sizes[1]);
			Object_ids.put("home_conbottom_text", Next_Object_Id);
			
			// When the elements already fill more than 80% of the height, no spacing is added.
			if(Total_Objects_Height > (New_Layout_H * .8)){
				//nothing
			}else {
				// Leftover height is split in four: 800 − 560 = 240 gives 60, used as the top
				// margin of the three texts and the bottom margin of the number text.
				int v_spaceing = (int) (New_Layout_H * .80) - Total_Objects_Height;
				v_spaceing /= 4;
				Paddy_Utils.Log_d(16777216, "build_Confirm()", "build_Confirm() (int)(New_Layout_H * .8) = "  + (int)(New_Layout_H * .80));
				Paddy_Utils.Log_d(16777216, "build_Confirm()", "build_Confirm() Total_Objects_Height = "  + Total_Objects_Height);
				Paddy_Utils.Log_d(16777216, "build_Confirm()", "v_spaceing = " + v_spaceing);
				if(v_spaceing > 0 ){
					float spacing_constant = 1;
					String [] view_names = {"home_contop_text","home_conmobile_text","home_conbottom_text"};
					for(String view_names1 : view_names){
						if(Object_ids.containsKey(view_names1)){
							((RelativeLayout.LayoutParams)that.Page_Array_Tails[This_Page_Num].findViewById(Object_ids.get(view_names1)).getLayoutParams()).topMargin = (int) (v_spaceing * spacing_constant);
							if(view_names1 == "home_conmobile_text"){
								((RelativeLayout.LayoutParams)that.Page_Array_Tails[This_Page_Num].findViewById(Object_ids.get(view_names1)).getLayoutParams()).bottomMargin = (int) (v_spaceing * spacing_constant);
							}
							Paddy_Utils.Log_d(16777216, "build_Confirm()", view_names1 + " Found!!");
						} else {
							Paddy_Utils.Log_d(16777216, "build_Confirm()", view_names1 + " Not Found");
						}
					}
				}
				
			}
		}
		catch(Exception Ex){
			if((Kiosk_Main_Activity.debug_bits & 0x1000000) > 0) Message_Box.MessageBox("Build_Popup() Error: " + Ex.getMessage() 
					+ " , Starting_INT = " + Starting_INT 
					+ ", Next_Object_Id = " + Next_Object_Id 
					);
		}
		
		return true;
	}
	
	/**
	 * Dispatches on the view's tag. The result of ReSubmit is not checked, so Yes closes the popup
	 * either way. The last branch matches the close button's id and does nothing.
	 */
	View.OnClickListener Show_Type_Listener = new View.OnClickListener(){
		@Override
    	public void onClick(View v) {
    		try {
	    		if(v.getTag().toString().contentEquals("close_popup_button") )
	    			Remove_Confirm();
				else if (v.getTag().toString().contentEquals("home_condeny_button") )
					Remove_Confirm();
				else if (v.getTag().toString().contentEquals("home_confirm_button") ){
					Last_Confirmation.ReSubmit() ;
					Remove_Confirm();
				}
				else if(Object_ids.containsKey("close_popup_button") && v.getId() == Object_ids.get("close_popup_button") ){
					
				}
			}catch(Exception Ex){
				if((Kiosk_Main_Activity.debug_bits & 0x1000000) > 0) Message_Box.MessageBox("onClick() Exception: " + Ex.getMessage());
			}
		}
	};
	
	/**
	 * Go and Error have empty bodies, so calling this callback has no effect.
	 */
	Paddy_Callback Confirmed_Submitter_Callback=new Paddy_Callback(){

		@Override
		public void Go(String Ret_Str) {
			
			
		}

		@Override
		public void Error(String Error_Str) {
			
			
		}
		
	}; //end Confirmed_Submitter_Callback	
	
}
