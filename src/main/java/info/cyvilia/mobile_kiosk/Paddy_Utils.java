/*
 * Static helpers for the kiosk activity cover several jobs: phone-number and GUID format checks,
 * orientation and system-bar control, keyboard hiding, SharedPreferences loading and saving,
 * parsing of name=value&... replies, and device identity strings built from the device ID, Android
 * ID, serial and MAC addresses. Several methods act on the static field that, which must be set to
 * the running Kiosk_Main_Activity before Hide_SystemBar, Hide_Keyboard, Load_Settings or
 * Save_Settings are called. The Log_d overloads send messages to Android's log, and filter debug
 * messages against Kiosk_Main_Activity.debug_bits when given a bit mask. Show_SystemBar and
 * Hide_SystemBar run shell commands through su, so they need root.
 */
package info.cyvilia.mobile_kiosk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

final class Paddy_Utils {

    /**
     * Shared activity reference that the settings, keyboard and system-bar helpers dereference
     * directly.
     */
    public static Kiosk_Main_Activity that;

    //  -- Mobile number matching patterns.
    //      Format is ^[2-9]\d{2}[2-9]\d{6}$
    //
    private static final int    Mobile_Pattern_Match       = 0x01;
    private static final String[] Mobile_Patterns         = {"^[2-9]\\d{2}[2-9]\\d{6}$", "^555\\d*", "^\\d{3}555.*"};

    public static boolean isMobile( String Mobile_To_Test ) {
        boolean isMobile_Return = true;

        /*   -- Bit y of Mobile_Pattern_Match set = pattern [y] must match,
         *      unset = pattern [y] must not match.
         */

        for ( int y = 0; y < Mobile_Patterns.length; y++ ) {
            // Compares bit y of the mask with whether pattern y matches. With mask 0x01 the first
            // pattern must match and the other two must not. Example: 2125551234 fits the first
            // pattern but also the third (555 after three digits), so it is rejected, while
            // 2123451234 passes.
            if ( ( ( (int) Math.pow(2, y ) ) & Mobile_Pattern_Match ) > 0 != Mobile_To_Test.matches( Mobile_Patterns[ y ] ) ) {
                isMobile_Return =  false;
            }
        }

        return isMobile_Return;
    }


    public static boolean isNumeric(String s) {
        // Accepts an optional sign, optional integer digits, an optional point and at least one
        // final digit: -3.5 and .5 pass, while 5. and the empty string fail.
        return s.matches("[-+]?\\d*\\.?\\d+");
    }

    /*  -- Set_Orientation()
     *      This function applies the requested orientation from the settings bits:
     *          0x0C00 = orientation bits
     *          0x0200 = rotate activity flag
     *
     *    If the rotate activity flag is set and an activity rotate is actually done [the orientation is changed],
     *    then this function will return true.
     */

