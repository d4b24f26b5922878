/*
 * Takes the tablet from first launch to a running kiosk. It registers the device with a server,
 * asks for a pairing PIN, polls for a kiosk assignment, then keeps rechecking status, versions and
 * update offers. Check_Status is the hub: it reads the saved tablet GUID and status bits from
 * shared preferences and picks a screen, while each server callback saves new values there and
 * calls Check_Status again. Check_For_Kiosk and Check_Status keep each other going through timers
 * stored on the application object, each tagged with the activity's hash so a timer left by an
 * earlier activity is stopped and replaced. Hidden corner buttons, a CRC32-checked exit PIN and a
 * management screen let staff leave the kiosk.
 */
package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import info.cyvilia.mobile_kiosk.Kiosk_Main_Activity.DISPLAY_SCREEN;

/**
 * Holds the registration layout's widgets plus the counters and flags that these steps share
 * across calls. The static activity and PIN-field references are overwritten by each new instance.
 */
public class Reg_Handler {
    /**
     * Names the caller of Check_Status; each callback passes its own value, e.g. REGISTER1 to
     * REGISTER4 mark the four exits of the registration reply handler.
     */
    public enum CHECK_STATUS_SOURCE
    {
        NOT_SET,
        ONCREATE,
        CHECK_FOR_KIOSK,
        CHECK_PIN_CALL1,
        CHECK_PIN_CALL2,
        CHECK_PIN_CALL3,
        WIFI_MONITOR,
        REGISTER1,
        REGISTER2,
        REGISTER3,
        REGISTER4,
        ONCONFIGURATIONCHANGED
    }

    /**
     * Static so the static Hide_Keyboard and the anonymous callbacks can reach the activity; the
     * constructor replaces it, so every instance points at the newest activity.
     */
    public static Kiosk_Main_Activity that;
    public static Mobile_Kiosk_App Main_App;

    public int Loop_Counter = 0;
    /**
     * Starts true so the first Check_Status pass that reaches the steady-state branch resets the
     * base layout's size values once; it is set again when Set_Orientation reports a change.
     */
    public boolean Orentation_Changed_Flag = true;
    /**
     * Counts Hide_For_Web_Error calls and is shown in its retry text.
     */
    public int Error_Loading_Count = 0;
    /**
     * Incremented on each waiting-for-assignment and loading pass and appended to the status text,
     * so a user can see that polling is still moving.
     */
    public int Checks_Count = 0;

    /**
     * Reset to 0 each time the exit PIN prompt opens and bumped on each attempt in Check_Exit_Pin.
     */
    public int Exit_Pin_Check_Count = 0;
    /**
     * Together with Background_Update_Count this gates update prompts: an offer is shown only
     * while the two differ, and showing one copies Count into Canceled. Starting at 0 and 1 lets
     * the first offer through, and a later offer needs a newapp value with bit 2 set to bump
     * Count. Example: newapp 1 is shown and Canceled becomes 1; a second newapp 1 is skipped;
     * newapp 3 bumps Count to 2 and is shown.
     */
    public int Background_Update_Canceled  = 0;
    public int Background_Update_Count   = 1;
    public Paddy_Update P_Update;

    public int Background_Thread_App_Num = 0;
    /**
     * Set when an update prompt is shown and cleared only by the prompt's cancel handling, so
     * while it is true Start_Updater ignores further offers.
     */
    public boolean Background_Thread_Running = false;
    public int Background_Thread_Pause_Counter = 0;
    public int Background_Thread_Pause_Current = 0;
    public boolean Background_Display_Popup = false;
    /**
     * Set in the constructor from this object's hashCode and compared with it again in
     * Start_Updater.
     */
    public int Launch_Hash;

    public Button Pin_Exit_Button;
    public Button Exit_Button;
    public Button Top_Corner;
    public Button Bottom_Corner;
    public Button Register_Button;
    public TextView TextView1;
    public TextView Pin_Label;
    /**
     * Static because the static Hide_Keyboard reads its window token.
     */
    public static EditText Pin_Text;
    public Button Pin_Button;
    public RelativeLayout Register_Layout;
    public SurfaceView  Grey_Surface;
    public ProgressBar ProgressBar1;
    /**
     * Counts Check_For_Kiosk posts. Every tenth one (0, 10, 20, ...) sends the full device
     * details, and the counter wraps to 0 once it passes 2^15.
     */
    private int Update_Count = 0;
    /**
     * Update_Data is rebuilt on every call and Update_Last_Data keeps the last string sent. A
     * built string always has five '|' separators, so the starting "---" never equals it and the
     * first post sends the details.
     */
    private String Update_Data = "|||";
    private String Update_Last_Data = "---";

    /**
     * Created once by Setup_Exit_Corners to rerun it, which keeps the corner buttons on top.
     */
    public Paddy_Timer Exit_Buttons_Timer;

    /**
     * Must run after the activity's layout is in place, because every widget is looked up by id
     * and TextView1 and ProgressBar1 are used at once; a missing view makes the constructor throw.
     */
    Reg_Handler(Kiosk_Main_Activity this_that)
    {
        that = this_that;
        Launch_Hash = hashCode();

        // The application object holds the timers and the display-mode map, which outlive any one
        // activity.
        Main_App = (Mobile_Kiosk_App)that.getApplication();

        Paddy_Utils.Log_d(2,".Reg_Handler", "Start");
        TextView1 = (TextView)that.findViewById(R.id.textView1);
        TextView1.setText("Loading...   " + String.valueOf(Loop_Counter));

        Exit_Button = (Button)that.findViewById(R.id.Exit_Button);
        Pin_Label = (TextView)that.findViewById(R.id.Pin_Label);
        Pin_Text = (EditText)that.findViewById(R.id.Pin_Text);
        Pin_Button = (Button)that.findViewById(R.id.Pin_Button);

        Register_Button = (Button)that.findViewById(R.id.Register_Button);
        Pin_Exit_Button = (Button) that.findViewById(R.id.Pin_Exit_Button);


        Grey_Surface = (SurfaceView)that.findViewById(R.id.Grey_Surface);

        ProgressBar1 = (ProgressBar) that.findViewById(R.id.progressBar1);
        ProgressBar1.setVisibility(View.GONE);

        Register_Layout = (RelativeLayout)that.findViewById(R.id.Register_Layout);

        // Picks the first screen from the saved GUID and status bits; the corner buttons are then
        // added and brought above whatever that screen shows.
        Check_Status(null, CHECK_STATUS_SOURCE.ONCREATE);

        Setup_Exit_Corners();

        Paddy_Utils.Log_d(2,".Reg_Handler", "Done");
    }

