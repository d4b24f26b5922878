/*
 * Builds and runs a kiosk slide show of up to nine images that scrolls back and forth by itself.
 * Setup_SlideShow reads the page settings and posts Make_SS_Frames to the UI thread, which builds
 * the slider and nine image views. For each slot with complete data it creates an Image_Info,
 * which downloads the file and decodes it to a Bitmap. It then registers Apply_SS_Images and
 * Slide_SS_Frames with Backend_Manager: the first copies bitmaps into the views and picks the
 * start frame, and the second animates the scrolling. Bit 0 of Slide_Show_Bits records that setup
 * has run, so Main_SlideShow_Runnable skips it until the bit is cleared.
 */
package info.cyvilia.mobile_kiosk;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

class SlideShow_Manager {

	
	/**
	 * Caps both ss_img_count and the number of image views built, so slot numbers run from 1 to 9.
	 */
	public static final int Max_Slide_Count = 9;
	
	/**
	 * Keyed by slot number, and holds only slots whose guid, ext and size were all present; a
	 * bitmap can still be null if its download failed.
	 */
	private ConcurrentHashMap<Integer, Image_Info> Image_Collection = new ConcurrentHashMap<Integer, Image_Info>();
	/**
	 * Filled by Make_SS_Frames with all nine slots, whether or not a slot has an image.
	 */
	private ConcurrentHashMap<Integer, ImageView> ImageView_Collection = new ConcurrentHashMap<Integer, ImageView>();
	
	/**
	 * Pixel width of one frame, taken from Slide_Show_Layout when the views are built; frame n
	 * scrolls to Slide_Width*(n-1).
	 */
	private int Slide_Width;
	private int Slide_Count;
	/**
	 * 0 means no bitmap has been applied yet, and Slide_SS_Frames does nothing until
	 * Apply_SS_Images sets a slot here.
	 */
	private int Current_SS_Frame = 0;
	private boolean Current_SS_Direction_Asc = false; // false = desc, true = asc

	/**
	 * Static, so every instance shares the same activity and slider views; Remove_SlideShow nulls
	 * the views, and Make_SS_Frames must build them again.
	 */
	public static Kiosk_Main_Activity that;
	public static HorizontalScrollView Image_Slider;
	public static LinearLayout Image_Slider_Images;
	
	public static Page_Settings Main_Page_Settings;
	
	
	
	/**
	 * Removes the three runnables registered by name with Backend_Manager and then empties and
	 * drops the views. It gives Base_Layout back the full visible width with no left margin and
	 * clears Views_Init_Flag, so the next setup rebuilds the frames.
	 */
	public static void Remove_SlideShow() {
		Paddy_Utils.Log_d(2048, "Remove_SlideShow", "INIT");
		Backend_Manager.Remove_Thread("Slide_SS_Frames");
		Backend_Manager.Remove_Thread("SlideShow");
		Backend_Manager.Remove_Thread("Apply_SS_Images");
		if (Image_Slider_Images!=null) Image_Slider_Images.removeAllViews();
		if (Image_Slider!=null) Image_Slider.removeAllViews();
		if (that.Slide_Show_Layout!=null) that.Slide_Show_Layout.removeAllViews();
		Image_Slider_Images = null;
		Image_Slider = null;
		that.Slide_Show_Layout = null;
		((RelativeLayout.LayoutParams)that.Base_Layout.getLayoutParams()).leftMargin = 0;
		that.Base_Layout.setLeft(0);
		that.Base_Layout.getLayoutParams().width = that.Get_Visible_Width(true);
		if (that.Main_SlideShow != null) {
			that.Main_SlideShow.Remove_SlideShow_Imgs();
		}
		Views_Init_Flag = false;
	}
	
	
	
	/**
	 * Clearing bit 0 of Slide_Show_Bits makes Main_SlideShow_Runnable call Setup_SlideShow again
	 * on its next run.
	 */
	public void Remove_SlideShow_Imgs() {
		Paddy_Utils.Log_d(2048, "Remove_SlideShow_Imgs()", "Clear All");
		Image_Collection.clear();
		ImageView_Collection.clear();
		Current_SS_Frame = 0;
		Slide_Count = 0;
		Current_SS_Direction_Asc = false;
		Slide_Show_Bits = 0;
	}
	
	
	
