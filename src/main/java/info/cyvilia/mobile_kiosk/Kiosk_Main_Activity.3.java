package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

@SuppressLint("NewApi")
public class Kiosk_Main_Activity extends Activity {
	public RelativeLayout[] Page_Array;
	public RelativeLayout[] Page_Array_Buttons;
	public RelativeLayout[] Page_Array_Tails;
	public RelativeLayout[] Page_Array_Alpha_Keyboards;
	public RelativeLayout[] Input_Layouts;
	public String[] Page_Ids;
	/**
	 * Per-page working width; the shrinking steps in Main_Button_Click lower it until the page
	 * fits.
	 */
	public int[] Page_Array_Bottom_Nums;
	public boolean[] Page_Array_Calculated_Flag;
	public ImageView Main_BG_Image;
	public float[] Working_Heights;
	public Page_Manager[] Page_Managers;
	
	/**
	 * Lets inner classes such as the layout callback reach this activity.
	 */
	public Kiosk_Main_Activity that = this;
	
	public int Status_Bits = 0;
	public int Active_Page_Id;
	public String Tablet_Guid;
	public Page_Settings Main_Page_Settings;
	private int Main_Working_Width;
	private int Main_Max_Height;
	private Paddy_Timer Layout_Timer;
	private Paddy_Timer_Go Layout_Callback;
	public int Main_Images_Loaded_Bits = 0;
	public int Main_Images_Bits;
	
	public RelativeLayout Base_Layout;
	
	public Resync_Data Resync_Data_Thing;
	
	
	public boolean Reset_Layout(final Page_Settings Base_Settings, final int Page_Num) {
		return Reset_Layout(Base_Settings, Page_Num, 0);
	}

