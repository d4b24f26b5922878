/*
 * Takes a kiosk entry (a mobile number, a section index and option bits), posts it to a remote
 * endpoint, records it in the local Kiosk_Submissions table and shows the reply on the message
 * page. Submit_Enter either hands off to the confirmation popup or stores the entry in
 * Active_Submit, shows a processing message, sends it through Save_To_Server and inserts the row
 * with Push_To_DB. For the JSON path the reply comes back through Submitter_Callback, whose
 * Parse_Return or Parse_Return_Error render text through Display_Return_Message and
 * Generate_Display_Message and then update the row. All layout, settings and database work goes
 * through the static activity reference that, and the reply handlers and button listeners all read
 * the shared Active_Submit.
 */
package info.cyvilia.mobile_kiosk;

import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

class Kiosk_Submitter {
/**
 * Shared activity reference for every UI, settings and database call here and in Submit_Data; the
 * constructor dereferences it, so it must be assigned before any Kiosk_Submitter is created.
 */
public static Kiosk_Main_Activity that;
    
    /**
     * Entry most recently accepted by Submit_Enter; the reply handlers and button listeners act on
     * whatever this holds when they run, so a newer Submit_Enter replaces the entry they update.
     */
    private Submit_Data Active_Submit = null;	
	/**
	 * Kept as a field because Parse_Return reads JSON_Object from this same getter after the
	 * callback fires; each non-coupon send replaces it.
	 */
	private JSON_Getter JSON_Thing = null;
	private Coupon_Handler Coupon_Poster_Thing = null;
	
    /**
     * Both outcomes refresh last_activity_time in epoch seconds before the reply is rendered.
     */
    Paddy_Callback Submitter_Callback= new Paddy_Callback() {
        @Override
        public void Go(String Ret_Str) {
        	Paddy_Utils.Log_d(16777216,"Submitter_Callback.Go()","Returned Go");
        	that.Main_App.All_Nums.put("last_activity_time",  Kiosk_Submitter.Check_Time());
			Parse_Return();
        }
        @Override
        public void Error(String Ret_Str) {
        	Paddy_Utils.Log_d(16777216,"Submitter_Callback.Error()","Returned Error");
        	that.Main_App.All_Nums.put("last_activity_time", Kiosk_Submitter.Check_Time());
        	Parse_Return_Error(Ret_Str);
        }
    };

    public ProgressBar progressBar2;   

        
    /**
     * Milliseconds since the epoch divided by 1000 and truncated to int, so 5,250 ms gives 5.
     */
    public static int Check_Time() {
	   int seconds_stamp = (int)(new Date().getTime()/1000); // TimeStamp
	   return seconds_stamp;
    }
    
	/**
	 * Looks up progressBar2 through that, so the activity's layout must already contain that view.
	 */
	Kiosk_Submitter (){ // Constructor
		Paddy_Utils.Log_d(16777216, ".Kiosk_Submitter", "Created");
    	progressBar2 = (ProgressBar) that.findViewById(R.id.progressBar2);
	}

	
	 /**
	  * Copies each pair of More_Fields into the new entry's extras before delegating; an empty
	  * list adds nothing and a null list throws. The timestamp taken here becomes the entry's
	  * stored timestamp.
	  */
	 public boolean Submit_Enter(String Mobile_Num, int Section_ID, int Option_Bits, List<NameValuePair> More_Fields){
		 int Submit_Time_Stamp = Check_Time();
		 Submit_Data New_Submit = new Submit_Data(Mobile_Num, Section_ID, Submit_Time_Stamp, Option_Bits);
		 for (int x=0;x < More_Fields.size() ; x++){
			 New_Submit.Add_Extra_Data(More_Fields.get(x).getName(), More_Fields.get(x).getValue());
		 }
		 return Submit_Enter(Mobile_Num, Section_ID, Option_Bits, New_Submit);
	 }
	 public boolean Submit_Enter(String Mobile_Num, int Section_ID, int Option_Bits){
		 int Submit_Time_Stamp = Check_Time();
		 Submit_Data New_Submit = new Submit_Data(Mobile_Num, Section_ID, Submit_Time_Stamp, Option_Bits);
		 return Submit_Enter(Mobile_Num, Section_ID, Option_Bits, New_Submit);
	 }
     
