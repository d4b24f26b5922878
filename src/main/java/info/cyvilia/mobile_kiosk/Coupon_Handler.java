/*
 * Looks up a mobile user's coupons on a remote endpoint, parses the reply, and shows the coupons
 * as a paged list on kiosk page slot 11, with a confirm popup for redeeming one.
 * Coupon_Mobile_Lookup posts the request, and its success callback runs Parse_Coupon_Return, which
 * fills Returned_Vars and Coupon_Data and then calls Show_Coupons. Show_Coupons and
 * Show_Coupon_Step2 to Step4 run as a chain of 10 ms delayed posts, so each step can read sizes
 * from views built in the step before; Step4 assigns page numbers and shows page 1.
 * Show_Type_Listener handles the paging, view-redeemed and redeem buttons: a cell's REDEEM opens
 * the popup through Redeem_Clicked, and the popup's REDEEM submits through Confirm_Clicked.
 * Reset_Coupons clears the shared maps and counters before each lookup.
 */
package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class Coupon_Handler
{
	/**
	 * The owning activity; this class builds into its page arrays, reads its settings maps and
	 * calls its Build_Button and Build_Text helpers.
	 */
	private Kiosk_Main_Activity that;
    /**
     * Key/value pairs from the reply, outside the coupon table; only "msg" is read here, shown
     * under the title when it is non-empty.
     */
    private ConcurrentHashMap<String,String> Returned_Vars = new ConcurrentHashMap<String,String>();
    /**
     * Row key (line index in the descrambled table, starting at 1) to that row's columns, keyed by
     * header name; Build_Coupon_Cell and Show_Coupon_Step4 also write "height" and "Page_Number"
     * into each row.
     */
    private ConcurrentHashMap<Integer,ConcurrentHashMap<String, Object>> Coupon_Data = new ConcurrentHashMap<Integer,ConcurrentHashMap<String, Object>>();
    private String Coupon_Data_Raw = "";
    /**
     * Logical name to view id for the header, page-row and popup views, so the listener and
     * Display_Coupon_Page can find them with findViewById.
     */
    private ConcurrentHashMap<String,Integer> Object_ids = new ConcurrentHashMap<String,Integer>();
    /**
     * View id of each cell's REDEEM button to the Coupon_Data row key of that cell, read when the
     * button is clicked.
     */
    private ConcurrentHashMap<Integer,Integer> Redeem_IDs = new ConcurrentHashMap<Integer,Integer>();
	private int This_Page_Num;
	/**
	 * Index 0 holds the height above the list (the View Redeemed button), index 1 the height below
	 * it (home and Next buttons); Step2 subtracts both from the page height.
	 */
	private int[] Top_Bottom_Spacing = new int[2];
	private float Working_Font_Size = 0f;
	/**
	 * Height one page of cells may fill; Step4 starts a new page when the running total would
	 * exceed it.
	 */
	private int Max_Coupon_Window_Height = 0;
	/**
	 * Block of view ids reserved per cell; Build_Coupon_Cell uses at most the cell id plus 8, e.g.
	 * a cell at 11040 uses 11040 to 11048.
	 */
	private final int Coupon_Cell_Object_Count = 10;
	/**
	 * Available coupons are paged 1, 2, 3 and redeemed ones -1, -2, -3; these two hold the
	 * furthest page reached on each side.
	 */
	private int Max_Page_Num = 1;
	private int Min_Page_Num = -1;
	/**
	 * Static, so shared by every instance; keyed by Coupon_Data row key, and Reset_Coupons points
	 * it at a new map rather than clearing it.
	 */
	static ConcurrentHashMap<Integer,RelativeLayout> Coupon_Display_Cells = new ConcurrentHashMap<Integer,RelativeLayout>();
	/**
	 * Largest "##" value seen among available rows (Max) and redeemed rows (Min);
	 * Display_Coupon_Page shows it as the count.
	 */
	private int Max_Coupon_Num = 0;
	private int Min_Coupon_Num = 0;
	/**
	 * The sign selects the group on screen: positive for available coupons, negative for redeemed
	 * ones.
	 */
	private int Active_Page_Num = 1;
	/**
	 * Row key of the coupon whose popup is open, -1 when none is open.
	 */
	private int Currently_Selected_Coupon_ID = -1;
	/**
	 * View id of the popup REDEEM button; the listener only treats a click as a confirmation while
	 * this is above zero.
	 */
	private int Popup_Redeem_Button_ID = 0;
	private Paddy_Posting_Data Coupon_Poster;
	private List <NameValuePair> _Extra_Fields;
	/**
	 * Section of the current submission; the error callback uses it to pick the element that shows
	 * the offline message.
	 */
	private int Submit_Section_ID =7;
	
	Coupon_Handler(Kiosk_Main_Activity Main_Activity)
    {
		that = Main_Activity;
		// page slot used for the coupon screen
		This_Page_Num = 11;
    }  
	
	/**
	 * Returns every field to its starting value and always returns true. _Extra_Fields.clear()
	 * empties the list handed to the previous lookup, since Coupon_Mobile_Lookup stores that
	 * reference as given.
	 */
	public boolean Reset_Coupons()
	{
		Coupon_Poster = null;
		if (this._Extra_Fields != null) {_Extra_Fields.clear();}
		Returned_Vars.clear();
		// Each row map is emptied before the outer map, so any code still holding a row reference
		// also sees it empty.
		for (int Coupon_Num : Coupon_Data.keySet() )
		{
			Coupon_Data.get(Coupon_Num).clear();
		}
		Coupon_Data.clear();
		Coupon_Data_Raw = "";
		Object_ids.clear();
		This_Page_Num = 11;
		Top_Bottom_Spacing[0] = 0; Top_Bottom_Spacing[1] = 0;
		Working_Font_Size = 0;
		Max_Coupon_Window_Height = 0;
		Max_Page_Num = 1;
		Min_Page_Num = -1;
		Max_Coupon_Num = 0;
		Min_Coupon_Num = 0;
		Active_Page_Num = 1;
		Coupon_Display_Cells = new ConcurrentHashMap<Integer,RelativeLayout>();
		Currently_Selected_Coupon_ID = -1;
		return true;
	}
	
    /**
     * Starts the lookup and returns true at once; the reply arrives later through Coupon_CallBack.
     * Reset_Coupons must run before _Extra_Fields is assigned, otherwise the reset would clear the
     * list just passed in.
     */
    public boolean Coupon_Mobile_Lookup(String Submitter_URL,List <NameValuePair> Extra_Fields,Kiosk_Submitter.Submit_Data Current_Submission)
    {
        Paddy_Utils.Log_d(32768,"Coupon_Mobile_Lookup()","Start");
        Reset_Coupons();
        _Extra_Fields = Extra_Fields;
		// Kept in a field because the error callback runs later and needs it to choose where to
		// show the message.
		Submit_Section_ID = Current_Submission.Submit_Section_ID;
        Paddy_Callback Coupon_CallBack = new Paddy_Callback()
        
        {@Override
		public void Go(String Ret_Str)
            {
        		// Success path: restart the watchdog, then parse the reply, which also builds the
        		// coupon screen.
        		Paddy_Utils.Log_d(32768,"Coupon_CallBack.go()","Start");
        		Watch_Dog.Reset(1);
                Parse_Coupon_Return(Ret_Str);
            }
        	// Failure path: shows the offline message on the response element of the submission's
        	// section instead of the coupon screen.
        	@Override
			public void Error(String Ret_Str)
        	{
        		Paddy_Utils.Log_d(32768,"Coupon_CallBack.Error()","Start");
        		Paddy_Utils.Log_d(32768,"Coupon_CallBack.Error()","Data = " + Ret_Str.substring(0,Math.min(50, Ret_Str.length())));
        		String Message_Text = "This kiosk is currently offline. <br>Your entry will be processed when <br>a wifi connection is re-established.";
                // The default text is used unless the kiosk settings hold a non-empty
                // "offline_message".
                if (that.Main_Page_Settings._Kiosk_Data.containsKey("offline_message") && !that.Main_Page_Settings._Kiosk_Data.get("offline_message").toString().equals(""))
                {Message_Text = that.Main_Page_Settings._Kiosk_Data.get("offline_message").toString();}
                String Error_Display_Element_Name = "home_main_background";

                // The element name is section name, section letter and "1_response", lowercased;
                // e.g. name "Signup" with letter "B" gives "signup_b1_response". An unknown
                // section falls back to "home_main_background" and logs each known section letter.
                if( that.Main_Page_Settings._Section_Letters.containsKey(Submit_Section_ID))
                {Error_Display_Element_Name = (that.Main_Page_Settings._Section_Names.get(Submit_Section_ID) + "_" + that.Main_Page_Settings._Section_Letters.get(Submit_Section_ID) + "1_response").toLowerCase();}
                else 
                {
                    Paddy_Utils.Log_d(32768,"Coupon_Mobile_Lookup().Error"	,"Error_Display_Element_Name missing: Submit_Section_ID = " + Submit_Section_ID);
                    for (int section_name:that.Main_Page_Settings._Section_Letters.keySet())
                    {
                    	Paddy_Utils.Log_d(32768,"Error()","section_name = " + section_name + "  " +that.Main_Page_Settings._Section_Letters.get(section_name));
                    }
                }
                that.Main_Submitter.Generate_Display_Message(that.Main_Page_Settings._Element_Data.get(Error_Display_Element_Name),0,11, new String[]{Message_Text});
        	}
        };
        // The poster is kept in a field so Reset_Coupons can drop it before the next lookup.
        this.Coupon_Poster = new Paddy_Posting_Data(Submitter_URL,Extra_Fields,Coupon_CallBack);
        this.Coupon_Poster.PostIt();
        return true;
    }    

    /**
     * Splits the reply on ";" into fields; one starting with CRLF is the coupon table, others are
     * key=value pairs. E.g. "msg=Welcome;\r\n<table>" gives Returned_Vars {msg=Welcome} and the
     * descrambled table in Coupon_Data_Raw. Fields of two characters or fewer are skipped, such as
     * "a=". When several fields start with CRLF the last one wins, and the table itself cannot
     * contain ";" because of the split.
     */
    private boolean Parse_Coupon_Return(String Raw_Coupon_Return)
    {
        Paddy_Utils.Log_d(32768,"Parse_Coupon_Return", "Start");
        Paddy_Utils.Log_d(16777216,"Parse_Coupon_Return", "Raw_Coupon_Return: " + Raw_Coupon_Return);
        String[] Value_Pairs = {"",""};	
        String[] Fields = Raw_Coupon_Return.split(";");
        for(int f_count=0; f_count<Fields.length;f_count++ )
        {
             if (Fields[f_count].length() > 2)
             {
                 if(Fields[f_count].startsWith("\r\n"))
                 {
                	 Paddy_Utils.Log_d(32768,"Parse_Coupon_Return",f_count + " Starts WITH <CRLF>");
                	 Coupon_Data_Raw = Paddy_Descramble(Fields[f_count].substring(2));
                 }
                 else
                 {
                     int Where = Fields[f_count].indexOf("=");
                     // Where > 0 requires a non-empty key, so "=x" and fields with no "=" are
                     // dropped; only the first "=" splits, so a value may contain more of them.
                     if (Where > 0)
                     {
                         Value_Pairs[0] = Fields[f_count].substring(0,Where);
                         Value_Pairs[1] = Fields[f_count].substring(Where+1);
                         this.Returned_Vars.put(Value_Pairs[0], Value_Pairs[1]);
                     }
                 }
             }
        }
        Paddy_Utils.Log_d(32768,"Parse_Coupon_Return", Coupon_Data_Raw + " == " + Coupon_Data_Raw);
        // The boolean result is not checked; if the table does not parse, Coupon_Data stays empty
        // and the screen is still built, with no cells.
        Parse_Coupon_Data(Coupon_Data_Raw);
        // Clears any popup selection left from a previous screen before the list is rebuilt.
        this.Popup_Redeem_Button_ID = -1;
        this.Currently_Selected_Coupon_ID = -1;
        Show_Coupons();
        return true;
    }
    
    /**
     * First line is a "|"-separated header, and each further CRLF line is a row stored under its
     * line index. E.g. "##|coupon_name|coupon_description\r\n1|Soda|Any size" gives Coupon_Data
     * {1: {##=1, coupon_name=Soda, coupon_description=Any size}}. Returns true once the header
     * passes, even if no row does.
     */
    private boolean Parse_Coupon_Data(String Raw_Data)
    {
        boolean Parsed_OK = false;
        String[] Lines = Raw_Data.split("\r\n");
        Paddy_Utils.Log_d(32768,"Parse_Coupon_Data()", "Lines Count = " + Lines.length);
        if (Lines.length > 1)
        {
            String[] Headers = Lines[0].split("[|]");
            // A header with fewer than three columns leaves Coupon_Data untouched.
            if (Headers.length >= 3)
            {
                for(int Line_Count = 1;Line_Count < Lines.length;Line_Count++)
                {
                    String[] Columns = Lines[Line_Count].split("[|]");
                    if (Columns.length > 2)
                    {
                        Coupon_Data.put(Line_Count,new ConcurrentHashMap<String,Object>());
                        for(int Column_Num=0;Column_Num < Headers.length;Column_Num++)
                        {
                        	// Columns past the header count are ignored. Because String.split
                        	// drops trailing empty strings, empty trailing columns leave their
                        	// header key absent.
                        	if (Columns.length > Column_Num)
                        	{
                        		Coupon_Data.get(Line_Count).put(Headers[Column_Num],Columns[Column_Num]);
                        	}
                        }
                    }
                }
                Parsed_OK = true;
            }
        }
        return Parsed_OK;
    }
	
    private String Paddy_Descramble(String Raw_Goop)
    {
  	  /*The incoming data is XOR'd character by character with 0x28.*/
  	  char[] Raw_Goop_Bytes = Raw_Goop.toCharArray();
  	  // The byte cast keeps only the low eight bits of each char before the XOR; input chars below
  	  // 0x80 give output below 0x80, and the output has the same length as the input.
  	  for(int Goop_Loop=0;Goop_Loop<Raw_Goop_Bytes.length;Goop_Loop++)
  	  {
  		  Raw_Goop_Bytes[Goop_Loop] = (char) (((byte) Raw_Goop_Bytes[Goop_Loop]) ^ 0b00101000);
  	  }
  	  String MahString = String.copyValueOf(Raw_Goop_Bytes);
  	  return MahString;
    }    

	/**
	 * Step one of the display chain: shows page slot 11, resets its layout, restarts the watchdog,
	 * builds the top and bottom buttons, the title and the page/count row, then posts Step2. It
	 * always returns true.
	 */
	private boolean Show_Coupons()
	{
		this.This_Page_Num = 11;
		that.Show_Main(this.This_Page_Num);
		that.Reset_Layout(that.Main_Page_Settings,This_Page_Num);
    	that.Page_Array_Tails[This_Page_Num].setVisibility(View.INVISIBLE);
        ConcurrentHashMap<String, Object> Text_Element = that.Main_Page_Settings._Element_Data.get("coupon_display_text");
        ConcurrentHashMap<String, Object> Element = that.Main_Page_Settings._Element_Data.get("coupon_display_button");
		ConcurrentHashMap<String, Object> Button_Gen_Element = new ConcurrentHashMap<String, Object>();
        for (String Key : Element.keySet())
        {
            Button_Gen_Element.put(Key, Element.get(Key));
        }
    	// With a home_coupon_button element the watchdog gets a longer time built from 10000;
    	// without one it gets its default reset.
    	if (that.Main_Page_Settings._Element_Data.containsKey("home_coupon_button"))
		{
			int Reset_Time = 10000;
			ConcurrentHashMap<String, Object> Element_Temp = that.Main_Page_Settings._Element_Data.get("home_coupon_button");
			// Coupon watchdog time can be extended by the tie settings bits
			if (Element_Temp.containsKey("tie_settings_bits"))
			{
				int Tie_Settings_Bits = that.Get_Int(Element_Temp,"tie_settings_bits",0);
				// Only bits 1 to 3 count: tie_settings_bits 6 gives 6 & 0xe = 6, so 10000 + 6 *
				// 7500 = 55000; a value of 1 leaves 10000, and the most is 14 giving 115000.
				if((Tie_Settings_Bits & 0xe) > 0) { Reset_Time += ((Tie_Settings_Bits & 0xe) * 7500);}
			}
			Watch_Dog.Reset(1,Reset_Time);
			Paddy_Utils.Log_d(32768,"Show Coupons","WatchDog Time reset to " + Reset_Time);
		}
		else {Watch_Dog.Reset(1);} 

		float[] New_View_Sizes = {0, 0, 0};
		RelativeLayout.LayoutParams Layout_Params;
        // Ids run up from 12001: View Redeemed 12001, then home 12002 when its element exists,
        // Next 12003, Back 12004, title 12005 and the optional message 12006.
        int Next_Object_Id = 12000 + 1;
        int Last_Object_Id;

        Layout_Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		that.Page_Array[This_Page_Num].setLayoutParams(Layout_Params);
		that.Page_Array[This_Page_Num].setGravity(Gravity.NO_GRAVITY);		
		that.Page_Array[This_Page_Num].bringToFront();
		// Zeroed here because the builds below add button heights into it, and Step2 relies on the
		// totals.
		Top_Bottom_Spacing[0]=0;Top_Bottom_Spacing[1]=0;

 		// Button_Gen_Element is a copy of coupon_display_button, so this text and width do not
 		// reach the settings map.
 		Button_Gen_Element.put("element_text","VIEW REDEEMED");
        Button_Gen_Element.put("width", 35);
        that.Build_Button(that.Page_Array[This_Page_Num], Button_Gen_Element, 0, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], Show_Type_Listener, 61, New_View_Sizes);
        Last_Object_Id = Next_Object_Id;
 		Object_ids.put("View_Redeemed_Button", Last_Object_Id);
        // The View Redeemed button's height goes to the top spacing; New_View_Sizes[1] is the
        // value Build_Button writes back.
        if (New_View_Sizes[1] > 0){Top_Bottom_Spacing[0] += New_View_Sizes[1];}
        
        // The home button's element name comes from page_name of coupon_display_button, e.g.
        // "Coupons" gives "coupons_home_button".
        String Button_Name = Element.get("page_name").toString().toLowerCase() + "_home_button";
        
        if (that.Main_Page_Settings._Element_Data.containsKey(Button_Name))
        {
        	Next_Object_Id = Last_Object_Id + 1;
        	that.Build_Button(that.Page_Array[This_Page_Num], that.Main_Page_Settings._Element_Data.get(Button_Name), 0, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], that.Show_Home_Listener, 99, New_View_Sizes);
        	Last_Object_Id = Next_Object_Id;
 			Object_ids.put("Coupon_Home_Button", Last_Object_Id);
            if (New_View_Sizes[1] > 0){Top_Bottom_Spacing[1] += New_View_Sizes[1];}
        }
        else {Paddy_Utils.Log_d(32768,"Show_Coupons()","Element Missing:  " + Button_Name);}

        // Unlike above, this is the coupon_nextback_button settings map itself, so the text and
        // width put here stay in that map.
        Button_Gen_Element = that.Main_Page_Settings._Element_Data.get("coupon_nextback_button");
        Button_Gen_Element.put("element_text","NEXT>");
        Button_Gen_Element.put("width", "20");
        Next_Object_Id = Last_Object_Id + 1;
		// Next and Back are both built with the home button id as their anchor id.
		that.Build_Button(that.Page_Array[This_Page_Num], Button_Gen_Element, this.Object_ids.get("Coupon_Home_Button"), Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], this.Show_Type_Listener, 121, New_View_Sizes);
		Last_Object_Id = Next_Object_Id;
        Object_ids.put("Next_Button", Last_Object_Id);
        // shadow views use the button id * 10000
        if (that.Get_Int(Button_Gen_Element, "shadow_size",1) > 0){Object_ids.put("Next_Button_Shadow", Last_Object_Id * 10000);}
        if (New_View_Sizes[1] > 0){Top_Bottom_Spacing[1] += New_View_Sizes[1];}
        
		Button_Gen_Element.put("element_text","<BACK");
		Next_Object_Id = Last_Object_Id + 1;
		that.Build_Button(that.Page_Array[This_Page_Num], Button_Gen_Element, this.Object_ids.get("Coupon_Home_Button"), Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], this.Show_Type_Listener, 105, New_View_Sizes);
		Last_Object_Id = Next_Object_Id;
 		Object_ids.put("Back_Button", Last_Object_Id);
        if (that.Get_Int(Button_Gen_Element, "shadow_size",1) > 0){Object_ids.put("Back_Button_Shadow", Last_Object_Id * 10000);}
		
        // A copy of coupon_title_text, so the title text and width do not change the settings.
        ConcurrentHashMap<String,Object> Text_Gen_Element = new ConcurrentHashMap<String,Object> ();
        ConcurrentHashMap<String,Object> Temp_Settings = that.Main_Page_Settings._Element_Data.get("coupon_title_text");
        for (String Key : Temp_Settings.keySet())
        {
        	Text_Gen_Element.put(Key, Temp_Settings.get(Key));
        }
        Text_Gen_Element.put("element_text", "AVAILABLE COUPONS:");
        Text_Gen_Element.put("width", "55");
        Next_Object_Id = Last_Object_Id + 1;
		that.Build_Text(that.Page_Array[This_Page_Num],Text_Gen_Element,0,Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 40);
		Last_Object_Id = Next_Object_Id;
 		Object_ids.put("Top_Text", Last_Object_Id);
		// Value written back by the title build; the texts in cells and in the popup use fractions
		// of it (0.7, 0.8) as their width setting.
		Working_Font_Size = New_View_Sizes[2];

		// The message settings are laid over the same Text_Gen_Element, so title keys absent from
		// coupon_message_text carry over to the message.
		if (Returned_Vars.containsKey("msg") && Returned_Vars.get("msg").length() > 0)
		{
	        Temp_Settings = that.Main_Page_Settings._Element_Data.get("coupon_message_text");
	        for (String Key : Temp_Settings.keySet())
	        {
	        	Text_Gen_Element.put(Key, Temp_Settings.get(Key));
	        }
	        Text_Gen_Element.put("element_text", Returned_Vars.get("msg"));
	        Text_Gen_Element.put("width", "25");
	        Next_Object_Id = Last_Object_Id + 1;
			that.Build_Text(that.Page_Array[This_Page_Num],Text_Gen_Element,Last_Object_Id,Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 0);
			Last_Object_Id = Next_Object_Id;
		}

        // The page row goes "Page:", page number, "of", page count. Each text is chained to the
        // one before through Left_Object_ID, and all use the home button id (or 0) as their
        // anchor. Text_Element is the coupon_display_text settings map itself, so these keys stay
        // set in it.
        Text_Element.put("element_text", "Page:");
        Text_Element.put("width", 10);
        Next_Object_Id = Last_Object_Id + 1;
        // From here the anchor is the home button id instead of the last built view, so the page
        // row is placed against the bottom buttons.
        Last_Object_Id = (Object_ids.containsKey("Coupon_Home_Button") ? Object_ids.get("Coupon_Home_Button"):0);
		that.Build_Text(that.Page_Array[This_Page_Num],Text_Element,Last_Object_Id,Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 1122);
		Text_Element.put("Left_Object_ID", Next_Object_Id);
 		Object_ids.put("Coupon_Page_Label_Text", Next_Object_Id);
        Text_Element.put("element_text", "1");
        Text_Element.put("width", New_View_Sizes[2]);
        Next_Object_Id++;
		that.Build_Text(that.Page_Array[This_Page_Num],Text_Element,Last_Object_Id,Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 874);
 		Object_ids.put("Coupon_Page_Num_Text", Next_Object_Id);
		Text_Element.put("element_text", "of");
		Text_Element.put("Left_Object_ID", Next_Object_Id);
		Next_Object_Id++;
 		that.Build_Text(that.Page_Array[This_Page_Num],Text_Element,Last_Object_Id,Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 1898);
 		Object_ids.put("Coupon_Page_OF_Text", Next_Object_Id);
        Text_Element.put("element_text", "1");
		Text_Element.put("Left_Object_ID", Next_Object_Id);
		Next_Object_Id++;
 		that.Build_Text(that.Page_Array[This_Page_Num],Text_Element,Last_Object_Id,Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 874);
 		Object_ids.put("Coupon_Page_Max_Text", Next_Object_Id);
 		Last_Object_Id = Next_Object_Id;

        Text_Element.put("element_text", "Available Coupons:");
        Text_Element.put("width", New_View_Sizes[2]);
        Next_Object_Id = Last_Object_Id + 1;
		that.Build_Text(that.Page_Array[This_Page_Num],Text_Element,Last_Object_Id,Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 1632);
		Text_Element.put("Left_Object_ID", Next_Object_Id);
		Object_ids.put("Coupon_Count_Label_Text", Next_Object_Id);
		Text_Element.put("element_text", "0");
        Text_Element.put("width", New_View_Sizes[2]);
        Next_Object_Id++;
		that.Build_Text(that.Page_Array[This_Page_Num],Text_Element,Last_Object_Id,Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 872);
		Object_ids.put("Coupon_Count_Count_Text", Next_Object_Id);
	    // Step2 reads view sizes, so it runs 10 ms later; the views added above get a chance to be
	    // laid out before getWidth and getHeight are read.
	    Show_Coupon_Step2_Handler.postDelayed(Scs2, 10);
   		return true;
   	}	

	Handler Show_Coupon_Step2_Handler=new Handler();
	final Runnable Scs2=new Runnable(){public void run(){Show_Coupon_Step2();}};
	/**
	 * Sizes the scrolling area to 95% of the page width and of the height left after the top and
	 * bottom spacing. E.g. a 1000x800 page with spacing 60 and 40 gives 950x665, with a top margin
	 * of 66 (60 * 1.1). It then re-adds the area to Base_Layout with these params and posts Step3.
	 */
	void Show_Coupon_Step2() 
	{
		int New_Layout_W = that.Page_Array[This_Page_Num].getWidth();
		int New_Layout_H = that.Page_Array[This_Page_Num].getHeight();
		New_Layout_W = (int) ((New_Layout_W) * 0.95);
		New_Layout_H = (int) ((New_Layout_H - (Top_Bottom_Spacing[0] + Top_Bottom_Spacing[1])) * 0.95);

		Paddy_Utils.Log_d(32768,"Show_Coupons()","New_Layout_W = " + New_Layout_W + "  New_Layout_H  = " + New_Layout_H);
		// Step4 packs cells into pages no taller than this.
		Max_Coupon_Window_Height = New_Layout_H;

		RelativeLayout.LayoutParams Layout_Params_Center = new RelativeLayout.LayoutParams(New_Layout_W, New_Layout_H);
		that.Page_Array_Buttons[This_Page_Num].setLayoutParams(Layout_Params_Center);
 		// The rule is added to the same params object already set on the view, and addView below
 		// applies it again.
 		Layout_Params_Center.addRule(RelativeLayout.CENTER_HORIZONTAL);
 		Layout_Params_Center.topMargin =(int) (Top_Bottom_Spacing[0]*1.1);
		that.Page_Array_Buttons[This_Page_Num].setGravity(Gravity.NO_GRAVITY);
		that.Page_Array_Buttons[This_Page_Num].bringToFront();
		that.Page_Array_Buttons[This_Page_Num].setVisibility(View.VISIBLE);
	    RelativeLayout Base_Layout = (RelativeLayout) that.findViewById(R.id.Base_Layout);
 		// The view is removed first because Android refuses to add a view that still has a parent.
 		Base_Layout.removeView(that.Page_Array_Buttons[This_Page_Num]);
		Base_Layout.addView(that.Page_Array_Buttons[This_Page_Num], Layout_Params_Center);
		Show_Coupon_Step3_Handler.postDelayed(Scs3, 10);
	}
	
	Handler Show_Coupon_Step3_Handler=new Handler();
	final Runnable Scs3=new Runnable(){public void run(){Show_Coupon_Step3();}};
	/**
	 * Builds one cell per Coupon_Data row, in ascending key order from a sorted copy of the keys,
	 * then posts Step4.
	 */
	void Show_Coupon_Step3()
	{
		int Last_Object_Id = 0;
		ConcurrentHashMap<String, Object> Working_Element = that.Main_Page_Settings._Element_Data.get("coupon_display_button");
		ConcurrentHashMap<String, Object> Display_Element = new ConcurrentHashMap<String, Object>();
		ConcurrentHashMap<String, Object> Display_Element_Source = that.Main_Page_Settings._Element_Data.get("coupon_display_text");
		// Base id is page_order_id * 1000 + element_order_id * 10; e.g. 11 and 3 give 11030, so
		// the first cell gets 11040 and the second 11050.
		int Next_Object_Id = ((that.Get_Int(Working_Element,"page_order_id",1)) * 1000) + (that.Get_Int(Working_Element,"element_order_id",0) * 10);	

		for (int button_count : new TreeSet<Integer>(Coupon_Data.keySet()))
		{
			if (Coupon_Data.containsKey(button_count))
			{
				// A row counts as redeemed when it has a non-empty redemption_time column.
				boolean Coupon_Not_Redeemed_Flag = true;
				if (Coupon_Data.get(button_count).containsKey("redemption_time") 
						&& Coupon_Data.get(button_count).get("redemption_time").toString().length() != 0)
				{
					Coupon_Not_Redeemed_Flag= false;
				}
				Next_Object_Id += Coupon_Cell_Object_Count;
				// The "##" column must hold an integer string, or Integer.valueOf throws
				// NumberFormatException.
				int Coupon_Number = Integer.valueOf(Coupon_Data.get(button_count).get("##").toString());
				if (Coupon_Not_Redeemed_Flag)
				{
					if (Coupon_Number > this.Max_Coupon_Num) {this.Max_Coupon_Num = Coupon_Number;}
				}
				else
				{
					if (Coupon_Number > this.Min_Coupon_Num) {this.Min_Coupon_Num = Coupon_Number;}
				}
				
				// A fresh copy of coupon_display_text per cell, so the Left_Object_ID and color
				// one cell sets do not carry into the next.
				Display_Element.clear();
				for (String Key_Name : Display_Element_Source.keySet())
				{
					Display_Element.put(Key_Name, Display_Element_Source.get(Key_Name));
				}
				Build_Coupon_Cell(button_count,Coupon_Data.get(button_count),Working_Element,Display_Element,Last_Object_Id,Next_Object_Id,Coupon_Not_Redeemed_Flag);
			}
		}
		// Step4 runs 10 ms later, so the cells just added can be measured before paging.
		Show_Coupon_Step3_Handler.postDelayed(Scs4, 10);
	}
	
	/**
	 * Builds one row layout keyed by Coupon_ID, with ids from the cell id N: number N+1, REDEEM
	 * N+2, name N+3, description N+4, time label N+5, time N+6, expiry N+7 and N+8. Without a
	 * REDEEM button the name takes N+2 and the rest shift down by one. Returns an estimated
	 * height, the sum of the name, description and time rows, and also stores it as "height".
	 */
	int Build_Coupon_Cell(int Coupon_ID,ConcurrentHashMap<String, Object> Coupon_Cell_Data,
													ConcurrentHashMap<String, Object> Element,
													ConcurrentHashMap<String, Object> Text_Element,
													Integer Last_Object_Id,Integer Next_Object_Id,boolean Redeem_Button_Flag)
	{
		float[] New_View_Sizes = {0f,0f};
		// The Integer parameters are local copies in Java, so advancing the ids here does not move
		// the caller's counter; Step3 adds Coupon_Cell_Object_Count itself.
		Coupon_Display_Cells.put(Coupon_ID, new RelativeLayout(that.Page_Array_Buttons[This_Page_Num].getContext()));
		RelativeLayout.LayoutParams Coupon_Cell_Layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Row colors alternate by key parity: key 2 gives light gray and key 3 gives white.
		Coupon_Display_Cells.get(Coupon_ID).setBackgroundColor( (Coupon_ID % 2 == 0) ? Color.LTGRAY : Color.WHITE);
		Coupon_Display_Cells.get(Coupon_ID).setId(Next_Object_Id);
		Next_Object_Id = Next_Object_Id + 1;
		int Cell_Height = 0;
		int Redeem_Button_ID= 0;
		Integer Temp_Num;
		
		Text_Element.put("element_text", Coupon_Cell_Data.get("##").toString());
		Text_Element.put("width", Working_Font_Size * 0.7f);
		this.that.Build_Text(Coupon_Display_Cells.get(Coupon_ID),Text_Element,0,Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 568);

		if (Redeem_Button_Flag)
		{
			Element.put("element_text","REDEEM");
			Element.put("width", 22);
			Next_Object_Id = Next_Object_Id + 1;
			that.Build_Button(Coupon_Display_Cells.get(Coupon_ID), Element, 0, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], this.Show_Type_Listener, 136, New_View_Sizes);
			this.Redeem_IDs.put(Next_Object_Id, Coupon_ID);
			Redeem_Button_ID = Next_Object_Id;
		}

		Text_Element.put("element_text", Coupon_Cell_Data.get("coupon_name").toString());
        Text_Element.put("width", Working_Font_Size);
		// When a REDEEM button exists, the name text sits to its right.
		if(Redeem_Button_Flag){Text_Element.put("Left_Object_ID", Redeem_Button_ID);}
 		Next_Object_Id = Next_Object_Id + 1;
		this.that.Build_Text(Coupon_Display_Cells.get(Coupon_ID),Text_Element,0,Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, (Redeem_Button_Flag ? 256 : 0) | 0x28 | 0x200);
		Last_Object_Id = Next_Object_Id;
		Cell_Height += New_View_Sizes[1];

        // The coupon_description column must be present; when it is empty no description row is
        // built.
        if (Coupon_Cell_Data.get("coupon_description").toString().length() > 0)
        {
        	Text_Element.put("element_text", Coupon_Cell_Data.get("coupon_description").toString());
            Text_Element.put("width", Working_Font_Size * 0.7f);
     		Next_Object_Id = Next_Object_Id + 1;
    		this.that.Build_Text(Coupon_Display_Cells.get(Coupon_ID),Text_Element,Last_Object_Id,Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, (Redeem_Button_Flag ? 256 : 0) | 0xc | 0x200 | 0x400);
    		Last_Object_Id = Next_Object_Id;
            Cell_Height += New_View_Sizes[1];
        }

        String Second_Word;
        boolean Showing_Time_Flag = false;
        // Available coupons show "Issued:" with issued_time, and redeemed ones show "Redeemed:"
        // with redemption_time plus " ago", unless that value is "-".
        if(Redeem_Button_Flag || !Coupon_Cell_Data.get("redemption_time").toString().equals("-"))
        {
        	if(Redeem_Button_Flag) { Text_Element.put("element_text", "Issued: ");Second_Word = Coupon_Cell_Data.get("issued_time").toString();}
        	else { Text_Element.put("element_text", "Redeemed: ");Second_Word = Coupon_Cell_Data.get("redemption_time").toString() + " ago";}
 			Text_Element.put("width", Working_Font_Size * 0.8f);
     		Temp_Num = Next_Object_Id + 1;
    		this.that.Build_Text(Coupon_Display_Cells.get(Coupon_ID),Text_Element,Last_Object_Id,Temp_Num, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, (Redeem_Button_Flag ? 256 : 0) | 0xc | 0x200);
 			Text_Element.put("element_text", Second_Word);
			Text_Element.put("Left_Object_ID", Temp_Num);
     		Next_Object_Id = Temp_Num + 1;
    		this.that.Build_Text(Coupon_Display_Cells.get(Coupon_ID),Text_Element,Last_Object_Id,Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 1804);
    		Last_Object_Id = Next_Object_Id;
            Cell_Height += New_View_Sizes[1];
            Showing_Time_Flag = true;
        }
        // Available coupons show an expiry whenever end_time is non-empty; redeemed ones only when
        // no time row was built. This row's height is not added to Cell_Height, so Step4's
        // measured height covers it.
        if ((!Showing_Time_Flag || Redeem_Button_Flag) && Coupon_Cell_Data.containsKey("end_time") && Coupon_Cell_Data.get("end_time").toString().length() > 0)
        {
 			Text_Element.put("width", Working_Font_Size * 0.8f);
     		Temp_Num = Next_Object_Id + 1;
 			// The color goes into this cell's copy of the text settings, so it only affects the
 			// texts built after it in this cell.
 			Text_Element.put("color", 16711680);
			Text_Element.put("element_text", (Redeem_Button_Flag ? "(Expires In: " : "(Expired: "));
			Text_Element.put("Left_Object_ID", Redeem_Button_ID);
    		this.that.Build_Text(Coupon_Display_Cells.get(Coupon_ID),Text_Element,Last_Object_Id,Temp_Num, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, (Redeem_Button_Flag ? 256 : 0) | 0xc | 0x200);
			Text_Element.put("Left_Object_ID", Temp_Num);
 			Text_Element.put("element_text",Coupon_Cell_Data.get("end_time").toString() + (Redeem_Button_Flag ? "" : " ago")+ ")");
    		this.that.Build_Text(Coupon_Display_Cells.get(Coupon_ID),Text_Element,Last_Object_Id,Temp_Num + 1, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 1804);
        }
        Coupon_Data.get(Coupon_ID).put("height", Cell_Height);
		Paddy_Utils.Log_d(32768,"Build_Coupon_Cell()","Working_Font_Size == " + Working_Font_Size + "  New_View_Sizes[1] = " + New_View_Sizes[1] + "   Cell_Height = " + Cell_Height);
		that.Page_Array_Buttons[This_Page_Num].addView(Coupon_Display_Cells.get(Coupon_ID),Coupon_Cell_Layout);
		// Only the sign matters here, 1 for available and -1 for redeemed; Step4 replaces it with
		// the real page.
		Coupon_Data.get(Coupon_ID).put("Page_Number", (Redeem_Button_Flag ? 1:-1));
		return Cell_Height;
	}
	
	final Runnable Scs4=new Runnable(){public void run(){Show_Coupon_Step4();}};
	/**
	 * The first pass swaps each estimated "height" for the measured cell height when layout has
	 * run, i.e. getHeight is above zero. The second walks rows in key order, packing them into
	 * pages of at most Max_Coupon_Window_Height. Within a page each cell is placed below the
	 * previous one. Ends by showing page 1.
	 */
	@SuppressLint("NewApi") void Show_Coupon_Step4()
	{
		
		for (int Cell_Pointer : new TreeSet<Integer>(Coupon_Display_Cells.keySet()))
		{
			int Cell_Height = Coupon_Display_Cells.get(Cell_Pointer).getHeight();
			if (((Integer) Coupon_Data.get(Cell_Pointer).get("height")).intValue() != Cell_Height && Cell_Height > 0)
			{
				Coupon_Data.get(Cell_Pointer).put("height", Cell_Height);
			}
		}
		
		 int Coupon_Page_Num = 1;
		 int Last_Object_ID = 0;
		 int Current_Page_Height = 0;
		 boolean Loop_Reset_Flag = false;
		 
		 // E.g. with a window of 665 and three available cells of 300 each, the pages are 1, 1, 2:
		 // 300, then 600, then 900 > 665 opens page 2 with a running total of 300. Redeemed rows
		 // then start at -1 and count down.
		 for (int Cell_Pointer : new TreeSet<Integer>(Coupon_Data.keySet()))
		 {
			 Loop_Reset_Flag = false;
			 if (Coupon_Data.get(Cell_Pointer).containsKey("Page_Number"))
			 {
				 int Current_Coupon_Page_Num = (int) Coupon_Data.get(Cell_Pointer).get("Page_Number");
				 // Which way the page number moves when a page fills: up for available rows, down
				 // for redeemed ones.
				 int Page_Direction = (Current_Coupon_Page_Num > 0 ? 1:-1);
				 
				 // redeemed coupons are paged on negative page numbers
				 if (Coupon_Page_Num > 0 && Current_Coupon_Page_Num < 0)
				 {
					 // This switch happens at the first row in key order with a negative
					 // Page_Number, and resets the running height and the anchor for that side.
					 Coupon_Page_Num = -1;
					 Last_Object_ID = 0;
					 Current_Page_Height = 0;
				 }
				 // Rows with zero height add nothing toward filling a page.
				 int This_Page_Height = (int) Coupon_Data.get(Cell_Pointer).get("height");
				 if (This_Page_Height > 0)
				 {
					 if((Current_Page_Height + This_Page_Height) > Max_Coupon_Window_Height )
					 {
						 Current_Page_Height = 0;
						 Coupon_Page_Num += Page_Direction;
						 Last_Object_ID = 0;
						 Loop_Reset_Flag = true;
					 }
					 Current_Page_Height+= This_Page_Height;
				 }
				 // A cell that opens a new page has its BELOW rule removed so it sits at the top
				 // of the area. removeRule exists only from API 17, so older versions skip the
				 // removal.
				 if (Current_Coupon_Page_Num != Coupon_Page_Num)
				 {
					 Coupon_Data.get(Cell_Pointer).put("Page_Number", Coupon_Page_Num);
					 if (Loop_Reset_Flag)
					 {
						 RelativeLayout.LayoutParams back_test = (RelativeLayout.LayoutParams) Coupon_Display_Cells.get(Cell_Pointer).getLayoutParams();
						 if (Build.VERSION.SDK_INT >= 17)
						 {
							 back_test.removeRule(RelativeLayout.BELOW);
						 }
						 Coupon_Display_Cells.get(Cell_Pointer).setLayoutParams(back_test);
					 }
				 }
				 // Last_Object_ID is 0 for the first cell of each page; later cells are placed
				 // below the previous cell.
				 if (Last_Object_ID > 0)
				{
					RelativeLayout.LayoutParams back_test = (RelativeLayout.LayoutParams) Coupon_Display_Cells.get(Cell_Pointer).getLayoutParams();
					back_test.addRule(RelativeLayout.BELOW, Last_Object_ID);
					Coupon_Display_Cells.get(Cell_Pointer).setLayoutParams(back_test);
				}
				// Records the furthest page on each side for the Next button and the page-count
				// label.
				if (Coupon_Page_Num > this.Max_Page_Num) {this.Max_Page_Num = Coupon_Page_Num;}
				if (Coupon_Page_Num < this.Min_Page_Num) {this.Min_Page_Num = Coupon_Page_Num;}
			 	Last_Object_ID = Coupon_Display_Cells.get(Cell_Pointer).getId();
			 }
		}
		Display_Coupon_Page(1);
	}
	
    /**
     * Checks run in order: View Redeemed, Next, Back, then close, cell REDEEM and popup REDEEM. A
     * Next click at the last page falls through every later check and does nothing, since its id
     * matches none of them.
     */
    View.OnClickListener Show_Type_Listener =
		new View.OnClickListener()
	    {
			public void onClick(View v)
			{
                Paddy_Utils.Log_d(32768,"Show_Type_Listener.onClick()","v = " + v.getId() + " Tag =  " + v.getTag());
                Watch_Dog.Reset(1);
				if (v.getId() == Object_ids.get("View_Redeemed_Button"))
				{
					// If redeemed coupons are on screen, this returns to available page 1;
					// otherwise it goes to redeemed page -1 and relabels the button "VIEW
					// COUPONS".
					boolean Coupon_Mode_Flag = (Active_Page_Num < 0);
					((TextView)that.findViewById(Object_ids.get("View_Redeemed_Button"))).setText(Coupon_Mode_Flag ? "VIEW REDEEMED":"VIEW COUPONS");
					((TextView)that.findViewById(Object_ids.get("Top_Text"))).setText(Coupon_Mode_Flag ? "AVAILABLE COUPONS":"REDEEMED COUPONS");
					Display_Coupon_Page(Coupon_Mode_Flag ? 1:-1);
				}
				if (v.getId() ==  Object_ids.get("Next_Button"))
				{
					// Next moves away from zero: page 2 of 3 goes to 3, and -1 with Min_Page_Num
					// -2 goes to -2. Returning at once skips the later checks.
					if (Active_Page_Num > 0)
					{
						if (Active_Page_Num < Max_Page_Num)
						{
							Display_Coupon_Page(Active_Page_Num + (Active_Page_Num > 0 ? 1:-1));
							return;
						}
					}
					else
					{
						if (Active_Page_Num > Min_Page_Num)
						{
							Display_Coupon_Page(Active_Page_Num +(Active_Page_Num > 0 ? 1:-1));
							return;
						}
					}
				}
				// Back moves toward zero, e.g. 3 to 2 or -2 to -1; on page 1 or -1 it does
				// nothing.
				if (v.getId() == Object_ids.get("Back_Button") && Math.abs(Active_Page_Num) > 1)
				{
					Display_Coupon_Page(Active_Page_Num + (Active_Page_Num < 0 ? 1:-1));
				}
				else
				{
					// Closing the popup clears the selection and the popup button id, so a stale
					// REDEEM id can no longer confirm.
					if(Object_ids.containsKey("Close_Popup_Button") && v.getId() == Object_ids.get("Close_Popup_Button"))
					{
						Currently_Selected_Coupon_ID = -1;
						Popup_Redeem_Button_ID = -1;
						that.Page_Array_Tails[This_Page_Num].setVisibility(View.INVISIBLE);
					}
					// A cell's REDEEM opens the popup; otherwise a click on the popup's REDEEM
					// confirms the selected coupon.
					if (Redeem_IDs.containsKey(v.getId()))
					{
						Paddy_Utils.Log_d(32768,"Show_Type_Listener.onClick()",
												"Redeem Clicked for Coupon # " + Redeem_IDs.get(v.getId()));
						Redeem_Clicked(Redeem_IDs.get(v.getId()));
					}
					else
					{
	                    if  (Popup_Redeem_Button_ID > 0 && Popup_Redeem_Button_ID  == v.getId())
	                    {
							Paddy_Utils.Log_d(32768,"Show_Type_Listener.onClick()",
														"Redeem Confirmation Clicked for Coupon # " + Currently_Selected_Coupon_ID);
	                    	Confirm_Clicked(Currently_Selected_Coupon_ID);
	                    }
					}
				}
			}
	    };
	
		/**
		 * Sets the Back and Next buttons and their shadows for the requested page. It returns
		 * false without switching when the page is beyond Max_Page_Num or Min_Page_Num. Otherwise
		 * it shows only the cells whose Page_Number matches, updates the labels and returns true.
		 */
		boolean Display_Coupon_Page(int Page_Number)
		{
			boolean Result = false;
			if (Page_Number > 0)
			{
				// Back is hidden on the first page of each side (1 or -1), and Next on the
				// furthest page reached.
				that.findViewById(this.Object_ids.get("Back_Button")).setVisibility((Page_Number == 1 ? View.INVISIBLE:View.VISIBLE));
				that.findViewById(this.Object_ids.get("Next_Button")).setVisibility((Page_Number >= this.Max_Page_Num ? View.INVISIBLE:View.VISIBLE));
				if (this.Object_ids.containsKey("Next_Button_Shadow")){that.findViewById(this.Object_ids.get("Next_Button_Shadow")).setVisibility((Page_Number >= this.Max_Page_Num ? View.INVISIBLE:View.VISIBLE));}
				if (this.Object_ids.containsKey("Back_Button_Shadow")){that.findViewById(this.Object_ids.get("Back_Button_Shadow")).setVisibility((Page_Number == 1 ? View.INVISIBLE:View.VISIBLE));}
				if (Page_Number > this.Max_Page_Num) {return Result;}
			}	
			if (Page_Number < 0)
			{
				that.findViewById(this.Object_ids.get("Back_Button")).setVisibility((Page_Number == -1 ? View.INVISIBLE:View.VISIBLE));
				that.findViewById(this.Object_ids.get("Next_Button")).setVisibility((Page_Number <= this.Min_Page_Num ? View.INVISIBLE:View.VISIBLE));
				if (this.Object_ids.containsKey("Next_Button_Shadow")){that.findViewById(this.Object_ids.get("Next_Button_Shadow")).setVisibility((Page_Number <= this.Min_Page_Num ? View.INVISIBLE:View.VISIBLE));}
				if (this.Object_ids.containsKey("Back_Button_Shadow")){that.findViewById(this.Object_ids.get("Back_Button_Shadow")).setVisibility((Page_Number == -1 ? View.INVISIBLE:View.VISIBLE));}
				if (Page_Number < Min_Page_Num) {return Result;}
			}
			Paddy_Utils.Log_d(32768,"Display_Coupon_Page()","new Page_Number = " + Page_Number);
			// A sorted copy of the keys gives a stable order while the visibility changes.
			for (int Cell_Num : new TreeSet<Integer>(Coupon_Display_Cells.keySet()))
			{
				if (Coupon_Display_Cells.containsKey(Cell_Num))
				{
					Coupon_Display_Cells.get(Cell_Num).setVisibility(((int) Coupon_Data.get(Cell_Num).get("Page_Number")) == Page_Number ? View.VISIBLE:View.INVISIBLE);
				}
			}
			// Labels show the absolute page, e.g. -2 shows "2", the page count (Max_Page_Num or
			// |Min_Page_Num|), and the largest "##" of the group as the count.
			this.Active_Page_Num = Page_Number;
			((TextView)that.findViewById( this.Object_ids.get("Coupon_Count_Label_Text"))).setText((this.Active_Page_Num > 0 ? "Available Coupons:":"Redeemed Coupons:"));
			((TextView)that.findViewById( this.Object_ids.get("Coupon_Page_Num_Text"))).setText(Integer.valueOf(Math.abs(this.Active_Page_Num)).toString());
			((TextView)that.findViewById( this.Object_ids.get("Coupon_Page_Max_Text"))).setText( Integer.valueOf((this.Active_Page_Num > 0 ? this.Max_Page_Num:Math.abs(this.Min_Page_Num))).toString());
			((TextView)that.findViewById( this.Object_ids.get("Coupon_Count_Count_Text"))).setText( Integer.valueOf((this.Active_Page_Num > 0 ? this.Max_Coupon_Num:this.Min_Coupon_Num)).toString());
			return true;
		}
		/**
		 * Builds the confirm popup in the page's tail slot: 80% of the page size, centered, white
		 * with a black border. Ids start at 13501: X 13501, message 13502, REDEEM 13503. An inner
		 * box below REDEEM, in the page's alpha-keyboard slot, holds the name 13504, description
		 * 13505, ":" 13556, "Issued" 13557, issued time 13558 and the expiry texts 13559 to 13561.
		 */
		@SuppressLint("NewApi") boolean Redeem_Clicked(int Coupon_ID)
		{
			
		    // The container is created on first use and emptied on later clicks, so repeated
		    // popups do not stack views.
		    if (that.Page_Array_Tails[This_Page_Num]== null)
	        {
		    	that.Page_Array_Tails[This_Page_Num] = new RelativeLayout(that.Page_Array[This_Page_Num].getContext());
	        }else {that.Page_Array_Tails[This_Page_Num].removeAllViewsInLayout();}
	    	that.Page_Array_Tails[This_Page_Num].setVisibility(View.VISIBLE);

            this.Currently_Selected_Coupon_ID = Coupon_ID;
            
  		    // Border drawable for the popup, applied below once the view is attached.
  		    GradientDrawable PU_Gd = new GradientDrawable();
  		    PU_Gd.setCornerRadius(3);
  		    PU_Gd.setColor(Color.WHITE);
  		    PU_Gd.setStroke(2, Color.BLACK);
		    
		    that.Page_Array_Tails[This_Page_Num].setBackgroundColor(Color.WHITE);
		    int New_Layout_W = that.Page_Array[This_Page_Num].getWidth();
		    int New_Layout_H = that.Page_Array[This_Page_Num].getHeight();

		    // Sized from the page's current size, e.g. a 1000x800 page gives an 800x640 popup.
		    RelativeLayout.LayoutParams Popup_Layout = new RelativeLayout.LayoutParams((int) (New_Layout_W * 0.8), (int) (New_Layout_H * 0.8));
			Popup_Layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			Popup_Layout.addRule(RelativeLayout.CENTER_VERTICAL);
            // Removed and re-added so it is attached once, with the new params, and sits above the
            // list.
            that.Base_Layout.removeView(that.Page_Array_Tails[This_Page_Num]);
            that.Base_Layout.addView(that.Page_Array_Tails[This_Page_Num], Popup_Layout);
            that.Page_Array_Tails[This_Page_Num].bringToFront();


            // setBackground exists only from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16)
            {
                that.Page_Array_Tails[This_Page_Num].setBackgroundDrawable(PU_Gd);
    		}
           	else
            {
                that.Page_Array_Tails[This_Page_Num].setBackground(PU_Gd);
            }
            int Next_Object_Id = 13001 + 500;
            int Last_Object_Id;

    		float[] New_View_Sizes = {0, 0, 0};

    		ConcurrentHashMap<String, Object> Text_Element = that.Main_Page_Settings._Element_Data.get("coupon_display_text");
    		ConcurrentHashMap<String, Object> Button_Element = that.Main_Page_Settings._Element_Data.get("coupon_display_button");
    		ConcurrentHashMap<String, Object> Button_Gen_Element = new ConcurrentHashMap<String, Object>();
    		ConcurrentHashMap<String, Object> Text_Gen_Element = new ConcurrentHashMap<String, Object> ();
            for (String Key : Button_Element.keySet())
            {
            	Button_Gen_Element.put(Key, Button_Element.get(Key));
            }
            for (String Key : Text_Element.keySet())
            {
            	Text_Gen_Element.put(Key, Text_Element.get(Key));
            }

 	 		Button_Gen_Element.put("element_text","X");
 	 		Button_Gen_Element.put("width", 5);
 		    that.Build_Button(that.Page_Array_Tails[This_Page_Num], Button_Gen_Element,  0, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], this.Show_Type_Listener, 59, New_View_Sizes);
 			Object_ids.put("Close_Popup_Button", Next_Object_Id);
 			Last_Object_Id = Next_Object_Id;


 	 		// The default message is used unless coupon_popup_text has a non-empty element_text,
 	 		// in which case that settings map itself goes to Build_Text. Its width replaces the
 	 		// default whenever the map has an element_text key, even an empty one.
 	 		String Top_Message = "Confirm that you want to<br>redeem this Coupon";
 	 		String Top_Message_Width = "60";
 	 	    boolean coupon_popup_text_flag = false;
 	 		if (that.Main_Page_Settings._Element_Data.containsKey("coupon_popup_text") &&
 	 				  that.Main_Page_Settings._Element_Data.get("coupon_popup_text").containsKey("element_text"))
 	 		{
 	 			if  (that.Main_Page_Settings._Element_Data.get("coupon_popup_text").get("element_text").toString().length() > 0)
 	 			{
 	 				if (!that.Main_Page_Settings._Element_Data.get("coupon_popup_text").get("element_text").toString().equals(Top_Message))
 	 				{
 	 					Top_Message = that.Main_Page_Settings._Element_Data.get("coupon_popup_text").get("element_text").toString();
 	 				}
 	 				coupon_popup_text_flag = true;
 	 			}
 	 			Top_Message_Width = that.Main_Page_Settings._Element_Data.get("coupon_popup_text").get("width").toString();
 	 		}
			Text_Gen_Element.put("element_text", Top_Message);
	        Text_Gen_Element.put("width", Top_Message_Width);
	        Next_Object_Id = Last_Object_Id + 1;
	 		this.that.Build_Text(that.Page_Array_Tails[This_Page_Num],(coupon_popup_text_flag ? that.Main_Page_Settings._Element_Data.get("coupon_popup_text") :Text_Gen_Element),  Last_Object_Id, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes,
	 				1056);
	 		Last_Object_Id = Next_Object_Id;
	 		Object_ids.put("Popup_Top_Text", Last_Object_Id);
			// Working_Font_Size now comes from the popup builds, first the message, then REDEEM at
			// 757; the box texts below scale from the latter.
			Working_Font_Size = New_View_Sizes[2];

	        Button_Gen_Element.put("element_text","REDEEM");
	        Button_Gen_Element.put("width", 22);
	        Next_Object_Id++;
		    that.Build_Button(that.Page_Array_Tails[This_Page_Num], Button_Gen_Element, Last_Object_Id, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], this.Show_Type_Listener, 35, New_View_Sizes);
 			// Stored so the listener can tell the confirm click from other buttons.
 			this.Popup_Redeem_Button_ID = Next_Object_Id;
 			Last_Object_Id = Next_Object_Id;
	 		int Local_Redeem_Button_ID = Last_Object_Id;
 			Working_Font_Size = New_View_Sizes[2];
 			
		    if (that.Page_Array_Alpha_Keyboards[This_Page_Num]== null)
	        {
		    	that.Page_Array_Alpha_Keyboards[This_Page_Num]= new RelativeLayout(that.Page_Array_Tails[This_Page_Num].getContext());
	        }
		    else {that.Page_Array_Alpha_Keyboards[This_Page_Num].removeAllViewsInLayout();}
            RelativeLayout.LayoutParams Coupon_Box = new RelativeLayout.LayoutParams((int) (New_Layout_W * 0.6), RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The box sits below the popup REDEEM button, 60% of the page width, with a top margin
            // of 5% of the page height.
            Coupon_Box.addRule(RelativeLayout.BELOW, Local_Redeem_Button_ID);
            Coupon_Box.addRule(RelativeLayout.CENTER_HORIZONTAL);
            Coupon_Box.topMargin = (int) (New_Layout_H * 0.05f);
            that.Page_Array_Tails[This_Page_Num].removeView(that.Page_Array_Alpha_Keyboards[This_Page_Num]);
            that.Page_Array_Tails[This_Page_Num].addView(that.Page_Array_Alpha_Keyboards[This_Page_Num], Coupon_Box);
            that.Page_Array_Alpha_Keyboards[This_Page_Num].setBackgroundColor(Color.LTGRAY);
        	GradientDrawable PU_Gd2 = new GradientDrawable();
      		PU_Gd2.setCornerRadius(3);
      		PU_Gd2.setColor(Color.WHITE);
      		PU_Gd2.setStroke(2, Color.BLACK);
            
            if (Build.VERSION.SDK_INT < 16)
            {
                that.Page_Array_Alpha_Keyboards[This_Page_Num].setBackgroundDrawable(PU_Gd2);
    		}
           	else
            {
                that.Page_Array_Alpha_Keyboards[This_Page_Num].setBackground(PU_Gd2);
            }

            // Name and description come from the selected row; their width settings are fractions
            // of the font size from the REDEEM build.
            Text_Gen_Element.put("element_text", Coupon_Data.get((int) Coupon_ID).get("coupon_name"));
            Text_Gen_Element.put("width", Working_Font_Size);
            Next_Object_Id++;
        	this.that.Build_Text(that.Page_Array_Alpha_Keyboards[This_Page_Num],Text_Gen_Element,0, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes,
        			515);
        	Last_Object_Id = Next_Object_Id;
            Text_Gen_Element.put("element_text", Coupon_Data.get((int) Coupon_ID).get("coupon_description"));
            Next_Object_Id++;
            Text_Gen_Element.put("width", Working_Font_Size* 0.7f);
        	this.that.Build_Text(that.Page_Array_Alpha_Keyboards[This_Page_Num],Text_Gen_Element, Last_Object_Id, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes, 
        			1539);
        	Last_Object_Id = Next_Object_Id;

			// Ids jump by 50 here, from 13505 to 13556 for the ":" text.
			Next_Object_Id += 50;
        	Text_Gen_Element.put("element_text",":");
        	Next_Object_Id += 1;
            Text_Gen_Element.put("width", Working_Font_Size* 0.8f);
        	this.that.Build_Text(that.Page_Array_Alpha_Keyboards[This_Page_Num],Text_Gen_Element, Last_Object_Id, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes,
        			515);
        	// The issued time sits right of ":", and "Issued" is built with ":" as its left
        	// neighbour as well.
        	int Issued_Object_Id = Next_Object_Id;
        	Text_Gen_Element.put("element_text","Issued");
        	Next_Object_Id += 1;
        	Text_Gen_Element.put("Left_Object_ID", Issued_Object_Id);
            Text_Gen_Element.put("width", Working_Font_Size* 0.8f);
        	this.that.Build_Text(that.Page_Array_Alpha_Keyboards[This_Page_Num],Text_Gen_Element, Last_Object_Id, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes,
        			2843);
        	Text_Gen_Element.put("element_text", Coupon_Data.get((int) Coupon_ID).get("issued_time") + " ago");
        	Text_Gen_Element.put("Left_Object_ID", Issued_Object_Id);
        	Next_Object_Id += 1;
        	this.that.Build_Text(that.Page_Array_Alpha_Keyboards[This_Page_Num],Text_Gen_Element, Last_Object_Id, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes,
        			1803);
        	Last_Object_Id = Next_Object_Id;
	      	// The expiry texts use Text_Element, which is the coupon_display_text settings map
	      	// itself rather than the copy.
	      	if(Coupon_Data.get((int) Coupon_ID).containsKey("end_time") && Coupon_Data.get((int) Coupon_ID).get("end_time").toString().length() > 0)
	       	{
	      		Text_Element.put("width", Working_Font_Size* 0.75f);
	       	 	Next_Object_Id += 1;
	            Text_Element.put("color", 16711680);
	       		Text_Element.put("element_text", ":");
	       		that.Build_Text(that.Page_Array_Alpha_Keyboards[This_Page_Num],Text_Element, Last_Object_Id,  Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes,
	       				516);
	       		Issued_Object_Id = Next_Object_Id;
	       	 	Next_Object_Id += 1;
	            Text_Element.put("color", 16711680);
	       		Text_Element.put("element_text","(Expires In");
	       		Text_Element.put("Left_Object_ID", Issued_Object_Id);
	       		that.Build_Text(that.Page_Array_Alpha_Keyboards[This_Page_Num],Text_Element, Last_Object_Id, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes,
	       				2844);
	       		Text_Element.put("Left_Object_ID", Next_Object_Id);
	       		Text_Element.put("element_text", " "+Coupon_Data.get((int) Coupon_ID).get("end_time").toString() + ")");
	       	 	Next_Object_Id += 1;
	       		that.Build_Text(that.Page_Array_Alpha_Keyboards[This_Page_Num],Text_Element, Last_Object_Id, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num], New_View_Sizes,
	       				1804);
	       	}
	        // The color on that shared map is set back to black after the expiry texts set theirs,
	        // so later builds from coupon_display_text do not inherit it.
	        Text_Element.put("color", Color.BLACK);
			return true;
		}
	
	/**
	 * Scans _Extra_Fields for "mobile" and "section", then submits the redemption with the row's
	 * coupon_code_guid as "coupon_code_id". A missing field leaves "" or 0, and a section value
	 * must parse as an integer. Afterwards it hides and detaches the popup, its inner box and the
	 * coupon list.
	 */
	private boolean Confirm_Clicked(int Coupon_ID)
	{
    	String Mobile_Num = "";
	 	Integer Section_ID = 0;
 	 	int found_count = 0;
 	 	for (int Field_Pointer = 0; Field_Pointer <_Extra_Fields.size(); Field_Pointer++)
 	 	{
 	 		String Working_Field_Name = _Extra_Fields.get(Field_Pointer).getName();
 	 		Paddy_Utils.Log_d(32768, "Confirm_Clicked()", "Extra_Fields: "  + Working_Field_Name + " == " + _Extra_Fields.get(Field_Pointer).getValue(), false);
 	 		if (Working_Field_Name.equals("mobile")) {Mobile_Num = _Extra_Fields.get(Field_Pointer).getValue();found_count |=1;}
 	 		if (Working_Field_Name.equals("section")) {Section_ID = Integer.valueOf(_Extra_Fields.get(Field_Pointer).getValue().toString());found_count |=2;}
 	 		// found_count bit 1 marks mobile and bit 2 marks section; e.g. [section=7, name=x,
 	 		// mobile=555] reaches 2, then 3, and the loop stops there.
 	 		if ((found_count&3) == 3) {break;}
 	 	}
 	 	List <NameValuePair> Other_Data = new ArrayList <NameValuePair> ();
 	 	Other_Data.add(new BasicNameValuePair("coupon_code_id",Coupon_Data.get((int) Coupon_ID).get("coupon_code_guid").toString()));
 	 	this.that.Main_Submitter.Submit_Enter(Mobile_Num, Section_ID, 3, Other_Data);
 	 	this.that.Page_Array_Tails[This_Page_Num].setVisibility(View.INVISIBLE);
        this.that.Page_Array_Buttons[This_Page_Num].setVisibility(View.INVISIBLE);
        this.that.Page_Array_Alpha_Keyboards[This_Page_Num].setVisibility(View.INVISIBLE);
		that.Page_Array_Tails[This_Page_Num].removeView(that.Page_Array_Alpha_Keyboards[This_Page_Num]);
	    that.Base_Layout.removeView(that.Page_Array_Buttons[This_Page_Num]);
	    that.Base_Layout.removeView(that.Page_Array_Tails[This_Page_Num]);
 	 	return true;
	}
}
