package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class Kiosk_Main_Activity extends Activity {
	public enum DISPLAY_SCREEN {
		INIT,
		REGISTRATION,																//1
		PIN_REQUEST,																//2
		KIOSK_ASSIGNMENT,															//3
		MAIN_VIEW_WAITCONNECTION,													//4
		MAIN_VIEW_FIRST_LOAD,														//5
		MAIN_VIEW;																	//6
		
		/**
		 * Bit mask is 2 raised to the distance from INIT, so INIT is 1, REGISTRATION 2 and
		 * MAIN_VIEW 64; adding a constant shifts every later mask.
		 */
		int getMask() {return (int) Math.pow(2, this.compareTo(INIT));}
		int getPosition() {return this.compareTo(INIT);}
	}
	public Mobile_Kiosk_App Main_App;
	

	public RelativeLayout Base_Layout;
	public RelativeLayout Slide_Show_Layout;
	public ImageView Main_BG_Image;
	
	public int Default_Page_ID;
	public RelativeLayout[] Page_Array;
	public RelativeLayout[] Page_Array_Buttons;
	public RelativeLayout[] Page_Array_Tails;
	public int[] Page_Array_Bottom_Nums;
	public int Page_Settings_Changes_Count;
	public Page_Settings Main_Page_Settings;
	public SlideShow_Manager Main_SlideShow;
	public boolean[] Page_Array_Calculated_Flag;
	
	public DISPLAY_SCREEN Display_Mode;
	public int Active_Page_Id;
	public int Active_Display_Bits;
	public int Active_Display_TimeStamp;
	public String Active_Mobile;
	public TextView[] Number_Text_View;
	
	public boolean Loaded_Flag;
	public int Status_Bits;
	public String Tablet_Guid;
	public boolean Page_Init_Flag;
	public Kiosk_Submitter Main_Submitter;
	public Page_Manager[] Page_Managers;
	public Reg_Handler Reg_Handle;
	public Resync_Data Resync_Data_Thing;
	
	public Kiosk_Main_Activity that = this;
	private int Main_Working_Width;
	private int Main_Max_Height;
	private Paddy_Timer Paddy_Cleanup_Timer;
	private Paddy_Timer_Go Game_Loop_Callback;
	
	@Override
	protected void onResume() {
		Paddy_Utils.Log_d(8, "onResume()", "Kiosk_Main_Activity onResume START", false);
		super.onResume();
		// System bars are hidden again on each resume.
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
			// Any error from finalize is swallowed so super.onDestroy always runs.
			this.Resync_Data_Thing.finalize();
		} catch (Throwable e) {}
        super.onDestroy();
    }
	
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
		
		if (this.Main_Submitter == null) {
			this.Main_Submitter = new Kiosk_Submitter();
		}
		
		if (Start_New_Timer) {
			this.Game_Loop_Callback = new Paddy_Timer_Go() {
				private int Game_Loop_Count = 0;
				private int Status_Check_Count = 0;
				private int Server_Check_Count = 0;
				
				
				public void Go() {
					int step_id = 0;
					try {
						this.Game_Loop_Count++;
						if (that.Reg_Handle == null) {
							that.Reg_Handle = new Reg_Handler(that);
						}
						step_id = 2;
						// Status_Check runs on every fourth call of Go, not on every timer tick.
						if (this.Status_Check_Count <= this.Game_Loop_Count) {
							this.Status_Check_Count = this.Game_Loop_Count + 4;
							Status_Check();
						}
						
						step_id = 5;
						// Only pages above 1 have a number view and page manager, both indexed by
						// page id, so those arrays must hold Active_Page_Id.
						if (Active_Page_Id > 1) {
							if ((Active_Display_Bits & 1) == 1) {
								Paddy_Utils.Log_d(8, "Game Loop", "Check Display" + (Active_Display_TimeStamp + 1000) + " " +  Kiosk_Submitter.Check_Time() + " " +  (((int) (Active_Display_TimeStamp + 1000)) < Kiosk_Submitter.Check_Time()));
								// Bit 1 marks temporary text in the page's number view; once the
								// submitter time passes the stamp, Active_Mobile is shown again
								// and the bit cleared.
								if ((((int) (Active_Display_TimeStamp + 1)) < Kiosk_Submitter.Check_Time())) {
									Number_Text_View[Active_Page_Id].setText(Active_Mobile);
									Active_Display_Bits = Active_Display_Bits & ~1;
									Paddy_Utils.Log_d(8, "Game Loop", "Display Reset");
								}
							}
							if (Page_Managers[Active_Page_Id] != null) {
								Page_Managers[Active_Page_Id].Time_Check();
							}
						}
						step_id = 15;
						// Bit 2 of Active_Display_Bits controls whether progressBar2 is shown.
						if ((Active_Display_Bits & 2) == 2) {
							Main_Submitter.progressBar2.setVisibility(View.VISIBLE);
							Main_Submitter.progressBar2.bringToFront();
						} else {
							if (Main_Submitter.progressBar2.getVisibility() == View.VISIBLE) {
								Main_Submitter.progressBar2.setVisibility(View.INVISIBLE);
							}
						}
						step_id = 25;
						// The cleanup timer is created once and kept for later ticks.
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
			this.Main_App.Status_Check_Timer = new Paddy_Timer(that, "Status_Check_Timer", this.Game_Loop_Callback, 1000, 500);
			this.Main_App.Status_Check_Timer.Set_Tag("Status_Check_Timer");
			this.Main_App.Status_Check_Timer.Starting_Hash = this.that.hashCode();
		}
	}
	private void Status_Check() {
		int SC_pos = 0;
		try {
			if (this.Loaded_Flag) {
				SC_pos = 5;
				// Both low status bits must be set to stay in the kiosk view; otherwise, when only
				// the main page or none is active, the screen drops back to PIN_REQUEST.
				if ((this.that.Status_Bits & 3) != 3) {
					if (this.Active_Page_Id <= 1) {
						Paddy_Utils.Log_d(1, "Status_Check.Go()", "Status_Bits = " + this.that.Status_Bits);
						this.Display_Mode = DISPLAY_SCREEN.PIN_REQUEST;
						this.Loaded_Flag = false;
						SlideShow_Manager.Remove_SlideShow();
						if (this.Main_BG_Image != null) {
							this.Base_Layout.removeView(this.Main_BG_Image);
							this.Main_BG_Image = null;
						}
						this.Show_Main(-1);
						Watch_Dog.Cancel(1);
					}
				}
				else {
					if (this.Loaded_Flag) {
						if (this.Active_Page_Id < 1 && this.Display_Mode == DISPLAY_SCREEN.MAIN_VIEW) {
							this.Loaded_Flag = false;
							Paddy_Utils.Log_d(1, "Status_Check.Go()", "Loaded_Flag RESET|| Active_Page_Id = " + this.Active_Page_Id, true);
						}
					}
					SC_pos = 6;
					// A changed settings count forces a full reload on the next pass through the
					// reload block below.
					if (this.Page_Settings_Changes_Count != this.that.Main_Page_Settings.Changes_Count) {
						this.Page_Settings_Changes_Count = this.that.Main_Page_Settings.Changes_Count;
						this.Loaded_Flag = false;
					}
					SC_pos = 7;
					if (this.Loaded_Flag) {
						// Bit 32 asks for the background image to be set once; it is cleared first
						// so the request is not repeated.
						if ((this.Active_Display_Bits & 32) == 32) {
							this.Active_Display_Bits = this.Active_Display_Bits & ~32;
							Place_BG_Image_SetImage();
						}
						SC_pos = 8;
						// Bit 64 is kept until Main_Img_Done reports true, so the check repeats on
						// each status pass.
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
				// Set before loading so later ticks do not start a second load; every failure path
				// below sets it back to false so a later check retries the load.
				this.Loaded_Flag = true;
				SC_pos = 25;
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
						this.Page_Init(this.Main_Page_Settings);
					} catch (Exception Ex) {
						Paddy_Utils.Log_d(1, "Status_Check()", "Page_Init Exception: " + Ex.getMessage(), true);
						this.Loaded_Flag = false;
						return;
					}
					SC_pos = 65;
					this.Clean_Non_Kiosk_Items();
					SlideShow_Manager.Remove_SlideShow();
					Backend_Manager.Add_Thread("Main_BG_Img_Runnable", this.Main_BG_Img_Runnable);
					Place_BG_Image();
					Place_BG_Image_SetImage();
					this.Build_Main_Menu(this.that, this.Main_Page_Settings);
					Paddy_Utils.Log_d(1, "Status_Check()", "Active_Display_Bits = " + this.Active_Display_Bits);
					Watch_Dog.WD_Init_Check(this.that);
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
					// Watchdog 1 returns to the default page; the PIN_REQUEST path cancels it with
					// the same id.
					Watch_Dog.WD_New(1, WDI, "", 10000L, false);
					this.Show_Main(1);
					// The main page is shown first, and the default page is opened on top of it
					// only when it differs.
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
	Runnable Main_BG_Img_Runnable;
	public void Start_Loader() {
		Paddy_Utils.Log_d(8, "Start_Loader()", "START");
		if (this.Main_Page_Settings == null) {
			Paddy_Utils.Log_d(8, "Start_Loader()", "Load Main_Page_Settings");
			// Settings are created once and shared with SlideShow_Manager through its static
			// field.
			this.Main_Page_Settings = new Page_Settings(this.that, "http://kiosk-vendor.example/remote/kiosk_loader.asp", this.Tablet_Guid);
			SlideShow_Manager.Main_Page_Settings = this.Main_Page_Settings;
		}
		Paddy_Utils.Log_d(8, "Start_Loader()", "DONE");
		
	}
	public void Reset_Max_Vars(RelativeLayout Base_Layout) {
		boolean changed_flag = false;
		int Working_Width = Get_Visible_Width();
		int Working_Height = Get_Visible_Height();
		this.Main_Working_Width = Working_Width;
		if (this.Main_Max_Height != Working_Height) {
			Paddy_Utils.Log_d(16, "Reset_Max_Vars()", "Main_Max_Height Changing from " + this.Main_Max_Height + " To " + Working_Height);
			// Page bottoms are reset only when the visible height grows, not when it shrinks.
			if (Working_Height > this.Main_Max_Height) {
				changed_flag = true;
			}
		}
		this.Main_Max_Height = Working_Height;
		// When the layout is wider than tall, the shorter side becomes the working width.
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
	private boolean Page_Init(Page_Settings Base_Settings) {
		try {
			this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    		Paddy_Utils.Hide_SystemBar(this.Status_Bits);
    		Paddy_Utils.Hide_Keyboard();
    		
			RelativeLayout Base_Layout = (RelativeLayout) this.findViewById(R.id.Base_Layout);
			GradientDrawable Main_Gradient = null;
			int x;
			
			if (Base_Settings._Element_Data.containsKey("home_main_background")) {
				ConcurrentHashMap<String, Object> Working_Element = Base_Settings._Element_Data.get("home_main_background");
				// Default gradient is white to black, top to bottom; stored colours must be
				// Integer, or the cast throws and Page_Init returns false.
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
				// setColors needs API 16, so older versions pass the colours through the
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
			if (Working_Height < Working_Width) {
				Swap = Working_Width;
				Working_Width = Working_Height;
				Working_Height = Swap;
				// After the swap the width is below the height, so the integer division is 0; for
				// 1280x800 the pages get a width of 800.
				this.Main_Working_Width = Working_Width - (Working_Width / Working_Height);
			}
			Paddy_Utils.Log_d(8, "Page_Init()", "Working_Height = " + Working_Height);
			// Pages use the shorter screen side as width and are centred horizontally.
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
			// Page_Array_Calculated_Flag, Page_Array_Buttons, Page_Array_Tails and
			// Page_Array_Bottom_Nums are indexed by the same x and must be at least as long as
			// Page_Array.
			for (x = 0; x < this.Page_Array.length; x++) {
				this.Page_Array_Calculated_Flag[x] = false;
				if (this.Page_Array[x] != null) {
					Paddy_Utils.Log_d(8, "Page_Init()", "Page " + x + " Child count = " + this.Page_Array[x].getChildCount());
					if (this.Page_Array[x].getChildCount() > 0) {
						// Children are removed from the last index down so the remaining indices
						// stay valid.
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
				// Ids are spaced by 10000 per page, with +1 for buttons and +2 for tails, so they
				// do not collide.
				this.Page_Array[x].setId(x*10000);
				if (this.Page_Array_Buttons[x] == null) {
					this.Page_Array_Buttons[x] = new RelativeLayout(that);
				}
				this.Page_Array_Buttons[x].setId((x*10000)+1);
				if (this.Page_Array_Tails[x] == null) {
					this.Page_Array_Tails[x] = new RelativeLayout(that);
				}
				this.Page_Array_Tails[x].setId((x*10000)+2);				
				this.Page_Array_Bottom_Nums[x] = Working_Width;
				
				this.Page_Array[x].setVisibility(View.INVISIBLE);
				this.Page_Array[x].setClipChildren(false);
				// A view can have only one parent, so it is removed before being added again.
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

}