     /**
      * Returns true once the entry has been sent, stored and the message page shown; returns false
      * both when the confirmation popup takes over and when any step throws, so callers cannot
      * tell the two apart.
      */
     public boolean Submit_Enter(String Mobile_Num, int Section_ID, int Option_Bits, Submit_Data New_Submit){
		// Step_ID records how far the method got, so the debug message box in the catch block
		// names the failing stage.
		int Step_ID=0;
		 try{
	         // Separate from New_Submit's own timestamp; this value is used only for
	         // last_activity_time and the logged Unique_ID.
	         int Submit_Time_Stamp = Check_Time();
	         that.Main_App.All_Nums.put("last_activity_time",  Submit_Time_Stamp);
	         // Log-only key, e.g. section 3, mobile 5551234 and stamp 100 give "3-5551234-100".
	         String Unique_ID = Section_ID + "-" + Mobile_Num + "-" + Submit_Time_Stamp;
	         Paddy_Utils.Log_d(16777216, "Submit_Enter()", "Option_Bits = " + Option_Bits);
	         
	         // Option bit value 2 skips the confirmation check; Show_Rewards_Listener passes 2 and
	         // the entry's click listener passes 18 (16 | 2), so resubmissions never reach the
	         // popup.
	         if ((Option_Bits & 2)==0 && that.Main_Page_Settings._Section_Names.containsKey(Section_ID) && that.Confirm_Popup_Popper.Needs_Confirmation(that.Main_Page_Settings._Section_Names.get(Section_ID).toString().toLowerCase()) ) {
	        	 that.Confirm_Popup_Popper.Start_Confirm(Mobile_Num, Section_ID, Option_Bits, New_Submit);
	        	 return false;    
	         }       
	         
			 Step_ID = 112;
	         Active_Submit = New_Submit;
	         Step_ID = 114;
	         Paddy_Utils.Log_d(16777216, "Submit_Enter()", "Unique_ID = " + Unique_ID);
	         Paddy_Utils.Log_d(16777216, "Submit_Enter()", "Section_ID = " + Section_ID);
	         Step_ID = 115;
	         Paddy_Utils.Log_d(16777216, "Submit_Enter()", "isMobile = " + Paddy_Utils.isMobile(Mobile_Num));
	         Step_ID = 119;
	         
	         // The page manager adds its fields only when its page bits have bit 1 set; this must
	         // run before Save_To_Server and Push_To_DB so those fields are posted and stored.
	         if ( that.Page_Managers[Section_ID] != null && ((that.Page_Managers[Section_ID].Get_Page_Bits() & 1)==1) ) {
	        	that.Page_Managers[Section_ID].Fill_Submit_Fields(New_Submit);
	         }
	         Step_ID = 127;
	         
	         
	         // Page index 11 is the message page, the same index Generate_Display_Message draws
	         // on.
	         int Message_Page_Num = 12 -1; // message page
	         
	         that.Reset_Layout(that.Main_Page_Settings,Message_Page_Num);

	         that.Base_Layout.removeView(that.Page_Array_Buttons[Message_Page_Num]);
	   		 Step_ID = 136;
		  	 // Sending happens before the insert; on the coupon path Save_To_Server ORs 0x100 into
		  	 // Section_Bit_Mask, so the stored submission_mask and the hash Create_DB_Insert
		  	 // recomputes both include that bit.
		  	 Save_To_Server(New_Submit);
			 Step_ID = 140;
			 New_Submit.Push_To_DB();
			 
	         Step_ID = 144; 
	         if ( that.Main_Page_Settings._Section_Letters.containsKey(Section_ID)) {
	        	Step_ID = 147; 
		        // Response element key is section name, underscore, section letter, then
		        // "1_response", lowercased; name "Join" with letter "A" gives "join_a1_response".
		        String Primary_Response = that.Main_Page_Settings._Section_Names.get(Section_ID).toString().toLowerCase() + "_" + that.Main_Page_Settings._Section_Letters.get(Section_ID).toString().toLowerCase() + "1_response";
		        if (that.Main_Page_Settings._Element_Data.containsKey(Primary_Response)){
		           	Step_ID = 150;
		        	// Works on a copy so that setting element_text below does not change the
		        	// shared element settings.
		        	ConcurrentHashMap<String, Object> Special_Element_Text = new ConcurrentHashMap<String, Object>();
		        	for(String Field_Name: that.Main_Page_Settings._Element_Data.get(Primary_Response).keySet()) {
		               Special_Element_Text.put(Field_Name, that.Main_Page_Settings._Element_Data.get(Primary_Response).get(Field_Name));
		        	}
		
		        	that.Page_Array_Buttons[11].setVisibility(View.INVISIBLE);
		        	that.Show_Main(11);
		
		        	// Placeholder text until the reply arrives: "Processing", the number, then a
		        	// line holding a single dot.
		        	Special_Element_Text.put("element_text", "Processing " + Mobile_Num + "\n.");                
	
		        	that.Page_Array[Message_Page_Num].setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		 			that.Page_Array[Message_Page_Num].setGravity(Gravity.CENTER); // Centers page horizontally
		 			
		 	        that.Build_Text(that.Page_Array[Message_Page_Num],Special_Element_Text,0,11001, that.Base_Layout.getWidth(),new float[]{0, 0, 0})	;     	
		       	   	progressBar2.setVisibility(View.VISIBLE);
	    	   	    progressBar2.bringToFront();
	        	} else {
		         	Paddy_Utils.Log_d(16777216, "Submit_Enter()", "missing element Section_ID " + Section_ID + " " +  Primary_Response);
	        	}         
		
	         } else {
	         	Paddy_Utils.Log_d(16777216, "Submit_Enter()", "missing Section_ID " + Section_ID );
	          }  
	         
	   		 Step_ID = 173;   
	   	     // Runs whether or not the response element was found, so the message page is raised
	   	     // in every non-failing case.
	   	     that.Page_Array[Message_Page_Num].bringToFront();   
	         Paddy_Utils.Log_d(16777216, "Submit_Enter()", "Done");
		 } catch (Exception e){
			 // Any exception is swallowed; the message box appears only when debug bit 0x1000000
			 // is set.
			 if ((Kiosk_Main_Activity.debug_bits & 0x1000000)>0) {Message_Box.MessageBox("Submit_Enter(" + Step_ID + ") " + e.getMessage());}
			 return false;
		 }
         return true;  
     }