    public static boolean Set_Orientation( Activity that, int Settings_Bits ) {
        int Current_Orientation;

        // Nothing changes unless bit 0x200 is set. Example: 0x600 holds 0x200 and orientation bits
        // 0x400, so landscape is requested, and true is returned only if the activity was not
        // already landscape.
        if ( (Settings_Bits & 0x200) == 0x200 ) {
            Current_Orientation = that.getRequestedOrientation() ;
            switch ( Settings_Bits & 0xC00 ) {
                case 0x000 :
                    that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                    return (Current_Orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                case 0x400:
                    that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    return (Current_Orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                case 0x800:
                    that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
                    return  (Current_Orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                case 0xC00:
                    that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    return (Current_Orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
        return false;
    }


    // Debugger Functions
    public static void Log_d( String TAG, String Message ) {
        // Plain debug log that is never filtered by debug_bits.
        Log_d( TAG, Message,false );
    }

    public static void Log_d( int debuggable_bits, String TAG, String Message ) {
        // Logs only when one of the given bits is also set in Kiosk_Main_Activity.debug_bits; with
        // debuggable_bits 0 nothing is logged.
        if ( ( Kiosk_Main_Activity.debug_bits & debuggable_bits ) != 0) {
            Log_d( TAG, Message,false );
        }
    }

    public static void Log_d( String TAG, String Message, boolean Error_Flag ) {
        if ( Error_Flag ) {
            Log.e( TAG, Message );
        } else {
            Log.d( TAG, Message );
        }
    }

    public static void Log_d( int debuggable_bits, String TAG, String Message, boolean Error_Flag ) {
        // Errors are logged whatever the debug bits are; only non-error messages are filtered by
        // them.
        if ( Error_Flag ) {
            Log.e( TAG, Message );
        } else if ( ( Kiosk_Main_Activity.debug_bits & debuggable_bits ) != 0) {
            Log.d( TAG, Message );
        }
    }

    // Functions to manipulate the System
    public static void Show_SystemBar( int Status_Bits ) {
        /* Restarts the SystemUI service as root */
        if ( ( Status_Bits & 0x2000 ) !=  0 ) {
            // Acts only when bit 0x2000 is set, the same bit Hide_SystemBar tests. It blocks in
            // waitFor until the su command exits, and failures such as a missing su binary are
            // only logged.
            try {
                String command;
                command = "LD_LIBRARY_PATH=/vendor/lib:/system/lib am startservice -n com.android.systemui/.SystemUIService";
                Process proc = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
                proc.waitFor();
            } catch (Exception e) {
                Log_d("Show_SystemBar", e.getMessage(),true);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public static void Hide_SystemBar( int Status_Bits ) {
        // section_id records how far the method got, so the error log shows which step threw: 1
        // before the window change, 5 or 7 after it, and 10 to 30 around the root command.
        int section_id = 1;
        if ( ( Status_Bits & 0x2000 ) != 0 ) {
            try {
                // Below API 16 only the fullscreen window flag is set; later versions use system
                // UI visibility flags and also hide the action bar.
                if (Build.VERSION.SDK_INT < 16) { // Fullscreen window on older versions
                    section_id = 5;
                    that.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    that.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                                           View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );
                    section_id = 7;
                    // getActionBar() returns null when the activity has no action bar, and that
                    // exception is caught so the root command still runs.
                    try {  // Attempt to hide the action bar if it exists
                        that.getActionBar().hide();
                    } catch (NullPointerException e) {
                        // No action bar.
                    }
                }
                section_id = 10;
                String ProcID = "79";

                // ProcID is chosen by API level and passed unchanged into the root service call.
                if (android.os.Build.VERSION.SDK_INT >= 14) { ProcID="42"; }

                section_id = 20;
                // Stop the SystemUI process as root
                Process proc = Runtime.getRuntime().exec( new String[] { "su", "-c", "service call activity " + ProcID + " s16 com.android.systemui" } );
                section_id = 30;
                // Blocks until the root command exits before the method returns.
                proc.waitFor();
            } catch (Exception ex) {
                Log_d("Paddy_Utils.Hide_SystemBar()","Exception: " + section_id + " " + ex.toString(), true );
            }
        }
    }

    /*
     * Purpose:       To hide the keyboard using Android keyboard API's
     *
     */

    public static void Hide_Keyboard() {
        // stage marks progress for the exception log: 1 before the input service is fetched, 5
        // after it, and 15 when no view has focus.
        byte stage = 1;

        try {
            InputMethodManager imm = (InputMethodManager)that.getSystemService(Context.INPUT_METHOD_SERVICE);
            stage = 5;
            // Hiding needs a window token from the focused view; with no focus nothing is hidden
            // and a debug message is logged under bit 8.
            if ( that.getCurrentFocus() != null ) {
                imm.hideSoftInputFromWindow(that.getCurrentFocus().getWindowToken(), 0);
            } else  {
                stage = 15;

                // This was non-fatal, and still just a debug message.
                Log_d( 8,"Paddy_Utils.Hide_Keyboard()","getCurrentFocus() IS NULL");
            }

        } catch( Exception ex ) {
            // The error flag makes this log unconditional, whatever bit 8 says.
            Log_d( 8,"Paddy_Utils.Hide_Keyboard()","Exception: " + stage + " " + ex.toString(), true );
        }
    }



    // Save and load settings functions.

    public static boolean Load_Settings() {

        // Mode 0 is private mode. The defaults of 0 and the empty string give a first run
        // Status_Bits 0 and an empty Tablet_Guid, and the method always returns true.
        SharedPreferences settings = that.getSharedPreferences( Kiosk_Main_Activity.PREFS_NAME, 0 );


        //  ---- Set all the defaults
        that.Status_Bits = settings.getInt("status_bits", 0 );

        that.Tablet_Guid    = settings.getString( "tablet_guid",   "" );

        return true;
    }

    public static boolean Save_Settings(String SS_Key, String SS_Value ) {
        /* ------- Save the Value in settings --------    */
        SharedPreferences settings = that.getSharedPreferences( Kiosk_Main_Activity.PREFS_NAME, 0 );

        // The default is the new value with a suffix appended, which can never equal the new
        // value, so a missing key always counts as changed and gets written. An equal stored value
        // skips the write, and a null SS_Value throws here.
        if ( ! SS_Value.equals( settings.getString( SS_Key, SS_Value + "Notamatch" ) ) ) {
            SharedPreferences.Editor editor = settings.edit();

            editor.putString (SS_Key, SS_Value);
            // commit() writes synchronously before the log line runs.
            editor.commit();
            Log_d( 0x400, "Save_Settings()"," Committed " + SS_Key + " = " +  SS_Value );
        } else {
            Log_d( 0x400, "Save_Settings()"," Update Skipped " + SS_Key + " = " +  SS_Value );
        }
        /* ---  End Save the Value in settings --------    */

        return true;
    }

    public static boolean Save_Settings( String SS_Key, int SS_Value ) {
        /* ------- Save the Value in settings --------    */
        SharedPreferences settings = that.getSharedPreferences( Kiosk_Main_Activity.PREFS_NAME,  0 );
        SharedPreferences.Editor editor = settings.edit();

        // Unlike the String overload, this always writes, even when the stored value is equal.
        editor.putInt( SS_Key, SS_Value );
        editor.commit();
        Log_d( 0x400, "Save_Settings()"," Committed " + SS_Key + " = " +  SS_Value );

        /* ---  End Save the Value in settings --------    */

        return true;
    }



    /**
     * Example: pidName=A23&j=val2&tail gives pidName=A23, j=val2 and Raw=tail.
     */
    public static ConcurrentHashMap<String, String> Parse_Return( String Raw_data ) {

        String                          PU_Raw_Data;
        ConcurrentHashMap<String,String> Return_Var_List;
        int                             PU_Loop_Count;
        int                             PU_Where;
        String                          PU_Name;
        String                          PU_Value;

        /* -- Data should be formatted thus :
          ..  pidName=A23DE13456&j=val2
          *   name / value pairs separated by &.
          *   Text without a name is stored under "Raw".
        */

        PU_Raw_Data = Raw_data.trim();

        Return_Var_List = new ConcurrentHashMap<String, String>();
        PU_Loop_Count   = 0;

        // Reads at most 100 segments and drops anything after them; a repeated name keeps its last
        // value.
        while ( PU_Raw_Data.length() > 0 && PU_Loop_Count < 100 ) {
            PU_Loop_Count++;

            PU_Where = PU_Raw_Data.indexOf( "=" );
            if ( PU_Where == -1 ) {
                Return_Var_List.put( "Raw", PU_Raw_Data );
                PU_Raw_Data = "";
            } else {
                // The name is all text before the first '=', even if it holds '&', so a&b=c gives
                // the name a&b. The value runs to the next '&', so a=b=c gives a the value b=c.
                PU_Name     = PU_Raw_Data.substring( 0, PU_Where );
                PU_Raw_Data = PU_Raw_Data.substring( PU_Where + 1 );
                PU_Where    = PU_Raw_Data.indexOf("&");

                if ( PU_Where == -1 ) {
                    PU_Value    = PU_Raw_Data;
                    PU_Raw_Data = "";
                } else {
                    PU_Value    = PU_Raw_Data.substring( 0, PU_Where );
                    PU_Raw_Data = PU_Raw_Data.substring( PU_Where + 1 );
                }

                Return_Var_List.put( PU_Name, PU_Value );
            }
        }

        return Return_Var_List;
    }


    // Checks the {8-4-4-4-12} hex GUID format.
    public static Boolean  isGuid( String Guid ) {
        String  Working_Guid = Guid;
        byte    Dash_Count   = 0;
        int     ig_Char_id;
        byte    ig_t;
        byte[]  Dashes    = { 8, 13, 18, 23, 39 };   // 39 is past the end and is never reached
        boolean ig_Char_Flag;

        // Needs exactly 38 characters: braces around 36 characters that, once stripped, have
        // dashes at 8, 13, 18 and 23 and hex digits of either case elsewhere. A null Guid throws.
        if ( Guid.length() != 38 ) { return Boolean.FALSE; }
        if ( Working_Guid.charAt( 0 ) != '{' ) { return Boolean.FALSE; }
        if ( Working_Guid.charAt( 37) != '}' ) { return Boolean.FALSE; }

        Working_Guid = Working_Guid.substring( 1, 37 );

        for ( ig_t= 0;  ig_t < Working_Guid.length(); ig_t++  ) {
            ig_Char_Flag = false;

            ig_Char_id = Working_Guid.charAt( ig_t );
            // Dash_Count moves on to the next expected dash position after each dash, so each
            // position between dashes must hold a hex digit.
            if ( ig_t == Dashes[ Dash_Count ] ) {
                if ( ig_Char_id != '-' ) { return Boolean.FALSE; }
                Dash_Count++;
            } else {
                if ( ig_Char_id >= '0' && ig_Char_id <= '9' ) { ig_Char_Flag = true; }
                if ( ig_Char_id >= 'A' && ig_Char_id <= 'F' ) { ig_Char_Flag = true; }
                if ( ig_Char_id >= 'a' && ig_Char_id <= 'f' ) { ig_Char_Flag = true; }
                if ( !ig_Char_Flag ) { return Boolean.FALSE; }
            }
        }
        if ( Dash_Count != 4 ) { return Boolean.FALSE; }

        return Boolean.TRUE;
    }

    
    public static String getDeviceId(Context ctx) {

        // Builds a tagged string: 01 plus the telephony device ID, 02 plus the Android ID and 03
        // plus the build serial, each only when available. Example: device ID 00123, Android ID
        // ab12 and serial unknown give 0112302ab12.
        String Ret_Str = "";  // this is going to be a concatenated str.

        /* -- getDeviceId() will only ever have a string if the device is a phone.
         *    ------------------------------------------------------------------- */
        try {

            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String tmDevice = tm.getDeviceId();


            if (tmDevice != null) {
                int zero_x = 0;
                // discard leading 0s.
                while ( zero_x < tmDevice.length() ) {
                    zero_x++;
                    if ( tmDevice.charAt(0) == '0' ) {
                        tmDevice = tmDevice.substring(1);
                        zero_x = 0;
                    }
                }

                // An ID reduced to one character or none is left out.
                if ( tmDevice.length() > 1 ) { Ret_Str = "01" + tmDevice; }
            }

        } catch (Exception e) { }


        /* -- All devices should have this
         *    ---------------------------- */
        try {
            // Telephony failures above are ignored and leave Ret_Str as it was, but any exception
            // in this block makes the method return null.
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            String serial = null;

            // The serial is read only above API 8, and the value unknown is excluded.
            if (android.os.Build.VERSION.SDK_INT > 8)
                serial = android.os.Build.SERIAL;

            if (androidId != null) { Ret_Str = Ret_Str + "02" + androidId; }
            if (serial != null && !"unknown".equals(serial)) { Ret_Str =  Ret_Str + "03" + serial; }

        } catch (Exception e) { Ret_Str = null; }

        return Ret_Str;
    }

    public static String loadFileAsString( String filePath ) throws java.io.IOException{
        StringBuffer fileData = new StringBuffer(1000);
        // Reads the whole file in chunks of up to 1024 characters and returns it as one string.
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead=0;
        while((numRead = reader.read(buf)) != -1){
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    public static String getMacAddress(){
        String macAddress=null;
        try {
            String fileName ="/sys/class/net/eth0/address";
            // Keeps the first 17 characters, the length of six colon-separated hex bytes, which
            // drops any trailing newline; an IOException returns null.
            macAddress= loadFileAsString(fileName).substring(0,17);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return macAddress;
    }

    /**
     * The parameter hides the static field of the same name. A reported address of
     * 02:00:00:00:00:00 is replaced by the wlan0 lookup in getMacAddr(), and any exception returns
     * null.
     */
    public static String Get_Wifi_Mac( Kiosk_Main_Activity that ) {
        String      WiFiAddress;

        WiFiAddress = null;
        try {
            WifiManager wifiMan = (WifiManager) that.getSystemService(
                    Context.WIFI_SERVICE );
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            WiFiAddress = wifiInf.getMacAddress().toString().trim();

            Log_d( "Get_Wifi_Mac()", " MAC Addr = " + WiFiAddress );

            if ( WiFiAddress.contentEquals( "02:00:00:00:00:00" ) ) {
                Log_d( "Get_Wifi_Mac()", "Alt MAC Addr Needed." );
                WiFiAddress = getMacAddr();
                Log_d( "Get_Wifi_Mac()", "Alt MAC Addr Returned = " + WiFiAddress );
            }
        } catch( Exception e ) {
            Log_d("Get_Wifi_Mac()", e.getMessage(),true);
            WiFiAddress = null;
        }

        return  WiFiAddress;
    }

    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list( NetworkInterface.getNetworkInterfaces() );

            for (NetworkInterface nif : all ) {

                if ( nif.getName().equalsIgnoreCase( "wlan0" ) ) {
                    byte[] macBytes = nif.getHardwareAddress();
                    // An interface without a hardware address gives an empty string, while no
                    // wlan0 interface, or an exception, falls through to 02:00:00:00:00:00.
                    if ( macBytes == null) { return ""; }

                    StringBuilder res1 = new StringBuilder();

                    for ( byte b : macBytes ) {
                        String  Tmp_Hex = Integer.toHexString( b & 0xFF );   // two hex digits per byte.
                        // b & 0xFF maps negative bytes to 0-255, and the padding keeps two
                        // lowercase digits: 0x0A gives 0a and -1 gives ff.
                        if ( Tmp_Hex.length() < 2 ) { Tmp_Hex = "0" + Tmp_Hex; }
                        res1.append( Tmp_Hex + ":" );
                    }

                    // Removes the trailing colon left by the loop.
                    if ( res1.length() > 0) { res1.deleteCharAt(res1.length() - 1); }

                    return res1.toString();
                }
            }
        } catch (Exception ex) {
            Log_d("getMacAddr()","Exception: " + ex.getMessage(), true );
        }
        return "02:00:00:00:00:00";
    }
}