	public boolean Reset_Layout(final Page_Settings Base_Settings, final int Page_Num, int Option_Bits) {
		Page_Array[Page_Num].setGravity(Gravity.CENTER_VERTICAL);
		Page_Array[Page_Num].setClipChildren(false);
		Page_Array[Page_Num].setClipToPadding(false);
		Page_Array[Page_Num].setPadding(0, 0, 0, 0); 		
		// Cleared so the next Main_Button_Click measures and shrinks this page again.
		Page_Array_Calculated_Flag[Page_Num] = false;					// Have we determined the needed size yet
		int Working_Width = Get_Visible_Width();
		int Working_Height = Get_Visible_Height();
		// Width is always taken as the shorter side and height as the longer.
		if (Working_Height < Working_Width) {
			int swap = Working_Width;
			Working_Width = Working_Height;
			Working_Height = swap;
		}
		Paddy_Utils.Log_d(8, "Reset_Layout()", "Working_Height = " + Working_Height + "  Working_Width = " + Working_Width);
		RelativeLayout.LayoutParams Home_Layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Vertical centring is only added when the page's width still equals the main working
		// width.
		if (Page_Array_Bottom_Nums[Page_Num] == Main_Working_Width) {
			Home_Layout.addRule(RelativeLayout.CENTER_VERTICAL);			
		}
		Home_Layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		Page_Array[Page_Num].setLayoutParams(Home_Layout);
		Page_Array[Page_Num].setVisibility(View.VISIBLE);
		RelativeLayout Target_Layout = null;
		// Index -1 to 3 walks the input, page, button, tail and alpha keyboard layouts of this
		// page in turn; null layouts are skipped.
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
				// Removing from the last child down keeps the remaining indices valid.
				for (int Child_Index = Target_Layout.getChildCount() - 1; Child_Index > -1; Child_Index--) {
					View Child_Layout = Target_Layout.getChildAt(Child_Index);
					// Only children of exactly RelativeLayout are emptied first; subclasses are
					// removed with their children still inside.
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

	
	void   Clean_Non_Kiosk_Items() {
		RelativeLayout Base_Layout = (RelativeLayout) findViewById(R.id.Base_Layout);
		for (int x = 0; x < Base_Layout.getChildCount(); x++) {
			View Child_View = Base_Layout.getChildAt(x);
			Paddy_Utils.Log_d(512, "Clean_Non_Kiosk_Items()", "Child("+x+") = " + Child_View.getId() + " " + Child_View.getTag() + "  " + Child_View.getClass().toString() + "  " + Child_View.getVisibility());   
			// Hides every direct child that is not exactly a RelativeLayout, plus the register
			// layout, so only kiosk pages keep their visibility.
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
			// 123 is the request code used when the management screen is opened in Exit_Button;
			// result 555 from it closes this activity.
			case 123:
				if (Result_Code == 555) {
					finish();
				}
				break;
		}
	}


	public void    Exit_Button(View x) {	
		Exit_Button(x, false);
	}
	public void    Exit_Button(View x, boolean Force_Exit_Flag) {	
		try {
			// The system bar is shown before leaving so the next screen has it.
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
				M_Manager.putExtra("info.cyvilia.mobile_kiosk.Version_Num", this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
				Paddy_Utils.Log_d(8, "Paddy", "Exit_Button() CYVILIA_CURRENT_PENDING = info.cyvilia.mobile_kiosk.C_Pending");
				Paddy_Utils.Log_d(8, "Paddy", "Exit_Button() Tablet_Guid == " + Tablet_Guid);
				// The extra carries Tablet_Guid with " Hello" appended.
				M_Manager.putExtra("info.cyvilia.mobile_kiosk.Tablet_Guid", Tablet_Guid + " Hello");
				M_Manager.putExtra("info.cyvilia.mobile_kiosk.Current_MAC", Paddy_Utils.Get_Wifi_Mac(this));
				// Pending count is sent as a string.
				M_Manager.putExtra("info.cyvilia.mobile_kiosk.C_Pending", String.valueOf(Resync_Data_Thing.UnSynced_Count()));																			
				startActivityForResult(M_Manager, 123);
			}
		}
		catch  (Exception Ex) {									
		}
	}	


	void Main_Button_Click(int Page_Num) {
		Show_Main(Page_Num);
		Paddy_Utils.Log_d(131072, "Main_Button_Listener", Page_Num+"  " + Page_Ids[Page_Num] + " " + Page_Ids[Page_Num].toLowerCase() );
		
		int Working_Width = Page_Array_Bottom_Nums[Page_Num];
		float Cal_Height = (int) Build_Numbers_Height(Main_Page_Settings, Page_Num, Page_Ids[Page_Num].toLowerCase(), Working_Width);
		if (Cal_Height > Main_Max_Height) {
			// First guess shrinks the width in proportion to the overshoot with a 2% margin, e.g.
			// width 1000, height 1200, max 1000 gives 816.
			Page_Array_Bottom_Nums[Page_Num] = (int) (Working_Width * (((float)Main_Max_Height / Cal_Height) * (float) 0.98));
		}
		// Second pass re-measures at the new width and trims again with a 3% margin if it still
		// overshoots.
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
		// Until the page is measured the buttons go in with default params; the BELOW rule is set
		// by the layout callback once the height fits.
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
		// The tail is anchored below the buttons, so the buttons must be added first.
		Tail_Layout.addRule(RelativeLayout.BELOW, Page_Array_Buttons[Page_Num].getId());
		Base_Layout.removeView(Page_Array_Tails[Page_Num]);
		Base_Layout.addView(Page_Array_Tails[Page_Num], Tail_Layout);
		
		Paddy_Utils.Log_d(131072, "Main_Button_Listener", " \tPage_Array_Tails[Page_Num].getHeight() = " + Page_Array_Tails[Page_Num].getHeight());
		if (!Page_Array_Calculated_Flag[Page_Num]) {
			// Shrinks the page until it fits the available height, then fixes the button layout
			Layout_Callback = new Paddy_Timer_Go() {
				@Override      
				public void   Go() {
					// Reads the page that is active when the timer fires, not the Page_Num that
					// scheduled it.
					int New_Height = 0;
					New_Height += Page_Array[that.Active_Page_Id].getHeight();
					New_Height += Page_Array_Buttons[that.Active_Page_Id].getHeight();
					New_Height += Page_Array_Tails[that.Active_Page_Id].getHeight();
					Paddy_Utils.Log_d(524288, "Layout_Callback.Go()", " New_Height % = " + ((float)New_Height / (float)Main_Max_Height));
					if ((New_Height > Main_Max_Height) && (Main_Max_Height > 100)) {
						// Shrinks the page's width by the overshoot plus 2% and re-runs the whole
						// build, which schedules another timer, until the page fits or the max
						// height is 100 or less.
						Page_Array_Bottom_Nums[that.Active_Page_Id] = (int) ( Page_Array_Bottom_Nums[that.Active_Page_Id] * (((float)Main_Max_Height / (float)New_Height) * (float) 0.98)) ;
						Main_Button_Click(that.Active_Page_Id);
					}
					else {
						// Marking the page calculated stops later clicks from re-measuring it and
						// from starting another layout timer.
						Page_Array_Calculated_Flag[that.Active_Page_Id] = true;
						Paddy_Utils.Log_d(524288, "Layout_Callback.Go()", " New_Height = " + New_Height);
						RelativeLayout.LayoutParams Button_Layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						Button_Layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
						Button_Layout.addRule(RelativeLayout.BELOW, Page_Array[that.Active_Page_Id].getId());
						Page_Array_Buttons[that.Active_Page_Id].setLayoutParams(Button_Layout);
						Page_Managers[that.Active_Page_Id].Set_Active_Field(0);
					}
				}
			};
		}
		if (Main_Max_Height > Working_Heights[Page_Num]) {
			// Top_Layout is already the page's params, so this margin centres the page in the
			// spare height, e.g. max 1000 and page 800 gives 100.
			Top_Layout.topMargin = (int) ((Main_Max_Height - Working_Heights[Page_Num])   / 2.0 );
			Paddy_Utils.Log_d(131072, "Main_Button_Listener()", "Top_Layout.topMargin " + Top_Layout.topMargin);				
		}		

		long Main_Delay = 10000;				// 10 seconds on the main screen
		if (Main_Page_Settings._Element_Data.containsKey("home_" + Page_Ids[Page_Num].toLowerCase() + "_button")) {
			int tie_settings_bits = Get_Int(  Main_Page_Settings._Element_Data.get("home_" + Page_Ids[Page_Num].toLowerCase() + "_button"), "tie_settings_bits", -1);
			if (tie_settings_bits != -1) {
				// Mask 0xe keeps bits 1 to 3, adding 0 to 105000 ms, e.g. bits 6 gives 45000 ms,
				// for 55000 ms in all.
				Main_Delay += (long)( (tie_settings_bits & 0xe) * 7500);
			}				
		}
		Paddy_Utils.Log_d(131072, "Main_Button_Listener()", "Main_Delay = " + Main_Delay);
		Watch_Dog.Reset(1, Main_Delay);
		if (!Page_Array_Calculated_Flag[Page_Num]) {
			Layout_Timer = new Paddy_Timer(that, Layout_Callback,	5);
			Layout_Timer.Set_Tag("Layout Timer");
			Layout_Timer.Starting_Hash = that.hashCode();
		}
	}

	
	public boolean Main_Img_Done() {
		boolean    Return_Val = true;
		int mb_task = 1;
		try {			
			// Rebuilds the main menu only while page 1 is active; other pages are left alone.
			if ((Main_Images_Bits >= Main_Images_Loaded_Bits) && (Main_Images_Bits > 0)) {
				// mb_task records the last step reached so the exception log shows where it
				// failed.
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

	
	public Bitmap Decode_File_To_Bitmap(File Image_File) {
		Bitmap    Result_Bitmap = null;
		// Decode image size
		BitmapFactory.Options BF_Options = new BitmapFactory.Options();
		// With bounds-only decoding, this pass fills outWidth and outHeight without allocating
		// pixels, so a second stream is opened for the real decode.
		BF_Options.inJustDecodeBounds = true;
		try {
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
			if ((BF_Options.outHeight > Max_Image_Size) || (BF_Options.outWidth > Max_Image_Size)) {
				// Power-of-two scale that brings the longer side to at most Max_Image_Size, e.g.
				// 4000 px against 1280 gives ceil(log2(3.125)) = 2, so a scale of 4 and a 1000 px
				// image.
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
			// Any read or decode failure is logged and the method returns null.
			Paddy_Utils.Log_d(16384, "", e.getMessage(), true);
		}
		return Result_Bitmap;
	}
	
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
    					
    			String File_Name = main_img_bg_guid + "." + that.Main_Page_Settings._Kiosk_Data.get("main_image_ext");
    			
    			File  File = getFileStreamPath(File_Name);
    			if (File.exists()) {
    				Main_BG_Image.setImageBitmap(Decode_File_To_Bitmap(File));
    				Hide_Image_Flag = false;
    				// Bit 1 marks the main background image as loaded.
    				Main_Images_Loaded_Bits |= 1;
    			}
    		}						
		}
		catch (Exception  Ex) {
			Paddy_Utils.Log_d(262144, "Place_BG_Image_SetImage()", "Exception " + Ex.toString() + " " +  Ex.getMessage(), true);
		}
		// The image is hidden unless the file was found and set, including after an exception.
		Main_BG_Image.setVisibility(Hide_Image_Flag ? ImageView.INVISIBLE : ImageView.VISIBLE);
    	return true;
    }
	
	
}