     /**
      * Builds the post fields through Fill_Post_Fields, which also fixes the act mask and caches
      * the hash, then picks a transport. Only entries whose mask is exactly 64 with option bit 1
      * clear go to Coupon_Handler; all others go through JSON_Getter with Submitter_Callback as
      * the reply handler.
      */
     public void Save_To_Server(Submit_Data New_Submission) {
    	 Paddy_Utils.Log_d(16777216,"Save_To_Server()","START");
         List<NameValuePair> Extra_Fields = new ArrayList<NameValuePair>();
         New_Submission.Fill_Post_Fields(Extra_Fields);
         
         Paddy_Utils.Log_d(16777216,"Save_To_Server()","Extra_Fields.size = " + Extra_Fields.size() );
         for (int xx=0;xx < Extra_Fields.size() ; xx++){
        	 Paddy_Utils.Log_d(16777216,"Save_To_Server()", xx + " " + Extra_Fields.get(xx).getName() + " " + Extra_Fields.get(xx).getValue() );
         }
         
         if (New_Submission.Section_Bit_Mask==64 && (New_Submission.Optional_Bits & 1)==0) {
      	   Coupon_Poster_Thing = new Coupon_Handler(that);
      	   
      	   Coupon_Poster_Thing.Coupon_Mobile_Lookup("http://submit-host.example/remote/submit2.asp",Extra_Fields,New_Submission);

      	   // After the coupon lookup the mask becomes 64 | 0x100 = 320, which Create_DB_Insert
      	   // later reads.
      	   New_Submission.Section_Bit_Mask =  New_Submission.Section_Bit_Mask | 0x100;
         }  else {
        	 JSON_Thing = new JSON_Getter();
        	 JSON_Thing.Get_Data("http://submit-host.example/remote/submit.asp", Extra_Fields, Submitter_Callback); 
         }
    	 Paddy_Utils.Log_d(16777216,"Save_To_Server()","END");
     }
     

	/**
	 * Shows the offline text for a failed send; a non-empty kiosk offline_message replaces the
	 * built-in text. Needs Active_Submit set, since its section picks the display element.
	 */
	private void Parse_Return_Error(String Returned_Raw){
		Paddy_Utils.Log_d(16777216, "Kiosk_Submitter.Parse_Return_Error()", Returned_Raw, true); 
		String Message_Text = "This kiosk is currently offline. <br>Your entry will be processed when <br>a wifi connection is re-established.";
		if (that.Main_Page_Settings._Kiosk_Data.containsKey("offline_message") && !that.Main_Page_Settings._Kiosk_Data.get("offline_message").toString().isEmpty()) {
			Message_Text = that.Main_Page_Settings._Kiosk_Data.get("offline_message").toString();
		} 
		String Error_Display_Element_Name = "home_main_background";
		if ( that.Main_Page_Settings._Section_Letters.containsKey(Active_Submit.Submit_Section_ID)) {
			// Same key rule as in Submit_Enter, lowercased after joining; if the kiosk has no
			// element under that key, the check below falls back to home_main_background.
			Error_Display_Element_Name = that.Main_Page_Settings._Section_Names.get(Active_Submit.Submit_Section_ID) + "_" + that.Main_Page_Settings._Section_Letters.get(Active_Submit.Submit_Section_ID) + "1_response";
			Error_Display_Element_Name = Error_Display_Element_Name.toLowerCase();
		} else {
			Paddy_Utils.Log_d(16777216,"Parse_Return_Error()","Active_Submit.Submit_Section_ID = " + Active_Submit.Submit_Section_ID);
		}
		if (!that.Main_Page_Settings._Element_Data.containsKey(Error_Display_Element_Name)) {
			Error_Display_Element_Name = "home_main_background";
		}
		Paddy_Utils.Log_d(16777216,"Parse_Return_Error()","Error_Display_Element_Name " + Error_Display_Element_Name);
		// Bits 11 (1 | 2 | 8) clear the element's text, put the message in its place, skip the
		// share and rewards buttons, show the home button and set width 95.
		Generate_Display_Message(that.Main_Page_Settings._Element_Data.get(Error_Display_Element_Name), 0, 11, new String[]{Message_Text});	
	}
	