	/***************************************************************************************************
	 * 
	 * 
	 *  Setup SlideShow
	 * 
	 * 
	 * 
	 *  Slide show info...
	 *  
	 *   ss_img_count = count of images (at most 9).
	 *   
	 *   Only used when the page layout slide show bit (0x00000002) is set.
	 *   Each image needs ss_img_?_guid, ss_img_?_ext and ss_img_?_size > 0.
	 *      
	 *  grab all for 1-9 and save only good ones.
	 *   
	 */
	
	public int Slide_Show_Bits = 0;
	
	
	/**
	 * Returns true on every path, whether or not any image was valid.
	 */
	public boolean Setup_SlideShow() {

		byte Data_Count = 0;
		// Posted to the UI thread; Make_SS_Frames checks the flag again itself, so an extra post
		// does nothing.
		if (!Views_Init_Flag) that.runOnUiThread(Make_SS_Frames);
		
		int page_layout = that.Get_Int(Main_Page_Settings._Kiosk_Data, "page_layout", 0);
		int ss_img_count = that.Get_Int(Main_Page_Settings._Kiosk_Data, "ss_img_count", 0);
		// For example, an ss_img_count of 12 is treated as 9.
		if (ss_img_count > Max_Slide_Count) ss_img_count = Max_Slide_Count;
		String File_Name = "";
		String File_Ext = "";
		int Image_Size = 0;
		int Valid_Images = 0;
		
		// Bit 0x2 of page_layout turns the slide show on; otherwise the loop is skipped and only
		// bit 0 gets set.
		if (((page_layout & 2) == 2) && (ss_img_count > 0)) {
			
			Paddy_Utils.Log_d(2048, "Setup_SlideShow()", "INIT, ss_img_count = " + ss_img_count);

			for (int x=1; x <= ss_img_count; x++) {
				
				Paddy_Utils.Log_d(2048, "Setup_SlideShow()", "Checking SS image " + x);
				
				// Counts the parts found for this slot (guid, ext, and a size above 0); the slot
				// is used only when all three are present.
				Data_Count = 0;
				if (Main_Page_Settings._Kiosk_Data.containsKey("ss_img_" + x + "_guid")) {
						File_Name = Main_Page_Settings._Kiosk_Data.get("ss_img_" + x + "_guid").toString();
						// Surrounding braces are stripped, so "{abc}" becomes "abc".
						if (File_Name.startsWith("{")) {
							File_Name = File_Name.substring(1);
						}
						if (File_Name.endsWith("}")) {
							File_Name = File_Name.substring(0, (File_Name.length() - 1));
						}
						Data_Count++;
				} else {
					Paddy_Utils.Log_d(2048, "Setup_SlideShow()", "SS-ID = " + x + ", Missing Data: " + "ss_img_" + x + "_guid", true);
				}
				
				if (Main_Page_Settings._Kiosk_Data.containsKey("ss_img_" + x + "_ext")) {
					File_Ext = Main_Page_Settings._Kiosk_Data.get("ss_img_" + x + "_ext").toString();
					// A leading dot is dropped, so both ".png" and "png" give "abc.png".
					if (File_Ext.startsWith(".")) {
						File_Ext = File_Ext.substring(1);
					}
					File_Name += "." + File_Ext;
					Data_Count++;
				} else {
					Paddy_Utils.Log_d(2048, "Setup_SlideShow()", "SS-ID = " + x + ", Missing Data: " + "ss_img_" + x + "_ext", true);					
				}
				
				if (Main_Page_Settings._Kiosk_Data.containsKey("ss_img_" + x + "_size")) {
					Image_Size = that.Get_Int(Main_Page_Settings._Kiosk_Data, "ss_img_" + x + "_size", 0);
					if (Image_Size > 0){
						Data_Count++;
					}
				} else {
					Paddy_Utils.Log_d(2048, "Setup_SlideShow()", "SS-ID = " + x + ", Missing Data: " + "ss_img_" + x + "_size", true);
				}					
				
				// An incomplete slot loses any earlier entry and its view is blanked, so an image
				// from a previous setup does not stay on screen.
				if (Data_Count != 3) {
					if (Image_Collection.containsKey(x)) {
						Image_Collection.remove(x);
					}
					if (ImageView_Collection.containsKey(x)) {
						ImageView_Collection.get(x).setImageBitmap(null);
					}
					Paddy_Utils.Log_d(2048, "Setup_SlideShow()", "SS-ID = " + x + ", Data_Count = " + Data_Count, true);
				} else {
					Image_Collection.put(x, new Image_Info(File_Name, Image_Size, x));
					Paddy_Utils.Log_d(2048, "Setup_SlideShow()", "Setup_SlideShow Calling Get_Image(" + x + ")");
					Image_Collection.get(x).Get_Image();
					Valid_Images++;
				}			
				
			}
			
			if (Valid_Images > 0) {
				// Holds the highest valid slot number, not the count: with slots 2 and 5 valid it
				// is 5.
				Slide_Count = Collections.max(Image_Collection.keySet());
				
				// Registered under the same names that Remove_SlideShow uses to remove them.
				Backend_Manager.Add_Thread("Apply_SS_Images", Apply_SS_Images);
				Backend_Manager.Add_Thread("Slide_SS_Frames", Slide_SS_Frames);
				
			}
			
		}
		
		// Set even when no image was valid, so setup does not repeat until the bit is cleared.
		Slide_Show_Bits|=1;
		Paddy_Utils.Log_d(2048, "Setup_SlideShow()", "Setup_SlideShow DONE, Slide_Count = " + Slide_Count + " Valid_Images = " + Valid_Images + " Image_Collection.size = " + Image_Collection.size());
		
		return true;
	}
	
	
	