    /**
     * Picks the screen from saved state. No valid GUID means register; low bits 0 mean enter the
     * pairing PIN; 1 means wait for assignment; 2 or 3 mean a paired tablet whose heartbeat timer
     * is kept alive. The branch is chosen from the values in shared preferences, not the in-memory
     * Status_Bits, so a callback only needs to save settings before calling it. An exception is
     * caught and logged with stage_id rather than thrown back to the calling timer or callback.
     */
    public void Check_Status(View x, CHECK_STATUS_SOURCE Source)
    {
        // Updated before each step so the catch block's log shows how far the pass got.
        int stage_id = 0;
        try {
            Paddy_Utils.Log_d(2,"Check_Status()", "App_Starts = " + String.valueOf(Main_App.All_Nums.get("App_Starts")));
            Paddy_Utils.Log_d(2,"Check_Status()", "Tablet_Version_Num = " + that.Tablet_Version_Num + "  Tablet_Version_Last_Num = " +that.Tablet_Version_Last_Num);

            // Mode 0 makes the preferences private to the app. The saved GUID overrides the
            // activity's copy, so a GUID saved by a callback or cleared by Process_Return_Errors
            // takes effect here.
            SharedPreferences settings = that.getSharedPreferences(Kiosk_Main_Activity.PREFS_NAME, 0);
            String Loaded_Tablet_Guid = settings.getString("tablet_guid", "");
            if (!that.Tablet_Guid.equals(Loaded_Tablet_Guid))
                that.Tablet_Guid = Loaded_Tablet_Guid;
            // A missing key reads as 0, which sends a tablet with a valid GUID to the pairing PIN
            // screen.
            int Loaded_Status_Bits = settings.getInt("status_bits", 0);

stage_id = 132;

            // Created lazily so the later Is_Online and Is_Wifi_Connected calls have a monitor.
            if (that.Wifi_Watcher == null)
                that.Wifi_Watcher = new Paddy_Wifi_Monitor();

stage_id = 142;

            boolean Check_The_WiFi_Flag = false;
            if (that != null)
            {
                // The Wi-Fi nudge is skipped when bit 0x4000 of the in-memory Status_Bits is set;
                // otherwise it runs only when the monitor reports the device offline.
                if ((that.Status_Bits & 0x4000) == 0)
                {
                    if (Paddy_Wifi_Monitor.Is_Online() == false)
                    {
                        Check_The_WiFi_Flag = true;
                    }
                }
            }

            if (Check_The_WiFi_Flag)
            {
                // A reconnect is requested only when Wi-Fi is switched on and the supplicant is
                // not already connected, associating or authenticating, so an attempt in progress
                // is not restarted. Exceptions here show a short message and do not end the status
                // pass.
                if ((Paddy_Wifi_Monitor.Is_Wifi_Connected(false)) == false)
                {
                    try {
                        WifiManager wifiMan = (WifiManager) that.getSystemService(Context.WIFI_SERVICE);
                        if (wifiMan.isWifiEnabled()) {

                            WifiInfo wifiInf = wifiMan.getConnectionInfo();
                            if (wifiInf.getSupplicantState() != SupplicantState.COMPLETED
                                    && wifiInf.getSupplicantState() != SupplicantState.ASSOCIATING
                                    && wifiInf.getSupplicantState() != SupplicantState.AUTHENTICATING) {
                                wifiMan.reconnect();
                            }
                        }
                    } catch (Exception E) {
                        Message_Box.MessageBox("Wifi Exception: " + E.toString(), 1500);
                    }
                }
            }

stage_id = 162;

            // The low two status bits hold the pairing state of the tablet
            if (!Paddy_Utils.isGuid(Loaded_Tablet_Guid))
            {stage_id = 164;
                // Without a well-formed GUID the tablet has not registered, so only the register
                // and exit buttons are offered and no polling is started.
                Show_Register_Button();
                TextView1.setText("Registration Required");
                if (Paddy_Wifi_Monitor.Is_Wifi_Connected() == false)
                {
                    TextView1.setText("Registration Required\nWifi Not Connected");
                }
                that.Display_Mode = DISPLAY_SCREEN.REGISTRATION;
                Main_App.Main_Display_Mode.put(false, DISPLAY_SCREEN.REGISTRATION);
            }
            else if ((Loaded_Status_Bits & 3) == 0)
            {stage_id = 177;
                // An unpaired tablet stops the heartbeat timer and removes the slideshow, so
                // nothing keeps polling or playing behind the PIN screen.
                if (Main_App.Paddy_HB_Timer != null)
                {
                    Main_App.Paddy_HB_Timer.All_Done();
                    Main_App.Paddy_HB_Timer = null;
                }
                SlideShow_Manager.Remove_SlideShow();

stage_id = 183;
                Show_Pin_Button();
                TextView1.setText("Pairing Required");
                that.Display_Mode = DISPLAY_SCREEN.PIN_REQUEST;
                Main_App.Main_Display_Mode.put(false, DISPLAY_SCREEN.PIN_REQUEST);
            }

            else if ((Loaded_Status_Bits & 3) == 1)
            {stage_id = 193;
                // While waiting, each pass posts to the server when online. Check_For_Kiosk arms
                // the kiosk timer to call Check_Status again, so this branch and Check_For_Kiosk
                // poll in a loop until the server returns a new status.
                Waiting_For_Kiosk_Assignment();
                that.Display_Mode = DISPLAY_SCREEN.KIOSK_ASSIGNMENT;
                Main_App.Main_Display_Mode.put(false, DISPLAY_SCREEN.KIOSK_ASSIGNMENT);
                Checks_Count++;
                TextView1.setText("Waiting For Kiosk Assignment\n" + Checks_Count);
                if (Paddy_Wifi_Monitor.Is_Wifi_Connected() == false)
                {
                    TextView1.setText("Waiting For Kiosk Assignment\nWifi Not Connected\n" + Checks_Count);
                }
                if (Paddy_Wifi_Monitor.Is_Online())
                {
                    ProgressBar1.setVisibility(View.VISIBLE);
                    Check_For_Kiosk();
                }
            }
            else
            {stage_id = 207;

                // A set 0x20000000 bit only changes the text; no timer is started and the rest of
                // the screen is left as it was.
                if ((Loaded_Status_Bits & 0x20000000) == 0x20000000)
                {
                    TextView1.setText("Tablet Blocked...\n" +  Checks_Count);
                }
                else
                {stage_id = 213;

                    // The heartbeat timer lives on the application object. A timer whose
                    // Starting_Hash belongs to an earlier activity is stopped and replaced with
                    // one created for the current activity.
                    boolean Create_New_Timer = false;
                    if (Main_App.Paddy_HB_Timer == null)
                    {
                        Create_New_Timer = true;
                    }
                    else if (Main_App.Paddy_HB_Timer.Starting_Hash != that.hashCode())
                    {
                        Main_App.Paddy_HB_Timer.All_Done();
                        Main_App.Paddy_HB_Timer = null;
                        Create_New_Timer = true;
                    }

stage_id = 222;

                    if (Create_New_Timer)
                    {
                        Main_App.Paddy_HB_Timer = new Paddy_Timer(that, "Paddy_HB_Timer", new Paddy_Timer_Go() {
                            public void Go() {
                                Check_For_Kiosk();
                            }
                        }, 10, 25000);
                        Main_App.Paddy_HB_Timer.Set_Tag("Paddy_HB_Timer");
                        Main_App.Paddy_HB_Timer.Starting_Hash = that.hashCode();
                    }

                    Paddy_Utils.Log_d(2,"Check_Status()", "To Here");
                    // The loader runs only when the tablet is fully paired (low bits 3) and the
                    // server's version differs from the last one loaded; otherwise the else branch
                    // just tidies the layout.
                    if ((Loaded_Status_Bits & 3) == 3 && that.Tablet_Version_Last_Num != that.Tablet_Version_Num)
                    {
                        Paddy_Utils.Log_d(2,"Check_Status()", "Made it to here 2");
                        ProgressBar1.setVisibility(View.GONE);
                        Exit_Button.setVisibility(View.GONE);
                        Register_Button.setVisibility(View.GONE);
                        Pin_Label.setVisibility(View.GONE);
                        Pin_Text.setVisibility(View.GONE);
                        Pin_Button.setVisibility(View.GONE);
                        Pin_Exit_Button.setVisibility(View.GONE);
                        ProgressBar1.setVisibility(View.GONE);

                        // Set_Orientation receives the status bits; when it reports a change, the
                        // base layout sizes are reset and Loaded_Flag is cleared.
                        if (Paddy_Utils.Set_Orientation(that, Loaded_Status_Bits))
                        {
                            Paddy_Utils.Log_d(2,"Check_Status()", " ORENTATION CHANGED");
                            Orentation_Changed_Flag = true;
                            that.Reset_Max_Vars((RelativeLayout) that.findViewById(R.id.Base_Layout));
                            that.Loaded_Flag = false;
                        }

                        Checks_Count++;
                        TextView1.setText("Loading Kiosk...\n" +  Checks_Count);
                        // With Wi-Fi down and bit 0x4000 clear, the load waits.
                        // Tablet_Version_Last_Num is not updated, so the next pass tries again.
                        if (Paddy_Wifi_Monitor.Is_Wifi_Connected() == false &&
                                (Loaded_Status_Bits & 0x4000) == 0)
                        {
                            that.Display_Mode = DISPLAY_SCREEN.MAIN_VIEW_WAITCONNECTION;
                            Main_App.Main_Display_Mode.put(false, DISPLAY_SCREEN.MAIN_VIEW_WAITCONNECTION);
                            TextView1.setText("Loading Kiosk...\nWifi Not Connected\n" +  Checks_Count);
                        }
                        else {
                            Paddy_Utils.Log_d(2,"Check_Status()", "Made it to here 3");
                            // Recording the version before Start_Loader sends later passes to the
                            // else branch until the server reports a different version.
                            that.Tablet_Version_Last_Num = that.Tablet_Version_Num;
                            that.Display_Mode = DISPLAY_SCREEN.MAIN_VIEW;
                            Main_App.Main_Display_Mode.put(false, DISPLAY_SCREEN.MAIN_VIEW);
                            that.Start_Loader();
                        }
                    }
                    else
                    {
                        Paddy_Utils.Log_d(2,"Check_Status()", "Made it to here");
                        // Resets the base layout sizes once after construction or after an
                        // orientation change, then clears the flag so later passes skip it.
                        if (Orentation_Changed_Flag)
                        {
                            Paddy_Utils.Log_d(2,"Check_Status()", "Orentation_Changed_Flag Is set");
                            that.Reset_Max_Vars((RelativeLayout) that.findViewById(R.id.Base_Layout));
                            Orentation_Changed_Flag = false;
                        }
                        // In the fully paired state the exit button is removed; exit is then
                        // reached through the corner taps.
                        if ((Loaded_Status_Bits & 3) == 3)
                        {
                            Paddy_Utils.Log_d(2,"Check_Status()", "Check Exit");
                            if (Exit_Button.isShown()) {
                                Exit_Button.setVisibility(View.GONE);
                                Paddy_Utils.Log_d(2,"Check_Status()", "Check Exit = Exit removed");
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure in the pass is logged with its stage_id and swallowed.
            Paddy_Utils.Log_d(2,"Check_Status()", "Exception " + stage_id + " " + e.getMessage());
        }
        return;
    }

    /**
     * Posts a status check for this tablet and arms the follow-up Check_Status; it does nothing
     * unless the GUID is valid and the monitor reports online. The reply is handled by
     * PPD_Callback.
     */
    public void Check_For_Kiosk()
    {
        if (Paddy_Utils.isGuid(that.Tablet_Guid) && Paddy_Wifi_Monitor.Is_Online()) {
            List<NameValuePair> Posting_Fields = new ArrayList<NameValuePair>();
            Posting_Fields.add(new BasicNameValuePair("tuid", that.Tablet_Guid));
            Paddy_Utils.Log_d(4, "Check_For_Kiosk()", "Tablet_Guid = " + that.Tablet_Guid);
            Posting_Fields.add(new BasicNameValuePair("VER", "4A8B01DE-2729-41E5-93CF-59E4BABC7FA5"));
            // The device details are joined into one string only to detect a change; they are sent
            // as separate fields below.
            Update_Data = "2019-06-18" + "|" + Build.VERSION.RELEASE + "|" + String.valueOf(that.Get_Visible_Width(true)) + "|" + String.valueOf(that.Get_Visible_Height()) + "|" + Build.MODEL + "|" + Build.SERIAL;
            // Details go out on every tenth call or when any of them changed, e.g. a rotation that
            // swaps the visible width and height.
            if ((Update_Count % 10 == 0) || (!Update_Data.equals(Update_Last_Data))) {
                Posting_Fields.add(new BasicNameValuePair("build", "2019-06-18"));
                Posting_Fields.add(new BasicNameValuePair("os", Build.VERSION.RELEASE));
                Posting_Fields.add(new BasicNameValuePair("w", String.valueOf(that.Get_Visible_Width(true))));
                Posting_Fields.add(new BasicNameValuePair("h", String.valueOf(that.Get_Visible_Height())));
                Posting_Fields.add(new BasicNameValuePair("m", Build.MODEL));
                Posting_Fields.add(new BasicNameValuePair("s", Build.SERIAL));
                Update_Last_Data = Update_Data;
            }

            Update_Count++;
            // Keeps the counter bounded: once it reaches 32769 it is set back to 0, so the next
            // call also sends the full details.
            if (Update_Count > Math.pow(2, 15)) {
                Update_Count = 0;
            }

            Paddy_Posting_Data PPD;
            PPD = new Paddy_Posting_Data("http://api-host.example/remote/checkv2.asp", Posting_Fields);
            PPD.Callback = PPD_Callback;
            // The pin button stays hidden while a check is in flight.
            Pin_Button.setVisibility(View.GONE);
            PPD.PostIt();

            // An existing kiosk timer from the current activity is restarted with
            // StartAgain(10000); one from an earlier activity is stopped and replaced; if there is
            // none, a new one is created. Either way a timer tagged with the current activity's
            // hash will call Check_Status.
            boolean Start_New_Timer = false;
            if (Main_App.Paddy_Kiosk_Timer1 == null) {
                Start_New_Timer = true;
                Paddy_Utils.Log_d(4, "Check_For_Kiosk()", "NEW TIMER");
            } else if (Main_App.Paddy_Kiosk_Timer1.Starting_Hash != that.hashCode()) {
                Main_App.Paddy_Kiosk_Timer1.All_Done();
                Main_App.Paddy_Kiosk_Timer1 = null;
                Start_New_Timer = true;
                Paddy_Utils.Log_d(4, "Check_For_Kiosk()", "REPLACE TIMER");
            } else {
                Main_App.Paddy_Kiosk_Timer1.StartAgain(10000);
            }
            if (Start_New_Timer) {
                Paddy_Timer_Go Kiosk_Check_Callback = new Paddy_Timer_Go() {
                    public void Go() {
                        Paddy_Utils.Log_d(4, "Check_For_Kiosk()", "TIMER HASH = " + this.hashCode());
                        // The timer goes through the activity's Reg_Handle field rather than this
                        // instance, so it reaches whichever handler the activity holds when it
                        // fires.
                        that.Reg_Handle.Check_Status(null, CHECK_STATUS_SOURCE.CHECK_FOR_KIOSK);
                    }
                };
                Main_App.Paddy_Kiosk_Timer1 = new Paddy_Timer(that, Kiosk_Check_Callback, 1000);
                Main_App.Paddy_Kiosk_Timer1.Set_Tag("Paddy_Kiosk_Timer1");
                Main_App.Paddy_Kiosk_Timer1.Starting_Hash = that.hashCode();
            }
            Paddy_Utils.Log_d(4, "Check_For_Kiosk()", "Paddy_Kiosk_Timer1: " + String.valueOf(Main_App.Paddy_Kiosk_Timer1.hashCode()));
        }
    }

    /**
     * Handles check replies in this order: it saves new status bits, compares tablet and kiosk
     * versions and asks Main_Page_Settings to reload on a mismatch, then shows server messages,
     * handles errors, offers updates and saves the exit PIN checksum. An invalid status or a
     * handled error returns early and skips every step after it.
     */
    Paddy_Callback PPD_Callback = new Paddy_Callback() {
        @Override
        public void Go(String Returned_Data) {
            // Parse_Return turns the reply into key/value pairs; the keys read here are status,
            // version, kiosk_version, msg, err, newapp and ext.
            ConcurrentHashMap<String, String> Ret_Vars = Paddy_Utils.Parse_Return(Returned_Data);
            if (ProgressBar1.getVisibility() != View.GONE)
                ProgressBar1.setVisibility(View.GONE);

            boolean Load_From_Server_Flag = false;
            if (!Ret_Vars.containsKey("status")) {
                // Popups for a missing or bad status are suppressed on the main kiosk view, so a
                // running kiosk is not interrupted.
                if (Main_App.Main_Display_Mode.get(false) != DISPLAY_SCREEN.MAIN_VIEW)
                    Message_Box.MessageBox("No Status Return", 2500);
            } else {
                int Settings_Bits = Integer.parseInt(Ret_Vars.get("status").toString());
                // Only a non-negative status is saved, and only when it differs from the in-memory
                // bits; a negative one returns before any version, message or error handling.
                if (Settings_Bits > -1) {
                    if (that.Status_Bits != Settings_Bits)
                    {
                        Paddy_Utils.Save_Settings("status_bits", Settings_Bits);
                        that.Status_Bits = Settings_Bits;
                    }
                } else {
                    if (Main_App.Main_Display_Mode.get(false) != DISPLAY_SCREEN.MAIN_VIEW)
                        Message_Box.MessageBox("Status Is Invalid " + Settings_Bits, 2500);
                    return;
                }
            }
            if (Ret_Vars.containsKey("version")) {
                Paddy_Utils.Log_d(4, "Check_For_Kiosk.Go()", "TABLET VERSION: " + Ret_Vars.get("version").toString());
                // A Tablet_Version_Last_Num of 0.0 is taken as nothing recorded yet, so the first
                // version received is copied into it and does not count as a change in
                // Check_Status.
                that.Tablet_Version_Num = Double.parseDouble(Ret_Vars.get("version").toString());
                if (that.Tablet_Version_Last_Num == 0.0)
                    that.Tablet_Version_Last_Num = that.Tablet_Version_Num;

                // Version comparisons against the kiosk data happen only when fully paired. They
                // compare strings, so "2" and "2.0" count as different.
                if ((that.Status_Bits & 3) == 3) {

                    if (that.Main_Page_Settings == null) {
                        Paddy_Utils.Log_d(4, "Check_For_Kiosk.Go()", "TABLET Version " + Ret_Vars.get("version").toString() + " Main_Page_Settings IS NULL");
                    } else {
                        if (that.Main_Page_Settings._Kiosk_Data != null) {
                            if (that.Main_Page_Settings._Kiosk_Data.containsKey("tver_num")) {
                                if (!Ret_Vars.get("version").toString().equals(that.Main_Page_Settings._Kiosk_Data.get("tver_num").toString())) {
                                    Paddy_Utils.Log_d(4, "Check_For_Kiosk.Go()", "TABLET Version Mismatch " + Ret_Vars.get("version").toString() + " != " + that.Main_Page_Settings._Kiosk_Data.get("tver_num").toString());
                                    Load_From_Server_Flag = true;
                                }
                            }
                        }
                    }
                }
            }
                // Unlike the tablet version check, a missing version_num key or missing kiosk data
                // also forces a reload; a missing kiosk_version or a null Main_Page_Settings only
                // logs.
                if ((that.Status_Bits & 3) == 3) {
                    if (Ret_Vars.containsKey("kiosk_version") && that.Main_Page_Settings != null)
                    {
                        Paddy_Utils.Log_d(4, "Check_For_Kiosk.Go()", "KIOSK VERSION: " + Ret_Vars.get("kiosk_version").toString());
                        if (that.Main_Page_Settings._Kiosk_Data != null)
                        {
                            if (that.Main_Page_Settings._Kiosk_Data.containsKey("version_num"))
                            {
                                if (!Ret_Vars.get("kiosk_version").toString().equals(that.Main_Page_Settings._Kiosk_Data.get("version_num").toString()))
                                {
                                    Paddy_Utils.Log_d(4, "Check_For_Kiosk.Go()", "KIOSK Version Mismatch " + Ret_Vars.get("kiosk_version").toString() + "  != " +
                                            that.Main_Page_Settings._Kiosk_Data.get("version_num").toString());
                                    Load_From_Server_Flag = true;
                                }
                                else
                                {
                                    Paddy_Utils.Log_d(4, "Check_For_Kiosk.Go()", "KIOSK Version Match " + Ret_Vars.get("kiosk_version").toString());

                                }
                            }
                            else
                                Load_From_Server_Flag = true;
                        }
                        else
                            Load_From_Server_Flag = true;
                    }
                    else
                        Paddy_Utils.Log_d(4, "Check_For_Kiosk.Go()", "KIOSK Version Missing");
                }

            // The flag is set only where Main_Page_Settings was checked as non-null, so the reload
            // call has an object to act on.
            if (Load_From_Server_Flag) {
                Paddy_Utils.Log_d(4, "Check_For_Kiosk.Go()", "Calling Load_From_Server()");
                that.Main_Page_Settings.Load_From_Server();
            }


            if (Ret_Vars.containsKey("msg")) {
                if (Ret_Vars.get("msg").length() > 0) {

                    Paddy_Utils.Log_d(4, "Check_For_Kiosk.Go()", "Msg Display_ModeMAIN = " + Main_App.Main_Display_Mode.get(false).toString());

                    // Off the main view a message is shown with a duration of 20000; on it, the
                    // duration is 5000 and the visible width is appended.
                    if (Main_App.Main_Display_Mode.get(false) != DISPLAY_SCREEN.MAIN_VIEW) {
                        Message_Box.MessageBox(Ret_Vars.get("msg"), 20000);
                    } else {
                        Message_Box.MessageBox(Ret_Vars.get("msg") + " " + String.valueOf(that.Get_Visible_Width(true)), 5000);
                    }
                }
            }

            // Only a handled error ("ID Not Found") returns here; other error strings are logged
            // and processing continues to newapp and ext.
            if (Ret_Vars.containsKey("err") && Process_Return_Errors(Ret_Vars))
                return;

            if (Ret_Vars.containsKey("newapp"))
            {
                Paddy_Utils.Log_d(4, "Check_For_Kiosk.Go()", "newapp = " +  Ret_Vars.get("newapp"));
                int New_App_Num = 0;
                try {
                    // A non-numeric value leaves New_App_Num at 0, and 0 or a negative value
                    // starts no update.
                    New_App_Num = Integer.parseInt(Ret_Vars.get("newapp"));
                }
                catch (NumberFormatException e) {}
                if (New_App_Num > 0)
                {
                    Start_Updater(New_App_Num);
                }
            }

            if (Ret_Vars.containsKey("ext"))
            {
                Paddy_Utils.Log_d(4, "Check_For_Kiosk.Go()", "EXIT PIN ext received");
                // The ext value is stored as given; Check_Exit_Pin compares the typed PIN's CRC32,
                // in upper-case hex, with it.
                Paddy_Utils.Save_Settings("exit_pin", Ret_Vars.get("ext"));
            }

        }

        // A network or server failure shows the text with a duration of 10000 unless the activity
        // is on the main view; the kiosk timer armed in Check_For_Kiosk still calls Check_Status.
        @Override
        public void Error(String Returned_Data) {
            if (ProgressBar1.getVisibility() != View.GONE)
                ProgressBar1.setVisibility(View.GONE);

            if (that.Display_Mode != DISPLAY_SCREEN.MAIN_VIEW)
                Message_Box.MessageBox(Returned_Data, 10000);
        }
    };

    /**
     * Returns true only for the error "ID Not Found", which wipes the saved GUID and status bits
     * so the next Check_Status shows the registration screen. Callers must first check that the
     * map has an err key, because Err_Msg is used without a null check.
     */
    public boolean Process_Return_Errors(ConcurrentHashMap<String, String> Returned_Errorz)
    {
        final String Err_Msg = Returned_Errorz.get("err");
        Paddy_Utils.Log_d(4, "Process_Return_Errors()", "Process_Return_Errors() -" + Returned_Errorz.get("err") + "--" + Err_Msg);

        boolean Handled_Flag = false;

        if (Err_Msg.equals("ID Not Found"))
        {
            Paddy_Utils.Log_d(4, "Process_Return_Errors()", "Process_Return_Errors() " + Err_Msg  + " START ");
            // Both the in-memory fields and the saved settings are cleared, because Check_Status
            // reads the saved GUID and would otherwise restore it.
            that.Status_Bits = 0;
            Paddy_Utils.Save_Settings("status_bits", that.Status_Bits);
            that.Tablet_Guid = "";
            Paddy_Utils.Save_Settings("tablet_guid", that.Tablet_Guid);

            Paddy_Utils.Log_d(4, "Process_Return_Errors()", "Process_Return_Errors() " + Returned_Errorz.get("err")  + " DONE ");
            Handled_Flag = true;
        }
        else
            Paddy_Utils.Log_d(4, "Process_Return_Errors()", "Process_Return_Errors() " + Returned_Errorz.get("err")  + " return ");

        return Handled_Flag;
    }

    /**
     * Posts the Wi-Fi MAC, device id and VER to the registration endpoint. The callback saves any
     * returned GUID and status, and every path ends by calling Check_Status to redraw the screen.
     */
    private void Register() {

        List<NameValuePair> Posting_Fields = new ArrayList<NameValuePair>();
        Posting_Fields.add(new BasicNameValuePair("wifimac", Paddy_Utils.Get_Wifi_Mac(that)));
        Posting_Fields.add(new BasicNameValuePair("UID", Paddy_Utils.getDeviceId(that.getBaseContext())));
        Posting_Fields.add(new BasicNameValuePair("VER", "4A8B01DE-2729-41E5-93CF-59E4BABC7FA5"));


        Paddy_Posting_Data PPD;
        PPD = new Paddy_Posting_Data("http://api-host.example/remote/register.asp", Posting_Fields);
        PPD.Callback = new Paddy_Callback() {
            @Override
            public void Go(String Returned_Data) {
                ConcurrentHashMap<String, String> Ret_Vars = Paddy_Utils.Parse_Return(Returned_Data);

                if (ProgressBar1.getVisibility() != View.GONE)
                    ProgressBar1.setVisibility(View.GONE);

                // A reply without a guid key skips this step; only a GUID that is present but
                // malformed is treated as a failure.
                if (Ret_Vars.containsKey("guid")) {
                    if (Paddy_Utils.isGuid(Ret_Vars.get("guid").toString())) {
                        Paddy_Utils.Save_Settings("tablet_guid", Ret_Vars.get("guid"));
                        that.Tablet_Guid = Ret_Vars.get("guid");
                    } else {
                        Message_Box.MessageBox("Registration Failed. Please Try Again.");
                        Check_Status(null, CHECK_STATUS_SOURCE.REGISTER1);
                        return;
                    }
                }
                if (Ret_Vars.containsKey("status")) {
                    int Settings_Bits = Integer.parseInt(Ret_Vars.get("status").toString());
                    // The status is saved to settings only, not to Status_Bits; that is enough
                    // because Check_Status reads the saved value.
                    if (Settings_Bits > -1)
                        Paddy_Utils.Save_Settings("status_bits", Settings_Bits);
                    else {
                        Message_Box.MessageBox("Status Is Invalid " + Settings_Bits);
                        Check_Status(null, CHECK_STATUS_SOURCE.REGISTER2);
                        return;
                    }
                }

                if (Ret_Vars.containsKey("msg")) {
                    if (Ret_Vars.get("msg").length() > 0) {
                        Message_Box.MessageBox(Ret_Vars.get("msg"), 5000);
                    }
                }

                // With the GUID saved, Check_Status moves on to the pairing screen or a later one.
                Check_Status(null, CHECK_STATUS_SOURCE.REGISTER3);
            }

            @Override
            public void Error(String Returned_Data) {
                if (ProgressBar1.getVisibility() != View.GONE)
                    ProgressBar1.setVisibility(View.GONE);

                // After a failure Check_Status still finds no valid GUID and shows the register
                // button again, which the listener had hidden.
                Message_Box.MessageBox("Error: " + Returned_Data);
                Check_Status(null, CHECK_STATUS_SOURCE.REGISTER4);
            }
        };
        PPD.PostIt();

    }

    /**
     * Shows the spinner and hides the button before posting, so it cannot be tapped again until
     * Check_Status shows it after the reply.
     */
    public View.OnClickListener Register_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View X) {


            ProgressBar1.setVisibility(View.VISIBLE);
            Register_Button.setVisibility(View.GONE);
            Register();

        }
    };

    /**
     * Sends the typed pairing PIN with the tablet GUID; a PIN shorter than four characters is
     * rejected locally and no request is made.
     */
    public void Check_Pin_Call(View x)
    {
        String Pin_Str = Pin_Text.getText().toString();
        if (Pin_Str.length() < 4) {
            Message_Box.MessageBox("Pin Is too Short");
        }
        else {

            List<NameValuePair> Posting_Fields = new ArrayList<NameValuePair>();
            Posting_Fields.add(new BasicNameValuePair("tuid", that.Tablet_Guid));
            Paddy_Utils.Log_d(4, "Check_Pin_Call()", "Tablet_Guid = " + that.Tablet_Guid);
            // The PIN is sent in the field named other.
            Posting_Fields.add(new BasicNameValuePair("other", Pin_Str));
            Posting_Fields.add(new BasicNameValuePair("VER", "4A8B01DE-2729-41E5-93CF-59E4BABC7FA5"));

            Paddy_Utils.Log_d(4, "Check_Pin_Call()", "URL = http://api-host.example/remote/register2.asp");
            Paddy_Posting_Data PPD;
            PPD = new Paddy_Posting_Data("http://api-host.example/remote/register2.asp", Posting_Fields);
            PPD.Callback = new Paddy_Callback() {
                @Override
                public void Go(String Returned_Data) {
                    ConcurrentHashMap<String, String> Ret_Vars = Paddy_Utils.Parse_Return(Returned_Data);

                    ProgressBar1.setVisibility(View.GONE);

                    // A handled "ID Not Found" returns without calling Check_Status, so the
                    // registration screen appears on a later Check_Status call rather than at
                    // once.
                    if (Ret_Vars.containsKey("err") && Process_Return_Errors(Ret_Vars))
                        return;
                    else {
                        // A missing status only shows a message; the code still goes on to show
                        // msg and call Check_Status.
                        if (!Ret_Vars.containsKey("status")) {
                            Message_Box.MessageBox("No Status Return. Please Try Again");
                        } else {
                            int Settings_Bits = Integer.parseInt(Ret_Vars.get("status").toString());
                            if (Settings_Bits > -1) {
                                Paddy_Utils.Save_Settings("status_bits", Settings_Bits);
                                that.Status_Bits = Settings_Bits;
                            } else {
                                Message_Box.MessageBox("Status Is Invalid " + Settings_Bits, 1500);
                                Check_Status(null, CHECK_STATUS_SOURCE.CHECK_PIN_CALL1);
                                return;
                            }
                        }

                        if (Ret_Vars.containsKey("msg")) {
                            if (Ret_Vars.get("msg").length() > 0) {
                                Message_Box.MessageBox(Ret_Vars.get("msg"), 10000);
                            }
                        }
                        // Redraws from the saved bits; e.g. a returned status of 1 moves to
                        // waiting for assignment and starts polling.
                        Check_Status(null, CHECK_STATUS_SOURCE.CHECK_PIN_CALL2);
                    }
                }

                @Override
                public void Error(String Returned_Data) {
                    if (ProgressBar1.getVisibility() != View.GONE)
                        ProgressBar1.setVisibility(View.GONE);

                    // The error text is shown with a duration of 15000, and Check_Status restores
                    // the PIN controls hidden before posting.
                    Message_Box.MessageBox(Returned_Data, 15000);
                    Check_Status(null, CHECK_STATUS_SOURCE.CHECK_PIN_CALL3);
                }
            };
            Pin_Button.setVisibility(View.GONE);
            ProgressBar1.setVisibility(View.VISIBLE);
            PPD.PostIt();
        }
    }

    /**
     * Routes clicks by view id; only the pin button has an action.
     */
    public View.OnClickListener B_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View X) {
            Paddy_Utils.Log_d(4, "B_Listener.onClick()", "Loop_Counter = " + String.valueOf(Loop_Counter));
            switch (X.getId()) {
                case R.id.Pin_Button:
                    Check_Pin_Call(X);
                    break;

                default:
                    Paddy_Utils.Log_d(4, "B_Listener.onClick()", "Default" + String.valueOf(Loop_Counter));
                    break;
            }
        }
    };

    /**
     * Compares the CRC32 of the typed PIN with the exit_pin checksum the server sent. The prompt
     * is closed in both cases; on a match Exit_Button is then called with force set, which skips
     * the main-view PIN step and opens the management screen.
     */
    public void Check_Exit_Pin(View Y)
    {
        String Pin_Str = Pin_Text.getText().toString();
        Paddy_Utils.Log_d(4, "Check_Exit_Pin()", "onClick Check_Exit_Pin");

        {
            Exit_Pin_Check_Count++;
        }
        // getBytes uses the platform's default charset, which only affects PINs with non-ASCII
        // characters.
        byte bytes[] = Pin_Str.getBytes();
        Checksum checksum = new CRC32();

        // update the current checksum with the specified array of bytes
        checksum.update(bytes, 0, bytes.length);

        // get the current checksum value
        long checksumValue = checksum.getValue();


        SharedPreferences settings = that.getSharedPreferences(Kiosk_Main_Activity.PREFS_NAME, 0);
        String Exit_Pin_Hex = settings.getString("exit_pin", "");

        // Long.toHexString drops leading zeros, so a checksum of 0x0ABC1234 must be stored as
        // ABC1234 to match.
        if (Long.toHexString(checksumValue).toUpperCase().equals(Exit_Pin_Hex))
        {
            Paddy_Utils.Log_d(4, "Check_Exit_Pin()", "Check_Exit_Pin PIN MATCH");
            Exit_Pin_Check();
            Exit_Button(null, true);
        }
        else
        {
            Exit_Pin_Check();
            Message_Box.MessageBox("Pin Did Not Match", 6000);
            Paddy_Utils.Log_d(4, "Check_Exit_Pin()", "onClick Check_Exit_Pin NO MATCH");
        }

        return;
    }

    public int Click_History = 0;
    public long last_XY_Time = 0L;

    /**
     * Request code for the management activity; onActivityResult acts only on this code.
     */
    static final int MANAGEMENT_REQUEST = 123;

    /**
     * A result code of 555 from the management screen finishes the activity; any other result
     * leaves the kiosk running.
     */
    protected void onActivityResult(final int Request_Code, int Result_Code, Intent Result_Data) {
        Paddy_Utils.Log_d(2,"Paddy","onActivityResult("+ Request_Code + "," + Result_Code + ") [Reg_Handler]");
        switch (Request_Code) {
            case MANAGEMENT_REQUEST:
                if (Result_Code == 555) {
                    that.finish();
                }
                break;

        }
    }
    /**
     * Entry point for the on-screen button; it never forces the exit.
     */
    public void Exit_Button(View x) {
        Exit_Button(x, false);
    }
    /**
     * On the main kiosk view, an unforced press opens the PIN prompt only when saved bit 0x1000 is
     * set, and hides the exit button either way. Otherwise the system bar is shown and the
     * management activity is started for a result, carrying the app version, GUID, Wi-Fi MAC and
     * unsynced count.
     */
    public void Exit_Button(View x, boolean Force_Exit_Flag) {
        try {
            if ((!Force_Exit_Flag) & (Main_App.Main_Display_Mode.get(false) == DISPLAY_SCREEN.MAIN_VIEW))
            {
                SharedPreferences settings = that.getSharedPreferences(Kiosk_Main_Activity.PREFS_NAME, 0);
                int Loaded_Status_Bits = settings.getInt("status_bits", 0);
                if ((Loaded_Status_Bits & 0x1000) == 0x1000)
                    Exit_Pin_Check(true, Loaded_Status_Bits);
                Exit_Button.setVisibility(View.GONE);
            }
            else {
                // The system bar is restored before leaving the kiosk screen; the hide path of
                // Exit_Pin_Check hides it again.
                Paddy_Utils.Show_SystemBar(that.Status_Bits);

                    if (!Force_Exit_Flag && Force_Exit_Flag) {
                        PackageManager pm = that.getPackageManager();
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        List<ResolveInfo> lst = pm.queryIntentActivities(i, 0);
                        if (lst == null) {
                            return;
                        }

                        for (ResolveInfo resolveInfo : lst) {
                            try {
                                Intent home = new Intent(Intent.ACTION_MAIN);
                                home.addCategory(Intent.CATEGORY_HOME);
                                home.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                                that.startActivity(home);
                                break;
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }

                    } else {

                        Intent M_Manager = new Intent(that, Management_Activity.class);
                        M_Manager.putExtra(Kiosk_Main_Activity.CYVILIA_VERSION_MSG, that.getPackageManager().getPackageInfo(that.getPackageName(), 0).versionName);
                        Paddy_Utils.Log_d(2, "Paddy", "Exit_Button() Tablet_Guid = " + that.Tablet_Guid);
                        M_Manager.putExtra(Kiosk_Main_Activity.CYVILIA_TABLET_GUID, that.Tablet_Guid);
                        M_Manager.putExtra(Kiosk_Main_Activity.CYVILIA_CURRENT_MAC, Paddy_Utils.Get_Wifi_Mac(that));
                        Paddy_Utils.Log_d(2, "Paddy", "Exit_Button() UnSynced_Count = " + that.Resync_Data_Thing.UnSynced_Count());
                        M_Manager.putExtra(Kiosk_Main_Activity.CYVILIA_CURRENT_PENDING,String.valueOf(that.Resync_Data_Thing.UnSynced_Count()));


                        // Its result comes back through onActivityResult with MANAGEMENT_REQUEST.
                        that.startActivityForResult(M_Manager, MANAGEMENT_REQUEST);
                    }
            }
        } catch (Exception e) {
            // getPackageInfo can throw for an unknown package; that failure, like any other here,
            // is shown as a message.
            Message_Box.MessageBox("Exit_Button() " + e.getMessage());
        }
    }

    /**
     * Closes the PIN prompt; passing 0 means Hide_SystemBar receives no bits.
     */
    public void Exit_Pin_Check() {Exit_Pin_Check(false, 0);}

    /**
     * With Show_Flag true it opens the exit PIN overlay, but only when bit 0x1000 is set in
     * Settings_Bits. With it false it hides the overlay, pauses the PIN timer, and hides the
     * system bar and the keyboard. Location_ID records progress for the catch log.
     */
    public void Exit_Pin_Check(boolean Show_Flag, int Settings_Bits) {
        int Location_ID = 0;
        try {
            if (Show_Flag) {

                // Each view is brought to the front in turn, so the layout, grey cover, label,
                // text field and exit PIN button stack above the kiosk in that order.
                if ((Settings_Bits & 0x1000) == 0x1000) {
                    that.findViewById(R.id.Register_Layout).setVisibility(View.VISIBLE);
                    that.findViewById(R.id.Register_Layout).bringToFront();

                    Pin_Text.setText("");
                    Grey_Surface.setVisibility(View.VISIBLE);
                    Grey_Surface.bringToFront();

                    Pin_Label.setVisibility(View.VISIBLE);
                    Pin_Label.bringToFront();

                    Pin_Text.setVisibility(View.VISIBLE);
                    Pin_Text.bringToFront();

                    Pin_Exit_Button.setVisibility(View.VISIBLE);
                    Pin_Exit_Button.bringToFront();

                    // A fresh listener is attached on each show and replaces the previous one.
                    Pin_Exit_Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Check_Exit_Pin(v);
                        }
                    });
                    Exit_Pin_Check_Count = 0;

                    // The PIN timer follows the same reuse rule as the kiosk timer: it is
                    // restarted if it belongs to this activity, replaced if not, and created if
                    // absent.
                    boolean Start_New_Pin_Timer = false;
                    if (Main_App.Paddy_PinCheck_Timer == null) {
                        Start_New_Pin_Timer = true;
                        Paddy_Utils.Log_d(4, "Exit_Pin_Check()", "Exit_Pin_Check() NEW TIMER");
                    } else if (Main_App.Paddy_PinCheck_Timer.Starting_Hash != that.hashCode()) {
                        Main_App.Paddy_PinCheck_Timer.All_Done();
                        Main_App.Paddy_PinCheck_Timer = null;
                        Start_New_Pin_Timer = true;
                        Paddy_Utils.Log_d(4, "Exit_Pin_Check()", "Exit_Pin_Check() REPLACE TIMER");
                    } else {
                        Main_App.Paddy_PinCheck_Timer.StartAgain(30000);
                    }

                    if (Start_New_Pin_Timer) {
                        Paddy_Timer_Go Pin_Check_Callback = new Paddy_Timer_Go() {
                            public void Go() {
                                Paddy_Utils.Log_d(4, "Exit_Pin_Check()", "Exit_Pin_Check() TIMER HASH = " + this.hashCode());
                                // When the timer fires, the prompt is closed and the timer paused,
                                // so an unattended prompt does not stay on screen.
                                Exit_Pin_Check();
                                Main_App.Paddy_PinCheck_Timer.Paused(true);

                            }
                        };
                        Main_App.Paddy_PinCheck_Timer = new Paddy_Timer(that, Pin_Check_Callback, 30000, 30000);
                        Main_App.Paddy_PinCheck_Timer.Set_Tag("Paddy_PinCheck_Timer");
                        Main_App.Paddy_PinCheck_Timer.Starting_Hash = that.hashCode();
                    }
                    // showSoftInput with SHOW_IMPLICIT is only a request; the system may not show
                    // the keyboard.
                    InputMethodManager imm = (InputMethodManager) that.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(Pin_Text, InputMethodManager.SHOW_IMPLICIT);
                    Paddy_Utils.Log_d(2, "Exit_Pin_Check()", "showSoftInput",false);
                }
            }
            else {Location_ID = 10;
                that.findViewById(R.id.Register_Layout).setVisibility(View.GONE);

                Pin_Exit_Button.setVisibility(View.GONE);

                Location_ID = 20;
                Pin_Text.setVisibility(View.GONE);

                Location_ID = 30;
                Pin_Label.setVisibility(View.GONE);

                Location_ID = 40;
                Grey_Surface.setVisibility(View.GONE);

                Location_ID = 50;
                Pin_Text.setText("");

                Location_ID = 60;
                // The timer is paused rather than discarded, so a later show can restart it with
                // StartAgain.
                if (Main_App.Paddy_PinCheck_Timer != null) {
                    Location_ID = 70;
                    Main_App.Paddy_PinCheck_Timer.Paused(true);
                }


                Location_ID = 90;
                // Hides the system bar using the given bits; the no-argument overload passes 0.
                Paddy_Utils.Hide_SystemBar(Settings_Bits);

                Location_ID = 100;
                InputMethodManager imm = (InputMethodManager) that.getSystemService(Context.INPUT_METHOD_SERVICE);

                Location_ID = 110;
                // Uses the PIN field's window token; the catch block covers a failure in the token
                // or the service.
                imm.hideSoftInputFromWindow(Pin_Text.getWindowToken(), 0);
            }
        }
        catch (Exception e)
        {
            Paddy_Utils.Log_d(2, "Exit_Pin_Check()", "Exception: " + Location_ID + "  " + e,true);
        }
    }

    // Alternating taps on the top and bottom corners, each within a second, open the exit pin prompt
    public View.OnTouchListener Exit_Corners_Touch = new View.OnTouchListener() {
        @SuppressLint("NewApi")
        @Override
        public boolean onTouch(View X, MotionEvent Ev) {
            // Only finger-down events count, and every event is consumed by returning true.
            if (Ev.getAction() == MotionEvent.ACTION_DOWN) {
                // A gap of more than 1000 ms since the previous down starts the count over.
                if (Ev.getEventTime() - last_XY_Time > 1000)
                {
                    Click_History = 0;
                }
                // A top tap counts only on an even count and a bottom tap only on an odd one, so
                // repeated taps on one corner do not advance. Trace: top 1, bottom 2, top 3,
                // bottom 4, top 5 opens the prompt.
                if (X.getTag().equals("Top_Corner"))
                {
                    if (Click_History % 2 == 0)
                        Click_History++;
                }

                if (X.getTag().equals("Bottom_Corner"))
                {
                    if (Click_History % 2 == 1)
                        Click_History++;
                }
                last_XY_Time = Ev.getEventTime();
                // The count resets before the callback, so the next sequence starts from zero.
                if (Click_History >= 5)
                {
                    Paddy_Utils.Log_d(2,"Exit_Corners_Touch.onTouch()", " GO GO GO ");
                    Click_History = 0;

                    if (Exit_CallBack != null){
                        Exit_CallBack.Go();
                    }

                }
            }
            return true;
        }
    };

    /**
     * Passes 0x1000 so the show branch's bit test passes whatever the saved status bits are.
     */
    public Paddy_Timer_Go Exit_CallBack = new Paddy_Timer_Go() {
        public void Go() {
            Paddy_Utils.Log_d(2, "Exit_CallBack.Go()", "Start");
            Exit_Pin_Check(true, 0x1000);
        }
    };

    /**
     * On its first run it adds two transparent 100 by 100 buttons to Parent_Layout, one top-left
     * and one bottom-right; later runs only bring them to the front. The Exit_Buttons timer calls
     * it again so views added later do not cover the corners. It returns true on every call.
     */
    public boolean Setup_Exit_Corners(){

        if (Top_Corner == null)
        {
            Top_Corner = new Button(that);
            RelativeLayout.LayoutParams TC_Params = new RelativeLayout.LayoutParams(100,100);
            TC_Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            TC_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            ((RelativeLayout)that.findViewById(R.id.Parent_Layout)).addView(Top_Corner,TC_Params);

            Top_Corner.setBackgroundColor(Color.TRANSPARENT);
            Top_Corner.setTag("Top_Corner");
            Top_Corner.setOnTouchListener(Exit_Corners_Touch);
            Paddy_Utils.Log_d(4,"Setup_Exit_Borders()", "Top_Corner Added");
        }

        if (Bottom_Corner == null)
        {
            Bottom_Corner = new Button(that);
            RelativeLayout.LayoutParams TC_Params = new RelativeLayout.LayoutParams(100,100);
            TC_Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            TC_Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout)that.findViewById(R.id.Parent_Layout)).addView(Bottom_Corner,TC_Params);

            Bottom_Corner.setBackgroundColor(Color.TRANSPARENT);
            Bottom_Corner.setTag("Bottom_Corner");
            Bottom_Corner.setOnTouchListener(Exit_Corners_Touch);
            Paddy_Utils.Log_d(4,"Setup_Exit_Borders()", "Bottom_Corner Added");
        }

        // Runs on every call, including timer calls, to keep the corners above the other children.
        Top_Corner.bringToFront();
        Bottom_Corner.bringToFront();

        // The null check keeps the timer from being created more than once per handler.
        if (Exit_Buttons_Timer == null)
            Exit_Buttons_Timer = new Paddy_Timer(that, "Exit_Buttons", new Paddy_Timer_Go() {
                public void Go() {
                    Setup_Exit_Corners();
                }
            },1000,1000);

        return true;
    }

    /**
     * Hides the keyboard for both the PIN field and whichever view has focus, skipping each when
     * it has no window token or there is no focus; failures are only logged.
     */
    public static void Hide_Keyboard()
    {
        try {
            InputMethodManager imm = (InputMethodManager) that.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (Pin_Text.getWindowToken() != null)
                    imm.hideSoftInputFromWindow(Pin_Text.getWindowToken(), 0);
                if (that.getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(that.getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception ex)
        {
            Paddy_Utils.Log_d(2, "Hide_Keyboard()", "Exception: " + ex.getMessage());
        }
    }
    /**
     * Registration screen: register and exit buttons visible, PIN controls and spinner hidden,
     * keyboard closed.
     */
    public void Show_Register_Button()
    {
        int Step_ID = 0;
        try {
            Register_Layout.setVisibility(View.VISIBLE);
            Pin_Button.setVisibility(View.GONE);
            Pin_Exit_Button.setVisibility(View.GONE);
            Pin_Text.setVisibility(View.GONE);
            Pin_Label.setVisibility(View.GONE);
            ProgressBar1.setVisibility(View.GONE);
            Register_Button.setVisibility(View.VISIBLE);
            Register_Button.setOnClickListener(Register_Listener);
            Exit_Button.setVisibility(View.VISIBLE);
            Hide_Keyboard();
        }
        catch (Exception e)
        {
            Message_Box.MessageBox("Show_Register_Button() " + Step_ID + " " + e.toString());
        }
    }

    /**
     * Pairing screen: PIN label, field and button visible with the field cleared; the exit PIN
     * button and register button are hidden.
     */
    public void Show_Pin_Button()
    {
        Paddy_Utils.Log_d(2,"Show_Pin_Button", "START()");
        Register_Layout.setVisibility(View.VISIBLE);
        Register_Button.setVisibility(View.GONE);
        Pin_Exit_Button.setVisibility(View.GONE);
        Pin_Label.setVisibility(View.VISIBLE);
        Pin_Text.setVisibility(View.VISIBLE);
        Pin_Button.setVisibility(View.VISIBLE);
        // Pin_Button clicks go through B_Listener to Check_Pin_Call.
        Pin_Button.setOnClickListener(B_Listener);
        ProgressBar1.setVisibility(View.GONE);
        Exit_Button.setVisibility(View.VISIBLE);
        Pin_Text.setText("");
    }
    /**
     * Hides every control except the spinner and counts the retry for the status text.
     */
    public void Hide_For_Web_Error()
    {
        Paddy_Utils.Log_d(2,"Hide_For_Web_Error", "START()");
        Register_Button.setVisibility(View.GONE);
        Pin_Label.setVisibility(View.GONE);
        Pin_Exit_Button.setVisibility(View.GONE);
        Pin_Text.setVisibility(View.GONE);
        Pin_Button.setVisibility(View.GONE);
        Exit_Button.setVisibility(View.GONE);
        ProgressBar1.setVisibility(View.VISIBLE);
        Hide_Keyboard();
        Error_Loading_Count++;
        TextView1.setText("Web Loading Error. Retrying... " +  Error_Loading_Count);
    }

    /**
     * Waiting screen: only the exit button and the spinner stay visible among these controls.
     */
    public void Waiting_For_Kiosk_Assignment()
    {
        Register_Layout.setVisibility(View.VISIBLE);
        Register_Button.setVisibility(View.GONE);
        Pin_Label.setVisibility(View.GONE);
        Pin_Text.setVisibility(View.GONE);
        Pin_Button.setVisibility(View.GONE);
        Pin_Exit_Button.setVisibility(View.GONE);
        Exit_Button.setVisibility(View.VISIBLE);
        ProgressBar1.setVisibility(View.VISIBLE);
        Hide_Keyboard();
    }

    /**
     * Offers an app update in a dialog, only when no prompt is outstanding and the cancel counters
     * differ. App_Num bits set its behaviour: bit 2 allows a repeat offer, bit 4 lengthens the
     * display delay, and bits 1 and 64 pick the download source used when OK is pressed.
     */
    private void Start_Updater(int App_Num)
    {
        Paddy_Utils.Log_d(2, "Start_Updater(" + App_Num + ")", "Background_Thread_Running: " +Background_Thread_Running);
        if (Background_Thread_Running == false)
        {
            if ((App_Num & 2) == 2)
                Background_Update_Count++;

            if (Background_Update_Canceled != Background_Update_Count)
            {
                if (Launch_Hash == hashCode() || App_Num != 1)
                {
                    // Marking the offer and setting the running flag before the dialog opens keeps
                    // later check replies from stacking another prompt.
                    Background_Update_Canceled = Background_Update_Count;
                    Background_Thread_Running = true;
                    Background_Thread_App_Num = App_Num;

                    Paddy_Utils.Log_d(2, "Start_Updater(" + Background_Thread_App_Num + ")", "STARTING");

                    DialogInterface.OnClickListener OK_Button_Pressed = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Paddy_Utils.Log_d(2, "Start_Updater.onClick(" + Background_Thread_App_Num + ")", "BEFORE SWITCH " + String.valueOf(Background_Thread_App_Num & 1));
                                // Bit 1 takes precedence over bit 64; a value with neither, such
                                // as 2, only logs when OK is pressed.
                                if ((Background_Thread_App_Num & 1) == 1) {
                                    P_Update = new Paddy_Update(that, true);
                                    Background_Thread_Pause_Current = Background_Thread_Pause_Counter;
                                    Paddy_Utils.Log_d(2, "Start_Updater.onClick()", "RUN " + Background_Thread_App_Num);
                                    P_Update.Download_Update("http://api-host.example/setup/", true);
                                }
                                else if ((Background_Thread_App_Num & 64) == 64) {
                                    P_Update = new Paddy_Update(that, true);
                                    Background_Thread_Pause_Current = Background_Thread_Pause_Counter;
                                    Paddy_Utils.Log_d(2, "Start_Updater.onClick()", "RUN " + Background_Thread_App_Num);
                                    P_Update.Download_Update("http://api-host.example/betatest/",true);
                                }
                                else {
                                    Paddy_Utils.Log_d(2, "Start_Updater.onClick()", "RUN DEFAULT " + Background_Thread_App_Num);
                                }
                            }
                            catch (Throwable t)
                            {
                                Paddy_Utils.Log_d(2,"Start_Updater.onClick()", "Exception " + t.toString(), true);
                            }
                        }
                    };

                    // Cancelling by the button or by dismissing the dialog both clear
                    // Background_Thread_Running, which lets a later offer through once the
                    // counters differ again.
                    MessageBox_Setup Canceled = new MessageBox_Setup() {
                        @Override
                        public void All_Done() {
                            Paddy_Utils.Log_d(2,"MessageBox_Setup.All_Done()", "Message Box Canceled");
                            Background_Thread_Running = false;
                        }

                        @Override
                        public DialogInterface.OnClickListener Cancel_Clicked() {
                            return new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    All_Done();
                                }
                            };
                        }

                        @Override
                        public DialogInterface.OnCancelListener Cancel_Listener() {
                            return new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    All_Done();
                                }
                            };
                        }
                    };
                    // The delay is 10000 by default and 30000 when App_Num has bit 4; it is passed
                    // to Message_Box with the OK handler and the cancel setup.
                    int Display_Delay = 10000;
                    if ((App_Num & 4) == 4)
                        Display_Delay = 30000;
                    String Pop_Msg = "A Newer Version of this Kiosk Software is Available\n Would You Like To Install the New Version?";

                    Message_Box.MessageBox(Pop_Msg, Display_Delay, OK_Button_Pressed, true, Canceled);
                }
                else
                {
                    Paddy_Utils.Log_d(2, "Start_Updater(" + App_Num + ")", "Background_Thread_Running: " +Background_Thread_Running + " DUPLICATE LAUNCH");
                }
            }
        }
    }
}