	/**
	 * Turns the JSON reply into a map, derives display bits from it (8 for status "error", 4 for
	 * rewards "true", 32 for a non-empty msg) and renders through one of two paths. With msgid,
	 * the id selects a configured return message; e.g. {"msgid":"ok","msg":"7","rewards":"true"}
	 * gives Message_Num 7 and bits 36, so "<msg>" and "#" both become 7 and a rewards button can
	 * appear.
	 */
	private void Parse_Return() {
		ConcurrentHashMap<String, Object> Return_Data = Json_To_List(JSON_Thing.JSON_Object);
		for(String Field_Name: Return_Data.keySet()) {
			Paddy_Utils.Log_d(16777216,"Parse_Return()","Field_Name: " + Field_Name + " Value: " + Return_Data.get(Field_Name));
		}
		// "Error" is shown when the reply has neither msgid nor msg; Next_Coupon_Text stays empty
		// without nextcoupon.
		String Message_Text = "Error", Next_Coupon_Text = "";
  	    int Message_Num =0,Extra_Display_Bits=0;
		
  	    if (Return_Data.containsKey("status") && Return_Data.get("status").toString().equals("error")) {
  	    	Extra_Display_Bits = Extra_Display_Bits | 8;
  	    }
  	    
  	    if (Return_Data.containsKey("rewards") && Return_Data.get("rewards").toString().equals("true")) {
  	    	Extra_Display_Bits = Extra_Display_Bits | 4;
  	    }
		
  	    if (Return_Data.containsKey("nextcoupon")) {
  	    	Next_Coupon_Text = Return_Data.get("nextcoupon").toString();
  	    }
  	    
  	    if (Return_Data.containsKey("msgid")) {
  	    	String Message_ID = Return_Data.get("msgid").toString();
  	    	Active_Submit.Return_Message = Message_ID;
  	    	String Msg_Text = "";
  	    	
  	    	if (Return_Data.containsKey("msg")) {
  	    		// Only an all-digit msg sets Message_Num, which fills "#" placeholders; other text
  	    		// leaves it 0 but still sets bit 32.
  	    		if (Return_Data.get("msg").toString().matches("^\\d+$")) {
  	    			Message_Num = Integer.valueOf(Return_Data.get("msg").toString());
  	    		}
  	    		if (Return_Data.get("msg").toString().length()>0) {
  	    			Msg_Text = Return_Data.get("msg").toString();
  	    			Extra_Display_Bits = Extra_Display_Bits | 32;
  	    		}
  	    	}
  	    	if (Return_Data.containsKey("nextcoupon")) {
  	    		
  	    	}
  	    	Active_Submit.Return_Message_Num = Message_Num;
			Display_Return_Message(Message_ID, Message_Num, Extra_Display_Bits, new String[]{Msg_Text,Next_Coupon_Text});
  	        // The row update runs after the display so Return_Message, set from msgid above, is
  	        // saved with it.
  	        Active_Submit.Update_DB();
  	    } else {
  	    	// Without msgid, the raw msg is both the displayed text and the stored Return_Message.
  	    	if (Return_Data.containsKey("msg")) {
  	    		Message_Text = Return_Data.get("msg").toString();
  	    		Active_Submit.Return_Message = Message_Text;
  	    	}
  	    	
  	    	String Error_Display_Element_Name = "home_main_background";
  	    	// A kiosk-wide home_generated_text element takes precedence over the per-section
  	    	// response element.
  	    	if (that.Main_Page_Settings._Element_Data.containsKey("home_generated_text")) {  // Allows kiosk level override
  	    		Error_Display_Element_Name = "home_generated_text";
  	    	} else if ( that.Main_Page_Settings._Section_Letters.containsKey(Active_Submit.Submit_Section_ID)) {
  	    		Error_Display_Element_Name = that.Main_Page_Settings._Section_Names.get(Active_Submit.Submit_Section_ID) + "_" + that.Main_Page_Settings._Section_Letters.get(Active_Submit.Submit_Section_ID) + "1_response";
  	    		Error_Display_Element_Name = Error_Display_Element_Name.toLowerCase();
  	    	} 
        	Paddy_Utils.Log_d(16777216, "Parse_Return()", "Error_Display_Element_Name = " + Error_Display_Element_Name);
  	    	if (that.Main_Page_Settings._Element_Data.containsKey(Error_Display_Element_Name)) {
  	    		// Bits 3 clear the text and append the message; bit 8 is passed on only for status
  	    		// "error", e.g. {"status":"error","msg":"Bad number"} gives bits 11, width 95 and
  	    		// only the home button.
  	    		Generate_Display_Message(that.Main_Page_Settings._Element_Data.get(Error_Display_Element_Name), 0, 3 | (Extra_Display_Bits & 8), new String[]{Message_Text,Next_Coupon_Text});	
  	    	} else { // Just to clean up
  	    		Generate_Display_Message(that.Main_Page_Settings._Element_Data.get("home_main_background"), 0, 11, new String[]{Message_Text,Next_Coupon_Text});		
  	    	}
			Active_Submit.Update_DB();
  	    }

	}
    
	/**
	 * CRC32 over the string's default-charset bytes, returned as lowercase hex without leading
	 * zeros, so a checksum of 0x0000abcd yields "abcd".
	 */
	public static String To_CRC_Hex(String CRC_Data) {
	   byte bytes[] = CRC_Data.getBytes();
	  
	   Checksum checksum = new CRC32();
	   checksum.update(bytes,0,bytes.length);
	   long Long_Checksum = checksum.getValue();
	   return Long.toHexString(Long_Checksum);
	 }
    
   /**
    * The single empty extra means "<msg>" becomes empty and "~nextcoupon~" becomes a space.
    */
   public boolean Display_Return_Message(String Short_Name, int Return_Number, int Gen_Msg_Bits){
	   return Display_Return_Message(Short_Name, Return_Number, Gen_Msg_Bits, new String[]{""});
   }
   /**
    * Two-step lookup: Short_Name maps to a full element name through _Return_Messages, and that
    * name maps to element settings in _Element_Data. Returns false if either is missing, logging
    * every known short name when the first is.
    */
   public boolean Display_Return_Message(String Short_Name, int Return_Number, int Gen_Msg_Bits, String[] Extra_MSG_Text){
	   if (!that.Main_Page_Settings._Return_Messages.containsKey(Short_Name)) {
 		   Paddy_Utils.Log_d(16777216, "Display_Return_Message()", "Missing Message: " + Short_Name + "  " + that.Main_Page_Settings._Return_Messages.size());
		   for (String Message_Name: that.Main_Page_Settings._Return_Messages.keySet()){
			   Paddy_Utils.Log_d(16777216, "Display_Return_Message()", "Message_Name = " + Message_Name);
		   }
		   return false;
	   }
	   String Full_Message_Name = that.Main_Page_Settings._Return_Messages.get(Short_Name).toString();
	   boolean Shown_Flag = false;
	   if (that.Main_Page_Settings._Element_Data.containsKey(Full_Message_Name)){
		   Generate_Display_Message(that.Main_Page_Settings._Element_Data.get(Full_Message_Name), Return_Number, Gen_Msg_Bits, Extra_MSG_Text);
		   Shown_Flag = true;
	   } else {
		   Paddy_Utils.Log_d(16777216, "Display_Return_Message()", "Missing Element: " + Full_Message_Name, true);
	   }
	   return Shown_Flag;
   }
   