	/***************************************************************************************************
	 * 
	 * 
	 *  Scroll the slide show back and forth, one frame every 4 calls
	 * 
	 */

	private int sub_steps = 1;
	
	/**
	 * Runs on the UI thread because it animates Image_Slider. It does nothing while
	 * Current_SS_Frame is 0. It advances one frame every 4th call and bounces between the lowest
	 * and highest slot in Image_Collection, passing over slots without an image. For example, with
	 * 3 images starting at frame 1 it goes 1,1,2,3,2,1,2.
	 */
	Runnable Slide_SS_Frames = new Runnable() {
		
		@Override
		public void run() {
			that.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (Current_SS_Frame > 0) {
							sub_steps++;
							if (sub_steps > 4) {
								sub_steps = 1;
								// The bounds are read again on each step because Setup_SlideShow
								// can add or drop slots in the meantime.
								int Lowest_Frame = Collections.min(Image_Collection.keySet()), Highest_Frame = Collections.max(Image_Collection.keySet());
								// Skips empty slots but stops at either bound, and the clamping
								// below then reverses direction.
								do Current_SS_Frame += (Current_SS_Direction_Asc?1:-1); 
								while (!Image_Collection.containsKey(Current_SS_Frame) && Current_SS_Frame > Lowest_Frame && Current_SS_Frame < Highest_Frame);
								if (Current_SS_Frame <= Lowest_Frame) {
									Current_SS_Direction_Asc = true;
									Current_SS_Frame = Lowest_Frame;
								}
								if (Highest_Frame <= Current_SS_Frame) {
									Current_SS_Direction_Asc = false;
									Current_SS_Frame = Highest_Frame;
								}
								// With a width of 800, frame 3 scrolls to x = 1600 over 950 ms.
								ObjectAnimator anim1 = ObjectAnimator.ofInt(Image_Slider, "scrollX", Slide_Width * (Current_SS_Frame - 1));
								anim1.setDuration(950);
								anim1.start();
							}
						}
					} catch (Exception Ex) {
						Paddy_Utils.Log_d(2048, "Slide_SS_Frames()", "Exception: " + Ex.getMessage(), true);
					}
				}
			});			
		}
		
	};	
	
	
	/***************************************************************************************************
	 * 
	 * 
	 *  On Touch section, turn off touch.
	 * 
	 */
	
	public View.OnTouchListener Number_Touch_Listener = new View.OnTouchListener() {
		
		@SuppressLint("NewApi")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Consuming every touch keeps the slider from being scrolled by hand.
			return true;
		}
	};	

	
	/***************************************************************************************************
	 * 
	 * 
	 *  Build the slide show views
	 * 
	 */
	
	public static boolean Views_Init_Flag = false;
	
	Runnable Make_SS_Frames = new Runnable() {
		
		@Override
		public void run() {
			// Runs on the UI thread and needs Slide_Show_Layout to exist and be laid out, because
			// its width sets the width of each frame.
			if (Views_Init_Flag) return;
			
			int Slide_Show_Width = that.Slide_Show_Layout.getWidth();
			
			Image_Slider = new HorizontalScrollView(that);
			RelativeLayout.LayoutParams Slider_Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);									
			that.Slide_Show_Layout.addView(Image_Slider, Slider_Params);

			Image_Slider_Images = new LinearLayout(that);
			// The inner row is Slide_Count frames wide, using whatever Slide_Count holds when this
			// runs.
			RelativeLayout.LayoutParams Image_Slider_Params = new RelativeLayout.LayoutParams((Slide_Count*Slide_Show_Width), RelativeLayout.LayoutParams.MATCH_PARENT);									
			Image_Slider_Images.setGravity(Gravity.CENTER);
			Image_Slider.addView(Image_Slider_Images, Image_Slider_Params);
			Image_Slider.setOnTouchListener(Number_Touch_Listener);
			
			Slide_Width = Slide_Show_Width;
			
			Paddy_Utils.Log_d(2048, "Make_SS_Frames()", "width " + Slide_Show_Width);
			
			for (int x=1; x<=Max_Slide_Count; x++) {
				ImageView New_Image_View = new ImageView(that);
				// Gives the views the ids -101 to -109.
				New_Image_View.setId(-100-x);
				RelativeLayout.LayoutParams Img_Params = new RelativeLayout.LayoutParams(Slide_Show_Width, RelativeLayout.LayoutParams.MATCH_PARENT);
				Img_Params.addRule(RelativeLayout.ALIGN_LEFT);
				New_Image_View.setScaleType(ImageView.ScaleType.FIT_XY);
				Image_Slider_Images.addView(New_Image_View, Img_Params);
				ImageView_Collection.put(x, New_Image_View);
			}			
		    // Later posts return at once until Remove_SlideShow clears the flag.
		    Views_Init_Flag = true;
		    Paddy_Utils.Log_d(2048, "Make_SS_Frames()", "Make_SS_Frames DONE");
		}		
	};	
	
	
	/***************************************************************************************************
	 * 
	 * 
	 *  Apply SS images
	 * 
	 */
	
	Runnable Apply_SS_Images = new Runnable() {
		
		@Override
		public void run() {

			that.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					Paddy_Utils.Log_d(2048, "Apply_SS_Images()", "Starting, Image_Collection.size = " + Image_Collection.size());
					// Counts every slot and every slot whose bitmap reached a view. When all slots
					// are placed and there is at least one, the runnable removes itself from
					// Backend_Manager; otherwise it tries again on its next run and asks again for
					// images that are still missing.
					int images_good_count = 0;
					int images_all_count = 0;
					for (int img_id : Image_Collection.keySet()) {
						Paddy_Utils.Log_d(2048, "Apply_SS_Images()", "Checking " + img_id);
						images_all_count++;
						if (Image_Collection.get(img_id).BitMap_Img != null) {
							if (ImageView_Collection.containsKey(img_id)) {
								ImageView_Collection.get(img_id).setImageBitmap(Image_Collection.get(img_id).BitMap_Img);
								ImageView_Collection.get(img_id).setScaleType(ImageView.ScaleType.FIT_CENTER);
								// The first slot placed, in the map's iteration order, becomes the
								// start frame, which lets Slide_SS_Frames begin scrolling.
								if (Current_SS_Frame == 0) Current_SS_Frame = img_id;
								images_good_count++;
								Paddy_Utils.Log_d(2048, "Apply_SS_Images()", "Applyed " + img_id);
							} else {
								Paddy_Utils.Log_d(2048, "Apply_SS_Images()", "Missing Applyed " + img_id + " Calling Get_Image()", true);
								Image_Collection.get(img_id).Get_Image();
								// Clearing bit 0 makes Main_SlideShow_Runnable run Setup_SlideShow
								// again, which posts Make_SS_Frames if the views are not built.
								if ((Slide_Show_Bits & 1) == 1) Slide_Show_Bits &= ~1;								
							}
						} else {
							Paddy_Utils.Log_d(2048, "Apply_SS_Images()", "Image_Collection Missing " + img_id + " Calling Get_Image()", true);
							Image_Collection.get(img_id).Get_Image();
						}
					}
					
					if ((images_good_count == images_all_count) && (images_all_count > 0)) {
						Paddy_Utils.Log_d(2048, "Apply_SS_Images()", "Apply_SS_Images DONE");
						Backend_Manager.Remove_Thread("Apply_SS_Images");
					} else {
						Paddy_Utils.Log_d(2048, "Apply_SS_Images()", "images_all_count = " + images_all_count + ", images_good_count = " + images_good_count + "  Image_Collection.size = " + Image_Collection.size());
					}					
				}
			});
		}
	};
	
	
	
	/**
	 * Holds one slot's file name, expected size and decoded bitmap; the constructor starts the
	 * download at once.
	 */
	public class Image_Info {
		
		private String File_Name;
		private int File_Size;
		private int Set_ID;
		private boolean Downloaded_Flag;
		private String Full_Url;
		public Bitmap BitMap_Img;
		
		Image_Info(String Image_File_Name, int Image_Size, int This_ID) {
			
			File_Name = Image_File_Name;
			File_Size = Image_Size;
			Set_ID = This_ID;
			Set_ID += 0;  // avoids an unused-field warning
			Downloaded_Flag = false;
			Paddy_Utils.Log_d(2048, "Class.Image_Info()", "File_Name = " + File_Name + ", File_Size = " + File_Size + " Calling Get_Image()");
			Get_Image();
		}
		
		
		/**
		 * Builds the URL from the file name and asks Image_Manager to fetch the file. On success
		 * it decodes the copy found through getFileStreamPath and sets Downloaded_Flag. On failure
		 * BitMap_Img keeps its earlier value, so a new instance stays null and Apply_SS_Images
		 * asks again.
		 */
		private void Get_Image() {
			
			Full_Url = "http://images-host.example/images/" + File_Name;
			
			boolean Good_Flag = Image_Manager.GetImage(Full_Url, File_Name, File_Size);
			
			if (Good_Flag) {
				
				File Img_File = that.getFileStreamPath(File_Name);
				BitMap_Img = BitmapFactory.decodeFile(Img_File.getAbsolutePath());
				BitMap_Img = that.Decode_File_To_Bitmap(Img_File);
				Downloaded_Flag = true;
				
			} else {
				Paddy_Utils.Log_d(2048, "Image_Info.Get_Image()", "Failed Get File_Name = " + File_Name + ", Full_Url = " + Full_Url);
			}
			
		}
		
		
		public String getFileName() {
			return File_Name;
		}
		
		public int getFileSize() {
			return File_Size;
		}
		
		public boolean Downloaded() {
			return Downloaded_Flag;
		}
		
		
	}	
	
	/***************************************************************************************************
	 * 
	 * 
	 *  Main Slide Show Bits
	 *  
	 *  
	 *      bit 0 = Images
	 * 
	 */	
	
	public Runnable Main_SlideShow_Runnable = new Runnable() {

		@Override
		public void run() {
			
			// Bit 0 is set at the end of setup and cleared by Remove_SlideShow_Imgs or by
			// Apply_SS_Images when a view is missing.
			if ((Slide_Show_Bits & 1) == 0) {
				Setup_SlideShow();
			}

			
		}
		
	};
	
	
	
}
