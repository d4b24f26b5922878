package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class Kiosk_Main_Activity extends Activity  {

	/**
	 * Lays out one text button in the parent from its settings and option bits, and reports its
	 * size through Return_View_Sizes. Slots 0 and 1 are always written, so that array needs at
	 * least two entries; slot 2 is read and written only when present. Returns false on any
	 * exception, and a view already added by then stays in the layout.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public boolean Build_Button(RelativeLayout Context_Layout, ConcurrentHashMap<String, Object> Element_Settings, int Last_Object_ID, int This_Object_ID, int Working_Width, OnClickListener Button_Click_Listener, int Button_Option_Bits, float[] Return_View_Sizes)
	{
		try
		{
			// The width setting is a percentage of Working_Width, e.g. 80 of 500 gives 400 px. The
			// text then gets 80 percent of that, 320 px, to fit in.
			int BB_Button_Width = (Get_Int(Element_Settings, "width", 80) * Working_Width) / 100;
			float[] New_Font_Size_Settings = new float[3]; 	  
			New_Font_Size_Settings[0] = (float) (BB_Button_Width * .80);
			New_Font_Size_Settings[1] = 0;
			New_Font_Size_Settings[2] = 0;
			// Test_Width fills slot 1 with the font size for that budget. Slot 2 above 1 switches
			// the height to a multiple of it below.
			Test_Width(Fix_Line_Breaks(Element_Settings.get("element_text").toString()), New_Font_Size_Settings);
			// reuse the text size passed in by the caller
			if ((Button_Option_Bits & 0x100) == 256 && Return_View_Sizes.length >= 3)
				New_Font_Size_Settings[1] = Return_View_Sizes[2];
			if (Return_View_Sizes.length >= 3)
				Return_View_Sizes[2] = New_Font_Size_Settings[1];
			int BB_Button_Font_Size = (int) New_Font_Size_Settings[1];
			int[] Button_Colors = new int[2];
			Button_Colors[0] = -14893625;
			Button_Colors[1] = -16224395;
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
			if (BB_Border_Size > 2)  //bigger borders should expand size
				BB_Layout_Height += ((BB_Border_Size - 2) * 2);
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
			// The reported height adds the stroke on both edges: 64 px with a 4 px border reports
			// 72, while the layout itself grew only by 4.
			if (BB_Border_Size > 0)
				Return_View_Sizes[1] = BB_Border_Size * 2 + BB_Layout_Height; // a border all around
			BB_Layout_Param.setMargins(0, 0, (Button_Option_Bits & 0x80) == 128 ? 50 : 0, 0);
			if (Last_Object_ID > 0)                              
			{  
				// Both 0x20 and 0x40 set stacks the button above the previous element; otherwise
				// it goes below.
				if ((Button_Option_Bits & 0x60) == 96) 
					BB_Layout_Param.addRule(RelativeLayout.ABOVE, Last_Object_ID);                            
				else
					BB_Layout_Param.addRule(RelativeLayout.BELOW, Last_Object_ID);
			}
			else
			{ 
				// With no previous element, 0x20 pins the button to the parent's top, or its
				// bottom with 0x40. The 0.45 font-size gap is added to the reported height too.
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
			// Bits 1 and 2 add a gap of 0.65 and 1.3 font sizes, which can combine. It applies
			// only after a previous element or when bit 4 is set. With 0x40 the gap goes below
			// instead of above.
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
			// Bit 8 pins the button to the left edge, or the right with 0x10. Without it the
			// button is centred horizontally.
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
			// The id must be set before the shadow rules below refer to it through ALIGN_TOP and
			// ALIGN_LEFT.
			B_Button_View.setId(This_Object_ID);
			B_Button_View.setText(Fix_Line_Breaks(Element_Settings.get("element_text").toString()));
			B_Button_View.setTag(This_Object_ID );
				
			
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
				// Shadow offset is size minus 1, e.g. 3 for size 4, or size plus 10 (14) when bit
				// 0x80 centres the button.
				BB_Layout_Param3.topMargin = Shadow_Size - ((Button_Option_Bits & 0x80) == 128 ? -10 : 1);
				BB_Layout_Param3.leftMargin = Shadow_Size - ((Button_Option_Bits & 0x80) == 128 ? -10 : 1) ;
				Button_Shadow_View.setLayoutParams(BB_Layout_Param2);
				int[] Button_Colors_2 = new int[2];
				Button_Colors_2[0] = -14893625;
				Button_Colors_2[1] = -16224395;
				Button_Colors_2[0] = Shadow_Color;
				// Keeps the shadow's RGB but caps alpha at 0x4F, so opaque black fades to
				// 0x4F000000 across the gradient.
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
				// Derived from the button id so the shadow can be found without colliding with
				// element ids.
				Shadow_View.setId(This_Object_ID * 10000);	//unique shadow id
				if ((Button_Option_Bits & 0x80) == 128)
					Shadow_View.setTranslationY(Shadow_Size * 3);
				Context_Layout.addView(Shadow_View,BB_Layout_Param3);
				// The shadow was added after the button, so the button is raised again to draw on
				// top of it.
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
	 * Estimates a button's height without building it. It ignores borders, bits 0x200 and 2, and
	 * scales multi-line text by 1.5 rather than 1.2, so it can differ from what Build_Button
	 * reports.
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
	 * Loads the top (File_Type_ID 0) or bottom (1) logo from app-private storage. Any other id
	 * throws inside the try, and the method returns false.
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
				// Values shorter than 36 characters are not treated as a file name. A 38-character
				// value loses its first and last character.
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
						// The view is created once per slot and reused. A reused view still
						// attached to a parent makes addView throw, which ends in the false
						// return.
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
						// Marks 2 for the top logo and 4 for the bottom one.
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
			// Where_ID records the last step reached, to place the failure.
			Paddy_Utils.Log_d(256,"Build_Img()","IMAGE SET Exception : " + Where_ID + " " + Ex, true);
			try {
				return false;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public boolean Build_Text(RelativeLayout Context_Layout,ConcurrentHashMap<String, Object> Element_Settings, int Last_Object_ID, int This_Object_ID,int Working_Width,float[] Return_Text_Sizes)
	{
		return Build_Text(Context_Layout, Element_Settings, Last_Object_ID,This_Object_ID,Working_Width, Return_Text_Sizes, 0);
	}

	public Kiosk_Main_Activity that = this;
	public ImageView[] Logo_Views;
	public int Main_Images_Loaded_Bits;

}
