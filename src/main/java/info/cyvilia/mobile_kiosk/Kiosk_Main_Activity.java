package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class Kiosk_Main_Activity extends Activity {

	public static final String CYVILIA_VERSION_NUM="2.007";
	public static final String CYVILIA_VERSION_GUID="4A8B01DE-2729-41E5-93CF-59E4BABC7FA5";
	public static final String CYVILIA_VERSION_MSG="info.cyvilia.mobile_kiosk.Version_Num";
	public static final String CYVILIA_URL="http://vendor.example/";
	public static final String CYVILIA_BASE_URL="http://~base~.vendor.example/";

  public static final String CYVILIA_TABLET_GUID="info.cyvilia.mobile_kiosk.Tablet_Guid";
  public static final String CYVILIA_CURRENT_MAC="info.cyvilia.mobile_kiosk.Current_MAC";
  public static final String CYVILIA_CURRENT_PENDING="info.cyvilia.mobile_kiosk.C_Pending";

	public static final String PREFS_NAME = "Paddy_Pin";
	public static int debug_bits = 0;

	  public Mobile_Kiosk_App Main_App;

  public Data_Manager SQL_Conn;

	int Button_Count=0;
	public int Page_Settings_Changes_Count=0;

	public String Tablet_Guid="";

	public int Status_Bits=0;

	public int Action_Bits=0;

	public double Tablet_Version_Num=0,Tablet_Version_Last_Num=-1;

  public String Active_Mobile="";
  public int Active_Page_Id=-1;
  public int Active_Display_TimeStamp;
  public int Active_Display_Bits=0;

  public RelativeLayout Base_Layout;
  public Reg_Handler Reg_Handle;
  public Button Register_Button;
  public Page_Settings Main_Page_Settings;
  public String[] Page_Ids;

  private int Main_Max_Height;
  private int Main_Working_Width;

  public Kiosk_Main_Activity that=this;
  public RelativeLayout[] Input_Layouts =new RelativeLayout[12];
  public ConcurrentHashMap<Integer, Inputs_Field_Data> Extra_Input_View =new ConcurrentHashMap<Integer, Inputs_Field_Data>();
  public boolean Loaded_Flag =false;
  public boolean Page_Init_Flag =false;
  private Paddy_Timer Layout_Timer,Layout_Menu_Timer,Paddy_Cleanup_Timer;
  private Paddy_Timer_Go Layout_Callback,Menu_Layout_Callback,Game_Loop_Callback;
  public Resync_Data Resync_Data_Thing;
  public SlideShow_Manager Main_SlideShow;
  public Paddy_Wifi_Monitor Wifi_Watcher;

  public Kiosk_Submitter Main_Submitter;

  public Confirm_Popup Confirm_Popup_Popper=new Confirm_Popup(this);
 String Mobile_Word="Mobile";
 Font_List_Manager FML=new Font_List_Manager();

  public ImageView Main_BG_Image;
  public ImageView[] Logo_Views= new ImageView[2];

	public  enum DISPLAY_SCREEN
	{
			INIT,
			REGISTRATION,
			PIN_REQUEST,
      KIOSK_ASSIGNMENT,
      MAIN_VIEW_WAITCONNECTION,
			MAIN_VIEW_FIRST_LOAD,
			MAIN_VIEW;

		int getMask() {
			// Each screen gets its own bit, 2 raised to its position: INIT is 1, REGISTRATION 2,
			// PIN_REQUEST 4, up to MAIN_VIEW at 64. Reordering or inserting constants changes
			// every later mask.
			return (int)Math.pow(2,compareTo(INIT));
		}
		int getPosition() {
			// compareTo between constants of one enum gives the difference of their ordinals, so
			// this is the ordinal itself.
			return compareTo(INIT);
		}

	};
  public DISPLAY_SCREEN Display_Mode=DISPLAY_SCREEN.INIT;

	public class Inputs_Field_Data {
		public float Button_Font_Size;
		public int Button_Spacing;
		public int Button_Width;
		public int Highlight_Border_Width;
		public TextView Input_View;
		public int Last_Object_ID;
		public int Max_Length;
		public String Number_Page_Name;
		public int This_Object_ID;
		public int Working_Width;
		public int Left_Align_ID = 0;
		public String Tag_Name = "";
		public String Hint_Text = "";
		public GradientDrawable GDraw_Input = new GradientDrawable();

		Inputs_Field_Data() {}
	}

	 @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
	      Paddy_Utils.Log_d(8,"onConfigurationChanged() Main_Activity:","MAIN_APP Is Now:"+newConfig.orientation+"  "+newConfig.toString()+" Was:"+String.valueOf(Main_App.All_Nums.get("orientation")));

	      // Acts only when an orientation was recorded earlier and the current one differs. The
	      // first call just records it.
	      if(Main_App.All_Nums.containsKey("orientation") && Main_App.All_Nums.get("orientation")!=that.getResources().getConfiguration().orientation){

						int Loaded_Status_Bits=that.getSharedPreferences(PREFS_NAME, 0).getInt("status_bits",0);
						Paddy_Utils.Log_d(8,"onConfigurationChanged() Main_Activity:","Loaded_Status_Bits = "+Loaded_Status_Bits);

						int Static_Tablet_Tyep=0x200;
						// Status bit 0x200 in the saved preferences suppresses the rebuild on
						// rotation.
						if((Loaded_Status_Bits&Static_Tablet_Tyep)==0) {

							Page_Settings_Changes_Count--;
							Paddy_Utils.Log_d(8, "onConfigurationChanged() Main_Activity:", "Orentation_Changed_Flag = " + Reg_Handle.Orentation_Changed_Flag);
							Status_Check();
						}

					}

	      // Recorded after the comparison so the next change is measured against this orientation.
	      Main_App.All_Nums.put("orientation",that.getResources().getConfiguration().orientation);
	        }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Paddy_Utils.Log_d(8, "onCreate()", "Kiosk_Main_Activity onCreate START");
		super.onCreate(savedInstanceState);
		// The static back references are set before the layout and Main_Init, so helper classes
		// can reach the activity during start-up.
		Paddy_Utils.that = this;
		Paddy_Wifi_Monitor.that = this;
		Message_Box.that = this;
		Kiosk_Submitter.that = this;
		SlideShow_Manager.that = this;
		Resync_Data.that = this;
		Image_Manager.that = this;
		Backend_Manager.that = this;
		setContentView(R.layout.activity_kiosk_main);
		Main_App = (Mobile_Kiosk_App) getApplication();
		Register_Button = (Button) findViewById(R.id.dummy_button);
		Register_Button.setOnClickListener(Register_Listener);
		Base_Layout = (RelativeLayout) findViewById(R.id.Base_Layout);
		Clean_Non_Kiosk_Items();
		// Settings are loaded before Main_Init, which builds the screens from them.
		Paddy_Utils.Load_Settings();
		Main_Init();
		Resync_Data_Thing = new Resync_Data();
		// Keep the kiosk awake and shown over the lock screen
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Seeds the idle clock so the kiosk does not count as idle right after it starts.
		Main_App.All_Nums.put("last_activity_time", Kiosk_Submitter.Check_Time());
		Paddy_Utils.Log_d(8, "onCreate()", "Kiosk_Main_Activity onCreate END");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		Paddy_Utils.Log_d(8, "onPostCreate()", "Kiosk_Main_Activity onPostCreate START");
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		Paddy_Utils.Log_d(8, "onRestart()", "Kiosk_Main_Activity onRestart START", true);
		super.onRestart();
		// The system bars can reappear while the activity is stopped, so they are hidden again on
		// every return.
		Paddy_Utils.Hide_SystemBar(Status_Bits);
	}

	@Override
	protected void onStart() {
		Paddy_Utils.Log_d(8, "onStart()", "Kiosk_Main_Activity onStart START");
		super.onStart();
		Paddy_Utils.Hide_SystemBar(Status_Bits);
	}

	      public final int Page_Numbers=12;
        public final int Page_Multiplier=1000;
	     		public final int Page_Object_Spacing=10;
	      public TextView[] Number_Text_View =new TextView[Page_Numbers];
	      public TextView[] Number_Backspace_View =new TextView[Page_Numbers];
	      public GradientDrawable[] GD_Mobile_Input=new GradientDrawable[Page_Numbers];
        public Page_Manager []Page_Managers=new Page_Manager[Page_Numbers];
        public TextView[][]  Number_Buttons=new TextView[Page_Numbers][11+2];

	      public TextView[][] Alpha_Text_View =new TextView[Page_Numbers][];
	      public ConcurrentHashMap<Integer, Integer> Page_Pointers=new ConcurrentHashMap<Integer, Integer>();
	  public RelativeLayout[] Page_Array =new RelativeLayout[Page_Numbers];
	  public RelativeLayout[] Page_Array_Buttons =new RelativeLayout[Page_Numbers];
	  public RelativeLayout[] Page_Array_Tails =new RelativeLayout[Page_Numbers];
	  public RelativeLayout Slide_Show_Layout;
	  public RelativeLayout[] Page_Array_Alpha_Keyboards =new RelativeLayout[Page_Numbers];
	  public int Default_Page_ID=1;
	    public int[] Page_Array_Bottom_Nums =new int[Page_Numbers];

		public boolean[] Page_Array_Calculated_Flag =new boolean[Page_Numbers];

		public float[] Working_Heights=new float [Page_Numbers];



	public View.OnClickListener Register_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("Reg_Listener.onClick", "Button Pressed");

			// This reads Main_Page_Settings as it is at click time, so the menu can only be built
			// once the settings have been set.
			Build_Main_Menu(that,Main_Page_Settings);
		}
	};



	public View.OnClickListener Main_Button_Listener = new View.OnClickListener() {
		public void onClick(View arg0) {
			Paddy_Utils.Log_d(131072, "Main_Button_Listener", "Button Pressed " + arg0.getTag());
			Main_App.All_Nums.put("last_activity_time",  Kiosk_Submitter.Check_Time());
			int Tag_ID=arg0.getId();
			if(arg0.getTag()!=null ){
				Paddy_Utils.Log_d(131072, "Main_Button_Listener", "getTag NOT NULL 1000 "+Tag_ID);
				// Only ids strictly between 1000 and 1999 that have an entry in Page_Pointers act
				// as main menu buttons. Anything else is ignored, but the activity time is still
				// refreshed.
				if(Tag_ID>1000 && Tag_ID<1999){
					Paddy_Utils.Log_d(131072, "Main_Button_Listener", "Tag_ID "+Tag_ID);
					if(Page_Pointers.containsKey(Tag_ID)){
						int Page_Num=Page_Pointers.get(Tag_ID);
						Main_Button_Click(Page_Num);
						Paddy_Wifi_Monitor.List_Connections(true);
					}
				}
			}
		}
	};

	public int Main_Images_Bits=0;
  public int Main_Images_Loaded_Bits=0;
	Runnable Main_BG_Img_Runnable=new Runnable(){

		@Override
		public void run() {
      int loc=0;
      String Full_Url=null;
      try {

        int Good_Count=0;
        int Valid_Count=0;
        String[] image_names={"main_img_bg","main_top_logo_img","main_bottom_logo_img"};
        String[] image_exts={"main_image_ext","main_top_logo_ext","main_bottom_logo_ext"};
        for (int Name_Ptr=0;Name_Ptr<image_names.length;Name_Ptr++){
          if(that.Main_Page_Settings._Kiosk_Data.containsKey(image_names[Name_Ptr]) &&
							that.Main_Page_Settings._Kiosk_Data.containsKey(image_exts[Name_Ptr]) &&
							that.Main_Page_Settings._Kiosk_Data.containsKey(image_names[Name_Ptr]+"_size")) {

            // A value shorter than 36 characters counts as no image. It still counts toward
            // Good_Count so the loop can finish.
            if ( that.Main_Page_Settings._Kiosk_Data.get(image_names[Name_Ptr]).toString().length() >= 36) {
              Valid_Count++;
              // Position 0, 1 and 2 set bits 1, 2 and 4: background, top logo and bottom logo.
              Main_Images_Bits|=(int)Math.pow(2,Name_Ptr);
              String Working_Img_Guid=that.Main_Page_Settings._Kiosk_Data.get(image_names[Name_Ptr]).toString();
              String Working_Ext=(String)that.Main_Page_Settings._Kiosk_Data.get(image_exts[Name_Ptr]);
              if(Working_Img_Guid.length()==38){ // Strip the braces around a braced GUID
								Working_Img_Guid=Working_Img_Guid.substring(1,37);
							}
              if (!Working_Ext.startsWith(".")) {
								Working_Ext = "." + Working_Ext;
							}
              String File_Name = Working_Img_Guid + Working_Ext;
								int Working_Size=0;
							// The size may arrive as an Integer or as text. Text that does not
							// parse throws and is caught below, which stops this pass.
							if (that.Main_Page_Settings._Kiosk_Data.get(image_names[Name_Ptr]+"_size").getClass() == Integer.class) {
								Working_Size = (Integer) that.Main_Page_Settings._Kiosk_Data.get(image_names[Name_Ptr]+"_size");
							} else {
								Working_Size = Integer.valueOf(that.Main_Page_Settings._Kiosk_Data.get(image_names[Name_Ptr]+"_size").toString());
							}
              Full_Url = CYVILIA_URL+"images/"+File_Name;
              Image_Manager.that=that;
              boolean  Good_Image = Image_Manager.GetImage(Full_Url, File_Name, Working_Size);
              if (Good_Image) {
                Good_Count++;
                // Any image that loads sets bits 0x20 and 0x40 of the display bits.
                Active_Display_Bits |= 0x60;
              }

              Paddy_Utils.Log_d(262144, "Main_BG_Img_Runnable()", image_names[Name_Ptr] + " = " + Good_Image);
            }else{
							Good_Count++;
						}
          }else{
						Good_Count++;
					}
        }
        // Stop the thread once every image is loaded or accounted for
        if(Good_Count>=image_names.length||Good_Count==Valid_Count ) {
          Backend_Manager.Remove_Thread("Main_BG_Img_Runnable");
					Paddy_Utils.Log_d(262144, "Main_BG_Img_Runnable()", "Main_BG_Img_Runnable DONE");

				}
      } catch (Exception Ex ){
        Paddy_Utils.Log_d(262144, "Main_BG_Img_Runnable()", "BG Img Exception: "+loc+" "+Full_Url+" "+Ex, true);
      }

		}
	};


  public View.OnClickListener Show_Home_Listener =new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      Paddy_Utils.Log_d(131072, "Show_Home_Listener()", "getId = " + v.getId() + " Parent = " + ((View) v.getParent()).getId());
			Show_Main(1);
    }
  };

	public View.OnTouchListener Alpha_Touch_Listener =new View.OnTouchListener() {

		@Override
		public boolean onTouch(View X, MotionEvent event) {
			// Only ACTION_DOWN is consumed. Every other action is left to the view, so a key fires
			// once, on touch-down.
			boolean consumed=true;
			Paddy_Utils.Log_d(64, "Alpha_Touch_Listener.onTouch()", " X.getTag " + X.getTag() + " event = " + event.getAction() + "  Name: " + MotionEvent.actionToString(event.getAction()));
			if(event.getAction()==MotionEvent.ACTION_DOWN) {
				 // A fully transparent key is treated as hidden and ignores touches.
				 if (X.getAlpha() != 0.0F) {
					 Watch_Dog.Reset(1, 10000L);
					 int x_Id = X.getId();
					 if (x_Id >= 0) {

						 // Alpha key ids are offset by 24000 with the page in the thousands digit,
						 // e.g. 26005 gives (26005-24000)/1000 = 2. Ids below 23001 go negative
						 // and fall back to id/1000, e.g. 3007 gives page 3. Division truncates
						 // toward zero, so 23001 to 24999 all give page 0. The result must lie
						 // within Page_Managers (0 to 11).
						 int Page_Array_ID = (Math.abs(X.getId()) - 24000) / 1000;
						 if(Page_Array_ID<0){
						 Page_Array_ID=Math.abs(X.getId())/1000;
						 }
						 Paddy_Utils.Log_d(64, "Alpha_Touch_Listener", " Page_Array_ID " + Page_Array_ID);
						 Page_Managers[Page_Array_ID].PM_Watch_Dog_Reset();
						 Page_Managers[Page_Array_ID].Press_Button(X);
						 Main_App.All_Nums.put("last_activity_time", Kiosk_Submitter.Check_Time());
						 Base_Layout.playSoundEffect(SoundEffectConstants.CLICK);
					 }
				 }
			}else{
				consumed=false;
			}
			return consumed;
		}
	};


	public View.OnTouchListener Number_Touch_Listener =new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Paddy_Utils.Log_d(64, "Number_Touch_Listener.onTouch()", " X.getTag " + v.getTag() + " event = " + event.getAction() + "  Name: " + MotionEvent.actionToString(event.getAction()));
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				// The click handler is driven from touch-down. Returning false below still lets
				// the view's own touch handling run.
				Number_Listener.onClick(v);
				Main_App.All_Nums.put("last_activity_time",  Kiosk_Submitter.Check_Time());
				Base_Layout.playSoundEffect(SoundEffectConstants.CLICK);

			}

			return false;
		}
	};



	public View.OnClickListener Number_Listener =new View.OnClickListener() {

		@Override
		public void onClick(View X) {
			Watch_Dog.Reset(1, 10000L);
			int x_Id=X.getId();
			if(x_Id>=0){
          // Number key ids are offset by 12000, e.g. 14002 gives page 2. Ids below 11001 fall back
          // to id/1000, e.g. 5001 gives page 5. Ids from 11001 to 12999 all give page 0 through
          // truncation.
          int Page_Array_ID=(Math.abs(X.getId())-12000)/1000;
        if(Page_Array_ID<0){
          Page_Array_ID=Math.abs(X.getId())/1000;
        }

					Paddy_Utils.Log_d(64, "Number_Listener", " Page_Array_ID " + Page_Array_ID);
					// Bit 1 of Active_Display_Bits is cleared by any number press.
					if((Active_Display_Bits&1)==1) {
						Active_Display_Bits=Active_Display_Bits&~1;
					}
					// While bit 2 is set, a press only counts as activity and is not passed to the
					// page.
					if ((Active_Display_Bits & 2) == 2) {
            Main_App.All_Nums.put("last_activity_time", Kiosk_Submitter.Check_Time());

          } else {
							Page_Managers[Page_Array_ID].PM_Watch_Dog_Reset();
							Page_Managers[Page_Array_ID].Press_Button(X);

            Main_App.All_Nums.put("last_activity_time", Kiosk_Submitter.Check_Time());
        }
			}

		}
	};


	public static final String Build_Date_Display = "2019-06-18";

}
