package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class Kiosk_Main_Activity extends Activity {
    private Paddy_Timer Layout_Menu_Timer;
    private Paddy_Timer_Go Menu_Layout_Callback;


    public Kiosk_Main_Activity that = this;

    //Main UI elements
    public RelativeLayout Base_Layout;

    public ImageView Main_BG_Image;


    public RelativeLayout Slide_Show_Layout;

    public Page_Settings Main_Page_Settings;

    private int Main_Max_Height;

    public SlideShow_Manager Main_SlideShow;
    public String[] Page_Ids;

    /**
     * Keys are page_order_id * 1000 + element_order_id * 10, so page 1, element 3 gives 1030.
     */
    public ConcurrentHashMap<Integer, Integer> Page_Pointers; //Object_Order_id, page_array_id
    public RelativeLayout[] Page_Array;
    public RelativeLayout[] Page_Array_Buttons;
    public RelativeLayout[] Page_Array_Tails;
    public RelativeLayout[] Page_Array_Alpha_Keyboards;
    public int Default_Page_ID;
    public int[] Page_Array_Bottom_Nums;
    /**
     * Stays false until the page's measured height fits. While it is false, each build schedules a
     * layout check.
     */
    public boolean[] Page_Array_Calculated_Flag;
    public View.OnClickListener Main_Button_Listener;


    public String Active_Mobile;
    public int Active_Page_Id;
    public int Active_Display_Bits;

    @SuppressLint("NewApi")
    public boolean Build_Main_Menu(Activity Base_Context, Page_Settings Base_Settings) {
        // Logged with any exception to show how far the build got.
        int debug_step_id = 0;
        try {
            RelativeLayout xx = (RelativeLayout) findViewById(R.id.Base_Layout);

            ConcurrentHashMap<String, Object> Working_Element;
            boolean Show_Button_Flag;

            int Last_Object_Id = 0, Next_Object_Id = 0;
            int Working_Width = Get_Visible_Width(true);
            int Base_Object_Id = 1000;
            String Element_Name;

            int Menu_Return_Height = 0;


            float[] New_View_Sizes = new float[2];


            // In page_layout, bit 2 turns on the split slideshow pane. Bit 1 puts the pane on the
            // left and shifts the menu right by the pane width; otherwise the pane sits right of
            // Base_Layout.
            if (Base_Settings._Kiosk_Data.containsKey("page_layout")) {
                int page_layout = (Integer) Base_Settings._Kiosk_Data.get("page_layout");


                if (((page_layout) & 2) == 2) {
                    // The pane and its thread are created only once. Later rebuilds skip this
                    // while Slide_Show_Layout is non-null.
                    if (Slide_Show_Layout == null) {
                        Slide_Show_Layout = new RelativeLayout(Base_Context);
                        // split_width must be stored as a Float fraction of the visible width,
                        // e.g. 0.4 * 1280 = 512 px.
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
                        split_bg_color = Get_Color(Base_Settings._Kiosk_Data, "split_bg_color", Color.BLUE);


                        Slide_Show_Layout.setBackgroundColor(split_bg_color);

                        Paddy_Utils.Log_d(32, "Build_Main_Menu()", "Working_Width = " + Working_Width);

                        xx.getLayoutParams().width = Get_Visible_Width();
                        // setLeft moves the view at once, and leftMargin keeps the offset on later
                        // layout passes.
                        xx.setLeft((page_layout & 1) == 1 ? Working_Width : 0);

                        RelativeLayout.LayoutParams xx_layout = (RelativeLayout.LayoutParams) xx.getLayoutParams();
                        xx_layout.leftMargin = (page_layout & 1) == 1 ? Working_Width : 0;
                        xx.bringToFront();

                        if (Main_SlideShow == null)
                            Main_SlideShow = new SlideShow_Manager();
                        Backend_Manager.Add_Thread("SlideShow", Main_SlideShow.Main_SlideShow_Runnable);
                    }
                } else {
                    // Clearing bit 2 removes any running slideshow.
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
            Working_Width = Get_Visible_Width();
            // The build width comes from Page_Array_Bottom_Nums[1], the value the layout callback
            // shrinks, so a rebuild lays the menu out narrower.
            Working_Width = Page_Array_Bottom_Nums[1];

            Paddy_Utils.Log_d(32, "Build_Main_Menu()", " Page_Array_Bottom_Nums[1] = " + Page_Array_Bottom_Nums[1]);
            xx.getHeight();
            Paddy_Utils.Log_d(32, "Build_Main_Menu()", "Working_Width = " + Working_Width);

            Paddy_Utils.Log_d(32, "Build_Main_Menu()", "xx.getWidth() = " + xx.getWidth() + "   xx.getHeight() = " + xx.getHeight());

            Page_Array[1].setBackgroundColor(Color.TRANSPARENT);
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
                // The top logo uses the fixed id 10, which then becomes the previous id for the
                // next element.
                Next_Object_Id = 10;
                Build_Img(Page_Array[1], (byte) 0, Last_Object_Id, Next_Object_Id, Working_Width);
                Last_Object_Id = Next_Object_Id;
            }

            if (Base_Settings._Element_Data.containsKey("home_top_text")) {
                Working_Element = Base_Settings._Element_Data.get("home_top_text");

                // The element is built only when tie_settings_bits is present and bit 1 is clear.
                // A missing key means it is not built.
                if (Working_Element.containsKey("tie_settings_bits") && (((Integer) Working_Element.get("tie_settings_bits") & 1) == 0)) {
                    Next_Object_Id = (Integer.valueOf(Get_Int(Working_Element, "page_order_id", 1) * 1000) + (Get_Int(Working_Element, "element_order_id", Last_Object_Id + 1) * 10));


                    Build_Text(Page_Array[1], Working_Element, Last_Object_Id, Next_Object_Id, Working_Width, New_View_Sizes);

                    // Builders report the height of what they added in New_View_Sizes[1]. The sum
                    // is only logged.
                    Menu_Return_Height += New_View_Sizes[1];


                }
            }


            debug_step_id = 200;
            byte Max_Pointer = 0;
            byte pointer;
            //get highest Page Pointer
            for (String Page_Names : Base_Settings._Page_Elements.keySet()) {
                // The first value of each page's element map is read as its page pointer and cast
                // to Byte. An empty map throws, which makes the method return false.
                pointer = (Byte) Base_Settings._Page_Elements.get(Page_Names).values().toArray()[0];
                if (pointer > Max_Pointer)
                    Max_Pointer = pointer;
            }
            Paddy_Utils.Log_d(32, "Build_Main_Menu()", "Max_Pointer = " + Max_Pointer);

            // Highest pointer 5 gives an array of length 6, so Page_Ids[5] is a valid index.
            Max_Pointer++; //make room for the highest pointer as an index

            Page_Ids = new String[Max_Pointer];
            for (String Page_Names : Base_Settings._Page_Elements.keySet()) {
                pointer = (Byte) Base_Settings._Page_Elements.get(Page_Names).values().toArray()[0];
                Page_Ids[pointer] = Page_Names;

                // A missing primary_screen_name throws on toString and is caught. If no page name
                // matches, Default_Page_ID keeps its earlier value.
                if (Page_Names.equals(Base_Settings._Kiosk_Data.get("primary_screen_name").toString()))
                    Default_Page_ID = pointer;
            }


            Paddy_Utils.Log_d(32, "Build_Main_Menu()", " Width = " + Page_Array[1].getWidth());

            // Starts at 1, so index 0 never gets a button. Pointers with no page stay null and are
            // skipped.
            for (int x = 1; x < Page_Ids.length; x++) {
                Working_Element = null;
                Show_Button_Flag = false;

                if (Page_Ids[x] != null) {
                    // For a page named "Menu" the flag key is "menu_button_flag", which must equal
                    // Boolean true, and the element is "home_menu_button".
                    if (Base_Settings._Kiosk_Data.containsKey(Page_Ids[x].toLowerCase() + "_button_flag")
                            && (Base_Settings._Kiosk_Data.get(Page_Ids[x].toLowerCase() + "_button_flag").equals(true))) {
                        Element_Name = "home_" + Page_Ids[x].toLowerCase() + "_button";
                        if (Base_Settings._Element_Data.containsKey(Element_Name)) {
                            Working_Element = Base_Settings._Element_Data.get(Element_Name);
                            Integer Object_Pointer_ID = (Integer.valueOf(Get_Int(Working_Element, "page_order_id", 1) * 1000)
                                    + (Get_Int(Working_Element, "element_order_id", Last_Object_Id + 1) * 10));

                            // The pointer is registered even when tie_settings_bits hides the
                            // button, so the id still resolves to page index x.
                            Page_Pointers.put(Object_Pointer_ID, x);

                            if (Working_Element.containsKey("tie_settings_bits") && (((Integer) Working_Element.get("tie_settings_bits") & 1) == 0)) {
                                Show_Button_Flag = true;
                            }
                        }
                    }
                }

                if (Show_Button_Flag) {
                    Last_Object_Id = Next_Object_Id;
                    Next_Object_Id = (Integer.valueOf(Get_Int(Working_Element, "page_order_id", 1) * 1000) + (Get_Int(Working_Element, "element_order_id", Last_Object_Id + 1) * 10));
                    Build_Button(Page_Array[1], Working_Element, Last_Object_Id, Next_Object_Id, Working_Width, Main_Button_Listener, 1, New_View_Sizes);

                    Menu_Return_Height += New_View_Sizes[1];
                }

            }

            debug_step_id = 300;
            if (Base_Settings._Element_Data.containsKey("home_bottom_text")) {
                Working_Element = Base_Settings._Element_Data.get("home_bottom_text");

                Last_Object_Id = Next_Object_Id;
                // With no element_order_id the default is Last_Object_Id + 1, times 10, plus the
                // page term.
                Next_Object_Id = (Integer.valueOf(Get_Int(Working_Element, "page_order_id", 1) * 1000) + (Get_Int(Working_Element, "element_order_id", Last_Object_Id + 1) * 10));

                // Last_Object_Id advances only when the text was actually built.
                if (Build_Text(Page_Array[1], Working_Element, Last_Object_Id, Next_Object_Id, Working_Width, New_View_Sizes)) {
                    Last_Object_Id = Next_Object_Id;
                    Menu_Return_Height += New_View_Sizes[1];
                }
            }


            if (Base_Settings._Kiosk_Data.containsKey("main_bottom_logo_img")) {

                Paddy_Utils.Log_d(32, "Build_Main_Menu()", "main_bottom_logo_img found");
                // The bottom logo takes one more than the last computed id, e.g. 1050 gives 1051.
                Next_Object_Id++;
                Build_Img(Page_Array[1], (byte) 1, Last_Object_Id, Next_Object_Id, Working_Width);

            }

            debug_step_id = 400;
            // The layout callback measures Page_Array at this index.
            that.Active_Page_Id = 1;

            Paddy_Utils.Log_d(32, "Build_Main_Menu()", "Menu_Return_Height = " + Menu_Return_Height);


            // once laid out, shrink the menu and rebuild it while it is taller than the screen allows
            if (!Page_Array_Calculated_Flag[that.Active_Page_Id]) {
                // Runs after layout to measure the home page. If it is taller than
                // Main_Max_Height, the build width is scaled by the height ratio times 0.98 and
                // the menu is rebuilt, which schedules another check. For example, height 1200,
                // max 1000 and width 800 give 800 * (1000 / 1200 * 0.98) = 653. Once the page
                // fits, it is marked as calculated.
                Menu_Layout_Callback = new Paddy_Timer_Go() {
                    public void Go() {
                        Paddy_Utils.Log_d(524288, "Menu_Layout_Callback.Go()", "that.Active_Page_Id = " + that.Active_Page_Id);
                        int New_Height = 0;
                        New_Height = New_Height + Page_Array[that.Active_Page_Id].getHeight();

                        Paddy_Utils.Log_d(524288, "Menu_Layout_Callback.Go()", "New_Height = " + New_Height + " New_Height % = " + ((float) New_Height / Main_Max_Height) + " Main_Max_Height = " + Main_Max_Height);

                        // A Main_Max_Height of 100 or less is taken as not yet known, so the page
                        // is marked calculated without shrinking.
                        if ((New_Height > Main_Max_Height) && (Main_Max_Height > 100)) {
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
     * Shows the four layers (page, buttons, tails, keyboard) at index Main_Num and hides them at
     * every other index. Visibility is changed only where it differs, and null layers are skipped.
     * The three side arrays must be at least as long as Page_Array.
     */
    public boolean Show_Main(int Main_Num) {

        // Watchdog 1 is cancelled only when the home page is shown and is also the default page.
        // Any other case restarts it with 10000.
        if ((Main_Num == 1) && (Default_Page_ID == 1)) {
            Watch_Dog.Cancel(1);
            Paddy_Utils.Log_d(8, "Show_Main()", "Watch_Dog 1 Cancel: " + Default_Page_ID);
        } else
            Watch_Dog.Reset(1, 10000L);


        RelativeLayout z = null;
        for (int x = 0; x < Page_Array.length; x++) {
            for (int y = 0; y <= 3; y++) {
                switch (y) {
                    case 0:

                        z = Page_Array[x];

                        break;
                    case 1:
                        z = Page_Array_Buttons[x];
                        break;
                    case 2:
                        z = Page_Array_Tails[x];
                        break;
                    case 3:
                        z = Page_Array_Alpha_Keyboards[x];
                        break;
                }
                if (z != null) {
                    if ((z.getVisibility() == View.VISIBLE) && (Main_Num != x)) {

                        z.setVisibility(View.INVISIBLE);

                    } else if ((z.getVisibility() != View.VISIBLE) && (Main_Num == x)) {
                        z.setVisibility(View.VISIBLE);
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
     * Creates the background view once and lays it out from main_img_bg_alignment. Both
     * main_img_bg and main_image_ext must be present, otherwise the view is hidden.
     */
    public boolean Place_BG_Image() {
        int Where_ID = 0;
        try {


            if (Main_BG_Image == null) {
                Main_BG_Image = new ImageView(this);
                Main_BG_Image.setId(-15);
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

                    // Code 0 or an unknown code leaves the image at full size with no alignment
                    // rule. Only codes 4, 5, 6, 10 and 11 set a scale type; the rest keep the
                    // view's current one.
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
                // setCropToPadding exists only from API 16.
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

}