   /**
    * Rebuilds page 11 from a copy of Element: edits the text by the option bits, replaces
    * placeholders, builds the text view, then adds up to three buttons (share, rewards, home).
    * Also resets the watchdog from the element's tie_settings_bits. Always returns true.
    */
   public boolean Generate_Display_Message(ConcurrentHashMap<String, Object> Element, int Return_Number, int GDM_Option_Bits, String[] Extra_Message_Text) {
       Paddy_Utils.Log_d(16777216, "Generate_Display_Message()", "Message:  " + Element.get("short_name").toString());
       
       int This_Page_Num = 12 -1;
       that.Page_Array_Buttons[This_Page_Num].setVisibility(View.INVISIBLE);
       that.Show_Main(This_Page_Num);
         
       
       // Masked bits 0xe are multiplied unshifted, so tie bits 2 give 10000 + 15000 = 25000 and
       // tie bits 6 give 10000 + 45000 = 55000.
       int Reset_Time =10000;
       int Tie_Settings_Bits=that.Get_Int(Element, "tie_settings_bits",0); 
       int Element_Bits = that.Get_Int(Element, "settings_bits",0);
       
       if ((Tie_Settings_Bits & 0xe)>0) {
    	   Reset_Time += 7500 * (Tie_Settings_Bits & 0xe);
       }                        
       Watch_Dog.Reset(1,Reset_Time);
       
       float[] New_View_Sizes = new float[]{0,0,0};
       // The text view gets id 12001 and each built button takes the next id after the last item
       // built.
       int Next_Object_Id = 12000 +1;
       int Last_Object_Id = 0;
       
       that.Reset_Layout(that.Main_Page_Settings, This_Page_Num);
       
       ConcurrentHashMap<String, Object> Special_Element_Text = new ConcurrentHashMap<String, Object>();
       for(String Field_Name: Element.keySet()) {
           Special_Element_Text.put(Field_Name, Element.get(Field_Name));
       }
       
       // Bit 1 blanks the configured text; bits 2, 32 and 0x8000 then need element_text to exist
       // in the element.
       if ((GDM_Option_Bits & 1) ==1) {
    	   Special_Element_Text.put("element_text", "");
       }
       if ((GDM_Option_Bits & 2) ==2) {
    	   if (Special_Element_Text.get("element_text").toString().length()>0) {
    		   Special_Element_Text.put("element_text", Special_Element_Text.get("element_text") + "\n");
    	   }
    	   Special_Element_Text.put("element_text", Special_Element_Text.get("element_text") + Extra_Message_Text[0]);
       } else if (( GDM_Option_Bits & 0x22 ) == 32 ) {
    	   if (Extra_Message_Text[0]==null) {Extra_Message_Text[0]="";}
    	   Special_Element_Text.put("element_text", Special_Element_Text.get("element_text").toString().replace("<msg>", Extra_Message_Text[0]));
       }
       
       // Placeholders are replaced only when the element's settings_bits include 0x8000: each "#"
       // becomes Return_Number and "~nextcoupon~" becomes the second extra, or a space if that is
       // missing or null.
       if ((Element_Bits & 0x8000)>0) {
	       if (Special_Element_Text.get("element_text").toString().contains("#")) { 
	    	   Special_Element_Text.put("element_text", Special_Element_Text.get("element_text").toString().replace("#",String.valueOf(Return_Number)));
	       }
	    	   
	       if (Special_Element_Text.get("element_text").toString().contains("~nextcoupon~")) { 
	    	   if (Extra_Message_Text.length>=2) {
	    		   if (Extra_Message_Text[1]==null) {Extra_Message_Text[1]=" ";}
	    		   Special_Element_Text.put("element_text", Special_Element_Text.get("element_text").toString().replace("~nextcoupon~",Extra_Message_Text[1]));
	    	   } else {
	    		   Special_Element_Text.put("element_text", Special_Element_Text.get("element_text").toString().replace("~nextcoupon~"," "));
	    	   }
	       }
       } else {
    	   Paddy_Utils.Log_d(16777216, "Generate_Display_Message()", "SKIP REPLACE Element_Bits = " + Element_Bits + "  masked =  " + (0x8000 & Element_Bits), true);
       }
       
       // Width 95 applies only when bits 1, 2 and 8 are all set, as with option value 11.
       if ( (GDM_Option_Bits & 0xb ) == 11){
    	   Special_Element_Text.put("width",95);
       }
       
       that.Page_Array[This_Page_Num].setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
       that.Page_Array[This_Page_Num].setGravity(Gravity.CENTER);
       
       that.Build_Text(that.Page_Array[This_Page_Num],Special_Element_Text,Last_Object_Id,Next_Object_Id,that.Page_Array_Bottom_Nums[This_Page_Num],New_View_Sizes);    
       Last_Object_Id = Next_Object_Id;
          
       // Share button: needs bit 8 clear, element bit 0x2000 clear and kiosk settings_bits bit 1
       // set. It uses Active_Submit's listener, so Active_Submit must be set.
       if ( (GDM_Option_Bits & 8) ==0  // if no button bit
     		&& ( (Element_Bits & 0x2000) == 0 ) 
     		&& ((that.Get_Int(that.Main_Page_Settings._Kiosk_Data, "settings_bits",0) & 1) ==1)) { // if no tune facebook bit

    	   
     		String Button_Name = Element.get("page_name").toString().toLowerCase() + "_facebook_button";
           if (that.Main_Page_Settings._Element_Data.containsKey(Button_Name)){
        	   Next_Object_Id = Last_Object_Id +1;
        	   that.Build_Button(that.Page_Array[This_Page_Num], that.Main_Page_Settings._Element_Data.get(Button_Name),  Last_Object_Id, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num],Active_Submit.Facebook_Btn_Listener,3,New_View_Sizes);
        	   Last_Object_Id = Next_Object_Id;
      	   } else {
      		   Paddy_Utils.Log_d(16777216, "Generate_Display_Message()", "Facebook Element Missing 1:  " + Button_Name, true);
      	   }
       } else {
    	   Paddy_Utils.Log_d(16777216, "Generate_Display_Message()", "facebook button not shown : (GDM_Option_Bits & 8) = "+(GDM_Option_Bits & 8) 
    			   																+ " (Element_Bits & 8192) = " + (Element_Bits & 0x2000) 
    			   																+ " "+    (that.Get_Int(that.Main_Page_Settings._Kiosk_Data, "settings_bits",0) & 1)
    			   																+ " settings_bits = " + that.Get_Int(that.Main_Page_Settings._Kiosk_Data, "settings_bits"), true);
       }
       Paddy_Utils.Log_d(16777216, "Generate_Display_Message()", "GDM_Option_Bits = " + GDM_Option_Bits);
       // Rewards button: needs bit 8 clear and either tie bit 0x800, or tie bit 0x400 together
       // with bit 4 from a rewards "true" reply.
       if ((GDM_Option_Bits & 8)==0
         	&& ( ((Tie_Settings_Bits & 0x800)==0x800)
         	   || ( ((Tie_Settings_Bits & 0x400)==0x400) && ((GDM_Option_Bits & 4)==4) ) ) ) {
         	String Button_Name = Element.get("page_name").toString().toLowerCase() + "_rewards_button";
           if (that.Main_Page_Settings._Element_Data.containsKey(Button_Name)){
        	   Next_Object_Id = Last_Object_Id +1;
        	   that.Build_Button(that.Page_Array[This_Page_Num], that.Main_Page_Settings._Element_Data.get(Button_Name),  Last_Object_Id, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num],Show_Rewards_Listener,3,New_View_Sizes);
        	   Last_Object_Id = Next_Object_Id;
          } else {
             Paddy_Utils.Log_d( 16777216, "Generate_Display_Message()", "Element Missing 2:  " + Button_Name, true);
          }
       }   
       
       // Home button appears with tie bit 0x200 or option bit 8; as the last item it does not
       // advance Last_Object_Id.
       if ((Tie_Settings_Bits & 0x200)>0 || (GDM_Option_Bits & 8)==8) { // Show Button
        	String Button_Name = Element.get("page_name").toString().toLowerCase() + "_home_button";
           if (that.Main_Page_Settings._Element_Data.containsKey(Button_Name)){
        	   Next_Object_Id = Last_Object_Id +1;
        	   that.Build_Button(that.Page_Array[This_Page_Num], that.Main_Page_Settings._Element_Data.get(Button_Name),  Last_Object_Id, Next_Object_Id, that.Page_Array_Bottom_Nums[This_Page_Num],that.Show_Home_Listener,3,New_View_Sizes);
        	   
          } else {
        	   Paddy_Utils.Log_d( 16777216, "Generate_Display_Message()", "Element Missing 3:  " + Button_Name, true);
          }
       }  
        return true;
   }  

   /**
    * Recursively copies a JSONObject into a map: nested objects become nested maps, Integer values
    * stay Integer, and every other value is stored as its toString (so true becomes "true"). Null
    * input yields an empty map, and a key whose read throws is logged and left out.
    */
   public static ConcurrentHashMap<String, Object> Json_To_List(JSONObject Element_Data) {
        ConcurrentHashMap<String, Object> Property_Data = new ConcurrentHashMap<String, Object>();
   
        if (Element_Data !=null ) {
     	   JSONArray Element_Names = Element_Data.names();
     	   for (int x=0;x < Element_Names.length() ; x++){
     		   String Element_Name = Element_Names.optString(x);
     		   try{
            	   if (Element_Data.get(Element_Name).getClass().equals(JSONObject.class)) {
                       Property_Data.put(Element_Name,Json_To_List(Element_Data.getJSONObject(Element_Name)));
                   } else  if (Element_Data.get(Element_Name).getClass().equals(Integer.class)) {
                       Property_Data.put(Element_Name,Integer.valueOf(Element_Data.get(Element_Name).toString()));     
	               } else {
	                   Property_Data.put(Element_Name,Element_Data.get(Element_Name).toString());     
	               }
               } catch (Exception Ex) {
                  Paddy_Utils.Log_d( 16777216,"Json_To_List()","Exception: " + Ex.getMessage(), true);
               }
     	   }
           
        }
       return Property_Data; 
   }

   /**
    * One entry: its number, section, timestamp, option bits, extra post pairs, cached hash and
    * local row id. It is an inner class so its listener can call the outer Submit_Enter.
    */
   public class Submit_Data {
     /**
      * An empty Calculated_HASH means the hash has not been computed yet.
      */
     public String Mobile_Num, Calculated_HASH = "", Return_Message;
     public int Submit_Section_ID, Submit_Time_Stamp, Section_Bit_Mask = 0, Return_Message_Bits = 0, Return_Message_Num;
     private List<NameValuePair> Other_Data = new ArrayList<NameValuePair>();
     public int Optional_Bits = 0;
     /**
      * Stays -1 until Push_To_DB reads the inserted rowid or get_Current_DB_ID finds the row.
      */
     private int Current_DB_ID = -1;
     
     /**
      * Resubmits Active_Submit's number and section, not this object's, with options 18: bit 2
      * skips confirmation and bit 16 makes Fill_Post_Fields add 8 to the act mask.
      */
     public View.OnClickListener Facebook_Btn_Listener = new View.OnClickListener() {
         public void onClick (View X)  {
             Paddy_Utils.Log_d( 16777216,"Facebook_Btn_Listener.Go()","Facebook Button Clicked");
             Submit_Enter(Active_Submit.Mobile_Num, Active_Submit.Submit_Section_ID, 18);
         }
     };
     
     /**
      * Section_Bit_Mask comes from the page bits of the lowercased page id when the section index
      * is inside Page_Ids, otherwise 0. byteValue keeps only the low 8 bits, so 0x140 becomes 64.
      */
     Submit_Data(String Mobile_Number, int Section_Id, int Time_Stamp, int Option_Bits, List<NameValuePair> Extra_Data){
        Mobile_Num = Mobile_Number;
        Submit_Section_ID = Section_Id;
        Submit_Time_Stamp = Time_Stamp;
        Optional_Bits = Option_Bits;
        if ((that.Page_Ids.length > Submit_Section_ID) && (that.Main_Page_Settings._Page_Bits.containsKey(that.Page_Ids[Submit_Section_ID].toLowerCase()))) {
            Section_Bit_Mask = that.Main_Page_Settings._Page_Bits.get(that.Page_Ids[Submit_Section_ID].toLowerCase()).byteValue();
        } 
        for(NameValuePair X: Extra_Data) { // Fill otherdata
        	Other_Data.add(new BasicNameValuePair(X.getName(),X.getValue()));
        }
     }
     Submit_Data(String Mobile_Number, int Section_Id, int Time_Stamp){
        this(Mobile_Number, Section_Id, Time_Stamp, 0, new ArrayList<NameValuePair>());
     }
     Submit_Data(String Mobile_Number, int Section_Id, int Time_Stamp, int Option_Bits){
         this(Mobile_Number, Section_Id, Time_Stamp, Option_Bits, new ArrayList<NameValuePair>());
     }
     
     public boolean Add_Extra_Data(BasicNameValuePair Basic_Pair) {
         // Stores the value's string form as a new pair.
         return Other_Data.add(new BasicNameValuePair(Basic_Pair.getName(), Basic_Pair.getValue().toString()));      
     }
     public boolean Add_Extra_Data(String _Key, String _Value) {
         return Other_Data.add(new BasicNameValuePair(_Key, _Value) );
     }
     
     /**
      * Appends the fixed fields (mobile, tablet and kiosk ids, section, options, timestamp, act
      * mask, hash) and then every extra pair. The kiosk data must hold "guid". Option bit 16
      * permanently ORs 8 into this entry's mask before act is written.
      */
     public boolean Fill_Post_Fields(List<NameValuePair> Post_List) {
    	 Post_List.add(new BasicNameValuePair( "mobile", Mobile_Num));
    	 Post_List.add(new BasicNameValuePair("tuid", that.Tablet_Guid));
    	 Post_List.add(new BasicNameValuePair("kuid", that.Main_Page_Settings._Kiosk_Data.get("guid").toString() ));

    	 Post_List.add(new BasicNameValuePair("section",String.valueOf(Submit_Section_ID)));
    	 Post_List.add(new BasicNameValuePair("options",String.valueOf(Optional_Bits)));
    	 Post_List.add(new BasicNameValuePair("tstamp",String.valueOf(Submit_Time_Stamp)));
    	 
    	 if ((Optional_Bits & 0x10)==0x10) {  // if bit set put it in the act store
    		 Section_Bit_Mask = Section_Bit_Mask  | 8;
    	 }
    	 
    	 Post_List.add(new BasicNameValuePair("act",String.valueOf(Section_Bit_Mask)));
         // The hash is computed only when none is cached, so it reflects the mask at its first
         // computation.
         if (Calculated_HASH.equals("")){
        	 Get_Hash_Code();
         }
    	 Post_List.add(new BasicNameValuePair("protect",Calculated_HASH));
    	 
    	 for(NameValuePair X: Other_Data) { // extra data
    		 Post_List.add(new BasicNameValuePair(X.getName(),X.getValue()));
    	 }
    	 return true;
     }
     
     /**
      * Hashes "mobile_mask_stamp", e.g. "5551234_64_100", and caches the result in
      * Calculated_HASH.
      */
     public String Get_Hash_Code(){
        String Hash_Data = Mobile_Num;
        Hash_Data += "_" + String.valueOf(Section_Bit_Mask);
        String Hash_Code = To_CRC_Hex(Hash_Data + "_" + String.valueOf(Submit_Time_Stamp));
        
        Calculated_HASH = Hash_Code;
        return Hash_Code;        
     }
     
     /**
      * Builds one INSERT with processing_bits 0 and the optional field columns chosen by the mask.
      * It always recomputes the hash from the current mask, replacing the cached one.
      */
     public String Create_DB_Insert() {
        String Insert_Fields_SQL = "INSERT INTO Kiosk_Submissions (" ;
        String Insert_Values_SQL = ") VALUES (" ;

        // quotes are doubled so values cannot break out of the SQL string literals
        Insert_Fields_SQL +=  "mobile" ;
        Insert_Values_SQL += "'" + String.valueOf(Mobile_Num).replace("'", "''") + "'" ;

        Insert_Fields_SQL +=  ", kiosk_guid" ;
        Insert_Values_SQL += ", '" +  that.Main_Page_Settings._Kiosk_Data.get("guid").toString().replace("'", "''") + "'" ;

        Insert_Fields_SQL +=  ", submission_mask" ;
        Insert_Values_SQL += ", " + String.valueOf(Section_Bit_Mask) ;
 
        Insert_Fields_SQL +=  ", entry_time" ;
        Insert_Values_SQL += ", '" + String.valueOf(Submit_Time_Stamp) + "'" ;
        
        Insert_Fields_SQL +=  ", processing_bits" ;
        Insert_Values_SQL += ", " + 0 ;
        
        // Mask 64 takes the coupon branch and copies only the first coupon_code_id into field_2;
        // mask 320, as set by Save_To_Server, gives 320 here and takes the field branch.
        if ((Section_Bit_Mask & 320)==64){ // Card 0x40  Both 0x140
        	for(NameValuePair X: Other_Data) {
			   if (X.getName().equals("coupon_code_id")) {
				  Insert_Fields_SQL +=  ", field_2" ;
				  Insert_Values_SQL += ", '" + String.valueOf(X.getValue()).replace("'", "''") + "'" ;
				  break;
			   }
        	}
        }else{ 
	        for(NameValuePair X: Other_Data) {
	           // Only six-character names such as "field3" qualify; the sixth character must parse
	           // as a digit, otherwise the NumberFormatException reaches Push_To_DB's catch. Only
	           // 2 to 4 become columns, so "field3" maps to field_3 and "field5" is skipped.
	           if (X.getName().startsWith("field") && X.getName().length()==6){
	              Integer Field_ID = Integer.valueOf((X.getName().substring(5,6)));
	              if (Field_ID>=2 && Field_ID<=4) {
	                 Insert_Fields_SQL +=  ", field_" + Field_ID.toString() ;
	                 Insert_Values_SQL += ", '" + String.valueOf(X.getValue()).replace("'", "''") + "'" ;
	              }
	           }
	        }
        }

        String Hash_Code = Get_Hash_Code();
        Insert_Fields_SQL += ", Hash_Code";
        Insert_Values_SQL += ", '" + Hash_Code + "'" ;
        
        return  Insert_Fields_SQL + Insert_Values_SQL + ")" ;
     }
     
     /**
      * Runs the insert and reads last_insert_rowid on the same Data_Manager, because SQLite
      * reports that value per connection. Returns false on any exception, leaving Current_DB_ID at
      * -1.
      */
     public boolean Push_To_DB(){
        try {
           String Insert_SQL = Create_DB_Insert();
           Data_Manager DB_Man = new Data_Manager(that);
           DB_Man.Exec(Insert_SQL);
           // Get ID
           Cursor rs = DB_Man.openSQL("SELECT last_insert_rowid()");
     		  if (rs.moveToFirst()) {
     		     Current_DB_ID = rs.getInt(0);
                 Paddy_Utils.Log_d( 16777216, "Push_To_DB()", "Current_DB_ID = " + Current_DB_ID);
     	      }
     		  rs.close();
           DB_Man.close();
        } catch (Exception Ex) {
           Paddy_Utils.Log_d(16777216, "Kiosk_Submitter.Submit_Data.Push_To_DB()","Exception: " + Ex.getMessage(), true);
           return false;
        }
        return true;
     }
    /**
     * Finds the row by entry_time and the cached hash, so it matches only after Create_DB_Insert
     * has stored that hash; with no match Current_DB_ID keeps its previous value.
     */
    public int get_Current_DB_ID() {
       String SQL_Call = "SELECT id FROM Kiosk_Submissions WHERE entry_time = '" + String.valueOf(Submit_Time_Stamp) + "' AND Hash_Code = '" +  Calculated_HASH + "' LIMIT 1"; 
       Data_Manager DB_Man = new Data_Manager(that);
       Cursor rs = DB_Man.openSQL(SQL_Call);  
       
       
       if (!rs.moveToFirst()) {
           Paddy_Utils.Log_d(16777216, "Submit_Data.get_Current_DB_ID()", "NO data ");
       } else {
          Paddy_Utils.Log_d(16777216, "Submit_Data.get_Current_DB_ID()", "Fields: " + rs.getString(0),false);
          Current_DB_ID = rs.getInt(0);
       }
       rs.close();
        DB_Man.close();
        return Current_DB_ID;
     
    }
    /**
     * Falls back to the lookup when no row id is known, marks processing_bits and stores a cleaned
     * return message. Cleaning removes ; and quote characters, turns line breaks, other control
     * characters, double quotes and backslashes into spaces, and keeps at most 50 characters, so
     * "It's done;\nok" becomes "Its done ok".
     */
    public boolean Update_DB() {
        Paddy_Utils.Log_d(16777216,"Update_DB()","Start " + Current_DB_ID ,false);
        
        if (Current_DB_ID <= 0) {
            get_Current_DB_ID();
        }
        
        String Update_SQL = "UPDATE Kiosk_Submissions SET processing_bits = (processing_bits OR 1) ";
        if (Return_Message !=null && Return_Message.length()>0) {
            String RM = Return_Message.replace(";","").replace("\'","").replace("\n"," ")
            .replace("\b"," ").replace("\r"," ").replace("\f"," ").replace("\"", " ").replace("\\"," ");
        	if (RM.length()>50) {
        		RM = RM.substring(0, 50);
        	}
        	Update_SQL += ", Return_Message = '" + RM + "' ";
        }

        Update_SQL += "WHERE id = " + Current_DB_ID + ";" ;

        Data_Manager DB_Man = new Data_Manager(that);
        DB_Man.Exec(Update_SQL);
        DB_Man.close();
        Paddy_Utils.Log_d(16777216,"Update_DB()","Updated " + Current_DB_ID);
        return true;
    }
   }
   
   /**
    * Picks the first page whose page-bits byte is exactly 64, or else keeps Active_Submit's
    * section, and resubmits with options 2. That skips confirmation, and with bit 1 clear a mask
    * of 64 sends the entry down the coupon path. An exception on one page is logged and the scan
    * moves on to the next.
    */
   public View.OnClickListener Show_Rewards_Listener = new View.OnClickListener() {
       public void onClick (View X)  {	    	   
    	   // Casts the clicked view's parent, so the button must sit inside a parent view.
    	   Paddy_Utils.Log_d( 16777216,"Show_Rewards_Listener()","getId = " + X.getId() + " Parent = " + ((View) X.getParent()).getId());
           int This_Section_ID = Active_Submit.Submit_Section_ID;
           
           for(int Page_Nums=0; Page_Nums < that.Page_Ids.length; Page_Nums++) {
           try {
        	   
               if (that.Page_Ids[Page_Nums] != null && that.Main_Page_Settings._Page_Bits.containsKey(that.Page_Ids[Page_Nums].toLowerCase())
                  && that.Main_Page_Settings._Page_Bits.get(that.Page_Ids[Page_Nums].toLowerCase()).byteValue()==64) {
                  This_Section_ID = Page_Nums;
                  break;
               }
           } catch (Exception Ex) {
               Paddy_Utils.Log_d( 16777216,"Show_Rewards_Listener()","Exception: "  + Page_Nums  + " "  + Ex + "  " + Ex.getMessage(), true);
           }

           }
           Submit_Enter(Active_Submit.Mobile_Num, This_Section_ID, 2);
       }       
    };
}
