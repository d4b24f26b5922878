/*
 * Runs a full-screen tablet kiosk: a home menu of buttons leads to numeric-keypad entry pages, and
 * their layout, colours, texts and images all come from Page_Settings data (_Kiosk_Data,
 * _Element_Data, _Page_Elements). A repeating game-loop timer made in Main_Init calls Status_Check
 * every fourth tick. Once both low Status_Bits are set and the app mode is MAIN_VIEW, Status_Check
 * loads settings from the database, resets the twelve page containers with Page_Init, starts the
 * image download thread and builds the home menu. A menu button maps through Page_Pointers to a
 * page index, and Main_Button_Click sizes that page, builds its keypad with Build_Numbers and
 * hands key presses to its Page_Manager. Listeners, the game loop and the builders share public
 * fields and bit masks such as Active_Display_Bits and Active_Page_Id, and view ids are built
 * arithmetically so that a listener can recover a page index from a clicked view's id.
 */
package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class Kiosk_Main_Activity extends Activity {

	public static final String CYVILIA_VERSION_NUM="2.007";
	public static final String CYVILIA_VERSION_GUID="4A8B01DE-2729-41E5-93CF-59E4BABC7FA5";
	/**
	 * Intent extra key under which Exit_Button passes the app's versionName to
	 * Management_Activity.
	 */
	public static final String CYVILIA_VERSION_MSG="info.cyvilia.mobile_kiosk.Version_Num";
	/**
	 * Download base for Main_BG_Img_Runnable, which appends images/ and the <guid>.<ext> file
	 * name.
	 */
	public static final String CYVILIA_URL="http://vendor.example/";
	public static final String CYVILIA_BASE_URL="http://~base~.vendor.example/";

  /**
   * Extra keys for the Management_Activity intent built in Exit_Button: the tablet GUID, the Wi-Fi
   * MAC text, and the unsynced record count as a string.
   */
  public static final String CYVILIA_TABLET_GUID="info.cyvilia.mobile_kiosk.Tablet_Guid";
  public static final String CYVILIA_CURRENT_MAC="info.cyvilia.mobile_kiosk.Current_MAC";
  public static final String CYVILIA_CURRENT_PENDING="info.cyvilia.mobile_kiosk.C_Pending";

	/**
	 * SharedPreferences file that onConfigurationChanged reads the saved status_bits value from.
	 */
	public static final String PREFS_NAME = "Paddy_Pin";
	public static int debug_bits = 0;

	  /**
	   * Application object set in onCreate; its All_Nums map holds values that outlive this
	   * activity, such as orientation and last_activity_time, and it owns the shared
	   * Status_Check_Timer.
	   */
	  public Mobile_Kiosk_App Main_App;

  public Data_Manager SQL_Conn;

	/**
	 * Counter shared with Build_Numbers, which resets it to 0 and then uses it to run from 1 to 12
	 * while creating the keypad keys.
	 */
	int Button_Count=0;
	/**
	 * Last Page_Settings.Changes_Count seen by Status_Check; when the two differ a full rebuild
	 * follows, and onConfigurationChanged decrements this value to force one.
	 */
	public int Page_Settings_Changes_Count=0;

	/**
	 * Tablet GUID text, passed to Page_Settings in Start_Loader and to Management_Activity in
	 * Exit_Button.
	 */
	public String Tablet_Guid="";

	/**
	 * Status mask; Status_Check builds or keeps the main view only while bits 1 and 2 (mask 3) are
	 * both set, and the value is also handed to the system bar helpers.
	 */
	public int Status_Bits=0;

	public int Action_Bits=0;

	public double Tablet_Version_Num=0,Tablet_Version_Last_Num=-1;

  /**
   * Text that the game loop writes back into the active input view when a temporary display
   * (Active_Display_Bits bit 1) expires; Show_Main clears it.
   */
  public String Active_Mobile="";
  /**
   * Index of the shown page: 1 is the home menu, higher values are keypad pages, and values below
   * 1 mean no page is shown; Show_Main and Build_Main_Menu set it.
   */
  public int Active_Page_Id=-1;
  /**
   * Compared with Kiosk_Submitter.Check_Time() by the game loop to end a temporary display.
   */
  public int Active_Display_TimeStamp;
  /**
   * Display flags: 1 means temporary text is showing in the input, 2 means progressBar2 is shown
   * and key presses are ignored, 32 means the background image waits to be set, and 64 means a
   * menu rebuild waits on image downloads; Show_Main clears all of them.
   */
  public int Active_Display_Bits=0;

  public RelativeLayout Base_Layout;
  public Reg_Handler Reg_Handle;
  public Button Register_Button;
  public Page_Settings Main_Page_Settings;
  /**
   * Page names indexed by the pointer byte from _Page_Elements; Build_Main_Menu rebuilds the
   * array, and the key pages use it to find their element names.
   */
  public String[] Page_Ids;

  /**
   * Usable height in pixels that a page must fit into. Get_Visible_Height lowers it whenever the
   * visible frame shrinks, and the layout timers compare measured heights against it.
   */
  private int Main_Max_Height;
  /**
   * Unshrunk reference width; Reset_Layout centres a page vertically only while that page's
   * Page_Array_Bottom_Nums entry still equals this value.
   */
  private int Main_Working_Width;

  /**
   * Self reference used inside the anonymous listeners and timers; its hashCode tags every timer
   * this instance creates.
   */
  public Kiosk_Main_Activity that=this;
  /**
   * Per-page container for the mobile input box, its backspace key and any extra input fields;
   * Build_Numbers creates each one on first use.
   */
  public RelativeLayout[] Input_Layouts =new RelativeLayout[12];
  /**
   * Input field data keyed by view id, so that a rebuilt page reuses the same Inputs_Field_Data
   * and TextView for an id. Entries are added once and are not replaced here.
   */
  public ConcurrentHashMap<Integer, Inputs_Field_Data> Extra_Input_View =new ConcurrentHashMap<Integer, Inputs_Field_Data>();
  /**
   * False means Status_Check must load settings and rebuild. A rebuild sets it true when it
   * starts, and any failing step sets it back to false.
   */
  public boolean Loaded_Flag =false;
  public boolean Page_Init_Flag =false;
  /**
   * Layout timers run the measure-and-shrink callbacks after a build; the cleanup timer is created
   * once, by the game loop.
   */
  private Paddy_Timer Layout_Timer,Layout_Menu_Timer,Paddy_Cleanup_Timer;
  private Paddy_Timer_Go Layout_Callback,Menu_Layout_Callback,Game_Loop_Callback;
  /**
   * Created in onCreate; Exit_Button reads its UnSynced_Count and onDestroy calls its finalize.
   */
  public Resync_Data Resync_Data_Thing;
  /**
   * Created by Build_Main_Menu when page_layout asks for a split screen; Page_Init clears its
   * Slide_Show_Bits bit 1 before removing the panel.
   */
  public SlideShow_Manager Main_SlideShow;
  public Paddy_Wifi_Monitor Wifi_Watcher;

  /**
   * Created by Main_Init or Status_Check; the game loop shows or hides its progressBar2.
   */
  public Kiosk_Submitter Main_Submitter;

  public Confirm_Popup Confirm_Popup_Popper=new Confirm_Popup(this);
 /**
  * Hint shown in every page's mobile input box.
  */
 String Mobile_Word="Mobile";
 Font_List_Manager FML=new Font_List_Manager();

  /**
   * Full-screen background image view, created by Place_BG_Image with id -15 and removed by
   * Page_Init or on a return to PIN_REQUEST.
   */
  public ImageView Main_BG_Image;
  /**
   * Top logo (index 0) and bottom logo (index 1) views, created once and reused across menu
   * rebuilds by Build_Img.
   */
  public ImageView[] Logo_Views= new ImageView[2];

	/**
	 * Screen states in mask order: a state's position is its ordinal distance from INIT and its
	 * mask is 2 raised to that position, so MAIN_VIEW has position 6 and mask 64.
	 */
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
			return (int)Math.pow(2,compareTo(INIT));
		}
		int getPosition() {
			return compareTo(INIT);
		}

	};
  /**
   * Screen state of this activity; Status_Check sets PIN_REQUEST when the status bits are lost,
   * while the app-wide Main_App.Main_Display_Mode decides when the main view is built.
   */
  public DISPLAY_SCREEN Display_Mode=DISPLAY_SCREEN.INIT;

	/**
	 * Sizing and view state for one input box; Build_Numbers fills it, and Build_Input_Field and
	 * Page_Manager.Add_Input_Field read it.
	 */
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
		/**
		 * Id of a view to left-align with; 0 adds no alignment rule.
		 */
		public int Left_Align_ID = 0;
		/**
		 * Suffix of the view tag, which becomes <page>_<Tag_Name>.
		 */
		public String Tag_Name = "";
		/**
		 * Hint used when the element has no element_text; an empty value falls back to the fixed
		 * Other Data hint.
		 */
		public String Hint_Text = "";
		/**
		 * Background of the input box; Build_Numbers replaces it with the page's shared drawable
		 * for the mobile field.
		 */
		public GradientDrawable GDraw_Input = new GradientDrawable();

		Inputs_Field_Data() {}
	}

	 /**
	  * Rebuilds pages after a real orientation change. The orientation stored in All_Nums is
	  * compared with the current one; unless the saved status_bits has bit 0x200 set,
	  * Page_Settings_Changes_Count is decremented so that Status_Check finds it different from
	  * Changes_Count and rebuilds. The new orientation is stored last, so the first call only
	  * records it.
	  */
	 @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
	      Paddy_Utils.Log_d(8,"onConfigurationChanged() Main_Activity:","MAIN_APP Is Now:"+newConfig.orientation+"  "+newConfig.toString()+" Was:"+String.valueOf(Main_App.All_Nums.get("orientation")));

	      if(Main_App.All_Nums.containsKey("orientation") && Main_App.All_Nums.get("orientation")!=that.getResources().getConfiguration().orientation){

						// Reads status_bits from the PREFS_NAME preferences file, with 0 when it
						// is absent.
						int Loaded_Status_Bits=that.getSharedPreferences(PREFS_NAME, 0).getInt("status_bits",0);
						Paddy_Utils.Log_d(8,"onConfigurationChanged() Main_Activity:","Loaded_Status_Bits = "+Loaded_Status_Bits);

						int Static_Tablet_Type=0x200;
						// Bit 0x200 in the saved status bits keeps the current layout through a
						// rotation.
						if((Loaded_Status_Bits&Static_Tablet_Type)==0) {

							Page_Settings_Changes_Count--;
							Paddy_Utils.Log_d(8, "onConfigurationChanged() Main_Activity:", "Orentation_Changed_Flag = " + Reg_Handle.Orentation_Changed_Flag);
							// Runs the check now rather than waiting up to four game-loop ticks.
							Status_Check();
						}

					}

	      Main_App.All_Nums.put("orientation",that.getResources().getConfiguration().orientation);
	        }

	/**
	 * Ties helper classes to this instance, loads settings, starts or reuses the shared game-loop
	 * timer through Main_Init, and sets window flags so the screen stays on over the keyguard.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Paddy_Utils.Log_d(8, "onCreate()", "Kiosk_Main_Activity onCreate START");
		super.onCreate(savedInstanceState);
		// The static that fields are pointed at this instance first, so the helper calls made
		// later in this method (Load_Settings, Check_Time, Main_Init's timers) see the current
		// activity.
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
		// The layout's dummy_button serves as the register button; a click builds the home menu.
		Register_Button = (Button) findViewById(R.id.dummy_button);
		Register_Button.setOnClickListener(Register_Listener);
		Base_Layout = (RelativeLayout) findViewById(R.id.Base_Layout);
		// Hides leftover non-page views before settings are loaded and the pages are built.
		Clean_Non_Kiosk_Items();
		Paddy_Utils.Load_Settings();
		Main_Init();
		Resync_Data_Thing = new Resync_Data();
		// Keep the kiosk awake and shown over the lock screen
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Seeds the inactivity time that every key press refreshes.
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
		// Re-hides the system bar, which Exit_Button shows before it opens the management screen.
		Paddy_Utils.Hide_SystemBar(Status_Bits);
	}

	@Override
	protected void onStart() {
		Paddy_Utils.Log_d(8, "onStart()", "Kiosk_Main_Activity onStart START");
		super.onStart();
		// Hides the system bar on every start as well as on restart and resume.
		Paddy_Utils.Hide_SystemBar(Status_Bits);
	}

	      /**
	       * Twelve page slots; index 1 is the home menu and keypad pages use the index given by
	       * Page_Ids.
	       */
	      public final int Page_Numbers=12;
        public final int Page_Multiplier=1000;
	     		public final int Page_Object_Spacing=10;
	      /**
	       * Mobile input view per page; the game loop writes Active_Mobile back into the active
	       * page's view.
	       */
	      public TextView[] Number_Text_View =new TextView[Page_Numbers];
	      public TextView[] Number_Backspace_View =new TextView[Page_Numbers];
	      public GradientDrawable[] GD_Mobile_Input=new GradientDrawable[Page_Numbers];
        /**
         * One Page_Manager per page, created by Build_Numbers on the first build and reset on
         * later ones; the key listeners forward presses to it.
         */
        public Page_Manager []Page_Managers=new Page_Manager[Page_Numbers];
        /**
         * Keypad keys per page at indices 1 to 12: keys 1-9 are digits, 10 is clear or back, 11 is
         * zero, and 12 is enter or next.
         */
        public TextView[][]  Number_Buttons=new TextView[Page_Numbers][11+2];

	      public TextView[][] Alpha_Text_View =new TextView[Page_Numbers][];
	      /**
	       * Maps a home-menu button id (page_order_id*1000 + element_order_id*10, for example
	       * 1030) to the page index that the button opens.
	       */
	      public ConcurrentHashMap<Integer, Integer> Page_Pointers=new ConcurrentHashMap<Integer, Integer>();
	  /**
	   * Per page: the top container gets id page*10000, the keypad container +1 and the tail
	   * container +2; Page_Init assigns these ids.
	   */
	  public RelativeLayout[] Page_Array =new RelativeLayout[Page_Numbers];
	  public RelativeLayout[] Page_Array_Buttons =new RelativeLayout[Page_Numbers];
	  public RelativeLayout[] Page_Array_Tails =new RelativeLayout[Page_Numbers];
	  public RelativeLayout Slide_Show_Layout;
	  public RelativeLayout[] Page_Array_Alpha_Keyboards =new RelativeLayout[Page_Numbers];
	  /**
	   * Page that the watchdog returns to and that opens after a rebuild; Build_Main_Menu sets it
	   * from primary_screen_name.
	   */
	  public int Default_Page_ID=1;
	    /**
	     * Per-page working width in pixels used to size page content. The layout callbacks shrink
	     * it until the measured page fits Main_Max_Height, and Page_Init resets it to the full
	     * working width.
	     */
	    public int[] Page_Array_Bottom_Nums =new int[Page_Numbers];

		/**
		 * True once a page's measured height has been accepted; this stops further
		 * shrink-and-rebuild timers for that page.
		 */
		public boolean[] Page_Array_Calculated_Flag =new boolean[Page_Numbers];

		/**
		 * Content height estimated by Build_Numbers, used to centre the page with a top margin.
		 */
		public float[] Working_Heights=new float [Page_Numbers];



	public View.OnClickListener Register_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("Reg_Listener.onClick", "Button Pressed");

			Build_Main_Menu(that,Main_Page_Settings);
		}
	};



	/**
	 * Home-menu button click. Only views with a tag and an id strictly between 1000 and 1999 are
	 * handled, and the id is mapped to a page through Page_Pointers; for example, id 1030
	 * registered for page 3 opens page 3.
	 */
	public View.OnClickListener Main_Button_Listener = new View.OnClickListener() {
		public void onClick(View arg0) {
			Paddy_Utils.Log_d(131072, "Main_Button_Listener", "Button Pressed " + arg0.getTag());
			Main_App.All_Nums.put("last_activity_time",  Kiosk_Submitter.Check_Time());
			int Tag_ID=arg0.getId();
			if(arg0.getTag()!=null ){
				Paddy_Utils.Log_d(131072, "Main_Button_Listener", "getTag NOT NULL 1000 "+Tag_ID);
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

	/**
	 * One bit per configured image (1 background, 2 top logo, 4 bottom logo), set by
	 * Main_BG_Img_Runnable.
	 */
	public int Main_Images_Bits=0;
  /**
   * Same bit layout, set once the image is actually shown: Place_BG_Image_SetImage sets 1, and
   * Build_Img sets 2 or 4.
   */
  public int Main_Images_Loaded_Bits=0;
	/**
	 * Downloads the background and the two logo images named in _Kiosk_Data. An image counts as
	 * configured when its name key, its ext key and its <name>_size key all exist and the name is
	 * at least 36 characters long. Each image that downloads, and each one that is not configured,
	 * adds to Good_Count; the thread is removed from Backend_Manager only when all three are
	 * counted.
	 */
	Runnable Main_BG_Img_Runnable=new Runnable(){

		@Override
		public void run() {
      int loc=0;
      String Full_Url=null;
      try {

        int Good_Count=0;
        int Valid_Count=0;
        // The arrays line up by index with the Main_Images_Bits bits: index 0 gives bit 1, index 1
        // gives 2 and index 2 gives 4.
        String[] image_names={"main_img_bg","main_top_logo_img","main_bottom_logo_img"};
        String[] image_exts={"main_image_ext","main_top_logo_ext","main_bottom_logo_ext"};
        for (int Name_Ptr=0;Name_Ptr<image_names.length;Name_Ptr++){
          if(that.Main_Page_Settings._Kiosk_Data.containsKey(image_names[Name_Ptr]) &&
							that.Main_Page_Settings._Kiosk_Data.containsKey(image_exts[Name_Ptr]) &&
							that.Main_Page_Settings._Kiosk_Data.containsKey(image_names[Name_Ptr]+"_size")) {

            // Shorter values are not treated as GUIDs, so there is nothing to download and the
            // image counts as done.
            if ( that.Main_Page_Settings._Kiosk_Data.get(image_names[Name_Ptr]).toString().length() >= 36) {
              Valid_Count++;
              Main_Images_Bits|=(int)Math.pow(2,Name_Ptr);
              String Working_Img_Guid=that.Main_Page_Settings._Kiosk_Data.get(image_names[Name_Ptr]).toString();
              String Working_Ext=(String)that.Main_Page_Settings._Kiosk_Data.get(image_exts[Name_Ptr]);
              if(Working_Img_Guid.length()==38){ // Strip the braces around a braced GUID
								Working_Img_Guid=Working_Img_Guid.substring(1,37);
							}
              // Ensures exactly one leading dot: png becomes .png, and .png stays as it is.
              if (!Working_Ext.startsWith(".")) {
								Working_Ext = "." + Working_Ext;
							}
              String File_Name = Working_Img_Guid + Working_Ext;
								int Working_Size=0;
							// The size may be stored as an Integer or as text; both become the int
							// passed to GetImage.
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
                // A successful download raises bits 32 and 64, so Status_Check sets the background
                // and then polls Main_Img_Done.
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
        if(Good_Count>=image_names.length) {
          Backend_Manager.Remove_Thread("Main_BG_Img_Runnable");
					Paddy_Utils.Log_d(262144, "Main_BG_Img_Runnable()", "Main_BG_Img_Runnable DONE");

				}
      } catch (Exception Ex ){
        // Any failure is logged with the URL, and the thread stays registered.
        Paddy_Utils.Log_d(262144, "Main_BG_Img_Runnable()", "BG Img Exception: "+loc+" "+Full_Url+" "+Ex, true);
      }

		}
	};


  public View.OnClickListener Show_Home_Listener =new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      Paddy_Utils.Log_d(131072, "Show_Home_Listener()", "getId = " + v.getId() + " Parent = " + ((View) v.getParent()).getId());
			// Shows the home menu page; Show_Main also resets the active input text and display
			// bits.
			Show_Main(1);
    }
  };

	/**
	 * Handles only ACTION_DOWN on alphabet keys and consumes it; other actions return false. A key
	 * with alpha 0 is ignored. The page comes from the id as (|id| - 24000) / 1000, so 26005 gives
	 * page 2, and ids that make this negative fall back to |id| / 1000.
	 */
	public View.OnTouchListener Alpha_Touch_Listener =new View.OnTouchListener() {

		@Override
		public boolean onTouch(View X, MotionEvent event) {
			boolean consumed=true;
			Paddy_Utils.Log_d(64, "Alpha_Touch_Listener.onTouch()", " X.getTag " + X.getTag() + " event = " + event.getAction() + "  Name: " + MotionEvent.actionToString(event.getAction()));
			if(event.getAction()==MotionEvent.ACTION_DOWN) {
				 if (X.getAlpha() != 0.0F) {
					 Watch_Dog.Reset(1, 10000L);
					 int x_Id = X.getId();
					 if (x_Id >= 0) {

						 int Page_Array_ID = (Math.abs(X.getId()) - 24000) / 1000;
						 if(Page_Array_ID<0){
						 Page_Array_ID=Math.abs(X.getId())/1000;
						 }
						 Paddy_Utils.Log_d(64, "Alpha_Touch_Listener", " Page_Array_ID " + Page_Array_ID);
						 Page_Managers[Page_Array_ID].PM_Watch_Dog_Reset();
						 Page_Managers[Page_Array_ID].Press_Button(X);
						 Main_App.All_Nums.put("last_activity_time", Kiosk_Submitter.Check_Time());
						 // Plays the click sound by hand, because the consumed touch produces no
						 // click of its own.
						 Base_Layout.playSoundEffect(SoundEffectConstants.CLICK);
					 }
				 }
			}else{
				consumed=false;
			}
			return consumed;
		}
	};


	/**
	 * On ACTION_DOWN this calls Number_Listener directly, so keys react on press rather than on
	 * release; returning false lets the view's own touch handling continue.
	 */
	public View.OnTouchListener Number_Touch_Listener =new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Paddy_Utils.Log_d(64, "Number_Touch_Listener.onTouch()", " X.getTag " + v.getTag() + " event = " + event.getAction() + "  Name: " + MotionEvent.actionToString(event.getAction()));
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				Number_Listener.onClick(v);
				Main_App.All_Nums.put("last_activity_time",  Kiosk_Submitter.Check_Time());
				Base_Layout.playSoundEffect(SoundEffectConstants.CLICK);

			}

			return false;
		}
	};



	/**
	 * Decodes the page from the key id. Keypad ids are page*1000 + 12000 + key, so 15005 gives
	 * (15005 - 12000) / 1000 = page 3, and a negative result falls back to |id| / 1000. Any press
	 * ends a temporary display (bit 1); while bit 2 is set, presses only refresh the activity time
	 * and are not passed on.
	 */
	public View.OnClickListener Number_Listener =new View.OnClickListener() {

		@Override
		public void onClick(View X) {
			Watch_Dog.Reset(1, 10000L);
			int x_Id=X.getId();
			if(x_Id>=0){
          int Page_Array_ID=(Math.abs(X.getId())-12000)/1000;
        if(Page_Array_ID<0){
          Page_Array_ID=Math.abs(X.getId())/1000;
        }

					Paddy_Utils.Log_d(64, "Number_Listener", " Page_Array_ID " + Page_Array_ID);
					if((Active_Display_Bits&1)==1) {
						Active_Display_Bits=Active_Display_Bits&~1;
					}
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


	@Override
	protected void onResume() {
		Paddy_Utils.Log_d(8, "onResume()", "Kiosk_Main_Activity onResume START", false);
		super.onResume();
		Paddy_Utils.Hide_SystemBar(this.Status_Bits);
	}
	@Override
	protected void onPause() {
		Paddy_Utils.Log_d(8, "onPause()", "Kiosk_Main_Activity onPause START", false);
		super.onPause();
	}
	@Override
	protected void onStop() {
		Paddy_Utils.Log_d(8, "onStop()", "Kiosk_Main_Activity onStop START", false);
		super.onStop();
	}
	@Override
    public void onDestroy() {
		Paddy_Utils.Log_d(8, "Paddy", "onDestroy()", false);
		try {
			// Calls finalize on the resync object directly and ignores anything it throws, so
			// super.onDestroy still runs.
			this.Resync_Data_Thing.finalize();
		} catch (Throwable e) {}
        super.onDestroy();
    }
	
	/**
	 * Keeps a single game-loop timer in Main_App.Status_Check_Timer across activity instances. The
	 * timer stores the hashCode of the activity that built it: if that is this instance, the timer
	 * restarts with StartAgain(10000); if another instance built it, the old timer is stopped with
	 * All_Done and a new one is made with callbacks bound to this activity.
	 */
	private void Main_Init() {
		boolean Start_New_Timer = false;
		if (this.Main_App.Status_Check_Timer == null) {
			Start_New_Timer = true;
			Paddy_Utils.Log_d(512, "Main_Init()", "NEW TIMER");
		}
		else if (this.Main_App.Status_Check_Timer.Starting_Hash != this.that.hashCode()) {
			this.Main_App.Status_Check_Timer.All_Done();
			this.Main_App.Status_Check_Timer = null;
			Start_New_Timer = true;
			Paddy_Utils.Log_d(512, "Main_Init()", "REPLACE TIMER");
		} else {
			Start_New_Timer = false;
			this.Main_App.Status_Check_Timer.StartAgain(10000);
		}
		
		// The submitter must exist before the loop reads its progressBar2.
		if (this.Main_Submitter == null) {
			this.Main_Submitter = new Kiosk_Submitter();
		}
		
		if (Start_New_Timer) {
			// Game-loop body, run by the timer created below; step_id records how far a tick got,
			// for the error log.
			this.Game_Loop_Callback = new Paddy_Timer_Go() {
				private int Game_Loop_Count = 0;
				private int Status_Check_Count = 0;
				private int Server_Check_Count = 0;
				
				
				public void Go() {
					int step_id = 0;
					try {
						this.Game_Loop_Count++;
						// Reg_Handler is created on the first tick rather than in onCreate.
						if (that.Reg_Handle == null) {
							that.Reg_Handle = new Reg_Handler(that);
						}
						step_id = 2;
						// Runs Status_Check on ticks 1, 5, 9 and so on, because each run schedules
						// the next one four ticks later.
						if (this.Status_Check_Count <= this.Game_Loop_Count) {
							this.Status_Check_Count = this.Game_Loop_Count + 4;
							Status_Check();
						}
						
						step_id = 5;
						// Only keypad pages (index above 1) have a temporary display and a
						// Page_Manager to tick.
						if (Active_Page_Id > 1) {
							if ((Active_Display_Bits & 1) == 1) {
								Paddy_Utils.Log_d(8, "Game Loop", "Check Display" + (Active_Display_TimeStamp + 1000) + " " +  Kiosk_Submitter.Check_Time() + " " +  ((Active_Display_TimeStamp + 1000) < Kiosk_Submitter.Check_Time()));
								// Once Check_Time has moved more than one unit past
								// Active_Display_TimeStamp, the input shows Active_Mobile again
								// and bit 1 is cleared.
								if ((Active_Display_TimeStamp + 1) < Kiosk_Submitter.Check_Time()) {
									Number_Text_View[Active_Page_Id].setText(Active_Mobile);
									Active_Display_Bits = Active_Display_Bits & ~1;
									Paddy_Utils.Log_d(8, "Game Loop", "Display Reset");
								}
							}
							if (Page_Managers[Active_Page_Id] != null) {
								// Lets the active page's manager run its time-based checks on
								// every tick.
								Page_Managers[Active_Page_Id].Time_Check();
							}
						}
						step_id = 15;
						// Bit 2 keeps the submitter's progress bar shown and in front; without it,
						// the bar is hidden if it is visible.
						if ((Active_Display_Bits & 2) == 2) {
							Main_Submitter.progressBar2.setVisibility(View.VISIBLE);
							Main_Submitter.progressBar2.bringToFront();
						} else {
							if (Main_Submitter.progressBar2.getVisibility() == View.VISIBLE) {
								Main_Submitter.progressBar2.setVisibility(View.INVISIBLE);
							}
						}
						step_id = 25;
						// Created once, on the first tick that reaches this step; the timer calls
						// Message_Box.MsgBox_Ret_Cleanup, with 2500 and 7000 passed to the
						// Paddy_Timer constructor.
						if (Paddy_Cleanup_Timer == null) {
							Paddy_Cleanup_Timer = new Paddy_Timer(that, new Paddy_Timer_Go() {
										public void Go() {
											Message_Box.MsgBox_Ret_Cleanup();
										}
									}, 2500, 7000);
							Paddy_Cleanup_Timer.Set_Tag("Paddy_Cleanup_Timer");
						}
						step_id = 35;
						if (Server_Check_Count <= Game_Loop_Count) {
							Server_Check_Count = Game_Loop_Count + 20;
						}
					} catch (Exception e ) {
						Paddy_Utils.Log_d(8, "Game Loop.go()", "Error: #" + step_id + "  " + e.toString(), true);
						
					}
				}
			};
			// The hashCode stored just below is what the next Main_Init compares with to decide
			// whether to reuse this timer.
			this.Main_App.Status_Check_Timer = new Paddy_Timer(that, "Status_Check_Timer", this.Game_Loop_Callback, 1000, 500);
			this.Main_App.Status_Check_Timer.Set_Tag("Status_Check_Timer");
			this.Main_App.Status_Check_Timer.Starting_Hash = this.that.hashCode();
		}
	}
	/**
	 * State machine run by the game loop. While loaded, losing either status bit sends the home
	 * page back to PIN_REQUEST and removes the slideshow and background; with both bits set, it
	 * watches for settings changes and finishes pending image work. When not loaded, it rebuilds
	 * in this order: Load_From_DB, Page_Init, cleanup, image thread, background, home menu,
	 * watchdog, then the default page. A failing step leaves Loaded_Flag false, so the next check
	 * retries.
	 */
	private void Status_Check() {
		int SC_pos = 0;
		try {
			if (this.Loaded_Flag) {
				SC_pos = 5;
				if ((this.that.Status_Bits & 3) != 3) {
					// Acts only on the home page or when no page is shown; a keypad page in use is
					// left alone.
					if (this.Active_Page_Id <= 1) {
						Paddy_Utils.Log_d(1, "Status_Check.Go()", "Status_Bits = " + this.that.Status_Bits);
						this.Display_Mode = DISPLAY_SCREEN.PIN_REQUEST;
						this.Loaded_Flag = false;
						SlideShow_Manager.Remove_SlideShow();
						if (this.Main_BG_Image != null) {
							this.Base_Layout.removeView(this.Main_BG_Image);
							this.Main_BG_Image = null;
						}
						// An index of -1 hides every page container.
						this.Show_Main(-1);
						Watch_Dog.Cancel(1);
					}
				}
				else {
					if (this.Loaded_Flag) {
						// In MAIN_VIEW, an active id below 1 means nothing is shown, so the flag
						// is reset to force a rebuild.
						if (this.Active_Page_Id < 1 && this.Display_Mode == DISPLAY_SCREEN.MAIN_VIEW) {
							this.Loaded_Flag = false;
							Paddy_Utils.Log_d(1, "Status_Check.Go()", "Loaded_Flag RESET|| Active_Page_Id = " + this.Active_Page_Id, true);
						}
					}
					SC_pos = 6;
					// A different Changes_Count means new settings arrived, or
					// onConfigurationChanged forced it, so the rebuild below runs.
					if (this.Page_Settings_Changes_Count != this.that.Main_Page_Settings.Changes_Count) {
						this.Page_Settings_Changes_Count = this.that.Main_Page_Settings.Changes_Count;
						this.Loaded_Flag = false;
					}
					SC_pos = 7;
					if (this.Loaded_Flag) {
						// Bit 32 comes from the image thread: the background is applied now that
						// the file may exist.
						if ((this.Active_Display_Bits & 32) == 32) {
							this.Active_Display_Bits = this.Active_Display_Bits & ~32;
							Place_BG_Image_SetImage();
						}
						SC_pos = 8;
						// Bit 64 stays set until Main_Img_Done reports success, so this check
						// repeats every fourth tick.
						if ((this.Active_Display_Bits & 64) == 64) {
							if (Main_Img_Done()) {
								this.Active_Display_Bits = this.Active_Display_Bits & ~64;
								Paddy_Utils.Log_d(1, "Status_Check.Go()", "Active_Display_Bits 64 REMOVED");
							}
						}
					}
				}
			}
			SC_pos = 15;
			if (this.Loaded_Flag == false) {
				Paddy_Utils.Log_d(1, "Status_Check.Go()", "TIMER HASH = " + this.hashCode() + "  " + new Date().getTime() + "  " + new Date().toString());
				// Set before the build so that a failing step can clear it again and the next run
				// retries.
				this.Loaded_Flag = true;
				SC_pos = 25;
				// Builds only when the app-wide mode is MAIN_VIEW and both status bits are set;
				// otherwise the flag goes back to false and the next check tries again.
				if (this.Main_App.Main_Display_Mode.get(false) == DISPLAY_SCREEN.MAIN_VIEW && (this.that.Status_Bits & 3) == 3) {
					SC_pos = 35;
					if (this.Main_Submitter == null) {
						this.Main_Submitter = new Kiosk_Submitter();
					}
					
					SC_pos = 45;
					try {
						if (this.Main_Page_Settings.Load_From_DB() == false) {
							Paddy_Utils.Log_d(1, "Status_Check.Go()", "Load_From_DB Returned False");
							this.Loaded_Flag = false;
							return;
						}
						SC_pos = 55;
					} catch (Exception Ex) {
						Paddy_Utils.Log_d(1, "Status_Check.Go()", "Load_From_DB Exception: " + Ex.getMessage(), true);
						this.Loaded_Flag = false;
						return;
					}
					try {
						if (this.Page_Init(this.Main_Page_Settings) == false) {
							Paddy_Utils.Log_d(1, "Status_Check()", "Page_Init Returned False");
							this.Loaded_Flag = false;
							return;
						}
					} catch (Exception Ex) {
						Paddy_Utils.Log_d(1, "Status_Check()", "Page_Init Exception: " + Ex.getMessage(), true);
						this.Loaded_Flag = false;
						return;
					}
					SC_pos = 65;
					// Order matters: Page_Init has already reset every page container before the
					// menu is built into Page_Array[1], and Place_BG_Image creates Main_BG_Image
					// before Place_BG_Image_SetImage uses it.
					this.Clean_Non_Kiosk_Items();
					SlideShow_Manager.Remove_SlideShow();
					Backend_Manager.Add_Thread("Main_BG_Img_Runnable", this.Main_BG_Img_Runnable);
					Place_BG_Image();
					Place_BG_Image_SetImage();
					this.Build_Main_Menu(this.that, this.Main_Page_Settings);
					Paddy_Utils.Log_d(1, "Status_Check()", "Active_Display_Bits = " + this.Active_Display_Bits);
					Watch_Dog.WD_Init_Check(this.that);
					// Watchdog action for slot 1: return to the default page, opening a keypad
					// page through Main_Button_Click or the home menu through Show_Main.
					Watch_Dog.Watch_Dog_Interface WDI = new Watch_Dog.Watch_Dog_Interface() {
						public void Go(Object Go_Object) {
							if (that.Default_Page_ID > 1) {
								Main_Button_Click(that.Default_Page_ID);
							} else {
								Show_Main(that.Default_Page_ID);
							}
						}
					};
					SC_pos = 75;
					Watch_Dog.WD_New(1, WDI, "", 10000L, false);
					// Shows the home menu first, then opens the default page when that page is not
					// the menu.
					this.Show_Main(1);
					if (this.Default_Page_ID != 1) {
						this.Main_Button_Click(this.Default_Page_ID);
					}
				}
				else {
					Paddy_Utils.Log_d(1, "Status_Check.Go()", "DISPLAY_SCREEN = " + this.Main_App.Main_Display_Mode.get(false).toString() + ",  Status_Bits = " + this.that.Status_Bits);
					this.Loaded_Flag = false;
				}
			}
		} catch (Exception Ex) {
			Paddy_Utils.Log_d(8, "Status_Check()", "Exception: #" + SC_pos + " " + Ex, true);
		}
	}
	/**
	 * Creates the Page_Settings object once, for this tablet GUID, and shares it with
	 * SlideShow_Manager; later calls keep the existing object.
	 */
	public void Start_Loader() {
		Paddy_Utils.Log_d(8, "Start_Loader()", "START");
		if (this.Main_Page_Settings == null) {
			Paddy_Utils.Log_d(8, "Start_Loader()", "Load Main_Page_Settings");
			this.Main_Page_Settings = new Page_Settings(this.that, "http://kiosk-vendor.example/remote/kiosk_loader.asp", this.Tablet_Guid);
			SlideShow_Manager.Main_Page_Settings = this.Main_Page_Settings;
		}
		Paddy_Utils.Log_d(8, "Start_Loader()", "DONE");
		
	}
	/**
	 * Refreshes Main_Working_Width and Main_Max_Height from the visible frame. When the layout is
	 * shorter than the visible width, the layout height is used as the width, and W - W / H uses
	 * integer division, so with W below H it stays W: 800 - 800/1280 = 800. The twelve page widths
	 * are reset only when the visible height has grown.
	 */
	public void Reset_Max_Vars(RelativeLayout Base_Layout) {
		boolean changed_flag = false;
		int Working_Width = Get_Visible_Width();
		int Working_Height = Get_Visible_Height();
		this.Main_Working_Width = Working_Width;
		if (this.Main_Max_Height != Working_Height) {
			Paddy_Utils.Log_d(16, "Reset_Max_Vars()", "Main_Max_Height Changing from " + this.Main_Max_Height + " To " + Working_Height);
			if (Working_Height > this.Main_Max_Height) {
				changed_flag = true;
			}
		}
		this.Main_Max_Height = Working_Height;
		if (Base_Layout.getHeight() < Working_Width) {
			Working_Width = Base_Layout.getHeight();
			Working_Height = Base_Layout.getWidth();
			this.Main_Working_Width = Working_Width - (Working_Width / Working_Height);
			Paddy_Utils.Log_d(16, "Reset_Max_Vars()", "Main_Working_Width = " + this.Main_Working_Width);
		}
		if (changed_flag) {
			for (int x = 0; x < this.Page_Array_Bottom_Nums.length; x++) {
				Paddy_Utils.Log_d(16, "Reset_Max_Vars()", "Page_Array_Bottom_Nums[" + x + "] Changing from " + this.Page_Array_Bottom_Nums[x] + " To " + this.Main_Working_Width);
				this.Page_Array_Bottom_Nums[x] = this.Main_Working_Width;
			}
		}
	}
	/**
	 * Prepares all twelve page containers for a rebuild and applies the home background gradient.
	 * Each page is emptied, or recreated when it belongs to another context, given id x*10000 with
	 * sibling ids +1 and +2, reset to the full working width, and re-added to Base_Layout hidden
	 * and in front. Returns false on any exception, which makes Status_Check retry.
	 */
	private boolean Page_Init(Page_Settings Base_Settings) {
		try {
			this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    		Paddy_Utils.Hide_SystemBar(this.Status_Bits);
    		Paddy_Utils.Hide_Keyboard();
    		
			RelativeLayout Base_Layout = (RelativeLayout) this.findViewById(R.id.Base_Layout);
			GradientDrawable Main_Gradient = null;
			int x;
			
			// The gradient falls back to white over black for whichever of gradient1_color and
			// gradient2_color is missing.
			if (Base_Settings._Element_Data.containsKey("home_main_background")) {
				ConcurrentHashMap<String, Object> Working_Element = Base_Settings._Element_Data.get("home_main_background");
				int[] Background_Colors = new int[]{Color.WHITE,Color.BLACK};
				if (Base_Settings._Element_Data.containsKey("home_main_background")) {
					if (Working_Element.containsKey("gradient1_color")) {
						Background_Colors[0] = (Integer) Working_Element.get("gradient1_color");
					} else {
						Paddy_Utils.Log_d(8, "Page_Init()", "gradient1_color Not Found");
					}
					if (Working_Element.containsKey("gradient2_color")) {
						Background_Colors[1] = (Integer) Working_Element.get("gradient2_color");
					}
				}
				// API 16 and up configure an empty drawable; earlier versions use the colour
				// constructor.
				if (Build.VERSION.SDK_INT >= 16) {
					Main_Gradient = new GradientDrawable();
					Main_Gradient.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
					Main_Gradient.setColors(Background_Colors);
				} else {
					Main_Gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, Background_Colors);
				}
				Main_Gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			}
			// Removes any slideshow split so that Build_Main_Menu can create it again from
			// page_layout.
			if (this.Slide_Show_Layout != null) {
				if (this.Main_SlideShow != null) {
					SlideShow_Manager.Views_Init_Flag = false;
					this.Main_SlideShow.Slide_Show_Bits = this.Main_SlideShow.Slide_Show_Bits & ~1;
				}
				((RelativeLayout) this.findViewById(R.id.Parent_Layout)).removeView(this.Slide_Show_Layout);
				SlideShow_Manager.Remove_SlideShow();
				this.Slide_Show_Layout = null;
			}
			
			int Working_Width = Get_Visible_Width();
			int Working_Height = Get_Visible_Height();
			int Swap;
			this.Main_Working_Width = Working_Width;
			this.Main_Max_Height = Working_Height;
			// Works in portrait terms: the shorter side becomes the width, so 1280x800 gives width
			// 800 and height 1280.
			if (Working_Height < Working_Width) {
				Swap = Working_Width;
				Working_Width = Working_Height;
				Working_Height = Swap;
				this.Main_Working_Width = Working_Width - (Working_Width / Working_Height);
			}
			Paddy_Utils.Log_d(8, "Page_Init()", "Working_Height = " + Working_Height);
			// Every page shares these params: the full working width, centred horizontally.
			RelativeLayout.LayoutParams Main_Layout = new RelativeLayout.LayoutParams(Working_Width, ViewGroup.LayoutParams.WRAP_CONTENT);
			Main_Layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			if (Main_Gradient != null) {
				if (Build.VERSION.SDK_INT < 16) {
					Base_Layout.setBackgroundDrawable(Main_Gradient);
				} else {
					Base_Layout.setBackground(Main_Gradient);
				}
			}
			if (this.Main_BG_Image != null) {
				Base_Layout.removeView(this.Main_BG_Image);
				this.Main_BG_Image = null;
			}
			for (x = 0; x < this.Page_Array.length; x++) {
				this.Page_Array_Calculated_Flag[x] = false;
				if (this.Page_Array[x] != null) {
					Paddy_Utils.Log_d(8, "Page_Init()", "Page " + x + " Child count = " + this.Page_Array[x].getChildCount());
					if (this.Page_Array[x].getChildCount() > 0) {
						// Children are removed from the last index down, so each removal does not
						// shift the ones still to be visited.
						for (int xy = (this.Page_Array[x].getChildCount() - 1); xy > -1; xy--) {
							Paddy_Utils.Log_d(8, "Page_Init()", "Page " + x + " Child " + xy + " = " + this.Page_Array[x].getChildAt(xy).getId());
							this.Page_Array[x].removeView(this.Page_Array[x].getChildAt(xy));
						}
					} else {
						if (this.Page_Array[x].getContext().equals(that)) {
							Paddy_Utils.Log_d(8, "Page_Init()", "Match Context");
						} else {
							// Page belongs to an older activity instance; rebuild it for this one
							Paddy_Utils.Log_d(8, "Page_Init()", "Mismatch Context");
							this.Page_Array[x] = new RelativeLayout(that);
						}
					}
				} else {
					this.Page_Array[x] = new RelativeLayout(that);
				}
				this.Page_Array[x].setId(x*10000);
				if (this.Page_Array_Buttons[x] == null) {
					this.Page_Array_Buttons[x] = new RelativeLayout(that);
				}
				this.Page_Array_Buttons[x].setId((x*10000)+1);
				if (this.Page_Array_Tails[x] == null) {
					this.Page_Array_Tails[x] = new RelativeLayout(that);
				}
				this.Page_Array_Tails[x].setId((x*10000)+2);				
				// Drops any shrink from earlier layouts, so each page is measured again from the
				// full width.
				this.Page_Array_Bottom_Nums[x] = Working_Width;
				
				this.Page_Array[x].setVisibility(View.INVISIBLE);
				this.Page_Array[x].setClipChildren(false);
				// Removing before adding keeps a page that is already in Base_Layout from being
				// added twice.
				Base_Layout.removeView(this.Page_Array[x]);
				Base_Layout.addView(this.Page_Array[x], Main_Layout);
				this.Page_Array[x].bringToFront();
			}
			this.Page_Init_Flag = true;
			return true;
		}catch (Exception Ex) {
			Paddy_Utils.Log_d(8, "Page_Init()", "Exception: " + Ex.getMessage(), true);
			return false;
		}
	}


	public boolean Reset_Layout(final Page_Settings Base_Settings, final int Page_Num) {
		return Reset_Layout(Base_Settings, Page_Num, 0);
	}

	/**
	 * Empties a page's five containers (input box, top, keypad, tail, alpha keyboard) and makes
	 * the top container visible. The top container is centred vertically only while its working
	 * width is unshrunk. Nested RelativeLayout children are emptied one level down before they are
	 * removed. Returns true.
	 */
	public boolean Reset_Layout(final Page_Settings Base_Settings, final int Page_Num, int Option_Bits) {
		Page_Array[Page_Num].setGravity(Gravity.CENTER_VERTICAL);
		Page_Array[Page_Num].setClipChildren(false);
		Page_Array[Page_Num].setClipToPadding(false);
		Page_Array[Page_Num].setPadding(0, 0, 0, 0); 		
		Page_Array_Calculated_Flag[Page_Num] = false;					// Have we determined the needed size yet
		int Working_Width = Get_Visible_Width();
		int Working_Height = Get_Visible_Height();
		if (Working_Height < Working_Width) {
			int swap = Working_Width;
			Working_Width = Working_Height;
			Working_Height = swap;
		}
		Paddy_Utils.Log_d(8, "Reset_Layout()", "Working_Height = " + Working_Height + "  Working_Width = " + Working_Width);
		RelativeLayout.LayoutParams Home_Layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (Page_Array_Bottom_Nums[Page_Num] == Main_Working_Width) {
			Home_Layout.addRule(RelativeLayout.CENTER_VERTICAL);			
		}
		Home_Layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		Page_Array[Page_Num].setLayoutParams(Home_Layout);
		Page_Array[Page_Num].setVisibility(View.VISIBLE);
		RelativeLayout Target_Layout = null;
		// Index -1 is the input container; 0 to 3 follow the same order as Show_Main.
		for (int Layout_Index = -1; Layout_Index <= 3; Layout_Index++) {
			switch (Layout_Index) {
				case -1:
					Target_Layout = Input_Layouts[Page_Num];
					break;
				case 0:
					Target_Layout = Page_Array[Page_Num];
					break;
				case 1:
					Target_Layout = Page_Array_Buttons[Page_Num];
					break;
				case 2:
					Target_Layout = Page_Array_Tails[Page_Num];
					break;
				case 3:
					Target_Layout = Page_Array_Alpha_Keyboards[Page_Num];
					break;		
			}
			if ((Target_Layout != null) && (Target_Layout.getChildCount() > 0)) {
				for (int Child_Index = Target_Layout.getChildCount() - 1; Child_Index > -1; Child_Index--) {
					View Child_Layout = Target_Layout.getChildAt(Child_Index);
					if (Child_Layout.getClass() == RelativeLayout.class) {
						for (int Sub_Child_Index = ((RelativeLayout)Child_Layout).getChildCount() - 1; Sub_Child_Index > -1; Sub_Child_Index--) {
							((RelativeLayout)Child_Layout).removeView(((RelativeLayout)Child_Layout).getChildAt(Sub_Child_Index));						
						}
					}
					Target_Layout.removeView(Target_Layout.getChildAt(Child_Index));
				}
			}
		}
		return true;
	}

	
	/**
	 * Hides every direct child of Base_Layout whose class is not exactly RelativeLayout,
	 * subclasses included, and also the Register_Layout panel, so that only page containers stay
	 * visible; then hides the keyboard.
	 */
	void   Clean_Non_Kiosk_Items() {
		RelativeLayout Base_Layout = (RelativeLayout) findViewById(R.id.Base_Layout);
		for (int x = 0; x < Base_Layout.getChildCount(); x++) {
			View Child_View = Base_Layout.getChildAt(x);
			Paddy_Utils.Log_d(512, "Clean_Non_Kiosk_Items()", "Child("+x+") = " + Child_View.getId() + " " + Child_View.getTag() + "  " + Child_View.getClass().toString() + "  " + Child_View.getVisibility());   
			if ((Child_View.getClass() != RelativeLayout.class) || (Child_View.getId() == R.id.Register_Layout)) {   
				if (Child_View.getVisibility() != View.INVISIBLE) {
					Child_View.setVisibility(View.INVISIBLE);
				}				
			}
		}
		Reg_Handler.Hide_Keyboard();
		Paddy_Utils.Log_d(512, "Clean_Non_Kiosk_Items()", "Done");
	}

	@Override
	protected void  onActivityResult(int Request_Code, int Result_Code, Intent Result_Data) {
		Paddy_Utils.Log_d(8, "Paddy", "onActivityResult("+ Request_Code + "," + Result_Code + ") [MAIN]");
		switch (Request_Code) {
			// The request code used when the management screen is opened in Exit_Button; result
			// 555 from it closes this activity.
			case Reg_Handler.MANAGEMENT_REQUEST:
				if (Result_Code == 555) {
					finish();
				}
				break;
		}
	}


	/**
	 * Click-handler form for layouts; passes Force_Exit_Flag as false.
	 */
	public void    Exit_Button(View x) {	
		Exit_Button(x, false);
	}
	/**
	 * Shows the system bar and opens Management_Activity for a result, passing the version name,
	 * tablet GUID, Wi-Fi MAC and unsynced record count as text. Any exception, including a failed
	 * package info lookup, is swallowed.
	 */
	public void    Exit_Button(View x, boolean Force_Exit_Flag) {	
		try {
			Paddy_Utils.Show_SystemBar(Status_Bits);			
			// The home launcher branch is never taken; the management screen is always opened
			if ((!Force_Exit_Flag) &&  (Force_Exit_Flag)) {
				PackageManager pm = getPackageManager();
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				List<ResolveInfo> lst = pm.queryIntentActivities(i, 0);
				if (lst!=null) {
					for (ResolveInfo resolveInfo : lst) {
					    try {
					        Intent home = new Intent( Intent.ACTION_MAIN );
					        home.addCategory( Intent.CATEGORY_HOME );
					        home.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
					        startActivity(home);
					        return;
					    } catch (Throwable t) {						    	
					        t.printStackTrace();
					    }					        
					}
					return;
				}
			}
			else {
				Intent M_Manager = new Intent(this,  Management_Activity.class);
				M_Manager.putExtra(CYVILIA_VERSION_MSG, this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
				Paddy_Utils.Log_d(8, "Paddy", "Exit_Button() CYVILIA_CURRENT_PENDING = " + CYVILIA_CURRENT_PENDING);
				Paddy_Utils.Log_d(8, "Paddy", "Exit_Button() Tablet_Guid == " + Tablet_Guid);
				M_Manager.putExtra(CYVILIA_TABLET_GUID, Tablet_Guid);
				M_Manager.putExtra(CYVILIA_CURRENT_MAC, Paddy_Utils.Get_Wifi_Mac(this));
				M_Manager.putExtra(CYVILIA_CURRENT_PENDING, String.valueOf(Resync_Data_Thing.UnSynced_Count()));																			
				// The result comes back in onActivityResult, where code 555 finishes this
				// activity.
				startActivityForResult(M_Manager, Reg_Handler.MANAGEMENT_REQUEST);
			}
		}
		catch  (Exception Ex) {									
		}
	}	


	/**
	 * Opens keypad page Page_Num. It shows the page, pre-sizes its width from
	 * Build_Numbers_Height, builds it, and stacks the keypad and tail containers below it. When
	 * the page's size is not yet accepted, it starts a timer that measures the laid-out heights,
	 * shrinks and rebuilds until the page fits.
	 */
	void Main_Button_Click(int Page_Num) {
		Show_Main(Page_Num);
		Paddy_Utils.Log_d(131072, "Main_Button_Listener", Page_Num+"  " + Page_Ids[Page_Num] + " " + Page_Ids[Page_Num].toLowerCase() );
		
		int Working_Width = Page_Array_Bottom_Nums[Page_Num];
		// First estimate at the current width; if it is too tall, the width is scaled by Max /
		// Height * 0.98. For width 600, estimate 1500 and max 1200: 600 * 0.8 * 0.98 = 470.
		float Cal_Height = (int) Build_Numbers_Height(Main_Page_Settings, Page_Num, Page_Ids[Page_Num].toLowerCase(), Working_Width);
		if (Cal_Height > Main_Max_Height) {
			Page_Array_Bottom_Nums[Page_Num] = (int) (Working_Width * (((float)Main_Max_Height / Cal_Height) * (float) 0.98));
		}
		// The second estimate uses the new width and a 0.97 factor, because the estimate includes
		// fixed pixel terms that do not scale with the width.
		Cal_Height = (int) Build_Numbers_Height(Main_Page_Settings, Page_Num, Page_Ids[Page_Num].toLowerCase(), Page_Array_Bottom_Nums[Page_Num]);
		if (Cal_Height > Main_Max_Height) {
			Page_Array_Bottom_Nums[Page_Num] = (int) (Page_Array_Bottom_Nums[Page_Num] * (((float)Main_Max_Height / Cal_Height) * (float) 0.97));
		}		
		Paddy_Utils.Log_d(131072, "Main_Button_Listener", "GUESS 2 HEIGHT = " + Cal_Height  + "   New Width = " + Page_Array_Bottom_Nums[Page_Num] + "  Main_Max_Height = " + Main_Max_Height  +  "  Working_Width = " + Working_Width);
		Build_Numbers(that, Main_Page_Settings, Page_Num, Page_Ids[Page_Num].toLowerCase());
		RelativeLayout.LayoutParams Top_Layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Top_Layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams Button_Layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Button_Layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams Button_Alpha_Layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Button_Alpha_Layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams Tail_Layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Tail_Layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		Top_Layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		Page_Array[Page_Num].setLayoutParams(Top_Layout);
		RelativeLayout Base_Layout = (RelativeLayout) findViewById(R.id.Base_Layout);		
		Button_Layout.addRule(RelativeLayout.BELOW, Page_Array[Page_Num].getId());
		Page_Array[Page_Num].bringToFront();
		Base_Layout.removeView(Page_Array_Buttons[Page_Num]);
		// Until the size is accepted, the keypad container is added without rules; the callback
		// adds the BELOW rule once the page fits.
		if (!Page_Array_Calculated_Flag[Page_Num]) {
			Base_Layout.addView(Page_Array_Buttons[Page_Num]);
		}
		else {
			Base_Layout.addView(Page_Array_Buttons[Page_Num], Button_Layout);
		}
		
		if (Page_Array_Alpha_Keyboards[Page_Num] != null) {
			Button_Alpha_Layout.addRule(RelativeLayout.BELOW, Page_Array[Page_Num].getId());
			Base_Layout.removeView(Page_Array_Alpha_Keyboards[Page_Num]);
			Base_Layout.addView(Page_Array_Alpha_Keyboards[Page_Num], Button_Alpha_Layout);
		}			
		// The tail container always sits below the keypad container.
		Tail_Layout.addRule(RelativeLayout.BELOW, Page_Array_Buttons[Page_Num].getId());
		Base_Layout.removeView(Page_Array_Tails[Page_Num]);
		Base_Layout.addView(Page_Array_Tails[Page_Num], Tail_Layout);
		
		Paddy_Utils.Log_d(131072, "Main_Button_Listener", " \tPage_Array_Tails[Page_Num].getHeight() = " + Page_Array_Tails[Page_Num].getHeight());
		if (!Page_Array_Calculated_Flag[Page_Num]) {
			// Shrinks the page until it fits the available height, then fixes the button layout
			Layout_Callback = new Paddy_Timer_Go() {
				@Override      
				public void   Go() {
					int New_Height = 0;
					// Uses the page that is active when the timer fires, which Show_Main has set
					// to Page_Num.
					New_Height += Page_Array[that.Active_Page_Id].getHeight();
					New_Height += Page_Array_Buttons[that.Active_Page_Id].getHeight();
					New_Height += Page_Array_Tails[that.Active_Page_Id].getHeight();
					Paddy_Utils.Log_d(524288, "Layout_Callback.Go()", " New_Height % = " + ((float)New_Height / (float)Main_Max_Height));
					// A Main_Max_Height of 100 or less skips the shrinking and accepts the page as
					// it is.
					if ((New_Height > Main_Max_Height) && (Main_Max_Height > 100)) {
						Page_Array_Bottom_Nums[that.Active_Page_Id] = (int) ( Page_Array_Bottom_Nums[that.Active_Page_Id] * (((float)Main_Max_Height / (float)New_Height) * (float) 0.98)) ;
						Main_Button_Click(that.Active_Page_Id);
					}
					else {
						Page_Array_Calculated_Flag[that.Active_Page_Id] = true;
						Paddy_Utils.Log_d(524288, "Layout_Callback.Go()", " New_Height = " + New_Height);
						RelativeLayout.LayoutParams Button_Layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						Button_Layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
						Button_Layout.addRule(RelativeLayout.BELOW, Page_Array[that.Active_Page_Id].getId());
						Page_Array_Buttons[that.Active_Page_Id].setLayoutParams(Button_Layout);
						// Field 0 becomes the active field once the layout is accepted.
						Page_Managers[that.Active_Page_Id].Set_Active_Field(0);
					}
				}
			};
		}
		// Centres the content vertically: max 1200 with an estimate of 900 gives a 150 px top
		// margin.
		if (Main_Max_Height > Working_Heights[Page_Num]) {
			Top_Layout.topMargin = (int) ((Main_Max_Height - Working_Heights[Page_Num])   / 2.0 );
			Paddy_Utils.Log_d(131072, "Main_Button_Listener()", "Top_Layout.topMargin " + Top_Layout.topMargin);				
		}		

		long Main_Delay = 10000;				// 10 seconds on the main screen
		if (Main_Page_Settings._Element_Data.containsKey("home_" + Page_Ids[Page_Num].toLowerCase() + "_button")) {
			int tie_settings_bits = Get_Int(  Main_Page_Settings._Element_Data.get("home_" + Page_Ids[Page_Num].toLowerCase() + "_button"), "tie_settings_bits", -1);
			if (tie_settings_bits != -1) {
				// Bits 1 to 3 of tie_settings_bits lengthen the timeout by 7500 ms per unit of the
				// masked value, so 0x6 adds 45000 for 55000 in total.
				Main_Delay += (long)( (tie_settings_bits & 0xe) * 7500);
			}				
		}
		Paddy_Utils.Log_d(131072, "Main_Button_Listener()", "Main_Delay = " + Main_Delay);
		Watch_Dog.Reset(1, Main_Delay);
		if (!Page_Array_Calculated_Flag[Page_Num]) {
			// Starts the timer only for a page that is not yet accepted; its hash ties it to this
			// activity instance.
			Layout_Timer = new Paddy_Timer(that, Layout_Callback,	5);
			Layout_Timer.Set_Tag("Layout Timer");
			Layout_Timer.Starting_Hash = that.hashCode();
		}
	}

	
	/**
	 * Returns false while images are pending, meaning Main_Images_Bits is nonzero but below
	 * Main_Images_Loaded_Bits, and also on an exception. When the configured bits are at least the
	 * loaded bits, the home menu is rebuilt if it is showing, to pick up the logos, and true is
	 * returned. With no configured images it returns true at once.
	 */
	public boolean Main_Img_Done() {
		boolean    Return_Val = true;
		int mb_task = 1;
		try {			
			if ((Main_Images_Bits >= Main_Images_Loaded_Bits) && (Main_Images_Bits > 0)) {
				mb_task = 10;
				Paddy_Utils.Log_d(262144, "Main_Img_Done_Runnable.run()", "Needs To Update");
				mb_task = 20;
				if (that.Active_Page_Id == 1) {
					mb_task = 30;
					that.Build_Main_Menu(that, that.Main_Page_Settings);
				}
			}
			else if (Main_Images_Bits != 0) {
				mb_task = 50;
				Paddy_Utils.Log_d(262144, "Main_Img_Done()", "Main_Images_Bits = " + Main_Images_Bits + "   Main_Images_Loaded_Bits" + Main_Images_Loaded_Bits);
				Return_Val = false;
			}
		}
		catch (Exception Ex) {
			Paddy_Utils.Log_d(262144, "Main_Img_Done()", "Exception: " + mb_task + "  "  + Ex, true);
			Return_Val = false;			
		}
		return Return_Val;
	}

	
	/**
	 * Decodes an image file scaled down so that its larger side comes close to the larger screen
	 * dimension. A bounds-only pass reads the size, and the sample size is the power of two
	 * 2^ceil(log(max/side)/log(0.5)). For max 1280 and a 4000 px image, 0.32 gives 1.64, ceil 2,
	 * scale 4 and a 1000 px bitmap. Returns null when the file can't be read.
	 */
	public Bitmap Decode_File_To_Bitmap(File Image_File) {
		Bitmap    Result_Bitmap = null;
		// Decode image size
		BitmapFactory.Options BF_Options = new BitmapFactory.Options();
		BF_Options.inJustDecodeBounds = true;
		try {
			// Full width is used so that a split layout does not lower the limit;
			// Get_Visible_Height may also lower Main_Max_Height as a side effect.
			int Current_Width = Get_Visible_Width(true);
			int Current_Height = Get_Visible_Height();
			int Max_Image_Size = Current_Width;
			if (Current_Height > Max_Image_Size) {
				Max_Image_Size = Current_Height;
			}
			Paddy_Utils.Log_d(280576, "Decode_File_To_Bitmap()", "Current_Width: " + Current_Width + ", " + 
							  "Current_Height " + Current_Height + ", Max_Image_Size = " + Max_Image_Size, false);
			FileInputStream File_Input_Stream = new FileInputStream(Image_File);
			BitmapFactory.decodeStream(File_Input_Stream, null, BF_Options);
			File_Input_Stream.close();
			int Image_Scale = 1;
			// Images within the limit decode at full size, with scale 1.
			if ((BF_Options.outHeight > Max_Image_Size) || (BF_Options.outWidth > Max_Image_Size)) {
				Image_Scale = (int)Math.pow(2, (int) Math.ceil(Math.log(Max_Image_Size / (double)
						Math.max(BF_Options.outHeight, BF_Options.outWidth)) / Math.log(0.5)));
			}
			Paddy_Utils.Log_d(280576, "Decode_File_To_Bitmap()", "BF_Options.outHeight: " +
							  BF_Options.outHeight + ", BF_Options.outWidth " + BF_Options.outWidth + ", Image_Scale = " + Image_Scale + ", Max_Image_Size = " + Max_Image_Size, false);
			// Decode at scale
			BitmapFactory.Options BF_Options2 = new BitmapFactory.Options();
			BF_Options2.inSampleSize = Image_Scale;
			FileInputStream File_Input_Stream1 = new FileInputStream(Image_File);
			Result_Bitmap = BitmapFactory.decodeStream(File_Input_Stream1, null, BF_Options2);
			File_Input_Stream1.close();
		}
		catch (Exception e) {
			Paddy_Utils.Log_d(16384, "", e.getMessage(), true);
		}
		return Result_Bitmap;
	}
	
    /**
     * Shows the background from the downloaded file in app storage when it exists, and hides the
     * view otherwise; on success it sets bit 1 of Main_Images_Loaded_Bits. Expects Main_BG_Image
     * to have been created already by Place_BG_Image.
     */
    public boolean Place_BG_Image_SetImage() {
    	boolean Hide_Image_Flag = true;
    	try {			
    		if (((that.Main_Page_Settings._Kiosk_Data.containsKey("main_img_bg")) && 
    				(that.Main_Page_Settings._Kiosk_Data.containsKey("main_image_ext"))) && 
    				(that.Main_Page_Settings._Kiosk_Data.get("main_img_bg").toString().length() >= 36) ) {				
    			String main_img_bg_guid = that.Main_Page_Settings._Kiosk_Data.get("main_img_bg").toString();	
    			// Strip the surrounding braces from a braced GUID
    			if (main_img_bg_guid.length() == 38)  {
    				main_img_bg_guid = main_img_bg_guid.substring(1, 37);
    			}
    					
    			// An ext of png gives <guid>.png, the name that Main_BG_Img_Runnable saves under.
    			String File_Name = main_img_bg_guid + "." + that.Main_Page_Settings._Kiosk_Data.get("main_image_ext");
    			
    			// getFileStreamPath resolves the name inside the app's private files directory.
    			File  File = getFileStreamPath(File_Name);
    			if (File.exists()) {
    				Main_BG_Image.setImageBitmap(Decode_File_To_Bitmap(File));
    				Hide_Image_Flag = false;
    				Main_Images_Loaded_Bits |= 1;
    			}
    		}						
		}
		catch (Exception  Ex) {
			Paddy_Utils.Log_d(262144, "Place_BG_Image_SetImage()", "Exception " + Ex.toString() + " " +  Ex.getMessage(), true);
		}
		Main_BG_Image.setVisibility(Hide_Image_Flag ? ImageView.INVISIBLE : ImageView.VISIBLE);
    	return true;
    }
	
	

    /**
     * Builds the home menu into Page_Array[1]: an optional slideshow split, the top logo, top
     * text, one button per enabled page, bottom text and the bottom logo, stacked by view id with
     * BELOW rules. It also rebuilds Page_Ids and Default_Page_ID from _Page_Elements and registers
     * button ids in Page_Pointers. If the menu's size is not yet accepted, a timer measures it and
     * rebuilds it narrower until it fits. Returns false on any exception.
     */
    @SuppressLint("NewApi")
    public boolean Build_Main_Menu(Activity Base_Context, Page_Settings Base_Settings) {
        int debug_step_id = 0;
        try {
            RelativeLayout Base_Layout = (RelativeLayout) findViewById(R.id.Base_Layout);

            ConcurrentHashMap<String, Object> Working_Element;
            boolean Show_Button_Flag;

            int Last_Object_Id = 0, Next_Object_Id = 0;
            int Working_Width = Get_Visible_Width(true);
            int Base_Object_Id = 1000;
            String Element_Name;

            int Menu_Return_Height = 0;


            float[] New_View_Sizes = new float[2];


            if (Base_Settings._Kiosk_Data.containsKey("page_layout")) {
                // page_layout must be an Integer here; a failed cast makes the whole build return
                // false.
                int page_layout = (Integer) Base_Settings._Kiosk_Data.get("page_layout");


                // page_layout bit 2 splits the screen with a slideshow panel. Bit 1 puts the panel
                // on the left and shifts Base_Layout right by the panel width; otherwise the panel
                // sits to the right of Base_Layout.
                if (((page_layout) & 2) == 2) {
                    // Built only while no panel exists; Page_Init removes the panel and sets the
                    // field to null before a rebuild.
                    if (Slide_Show_Layout == null) {
                        Slide_Show_Layout = new RelativeLayout(Base_Context);
                        // The panel width is split_width times the full width, for example 0.4 of
                        // 1280 = 512 px.
                        Working_Width = (int) (((Float) Base_Settings._Kiosk_Data.get("split_width")) * Working_Width);
                        RelativeLayout.LayoutParams SS_Layout = new RelativeLayout.LayoutParams(Working_Width, RelativeLayout.LayoutParams.MATCH_PARENT);

                        if (((page_layout) & 1) != 1) {
                            SS_Layout.addRule(RelativeLayout.RIGHT_OF, R.id.Base_Layout);
                        } else {
                            SS_Layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                        }
                        ((RelativeLayout) findViewById(R.id.Parent_Layout)).addView(Slide_Show_Layout, SS_Layout);
                        ((RelativeLayout) findViewById(R.id.Parent_Layout)).bringChildToFront(Slide_Show_Layout);
                        int split_bg_color;

                        if (!Base_Settings._Kiosk_Data.containsKey("split_bg_color")) {
                            Paddy_Utils.Log_d(32, "Build_Main_Menu()", "split_bg_color Missing", true);
                        } else {
                            Paddy_Utils.Log_d(32, "Build_Main_Menu()", "split_bg_color = " + Base_Settings._Kiosk_Data.get("split_bg_color") + "  " + Base_Settings._Kiosk_Data.get("page_background_color"));
                        }
                        // A missing colour falls back to opaque blue.
                        split_bg_color = Get_Color(Base_Settings._Kiosk_Data, "split_bg_color", Color.BLUE);


                        Slide_Show_Layout.setBackgroundColor(split_bg_color);

                        Paddy_Utils.Log_d(32, "Build_Main_Menu()", "Working_Width = " + Working_Width);

                        Base_Layout.getLayoutParams().width = Get_Visible_Width();
                        // When the panel is on the left, Base_Layout moves right by the panel
                        // width through both its left edge and its left margin.
                        Base_Layout.setLeft((page_layout & 1) == 1 ? Working_Width : 0);

                        RelativeLayout.LayoutParams Base_Layout_Params = (RelativeLayout.LayoutParams) Base_Layout.getLayoutParams();
                        Base_Layout_Params.leftMargin = (page_layout & 1) == 1 ? Working_Width : 0;
                        Base_Layout.bringToFront();

                        if (Main_SlideShow == null)
                            Main_SlideShow = new SlideShow_Manager();
                        Backend_Manager.Add_Thread("SlideShow", Main_SlideShow.Main_SlideShow_Runnable);
                    }
                } else {
                    SlideShow_Manager.Remove_SlideShow();
                }
            }


            debug_step_id = 100;
            Page_Array[1].removeAllViews();
            for (int x = Page_Array[1].getChildCount(); x > 0; x--) {
                Paddy_Utils.Log_d(32, "Build_Main_Menu()", "Child " + x + " " + Page_Array[1].getChildAt(x).getId());
                Page_Array[1].removeView(Page_Array[1].getChildAt(x));

            }


            Next_Object_Id = Base_Object_Id;


            New_View_Sizes[0] = 0;
            New_View_Sizes[1] = 0;
            // The menu is sized by its shrinkable page width, not by the visible width.
            Working_Width = Get_Visible_Width();
            Working_Width = Page_Array_Bottom_Nums[1];

            Paddy_Utils.Log_d(32, "Build_Main_Menu()", " Page_Array_Bottom_Nums[1] = " + Page_Array_Bottom_Nums[1]);
            Base_Layout.getHeight();
            Paddy_Utils.Log_d(32, "Build_Main_Menu()", "Working_Width = " + Working_Width);

            Paddy_Utils.Log_d(32, "Build_Main_Menu()", "Base_Layout.getWidth() = " + Base_Layout.getWidth() + "   Base_Layout.getHeight() = " + Base_Layout.getHeight());

            Page_Array[1].setBackgroundColor(Color.TRANSPARENT);
            // The menu container id becomes 1000, replacing the 10000 that Page_Init gave it.
            Page_Array[1].setId(Next_Object_Id);

            Page_Array[1].setGravity(Gravity.CENTER);

            Page_Array[1].setGravity(Gravity.CENTER_VERTICAL);
            Page_Array[1].setClipChildren(false);
            Page_Array[1].setClipToPadding(false);

            Page_Array[1].setPadding(0, 0, 0, 0);


            RelativeLayout.LayoutParams Home_Layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            Home_Layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            Home_Layout.addRule(RelativeLayout.CENTER_IN_PARENT);

            Page_Array[1].setLayoutParams(Home_Layout);
            Page_Array[1].setVisibility(View.VISIBLE);
            Page_Array[1].bringToFront();


            if (Base_Settings._Kiosk_Data.containsKey("main_top_logo_img")) {
                Paddy_Utils.Log_d(32, "Build_Main_Menu()", "main_top_logo_img found");
                Last_Object_Id = 0;
                // The top logo gets id 10 and becomes the anchor for the next item.
                Next_Object_Id = 10;
                Build_Img(Page_Array[1], (byte) 0, Last_Object_Id, Next_Object_Id, Working_Width);
                Last_Object_Id = Next_Object_Id;
            }

            if (Base_Settings._Element_Data.containsKey("home_top_text")) {
                Working_Element = Base_Settings._Element_Data.get("home_top_text");

                // Bit 1 of tie_settings_bits set hides the element.
                if (Working_Element.containsKey("tie_settings_bits") && (((Integer) Working_Element.get("tie_settings_bits") & 1) == 0)) {
                    // Ids follow page_order_id*1000 + element_order_id*10, so 1 and 2 give 1020.
                    // The Get_Int default applies only when the key is present but null or
                    // non-numeric; an absent key gives 0.
                    Next_Object_Id = (Integer.valueOf(Get_Int(Working_Element, "page_order_id", 1) * 1000) + (Get_Int(Working_Element, "element_order_id", Last_Object_Id + 1) * 10));


                    Build_Text(Page_Array[1], Working_Element, Last_Object_Id, Next_Object_Id, Working_Width, New_View_Sizes);

                    Menu_Return_Height += New_View_Sizes[1];


                }
            }


            debug_step_id = 200;
            byte Max_Pointer = 0;
            byte pointer;
            //get highest Page Pointer
            for (String Page_Names : Base_Settings._Page_Elements.keySet()) {
                pointer = (Byte) Base_Settings._Page_Elements.get(Page_Names).values().toArray()[0];
                if (pointer > Max_Pointer)
                    Max_Pointer = pointer;
            }
            Paddy_Utils.Log_d(32, "Build_Main_Menu()", "Max_Pointer = " + Max_Pointer);

            Max_Pointer++; //make room for the highest pointer as an index

            Page_Ids = new String[Max_Pointer];
            for (String Page_Names : Base_Settings._Page_Elements.keySet()) {
                pointer = (Byte) Base_Settings._Page_Elements.get(Page_Names).values().toArray()[0];
                Page_Ids[pointer] = Page_Names;

                // The page named by primary_screen_name becomes the default page; that key must
                // exist, or the exception handler returns false.
                if (Page_Names.equals(Base_Settings._Kiosk_Data.get("primary_screen_name").toString()))
                    Default_Page_ID = pointer;
            }


            Paddy_Utils.Log_d(32, "Build_Main_Menu()", " Width = " + Page_Array[1].getWidth());

            for (int x = 1; x < Page_Ids.length; x++) {
                Working_Element = null;
                Show_Button_Flag = false;

                if (Page_Ids[x] != null) {
                    // A page gets a menu button only when <page>_button_flag is true and
                    // home_<page>_button exists with tie bit 1 clear. The id is put into
                    // Page_Pointers even when the tie bit hides the button.
                    if (Base_Settings._Kiosk_Data.containsKey(Page_Ids[x].toLowerCase() + "_button_flag")
                            && (Base_Settings._Kiosk_Data.get(Page_Ids[x].toLowerCase() + "_button_flag").equals(true))) {
                        Element_Name = "home_" + Page_Ids[x].toLowerCase() + "_button";
                        if (Base_Settings._Element_Data.containsKey(Element_Name)) {
                            Working_Element = Base_Settings._Element_Data.get(Element_Name);
                            Integer Object_Pointer_ID = (Integer.valueOf(Get_Int(Working_Element, "page_order_id", 1) * 1000)
                                    + (Get_Int(Working_Element, "element_order_id", Last_Object_Id + 1) * 10));

                            Page_Pointers.put(Object_Pointer_ID, x);

                            if (Working_Element.containsKey("tie_settings_bits") && (((Integer) Working_Element.get("tie_settings_bits") & 1) == 0)) {
                                Show_Button_Flag = true;
                            }
                        }
                    }
                }

                if (Show_Button_Flag) {
                    Last_Object_Id = Next_Object_Id;
                    // Uses the same id formula as the Page_Pointers key above, so a click on this
                    // button finds its page index.
                    Next_Object_Id = (Integer.valueOf(Get_Int(Working_Element, "page_order_id", 1) * 1000) + (Get_Int(Working_Element, "element_order_id", Last_Object_Id + 1) * 10));
                    Build_Button(Page_Array[1], Working_Element, Last_Object_Id, Next_Object_Id, Working_Width, Main_Button_Listener, 1, New_View_Sizes);

                    Menu_Return_Height += New_View_Sizes[1];
                }

            }

            debug_step_id = 300;
            if (Base_Settings._Element_Data.containsKey("home_bottom_text")) {
                Working_Element = Base_Settings._Element_Data.get("home_bottom_text");

                Last_Object_Id = Next_Object_Id;
                Next_Object_Id = (Integer.valueOf(Get_Int(Working_Element, "page_order_id", 1) * 1000) + (Get_Int(Working_Element, "element_order_id", Last_Object_Id + 1) * 10));

                if (Build_Text(Page_Array[1], Working_Element, Last_Object_Id, Next_Object_Id, Working_Width, New_View_Sizes)) {
                    Last_Object_Id = Next_Object_Id;
                    Menu_Return_Height += New_View_Sizes[1];
                }
            }


            if (Base_Settings._Kiosk_Data.containsKey("main_bottom_logo_img")) {

                Paddy_Utils.Log_d(32, "Build_Main_Menu()", "main_bottom_logo_img found");
                // The bottom logo id is one above the last id used.
                Next_Object_Id++;
                Build_Img(Page_Array[1], (byte) 1, Last_Object_Id, Next_Object_Id, Working_Width);

            }

            debug_step_id = 400;
            // The menu counts as the active page for the layout timer below.
            that.Active_Page_Id = 1;

            Paddy_Utils.Log_d(32, "Build_Main_Menu()", "Menu_Return_Height = " + Menu_Return_Height);


            // once laid out, shrink the menu and rebuild it while it is taller than the screen allows
            if (!Page_Array_Calculated_Flag[that.Active_Page_Id]) {
                Menu_Layout_Callback = new Paddy_Timer_Go() {
                    public void Go() {
                        Paddy_Utils.Log_d(524288, "Menu_Layout_Callback.Go()", "that.Active_Page_Id = " + that.Active_Page_Id);
                        int New_Height = 0;
                        New_Height = New_Height + Page_Array[that.Active_Page_Id].getHeight();

                        Paddy_Utils.Log_d(524288, "Menu_Layout_Callback.Go()", "New_Height = " + New_Height + " New_Height % = " + ((float) New_Height / Main_Max_Height) + " Main_Max_Height = " + Main_Max_Height);

                        if ((New_Height > Main_Max_Height) && (Main_Max_Height > 100)) {
                            // A measured 1500 with a max of 1200 scales the width by 0.8 * 0.98 =
                            // 0.784, so 800 becomes 627; the menu is then rebuilt and measured
                            // again.
                            Page_Array_Bottom_Nums[that.Active_Page_Id] = (int) (Page_Array_Bottom_Nums[that.Active_Page_Id] * (((float) Main_Max_Height / New_Height) * 0.98F));

                            Paddy_Utils.Log_d(524288, "Menu_Layout_Callback.Go()", "Page_Array_Bottom_Nums[that.Active_Page_Id] = " + Page_Array_Bottom_Nums[that.Active_Page_Id]);
                            Build_Main_Menu(that, Main_Page_Settings);
                        } else {
                            that.Page_Array_Calculated_Flag[that.Active_Page_Id] = true;
                            Paddy_Utils.Log_d(524288, "Menu_Layout_Callback.Go()", " New_Height = " + New_Height);
                        }
                    }
                };
            }


            if (!Page_Array_Calculated_Flag[that.Active_Page_Id]) {
                Layout_Menu_Timer = new Paddy_Timer(that, Menu_Layout_Callback, 5);
                Layout_Menu_Timer.Set_Tag("Layout Timer");
                Layout_Menu_Timer.Starting_Hash = that.hashCode();
            }


            return (true);


        } catch (Exception Ex) {
            Paddy_Utils.Log_d(32, "Build_Main_Menu()", "Exception: " + debug_step_id + " " + Ex + " " + Ex.getMessage(), true);
            return (false);
        }
    }

    public void check_main_menu_size() {
    }

    /**
     * Makes page Main_Num's four containers visible and hides those of every other page; -1 hides
     * them all. Watchdog slot 1 is cancelled when the home page is shown while home is the default
     * page, and is reset with 10000 otherwise. The active page, input text and all display bits
     * are reset.
     */
    public boolean Show_Main(int Main_Num) {

        if ((Main_Num == 1) && (Default_Page_ID == 1)) {
            Watch_Dog.Cancel(1);
            Paddy_Utils.Log_d(8, "Show_Main()", "Watch_Dog 1 Cancel: " + Default_Page_ID);
        } else
            Watch_Dog.Reset(1, 10000L);


        RelativeLayout Working_Layout = null;
        for (int x = 0; x < Page_Array.length; x++) {
            for (int y = 0; y <= 3; y++) {
                switch (y) {
                    case 0:

                        Working_Layout = Page_Array[x];

                        break;
                    case 1:
                        Working_Layout = Page_Array_Buttons[x];
                        break;
                    case 2:
                        Working_Layout = Page_Array_Tails[x];
                        break;
                    case 3:
                        Working_Layout = Page_Array_Alpha_Keyboards[x];
                        break;
                }
                if (Working_Layout != null) {
                    if ((Working_Layout.getVisibility() == View.VISIBLE) && (Main_Num != x)) {

                        Working_Layout.setVisibility(View.INVISIBLE);

                    } else if ((Working_Layout.getVisibility() != View.VISIBLE) && (Main_Num == x)) {
                        Working_Layout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        this.Active_Page_Id = Main_Num;
        this.Active_Mobile = "";
        this.Active_Display_Bits = 0;
        return (true);
    }

    /**
     * Creates Main_BG_Image once, with id -15, and lays it out from main_img_bg_alignment. Corner
     * codes 1, 3, 7 and 9 wrap both sides; edge codes 2 and 8 wrap the width and 4 and 6 the
     * height. Codes 4, 5 and 6 centre the bitmap, 10 stretches it and 11 centre-crops it. 0 or a
     * missing code keeps a full-parent view. Without background keys the view is hidden.
     */
    public boolean Place_BG_Image() {
        int Where_ID = 0;
        try {


            if (Main_BG_Image == null) {
                Main_BG_Image = new ImageView(this);
                Main_BG_Image.setId(-15);
                // Removing before adding keeps the view from being added twice.
                Base_Layout.removeView(Main_BG_Image);
                Base_Layout.addView(Main_BG_Image);
            }
            Where_ID = 10;
            if (that.Main_Page_Settings._Kiosk_Data.containsKey("main_img_bg") && that.Main_Page_Settings._Kiosk_Data.containsKey("main_image_ext")) {
                Where_ID = 20;
                int LayoutParams_X = RelativeLayout.LayoutParams.MATCH_PARENT, LayoutParams_Y = RelativeLayout.LayoutParams.MATCH_PARENT;
                ImageView.ScaleType New_Scale = null;

                int Layout_Vertical_Verb = 0, Layout_Horizontal_Verb = 0;

                if (that.Main_Page_Settings._Kiosk_Data.containsKey("main_img_bg_alignment")) {
                    int main_img_bg_alignment = Get_Int(that.Main_Page_Settings._Kiosk_Data, "main_img_bg_alignment", 0);
                    Paddy_Utils.Log_d(262144, "Place_BG_Image()", "main_img_bg_alignment " + main_img_bg_alignment);

                    if (main_img_bg_alignment != 0) {
                        switch (main_img_bg_alignment) {
                            case 1: //Top Left
                                Layout_Vertical_Verb = RelativeLayout.ALIGN_PARENT_TOP;
                                Layout_Horizontal_Verb = RelativeLayout.ALIGN_PARENT_LEFT;
                                LayoutParams_X = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                LayoutParams_Y = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                break;
                            case 2: //Center Left

                                Layout_Horizontal_Verb = RelativeLayout.ALIGN_PARENT_LEFT;

                                LayoutParams_X = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                break;
                            case 3: //Bottom Left

                                Layout_Vertical_Verb = RelativeLayout.ALIGN_PARENT_BOTTOM;
                                Layout_Horizontal_Verb = RelativeLayout.ALIGN_PARENT_LEFT;
                                LayoutParams_X = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                LayoutParams_Y = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                break;
                            case 4: //Top Center

                                Layout_Vertical_Verb = RelativeLayout.ALIGN_PARENT_TOP;
                                New_Scale = ImageView.ScaleType.CENTER;
                                LayoutParams_Y = RelativeLayout.LayoutParams.WRAP_CONTENT;

                                break;
                            case 5: //Center
                                New_Scale = ImageView.ScaleType.CENTER;
                                break;
                            case 6: //Bottom Center

                                Layout_Vertical_Verb = RelativeLayout.ALIGN_PARENT_BOTTOM;
                                LayoutParams_Y = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                New_Scale = ImageView.ScaleType.CENTER;

                                break;
                            case 7: //Top Right
                                Layout_Vertical_Verb = RelativeLayout.ALIGN_PARENT_TOP;

                                Layout_Horizontal_Verb = RelativeLayout.ALIGN_PARENT_RIGHT;

                                LayoutParams_X = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                LayoutParams_Y = RelativeLayout.LayoutParams.WRAP_CONTENT;

                                break;
                            case 8: //Center Right
                                Layout_Horizontal_Verb = RelativeLayout.ALIGN_PARENT_RIGHT;

                                LayoutParams_X = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                break;
                            case 9: //Bottom Right
                                Layout_Vertical_Verb = RelativeLayout.ALIGN_PARENT_BOTTOM;
                                Layout_Horizontal_Verb = RelativeLayout.ALIGN_PARENT_RIGHT;
                                LayoutParams_X = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                LayoutParams_Y = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                break;
                            case 10: //Stretch
                                New_Scale = ImageView.ScaleType.FIT_XY;

                                break;
                            case 11: //Center Crop
                                New_Scale = ImageView.ScaleType.CENTER_CROP;
                                break;
                        }
                        if (New_Scale != null) {
                            Main_BG_Image.setScaleType(New_Scale);
                        }
                    }
                }


                RelativeLayout.LayoutParams Img_Params = new RelativeLayout.LayoutParams(LayoutParams_X, LayoutParams_Y);

                if (Layout_Vertical_Verb != 0)
                    Img_Params.addRule(Layout_Vertical_Verb);

                if (Layout_Horizontal_Verb != 0)
                    Img_Params.addRule(Layout_Horizontal_Verb);
                // setCropToPadding exists from API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    Main_BG_Image.setCropToPadding(true);

                Main_BG_Image.setAdjustViewBounds(false);

                Main_BG_Image.setLayoutParams(Img_Params);
            } else {
                Main_BG_Image.setVisibility(View.INVISIBLE);
            }
            return (true);
        } catch (Exception Ex) {
            Paddy_Utils.Log_d(262144, "Place_BG_Image()", "IMAGE SET Exception : " + Where_ID + " " + Ex, true);
            return (false);
        }
    }


	/**
	 * Adds a gradient TextView button for an element and writes its width and height into
	 * Return_View_Sizes; the height in [1] includes borders and any margins added. The font size
	 * comes from Test_Width, fitting the text into 80% of the button width, where the button width
	 * is width% of Working_Width. Button_Option_Bits select reuse of the font size, a shorter
	 * button, placement against the anchor or the parent, and extra spacing.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public boolean Build_Button(RelativeLayout Context_Layout, ConcurrentHashMap<String, Object> Element_Settings, int Last_Object_ID, int This_Object_ID, int Working_Width, OnClickListener Button_Click_Listener, int Button_Option_Bits, float[] Return_View_Sizes)
	{
		try
		{
			// width 80 on a Working_Width of 600 gives 480 px, and the text is then fitted to 384
			// px.
			int BB_Button_Width = (Get_Int(Element_Settings, "width", 80) * Working_Width) / 100;
			float[] New_Font_Size_Settings = new float[3]; 	  
			New_Font_Size_Settings[0] = (float) (BB_Button_Width * .80);
			New_Font_Size_Settings[1] = 0;
			New_Font_Size_Settings[2] = 0;
			Test_Width(Fix_Line_Breaks(Element_Settings.get("element_text").toString()), New_Font_Size_Settings);
			// reuse the text size passed in by the caller
			if ((Button_Option_Bits & 0x100) == 256 && Return_View_Sizes.length >= 3)
				New_Font_Size_Settings[1] = Return_View_Sizes[2];
			// Reports the chosen font size back to the caller through [2].
			if (Return_View_Sizes.length >= 3)
				Return_View_Sizes[2] = New_Font_Size_Settings[1];
			int BB_Button_Font_Size = (int) New_Font_Size_Settings[1];
			int[] Button_Colors = new int[2];
			Button_Colors[0] = -14893625;
			Button_Colors[1] = -16224395;
			// Element colours override the preset values; Get_Color makes them opaque.
			Button_Colors[0] = Get_Color(Element_Settings, "gradient1_color", 1883591);
			Button_Colors[1] = Get_Color(Element_Settings, "gradient2_color", 552821);
			GradientDrawable BB_Gd;
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			{
				BB_Gd = new GradientDrawable();
				BB_Gd.setOrientation(Orientation.TOP_BOTTOM);
				BB_Gd.setColors(Button_Colors);
			}
			else
			{
				BB_Gd = new GradientDrawable(Orientation.TOP_BOTTOM,Button_Colors);
			}
			BB_Gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			int BB_Working_Int = Get_Int(Element_Settings, "round_corners", 0);
			BB_Gd.setCornerRadius(BB_Working_Int);  
			int BB_Border_Size = Get_Int(Element_Settings, "border_size", 2);
			BB_Gd.setStroke(BB_Border_Size, Color.BLACK);
			//offer a smaller button height option
			int BB_Layout_Height = (int) ((BB_Button_Font_Size) * 1.61f) ;
			if (( Button_Option_Bits & 0x200) == 512)
				BB_Layout_Height =   (int) ((BB_Button_Font_Size ) * 1.1f) ;
			// A font of 160 gives a height of 257 px; a border of 4 adds 4 more.
			if (BB_Border_Size > 2)  //bigger borders should expand size
				BB_Layout_Height += ((BB_Border_Size - 2) * 2);
			// Test_Width has set [2] to the line count, so text of more than one line sizes the
			// button as lines * font * 1.2; 2 lines at 160 give 384.
			if (New_Font_Size_Settings[2] > 1 )
			{
				BB_Layout_Height = (int) ((BB_Button_Font_Size * New_Font_Size_Settings[2]) * 1.20f) ;
				Paddy_Utils.Log_d(256,"Build_Button()",
						"BB_Layout_Height = " + New_Font_Size_Settings[2] + " *= " + BB_Layout_Height,false);
			}
			else
				Paddy_Utils.Log_d(256,"Build_Button()",
						"BB_Layout_Height = " + BB_Layout_Height ,false);
			RelativeLayout.LayoutParams BB_Layout_Param = new RelativeLayout.LayoutParams(BB_Button_Width, BB_Layout_Height);
			Return_View_Sizes[0] = BB_Button_Width;
			Return_View_Sizes[1] = BB_Layout_Height;
			if (BB_Border_Size > 0)
				Return_View_Sizes[1] = BB_Border_Size * 2 + BB_Layout_Height; // a border all around
			// Bit 0x80 adds a 50 px right margin.
			BB_Layout_Param.setMargins(0, 0, (Button_Option_Bits & 0x80) == 128 ? 50 : 0, 0);
			// With an anchor id the button goes below it, or above it when both 0x20 and 0x40 are
			// set.
			if (Last_Object_ID > 0)                              
			{  
				if ((Button_Option_Bits & 0x60) == 96) 
					BB_Layout_Param.addRule(RelativeLayout.ABOVE, Last_Object_ID);                            
				else
					BB_Layout_Param.addRule(RelativeLayout.BELOW, Last_Object_ID);
			}
			else
			{ 
				// Without an anchor, 0x20 pins the button to the parent top, or to the bottom with
				// 0x40, with a gap of 0.45 font sizes that is added to the height; otherwise 0x80
				// centres it in the parent.
				if ((Button_Option_Bits & 0x20) == 32)
				{
					if ((Button_Option_Bits & 0x40) == 64) 
					{
						BB_Layout_Param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						BB_Layout_Param.bottomMargin = (int) ((BB_Button_Font_Size * 0.45f));
					}	
					else
					{
						BB_Layout_Param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						BB_Layout_Param.topMargin = (int) ((BB_Button_Font_Size * 0.45f));
					}
					Return_View_Sizes[1] += (int) ((BB_Button_Font_Size * 0.45f));
				}
				else 
					if ((Button_Option_Bits & 0x80) == 128)
					BB_Layout_Param.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			// Extra space of 0.65 font for bit 1 and 1.3 font for bit 2 goes at the bottom when
			// 0x40 is set, and at the top otherwise; bit 4 allows it even without an anchor. A
			// font of 100 with both bits gives 195 px.
			if ((Last_Object_ID > 0 || (Button_Option_Bits & 4) == 4)
					&&  (Button_Option_Bits & 3) > 0  
					)
			{
				float Top_extra = 0;
				if ((Button_Option_Bits & 1) > 0	)
					Top_extra = (BB_Button_Font_Size * .65f);
				if ((Button_Option_Bits & 2) > 0	)
					Top_extra += ((BB_Button_Font_Size * .65f) * 2);
				if ((Button_Option_Bits & 0x40) == 64) 
					BB_Layout_Param.bottomMargin = (int) Top_extra;
				else
					BB_Layout_Param.topMargin = (int) Top_extra;
				Return_View_Sizes[1] += Top_extra;
			}
			// Bit 8 aligns the button to the parent's left, or to its right with 0x10, inset by
			// 0.45 font; otherwise the button is centred horizontally.
			if ((Button_Option_Bits & 8) == 8)
			{
				if ((Button_Option_Bits & 0x10) == 16)
				{
					BB_Layout_Param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					BB_Layout_Param.rightMargin = (int) ((BB_Button_Font_Size * 0.45f));
				}	
				else
				{
					BB_Layout_Param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					BB_Layout_Param.leftMargin = (int) ((BB_Button_Font_Size * 0.45f));
				}
			}
			else
				BB_Layout_Param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			TextView B_Button_View = new TextView(Context_Layout.getContext());
			Context_Layout.addView(B_Button_View,BB_Layout_Param);
			B_Button_View.setTextColor(Get_Color(Element_Settings, "color", 16777215).intValue());
			int  Shadow_Color = Get_Color(Element_Settings, "text_shadow_color", -16777216);
			int Shadow_Size = Get_Int(Element_Settings, "text_shadow_size", 1);
			if (Shadow_Size > 0)  
				B_Button_View.setShadowLayer(Shadow_Size, Shadow_Size, Shadow_Size, 
						Shadow_Color); 
			B_Button_View.setPadding(0, (int)(New_Font_Size_Settings[1] * -.15), 0, 0); //pull the text up a little
			B_Button_View.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			B_Button_View.setGravity(Gravity.CENTER);
			B_Button_View.setTextSize(TypedValue.COMPLEX_UNIT_PX, (BB_Button_Font_Size * 1));   
			// The id is both the view id that other elements anchor to and the tag;
			// Main_Button_Listener reads both.
			B_Button_View.setId(This_Object_ID);
			B_Button_View.setText(Fix_Line_Breaks(Element_Settings.get("element_text").toString()));
			B_Button_View.setTag(This_Object_ID );
				
			
			// The font value selects a file from Font_List_Manager.Font_Files in the assets fonts
			// folder; if loading fails, the bold default stays.
			int Working_Int = Get_Int(Element_Settings, "font", 0 ) ;
			if (Working_Int != 0 && Font_List_Manager.Font_Files.containsKey(Working_Int))
			{
				try {
					Typeface tf = Typeface.createFromAsset(getAssets(),
							"fonts/" + Font_List_Manager.Font_Files.get(Working_Int));

					B_Button_View.setTypeface(tf);
				} catch (Exception e) {
					// keep the default typeface
					Paddy_Utils.Log_d(65535,"Build_Text()",e.getMessage(), true);
				}
			}
			B_Button_View.bringToFront(); //put on top
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
				B_Button_View.setBackgroundDrawable(BB_Gd);
			else
				B_Button_View.setBackground(BB_Gd);
			B_Button_View.setOnClickListener(Button_Click_Listener);
			//test if we need to build a drop shadow
			Shadow_Color = Get_Color(Element_Settings, "shadow_color", -16777216);
			// A shadow_size above 0 adds a separate shadow view aligned to the button and offset
			// by the shadow size, then brings the button back in front of it.
			Shadow_Size = Get_Int(Element_Settings, "shadow_size",0);
			if (Shadow_Size > 0)
			{
				View Button_Shadow_View = new View(Context_Layout.getContext());
				Button_Shadow_View.layout(0, 0, BB_Button_Width, BB_Layout_Height);
				Button_Shadow_View.setDrawingCacheEnabled(true);
				Button_Shadow_View.setBackgroundColor(0x00000000);

				GradientDrawable BB_Gd2 = new GradientDrawable();
				BB_Gd2.setColor(Shadow_Color);
				BB_Gd2.setCornerRadius(BB_Working_Int);
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
					Button_Shadow_View.setBackgroundDrawable(BB_Gd2);
				else
					Button_Shadow_View.setBackground(BB_Gd2);         	        
				RelativeLayout.LayoutParams BB_Layout_Param2 = new RelativeLayout.LayoutParams(BB_Button_Width, BB_Layout_Height); 
				RelativeLayout.LayoutParams BB_Layout_Param3 = new RelativeLayout.LayoutParams(BB_Button_Width, BB_Layout_Height);
				BB_Layout_Param3.addRule(RelativeLayout.ALIGN_TOP,This_Object_ID ); 
				BB_Layout_Param3.addRule(RelativeLayout.ALIGN_LEFT,This_Object_ID);
				if ((Button_Option_Bits & 0x80) == 128)
					BB_Layout_Param3.addRule(RelativeLayout.CENTER_IN_PARENT);
				BB_Layout_Param2.setMargins(0, 0, 0, 0);
				BB_Layout_Param3.setMargins(0, 0, 0, 0);
				// The offset is the shadow size minus 1, or the size plus 10 with 0x80.
				BB_Layout_Param3.topMargin = Shadow_Size - ((Button_Option_Bits & 0x80) == 128 ? -10 : 1);
				BB_Layout_Param3.leftMargin = Shadow_Size - ((Button_Option_Bits & 0x80) == 128 ? -10 : 1) ;
				Button_Shadow_View.setLayoutParams(BB_Layout_Param2);
				int[] Button_Colors_2 = new int[2];
				Button_Colors_2[0] = -14893625;
				Button_Colors_2[1] = -16224395;
				Button_Colors_2[0] = Shadow_Color;
				// Get_Color has made the alpha 0xFF, so the mask keeps the same RGB at alpha 0x4F
				// for the second gradient stop.
				Button_Colors_2[1] = 0x4FFFFFFF & Shadow_Color;
				Button_Shadow_View.buildDrawingCache(true);  

				ImageView Shadow_View = new ImageView(Context_Layout.getContext());
				GradientDrawable BB_Gd_Shadow;		 
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				{
					BB_Gd_Shadow = new GradientDrawable();
					BB_Gd_Shadow.setOrientation(Orientation.TL_BR);
					BB_Gd_Shadow.setColors(Button_Colors_2);
				}
				else
				{
					BB_Gd_Shadow = new GradientDrawable(Orientation.TL_BR,Button_Colors_2);
				}
				BB_Gd_Shadow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
				BB_Working_Int = Get_Int(Element_Settings, "round_corners", 0);
				BB_Gd_Shadow.setCornerRadius(BB_Working_Int);   
				BB_Gd_Shadow.setDither(true);
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
					Shadow_View.setBackgroundDrawable(BB_Gd_Shadow);
				else
					Shadow_View.setBackground(BB_Gd_Shadow);
				Shadow_View.setFadingEdgeLength(BB_Working_Int); 
				// The shadow id is derived from the button id, so 1030 gives 10300000.
				Shadow_View.setId(This_Object_ID * 10000);	//unique shadow id
				if ((Button_Option_Bits & 0x80) == 128)
					Shadow_View.setTranslationY(Shadow_Size * 3);
				Context_Layout.addView(Shadow_View,BB_Layout_Param3);
				B_Button_View.bringToFront();
			}

			return true;
		}
		catch (Exception Ex)
		{
			Paddy_Utils.Log_d("Build_Button()", 
					"Exception: " + Ex.getMessage(), true);
			try {
				return false;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Estimates a button's height without building it, for Build_Numbers_Height: font * 1.61, or
	 * lines * font * 1.5 for multi-line text, plus 0.65 font when the button is anchored and bit 1
	 * is set. Borders and the 0x100 and 0x200 options are not applied here.
	 */
	public float Build_Button_Height(ConcurrentHashMap<String, Object> Element_Settings, int Last_Object_ID, int Working_Width,int Button_Option_Bits)
	{
		int BB_Button_Width = (Get_Int(Element_Settings, "width", 80) * Working_Width) / 100;
		float[] New_Font_Size_Settings = new float[3]; 	  
		New_Font_Size_Settings[0] = (float) (BB_Button_Width * .80);
		New_Font_Size_Settings[1] = 0;
		New_Font_Size_Settings[2] = 0;
		Test_Width(Fix_Line_Breaks(Element_Settings.get("element_text").toString()), New_Font_Size_Settings);
		int BB_Button_Font_Size = (int) New_Font_Size_Settings[1];
		int BB_Layout_Height = (int) ((BB_Button_Font_Size) * 1.61) ;
		if (New_Font_Size_Settings[2] > 1 )
			BB_Layout_Height = (int) ((BB_Button_Font_Size * New_Font_Size_Settings[2]) * 1.5) ;
		float Return_Height = BB_Layout_Height;
		if (Last_Object_ID > 0 
				&& (Button_Option_Bits & 1) == 1 ) 
			Return_Height += ((BB_Button_Font_Size * .65f ));
		return Return_Height;
	}

	/**
	 * Places the top (type 0) or bottom (type 1) logo from its downloaded <guid>.<ext> file,
	 * centred, and below Last_Object_ID when that is above 0. The ImageView is cached in
	 * Logo_Views and keeps the id from its first build. Sets bit 2 or 4 of
	 * Main_Images_Loaded_Bits; missing settings or files are only logged, and the method still
	 * returns true.
	 */
	public boolean Build_Img(RelativeLayout Context_Layout,Byte File_Type_ID, int Last_Object_ID,int This_Object_ID, int Working_Width)
	{
		String[] Image_File_Names = new String[] {"main_top_logo_img", "main_bottom_logo_img"}  ;
		String[] Image_File_Exts = new String[] {"main_top_logo_ext", "main_bottom_logo_ext"}  ;
		int Where_ID = 10;
		try 
		{
			//just top or bottom
			if (that. Main_Page_Settings._Kiosk_Data.containsKey(Image_File_Names[File_Type_ID])
					&&that. Main_Page_Settings._Kiosk_Data.containsKey(Image_File_Exts[File_Type_ID]))
			{
				Where_ID = 20;
				if (that. Main_Page_Settings._Kiosk_Data.get(Image_File_Names[File_Type_ID]).toString().length() >= 36) //could be a GUID
				{
					Where_ID = 30;
					String Main_Img_Guid = that. Main_Page_Settings._Kiosk_Data.get(Image_File_Names[File_Type_ID]).toString();
					if (Main_Img_Guid.length() == 38) Main_Img_Guid = Main_Img_Guid.substring(1, 37);
					String File_Name = Main_Img_Guid + "." + that. Main_Page_Settings._Kiosk_Data.get(Image_File_Exts[File_Type_ID]);
					File file = this.getFileStreamPath(File_Name);
					if (file.exists())
					{
						Where_ID = 50;
						if (Logo_Views[File_Type_ID] == null)
						{
							Logo_Views[File_Type_ID] = new ImageView(this);
							Logo_Views[File_Type_ID].setId(This_Object_ID);
							Where_ID = 55;
						}
						Bitmap Bit_Map = Decode_File_To_Bitmap(file);
						Where_ID = 60;

						Logo_Views[File_Type_ID].setImageBitmap(Bit_Map);
						Where_ID = 70;
						RelativeLayout.LayoutParams Img_Params = new RelativeLayout.LayoutParams
								(
										RelativeLayout.LayoutParams.WRAP_CONTENT
										,RelativeLayout.LayoutParams.WRAP_CONTENT
										);
						Img_Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						if (Last_Object_ID > 0)
							Img_Params.addRule(RelativeLayout.BELOW, Last_Object_ID); 
						Context_Layout.addView(Logo_Views[File_Type_ID],Img_Params);
						Where_ID = 75;
						// Type 0 gives 2^1 = 2 and type 1 gives 4, matching the runnable's bits.
						Main_Images_Loaded_Bits |= (int) Math.pow(2, File_Type_ID+1);
						Paddy_Utils.Log_d(256,"Build_Img()","IMAGE SET " + file.getAbsolutePath());
					}
					else
					{
						Paddy_Utils.Log_d(256,"Build_Img()","File Missing for " + Image_File_Names[File_Type_ID] + " " + File_Name, true);
					}
				}
				else
				{
					Paddy_Utils.Log_d(256,"Build_Img()","Invalid data for " + Image_File_Names[File_Type_ID] + " " + that. Main_Page_Settings._Kiosk_Data.get(Image_File_Names[File_Type_ID]).toString().length(), true);

				}
			}
			else
			{
				Paddy_Utils.Log_d(256,"Build_Img()","No Image settings found for " + Image_File_Names[File_Type_ID]);
			}
			return true;
		}
		catch (Exception Ex)
		{
			Paddy_Utils.Log_d(256,"Build_Img()","IMAGE SET Exception : " + Where_ID + " " + Ex, true);
			try {
				return false;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Same as below with Text_Bits 0: centred text, below the anchor with a quarter-font gap.
	 */
	public boolean Build_Text(RelativeLayout Context_Layout,ConcurrentHashMap<String, Object> Element_Settings, int Last_Object_ID, int This_Object_ID,int Working_Width,float[] Return_Text_Sizes)
	{
		return Build_Text(Context_Layout, Element_Settings, Last_Object_ID,This_Object_ID,Working_Width, Return_Text_Sizes, 0);
	}

	// Adds a text view for an element to the layout.
	
	public boolean Build_Text(RelativeLayout Context_Layout, ConcurrentHashMap<String, Object> Element_Settings, 
			        int Last_Object_ID, int This_Object_ID, int Working_Width, float[] Return_Text_Sizes, int Text_Bits)
	{
		// Returns true only when text was shown; an element whose tie bit 1 is set, or that has no
		// tie_settings_bits at all, shows nothing.
		boolean Have_Text = false;
		// If the tie bit is set do not add text.
		Paddy_Utils.Log_d(65535, "Build_Text()",
					"Working_ Width = " + Working_Width + " " + Element_Settings.get("element_text"));
		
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
		
		Return_Text_Sizes[0] = 0.0f;
		Return_Text_Sizes[1] = 0.0f;

		// Only build a view when there is text to show.
		if (Display_Top_Text.isEmpty() == false)
		{   	  
			Have_Text = true;
			Display_Top_Text = Fix_Line_Breaks(Display_Top_Text);
			
			int Test_Percent = Get_Int(Element_Settings, "width", 80);
			// The target width is width% of Working_Width; [2] starts at -1, and Test_Width
			// replaces it with the line count.
			float New_Font_Size_Settings[] = {(int)(Working_Width * (Test_Percent/100.0f)), 0.0f, -1};
			Test_Width(Display_Top_Text, New_Font_Size_Settings);

			// Bit 0x200 uses the element's width value directly as the font size; Test_Font_Width
			// runs only to supply the line count in [2].
			if ((Text_Bits&0x200) == 0x200)
			{
				New_Font_Size_Settings[1] = (Float)Element_Settings.get("width");
				Test_Font_Width(Display_Top_Text, New_Font_Size_Settings);
				Return_Text_Sizes[0] = New_Font_Size_Settings[0];
				New_Font_Size_Settings[1] = (Float)Element_Settings.get("width");
			}
			else
			{
				Return_Text_Sizes[0] = New_Font_Size_Settings[0];
			}
			// Height is font * lines * 1.2, so a 50 px font over 2 lines gives 120; the margins
			// added below increase it.
			Return_Text_Sizes[1] = New_Font_Size_Settings[1] * New_Font_Size_Settings[2] * 1.2f;
			if (Return_Text_Sizes.length > 2)
				Return_Text_Sizes[2] = New_Font_Size_Settings[1];
			
			
			RelativeLayout.LayoutParams BT_Layout_Param =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

			// Horizontal placement from Text_Bits: 0x108 places the text right of Left_Object_ID,
			// 0x118 left of it, 0x08 at the parent's left, 0x18 at the parent's right, and
			// anything else centres it. Bit 0x800 drops the quarter-font side margin.
			if ((Text_Bits&0x118) == 0x108)
				{
					BT_Layout_Param.addRule(RelativeLayout.RIGHT_OF,
							(Integer)Element_Settings.get("Left_Object_ID"));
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
		
			// With an anchor, 0x60 places the text above it and any other value below it; 0x04
			// drops the quarter-font gap and 0x02 doubles it, and each gap is added to the
			// reported height.
			if (Last_Object_ID > 0)
			{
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
				// Without an anchor, 0x20 alone pins the text to the parent top and 0x60 to the
				// bottom; other values set no vertical rule.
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
						BT_Layout_Param.bottomMargin = (int)(New_Font_Size_Settings[1] * 0.25);
						Return_Text_Sizes[1] += New_Font_Size_Settings[1] * 0.25f;
						if ((Text_Bits&0x02) == 0x02)
						{
							BT_Layout_Param.bottomMargin += (int)(New_Font_Size_Settings[1] * 0.25); 
							Return_Text_Sizes[1] += New_Font_Size_Settings[1] * 0.25f;
						}
					}
				}
			}
	
			TextView Builder_Text_View = new TextView(Context_Layout.getContext());
			Builder_Text_View.setId(This_Object_ID);
			Builder_Text_View.setTag(Integer.valueOf(This_Object_ID));
			
			Display_Top_Text = Display_Top_Text.replace("\n$", "");
			Builder_Text_View.setText(Display_Top_Text);
			
			// A missing color gives 0, which Get_Color turns into opaque black.
			int Working_Color = Get_Color(Element_Settings,
					                      "color", Integer.valueOf(0));
	
			Builder_Text_View.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						                     1.0f * (New_Font_Size_Settings[1]));
			Builder_Text_View.setTextColor(Working_Color);
			// Centre gravity applies only when no horizontal alignment bits are set.
			if ((Text_Bits&0x118) == 0)
				Builder_Text_View.setGravity(Gravity.CENTER);
			Builder_Text_View.setLayoutParams(BT_Layout_Param);
			
			// Bit 0x400 selects normal weight instead of bold.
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
		    if ((((int)Element_Settings.get("settings_bits"))&0x100020) 
		            == 0x100000)
		    {
		    	Color_Prefix = "text_";
		    }
		    Working_Int = Get_Int(Element_Settings, Color_Prefix + "shadow_size", 0);
		    // A top padding of -0.2 font pulls the text up; a right padding of four shadow sizes
		    // leaves room for the offset shadow.
		    Builder_Text_View.setPadding(0, (int)(New_Font_Size_Settings[1] * -0.20),
		    			Working_Int * 4, 0);
		    Working_Color = Get_Color(Element_Settings,
		    		                  "shadow_color", Color.BLACK);
	
		    // The shadow is offset right and down by its own size.
		    if (Working_Int > 0)
		    {
	              Builder_Text_View.setShadowLayer(Working_Int, Working_Int, Working_Int, 
	        		                        Working_Color);
	              
	              Display_Top_Text = Display_Top_Text.replace("\n$", " \n");
	              Display_Top_Text = Display_Top_Text.replace("  \n$", " \n");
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
	

	/**
	 * Creates or reuses the TextView for one extra input field, sizes it from Field_Data, places
	 * it below Last_Object_ID and left-aligned with Left_Align_ID, and registers Field_Data in
	 * Extra_Input_View under its id. The height returned in Return_Text_Sizes[1] is font*0.8 + 2.5
	 * borders plus the top gap. Returns true.
	 */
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
	
	    // The box is 2 button widths wide, or 3 when Working_Width is above 1, plus two spacings;
	    // 130 px buttons with spacing 10 give 3*130 + 20 = 410.
	    int Width_Button_Count = 2;
	    
	    // A working width above one adds one more button width.
	    if (Field_Data.Working_Width > 1)
	    	Width_Button_Count += 1;
	    
	    RelativeLayout.LayoutParams Layout_Paramz =
			    	   new RelativeLayout.LayoutParams(Field_Data.Button_Width *
			    			   Width_Button_Count + (Field_Data.Button_Spacing * 2),
					   			  (int)(Field_Data.Button_Font_Size * 0.8 +
					   					(Field_Data.Highlight_Border_Width * 1.5)));
	
	    Return_Text_Sizes[1] = ((Field_Data.Button_Font_Size * 0.8f) +
								(Field_Data.Highlight_Border_Width * 2.5f));
	    
	    if (Field_Data.Last_Object_ID > 0)
	    {
	    	Layout_Paramz.addRule(RelativeLayout.BELOW, Field_Data.Last_Object_ID);
	    	// A border of 3 gives a 10 px gap and a border of 5 gives 6, while the reported height
	    	// adds 10 - 2*border.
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
		// The view is removed first, so a reused view is not added to the layout twice.
		Context_Layout.removeView(Working_Text_View);
		Context_Layout.addView(Working_Text_View, Layout_Paramz);
		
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
	    // The hint is chosen in this order: element_text, then Field_Data.Hint_Text, then Other
	    // Data.
	    if (Field_Data.Hint_Text.length() > 0)
	    	Hint_Text = Field_Data.Hint_Text;
	    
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
		// Mirrors Build_Text's sizing without building a view: lines * font * 1.2, plus a quarter
		// font when anchored; a tied or textless element gives 0. A 40 px font over 2 lines,
		// anchored, gives 96 + 10 = 106.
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
			
			int Test_Percent = Get_Int(Element_Settings, "width", 80);
			float New_Font_Size_Settings[] = {(int)(Working_Width * (Test_Percent/100.0f)), 0.0f, -1};

			Test_Width(Display_Top_Text, New_Font_Size_Settings);

			Return_Height = New_Font_Size_Settings[1] * New_Font_Size_Settings[2] * 1.2f;
		
			if (Last_Object_ID > 0)
				Return_Height += (New_Font_Size_Settings[1] * 0.25f);
		}

		return(Return_Height);
	}


	/**
	 * Estimates a keypad page's height at a given width, using Build_Numbers' key sizes: key width
	 * is 0.7 * 0.31 of the width and key height is 0.65 of that, so 600 gives 130 and 84 px with a
	 * 58.8 px font. It adds the top text, the input box (font*0.8 + 10), a redeem block, 20 + four
	 * key rows + 30, the disclaimer, home button and bottom text, or 5 px when there is no bottom
	 * text. A negative width means the smaller screen side is used.
	 */
	private float Build_Numbers_Height(Page_Settings Base_Settings, int Page_Array_ID,
			String Number_Page_Name, int Working_Width)
	{
		// Clip to the smaller screen dimension.
		int Screen_Height = 0;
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
	
	// A redeem button on any page but home adds one more field row and the button's own height.
	boolean Has_Redeem = false;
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
	
	// The 20 and 30 px terms match the fixed gaps that Build_Numbers adds around the key rows.
	Total_Height += 20;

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
		
		if (Temp_Height != 0)
			Total_Height += 3 + Temp_Height;
		else
			Total_Height += 5; 
		
		return(Total_Height);
	}


	/**
	 * Builds keypad page Page_Array_ID from the elements named <page>_... . Top text and an input
	 * container holding the mobile box, a backspace key or extra fields, plus a redeem button, go
	 * into Page_Array; twelve keys go into Page_Array_Buttons; the disclaimer, home button and
	 * bottom text go into Page_Array_Tails. A <page>_redeem_button on a page other than home
	 * switches to multi-field mode with an alpha keyboard. The running Total_Height is stored in
	 * Working_Heights, and the page's Page_Manager is created or reset and given each field and
	 * its checker.
	 */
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
		// Empties all five containers of the page before rebuilding it.
		Reset_Layout(  Base_Settings, Page_Array_ID, 1 );
		RelativeLayout Base_Layout = (RelativeLayout )findViewById( R.id.Base_Layout );
		
		int Button_Width = 0;
		int Button_Spacing = 10;
		
		Working_Width = Get_Visible_Width() ;
		Working_Height = Get_Visible_Height() ;
		if ( Working_Height < Working_Width ){  Working_Width = Working_Height; }
Paddy_Utils.Log_d(256, "Build_Numbers(" +  Page_Array_ID + ")", "Working_Width = " + Working_Width) ;		
		// The page's shrunk width is used when it is smaller than the short screen side.
		if ( Page_Array_Bottom_Nums[Page_Array_ID]  < Working_Width ){ 
			Working_Width = Page_Array_Bottom_Nums[Page_Array_ID];
Paddy_Utils.Log_d(256, "Build_Numbers(" +  Page_Array_ID + ")", "Working_Width = " + Working_Width) ;		         
		}
		// Width 600 becomes 420, giving spacing 14, key width 130, key height 84 and a font of
		// 58.8.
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
			if ( Working_Element.containsKey( "tie_settings_bits" ) && Working_Element.containsKey( "element_text" )
					&& ( ( (Integer) Working_Element.get( "tie_settings_bits" ) & 1 ) == 0 )
					&& Working_Element.get( "element_text" ).toString().length() > 0 ){
				Next_Object_Id = ( Get_Int( Working_Element, "page_order_id", 1 ) * 1000 ) + ( Get_Int( Working_Element, "element_order_id", 1 ) * 10 );
				Last_Object_ID = 0;
				Build_Text( Page_Array[Page_Array_ID], Working_Element, Last_Object_ID, Next_Object_Id, Working_Width, New_View_Sizes );
				Total_Height += New_View_Sizes[1];
				Last_Object_ID = Next_Object_Id;
			}
		}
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
		// Without a _mobile_input element, the box id is the last id plus one.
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
		// Reuses the field data stored for this id by an earlier build.
		if ( Extra_Input_View.containsKey(Next_Object_Id) ){
			Num_Field_Data = Extra_Input_View.get(Next_Object_Id);
		} else{
			Num_Field_Data = new Inputs_Field_Data();
		}
		
		// Bits 0x80000 and 0x100000 add 1 and 2 px to the 3 px border, so both together give 6.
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
			// The box is 3 key widths + 20 in multi-field mode, or 2 + 20 otherwise, which leaves
			// room for the backspace key; 130 px keys give 410 or 280.
			Layout_Paramz = new RelativeLayout.LayoutParams( Button_Width*3 + 20, (int) ( Button_Font_Size *.8 + (Num_Field_Data.Highlight_Border_Width  * 2) )  );
			Total_Height +=  ( Button_Font_Size * .8f) + (Num_Field_Data.Highlight_Border_Width * 2.5f);
		}else{
			Layout_Paramz = new RelativeLayout.LayoutParams( Button_Width * 2 + 20,  (int) ( Button_Font_Size *.8 + (Num_Field_Data.Highlight_Border_Width * 2) ) );		
			Total_Height +=  ( Button_Font_Size * .8f) + (Num_Field_Data.Highlight_Border_Width * 2.5f);
		}
		if ( Last_Object_ID > 0 ){
			Layout_Paramz.addRule(RelativeLayout.BELOW, Last_Object_ID );
			Layout_Paramz.topMargin = 10 - Num_Field_Data.Highlight_Border_Width;
			Total_Height += 10;
		}else{
Paddy_Utils.Log_d(256, "Build_Numbers()", "Skip Top Margin Mobile Input");
		}
		Mobile_Input_Object_ID = Next_Object_Id;
		// Detaches the earlier input view from the container before it is added again.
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
		if ( ! Extra_Input_View.containsKey( Next_Object_Id ) ){
			Extra_Input_View.put( Next_Object_Id, Num_Field_Data );
		}
		Last_Object_ID = Next_Object_Id;

		// PM_Bits for Page_Manager: the number_keys tie bits 0xE doubled, the mobile_input bits
		// 0x180000 divided by 32768 (giving 16, 32 or 48), and bit 1 for multi-field mode.
		int PM_Bits = 0;
		if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_number_keys" ) ){
			Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_number_keys" );

			tie_settings_bits = Get_Int( Working_Element, "tie_settings_bits", 0);
			if ( ( tie_settings_bits & 0xE)  > 0 ){
				PM_Bits = ( PM_Bits | ( ( tie_settings_bits & 0xE) * 2 ) ); 
			} 
		}
		
		if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_mobile_input" ) ){
			Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_mobile_input" );
			tie_settings_bits = Get_Int( Working_Element, "tie_settings_bits", 0);
			if ( ( tie_settings_bits & 0x180000 )  > 0 ){
				PM_Bits = PM_Bits | ((tie_settings_bits & 0x180000 ) / 32768);
			}
		}
		
		//
		// * * *  Add the first input field to the Mobile_Input_View
		//
		if ( Is_Multi_Field ){
			PM_Bits = PM_Bits | 1;
		}
		// A new manager gets field 0 checked by Date_Field.Field_Tester[0]; an existing one is
		// reset with the new bits and input id.
		if (Page_Managers[Page_Array_ID] == null  ){
			Page_Managers[Page_Array_ID] = new Page_Manager( that , Page_Array_ID, PM_Bits, Mobile_Input_Object_ID  );
			Page_Managers[Page_Array_ID].Set_Field_Check(0, Date_Field.Field_Tester[0]);
		} else{
			Page_Managers[Page_Array_ID].Reset_Object( PM_Bits, Mobile_Input_Object_ID );
		}		

		int[] Number_Button_Colors = { -14893625, 552821 } ; 		
		// Key ids are page*1000 + 12000 + key, and the backspace uses key 0, so page 3 gives
		// 15000.
		int Number_Button_ID = ( Page_Array_ID * 1000 ) + 12000;
		Round_Corners = 5;
		int Shadow_Color = 0xff000000;
		int Shadow_Size = 1;
		int Keypad_Color = 0xff000000;
		int Border_Size = 2;
		int Page_Order_ID = 0, Element_Order_ID = 0;
		
		// Keypad styling comes from <page>_number_keys; without that element the defaults stay and
		// the next id is the last one plus one.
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
		
		// Single-field pages put a << backspace key to the right of the mobile box; it has tag -1
		// and uses Number_Listener.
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

			Number_Backspace_View[Page_Array_ID].setTag( (int) -1);
			Number_Backspace_View[Page_Array_ID].setId(Number_Button_ID);
			Number_Backspace_View[Page_Array_ID].setText("<<");
			if ( android.os.Build.VERSION.SDK_INT < 16 ){
				Number_Backspace_View[Page_Array_ID].setBackgroundDrawable(gd3 );		
			}else{
				Number_Backspace_View[Page_Array_ID].setBackground(gd3 );	
			}
			// Negative top padding equal to the excess of line height over box height lifts the
			// glyphs into the box.
			Number_Backspace_View[Page_Array_ID].setPadding(0, -( Number_Backspace_View[Page_Array_ID].getLineHeight() - Layout_Param2.height ), 0, 0);
			Number_Backspace_View[Page_Array_ID].setOnClickListener( Number_Listener );
			Last_Object_ID = Number_Button_ID;
		}		
		// The input container goes below the top text when there is one, and is centred
		// horizontally.
		Layout_Paramxx = new RelativeLayout.LayoutParams(  RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT );
		if ( Last_Base_Object_ID > 0 ){
			Layout_Paramxx.addRule(RelativeLayout.BELOW,  Last_Base_Object_ID );
		}
		Layout_Paramxx.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		// The container id is one above the last assigned id, so a keys element at 1030 gives
		// 1031.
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
				// <page>_mode selects a mode; its <page>_mode<M>_bits value is used when present,
				// and mode 1's otherwise.
				Multi_Field_Mode = Get_Int( Base_Settings._Kiosk_Data, Number_Page_Name + "_mode" );
				if (  Base_Settings._Kiosk_Data.containsKey(Number_Page_Name + "_mode" + Multi_Field_Mode + "_bits" )  ){
					Multi_Field_Mode_ALT = Multi_Field_Mode;
				}else{
					Multi_Field_Mode_ALT = 1;		// fall back to Mode 1
				}
Paddy_Utils.Log_d(256, "Build_Numbers()", "looking for [" + Number_Page_Name + "_mode" + Multi_Field_Mode_ALT + "_bits]"  );				
				// Six bits per field: field k's bits are (raw / 64^(k-1)) & 63 for k from 1 to 5,
				// and each field from 2 on with bit 1 set adds one field. A raw value of 65 gives
				// bits 1 for fields 1 and 2, and so two fields.
				Number_Of_Fields_Mask = (int )Math.pow(2, 6 );   // 6 bits per field
				
				if (  Base_Settings._Kiosk_Data.containsKey(Number_Page_Name + "_mode" +  Multi_Field_Mode_ALT  + "_bits" ) ){
					
					Multi_Field_Mode_Bits_Raw = Get_Int( Base_Settings._Kiosk_Data, Number_Page_Name + "_mode" +  Multi_Field_Mode_ALT + "_bits" );	// This could be 0
					for( Multi_Count = 1; Multi_Count < 6; Multi_Count++ ){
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
				
				// With no mode bits, the single field uses the mobile_input element, a Coupon Code
				// hint and required bit 2.
				if ( Multi_Field_Mode_Bits_Raw == 0 ){
					Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_mobile_input" );
					Field_Hint_Text = "Coupon Code";
					Field_bits = 2;			// Known Required
					
				}else{
					
		//  * * * Read in Field # Data * * *
					Full_Field_Name = Number_Page_Name + "_field" + Input_Field_Num + "_input";
					if (  Base_Settings._Element_Data.containsKey( Full_Field_Name ) ){		
						Working_Element = Base_Settings._Element_Data.get( Full_Field_Name );
						
						// Field bit 2 (required) is set unless mode bit 2 is set; tie bits 0x1120
						// are copied in.
						if ( (Multi_Field_Mode_Bits[Input_Field_Num] & 2) != 2 ){
							Field_bits = Field_bits | 2;
						}
						
						if ( Working_Element.containsKey( "tie_settings_bits" ) ){
							Field_bits |=  ( (Integer) Working_Element.get( "tie_settings_bits" ) ) & 0x1120;
						}
						
						// Field 1 reads <page>_mode_field and later fields read
						// <page>_mode<M>_field<n>; for example, page coupon, mode 2, field 3 gives
						// coupon_mode2_field3.
						Kiosk_Data_Field = Number_Page_Name + "_mode" + (Input_Field_Num ==1 ? "" : Multi_Field_Mode ) + "_field" + (Input_Field_Num == 1 ? "" : Input_Field_Num );
						if (  Base_Settings._Kiosk_Data.containsKey( Kiosk_Data_Field )  ){
						
							Kiosk_Data_Field_Data = Base_Settings._Kiosk_Data.get( Kiosk_Data_Field ).toString();							
							// birthdate uses tester 2 and bits 1|8, plus 16 with mode bit 4; email
							// uses tester 1 and bits 256|32.
							if ( Kiosk_Data_Field_Data.equals("birthdate") ) {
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
				Next_Object_Id = (Page_Order_ID * 1000) + (Element_Order_ID * 10) + 1;	// tens place keep Tab order

				Inputs_Field_Data Field_Data;
				if ( Extra_Input_View.containsKey(Next_Object_Id) ){
					Field_Data = Extra_Input_View.get(Next_Object_Id);
				} else{
					Field_Data = new Inputs_Field_Data();
				}
				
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
				// Tags run one above the field number, so the first field is tagged field2.
				Field_Data.Tag_Name = "field" + ( Input_Field_Num + 1);

				Build_Input_Field( Input_Layout, Working_Element, Field_Data,  New_View_Sizes, Page_Array_ID  );
				Total_Height += New_View_Sizes[1];
				// The length comes from <field>_size when it is stored as an Integer, and is 15
				// otherwise.
				int Field_Length = 15;
				if ( Base_Settings._Kiosk_Data.containsKey( Kiosk_Data_Field + "_size" ) && ( Base_Settings._Kiosk_Data.get(Kiosk_Data_Field + "_size").getClass() == Integer.class)  ){
					Field_Length = (Integer) Base_Settings._Kiosk_Data.get(Kiosk_Data_Field + "_size");
				}
				if ( Field_Length > 125 ){		// Cap the field length at 0x7D
					Field_Length = 125;
				}
				Page_Managers[Page_Array_ID].Add_Input_Field( Next_Object_Id, Field_Length, Field_bits, Field_Data );	// **** Adds Field
		
Paddy_Utils.Log_d(256, "Build_Numbers(" +  Input_Field_Num +  ")", "Field Field_bits = " + Field_bits);					
				if ( Field_Tester_ID == -1 && (Field_bits & 2) == 2  ){		// required field without a specific check
					Field_Tester_ID = 3;
				}
				// Checkers are indexed by field number; index 0 was set for the mobile field when
				// the manager was created.
				if ( Field_Tester_ID > -1 ){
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
			// The redeem button is anchored below the whole input container and then given tag 12,
			// the same tag the single-field ENTER key has.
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

		// The same fixed 20 px and 30 px gaps appear in Build_Numbers_Height, so the estimate and
		// the build agree.
		Total_Height += 20;
		Total_Height += ( (Button_Height * 4) + 30 );

		// The key text shadow scales with the font at 3% per shadow_size unit, so 58.8 at size 1
		// gives 1 px.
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
						// When present, <page>_clear_singlekey colours give CLEAR its own gradient
						// through Use_Special.
						if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_clear_singlekey" )  ){
							Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_clear_singlekey" );
							Special_Button_Colors[ Special_Button ][0 ] = Get_Color( Working_Element, "gradient1_color", Number_Button_Colors[0]  );
							Special_Button_Colors[ Special_Button ][1 ] = Get_Color( Working_Element, "gradient2_color", Number_Button_Colors[1]  );
	Paddy_Utils.Log_d(256, "Special_Button_Colors()", Number_Page_Name + "_clear_singlekey " + Special_Button_Colors[0] + " " + Special_Button_Colors[1]);							
							Use_Special = true;
						}
						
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

			// Key 1 starts the grid. Keys 2, 3, 5, 6, 8, 9, 11 and 12 sit right of the key before
			// them; keys 4, 7 and 10 sit below key n-2 and align left with key n-3, so key 7 goes
			// below key 5 and under key 4.
			if ( Button_Count==1 ){
				float Special_Spacing_Amount = 2;
				if ( Is_Multi_Field ){ Special_Spacing_Amount = 1.5f; }
				Layout_Paramz1.topMargin = (int) (Button_Spacing * Special_Spacing_Amount);				
			 
			}else{
				if ( Button_Count % 3 == 0 || Button_Count % 3 == 2 ){		// 0 is RHS
					Layout_Paramz1.addRule(RelativeLayout.RIGHT_OF, Number_Button_ID - 1);
					Layout_Paramz1.addRule(RelativeLayout.ALIGN_TOP, Number_Button_ID - 1);

					Layout_Paramz1.leftMargin = Button_Spacing;
				}else{			// x % 3 == 1  is LHS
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
				// Negative padding of half the excess line height centres the glyphs; a positive
				// result leaves the padding at 0.
				int new_padding =  ( ((int) Number_Buttons[Page_Array_ID][Button_Count].getTextSize() ) -  Number_Buttons[Page_Array_ID][Button_Count].getLineHeight() ) / 2;
				if ( new_padding < 0 ){
					Number_Buttons[Page_Array_ID][Button_Count].setPadding(0, new_padding, 0, 0);	
				}			
			}
		}
		
// The keypad container id (page*10000 + 1) from Page_Init becomes the anchor for the tail items.
Last_Object_ID = (Page_Array_ID * 10000) + 1;
				
		if ( Is_Multi_Field  ){			
			float[] Floaters = new float[]{ Button_Font_Size, Button_Height };
			
			// Alpha keys are at most 21% of the visible width and at most two key widths wide.
			int max_Button_Width = (int) (Get_Visible_Width() * .21f);
			if ( max_Button_Width > ( Button_Width * 2 ) ){
				max_Button_Width = ( Button_Width * 2 );
			}
			int[] Inters = new int[]{Shadow_Size, Shadow_Color, max_Button_Width, Button_Spacing, Round_Corners, Keypad_Color };

			Keyboard_Manager.Keyboard_Settings New_KB_Settings = new Keyboard_Manager.Keyboard_Settings();
			New_KB_Settings.Main_Activity =  this;
			New_KB_Settings.Page_Array_ID = Page_Array_ID;
			New_KB_Settings.Float_Sizes = Floaters;
			New_KB_Settings.Int_Sizes = Inters;
			New_KB_Settings.Number_Button_Colors = Number_Button_Colors;			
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
		// The home button shows only when tie_settings_bits exists with bit 1 clear.
		if ( Base_Settings._Element_Data.containsKey( Number_Page_Name + "_home_button" ) ){
			Working_Element = Base_Settings._Element_Data.get( Number_Page_Name + "_home_button" );
			if (  Working_Element.containsKey( "tie_settings_bits" ) ){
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
			// The home button uses Show_Home_Listener with option bits 0.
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
		
		// Re-adding moves the keypad and tail containers to the end of Base_Layout's child order,
		// so they are drawn last.
		Base_Layout.removeView( Page_Array_Buttons[Page_Array_ID] );
		Base_Layout.addView( Page_Array_Buttons[Page_Array_ID] );
		Base_Layout.removeView( Page_Array_Tails[Page_Array_ID] );
		Base_Layout.addView( Page_Array_Tails[Page_Array_ID] );
				
		// Record the total height of the page
		Working_Heights[Page_Array_ID] = Total_Height;
		// The manager is pointed back at the mobile input once every field is registered.
		Page_Managers[Page_Array_ID].Reset_Mobile( Mobile_Input_Object_ID );
		return true;
	} //Build_Numbers

		/**
		 * Status states with a position and a power-of-two mask, so DATABASE_UPDATED has position
		 * 7 and mask 128. Every constant uses the no-argument constructor, so getSpecial_Bits
		 * returns 0 for each.
		 */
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
			STATUS_TYPE(int TypeID){Special_Bits = TypeID;}
			int getPosition() {return this.compareTo(STATUS_TYPE.INIT);}					// For position bits	
			int getMask() {return (int) java.lang.Math.pow(2,this.compareTo(STATUS_TYPE.INIT));}
			int getSpecial_Bits() {return Special_Bits;}
		}
		
		/**
		 * Builds the top-to-bottom two-colour gradient with rounded corners and a black border
		 * used for the CLEAR or ENTER key; the colours are copied into a new array first.
		 */
		private GradientDrawable Special_Button_Drawable(int[] Number_Button_Colors, int Round_Corners, int Border_Size) {
	        	int[] Number_Button_Colorz = { Number_Button_Colors[0], Number_Button_Colors[1] };
	        	GradientDrawable sbd_GD;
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
		
		/**
		 * Returns the stored colour with its alpha forced to 0xFF, or the default made opaque;
		 * 0x123456 becomes 0xFF123456.
		 */
		public Integer Get_Color(ConcurrentHashMap<String,Object> Element_Settings, String Color_Name, Integer Default_Color) {
			Integer GC_Color;
			GC_Color = Get_Color(Element_Settings, Color_Name);
			if (GC_Color == null) GC_Color = (int) (Default_Color | 0xff000000);
			return GC_Color;
		}	
		/**
		 * Returns null when the key is absent; a present value must be an Integer.
		 */
		public Integer Get_Color(ConcurrentHashMap<String,Object> Element_Settings, String Color_Name) {
			Integer GC_Color = null;
			if (Element_Settings.containsKey(Color_Name)) {GC_Color = (Integer) Element_Settings.get(Color_Name) | 0xff000000;}
			return GC_Color;
		}		
		
		/**
		 * An absent key gives 0.0, not the default; a null value gives the default; any other
		 * value is parsed from its text.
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
		 * An absent key gives 0; the default is returned only for a present key whose value is
		 * null or not numeric. Decimal text is truncated, so 2.9 gives 2 and -2.9 gives -2.
		 */
		public int Get_Int(ConcurrentHashMap<String,Object> Element_Settings, String Int_Name, int Default_Int) {
			int GI_Int = 0;
			if (Element_Settings.containsKey(Int_Name)) {
				if (Element_Settings.get(Int_Name) == null) {
					GI_Int = Default_Int;
				} else if (!isNumeric(Element_Settings.get(Int_Name).toString())) {
					GI_Int = Default_Int;
				} else if (Element_Settings.get(Int_Name).toString().contains(".")) {
					GI_Int = (int) Double.parseDouble(Element_Settings.get(Int_Name).toString());
				} else GI_Int = Integer.valueOf(Element_Settings.get(Int_Name).toString());	
			}
			return GI_Int;
		}			
		/**
		 * An absent key, a null value or non-numeric text all give 0. Decimal text is cut at the
		 * period.
		 */
		public int Get_Int(ConcurrentHashMap<String,Object> Element_Settings, String Int_Name) {
			int GI_Int = 0;
			if (Element_Settings.containsKey(Int_Name)) {
				if (Element_Settings.get(Int_Name) == null) {
					// Missing value: stays 0
				} else if (!isNumeric(Element_Settings.get(Int_Name).toString())) {
					// Not a number: stays 0
				} else  { 
					GI_Int = (int) Double.parseDouble(Element_Settings.get(Int_Name).toString());	
				} 
			}
			return GI_Int;
		}					
		
		/**
		 * 12, -3, .5 and 2.75 pass; empty text, 1., 1e3 and 0x10 fail.
		 */
		public boolean isNumeric(String Num_to_Test) {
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
				// Matches <br>, <BR/>, <br/> and <br />, each becoming one newline.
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
    		// The appended space keeps a trailing newline from being dropped by split, so Hi\n
    		// counts as two lines.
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
    		// The same appended space counts a trailing newline as an extra line.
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
    		// Size scales linearly: if the widest line measured 250 px at size 100, a 400 px
    		// target gives 160.
    		New_Font_Sizes[1] = (float) (100.0 * (New_Font_Sizes[0] / Max_Text_Width));
    		if (New_Font_Sizes.length > 2) {
    			New_Font_Sizes[2] = Text_Lines.length;
    			if (remove_last_line && New_Font_Sizes[2] > 1) { // Drop the trailing empty line from the count
    				New_Font_Sizes[2] -= 1;
    			}
    		}
    		return true;    		
    	}	
    	
    	/**
    	 * Returns the visible frame height and, as a side effect, lowers Main_Max_Height when the
    	 * frame is shorter, so a 1200 frame drops 1280 to 1200; this method never raises it.
    	 */
    	public int Get_Visible_Height() {
			Rect Rect_Out = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(Rect_Out);
			if (Rect_Out.height() != Rect_Out.bottom - Rect_Out.top) {
				Paddy_Utils.Log_d(8, "Get_Visible_Height()", "Height " + Rect_Out.height() + " to " + (Rect_Out.bottom - Rect_Out.top));
			}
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
			// When page_layout bit 2 splits the screen, the width left for pages is 1 -
			// split_width, with split_width clamped to 0.3-0.5: 1280 at 0.4 gives 768, and at 0.7
			// gives 640. On a parse error the full width is returned.
			if (!Full_Width_Flag) {
				int debug_stage_id = 0;
				Exception Ex = null;				
				try {
					if (Main_Page_Settings != null) {
						debug_stage_id = 10;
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
