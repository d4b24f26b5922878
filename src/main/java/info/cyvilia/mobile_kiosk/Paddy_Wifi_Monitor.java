/*
 * Watches Wi-Fi on a repeating timer and shows a blocking "Wifi Disconnected" dialog while the
 * link is down, clearing it once the link returns. The timer callback calls Is_Wifi_Connected(),
 * which reads the Wi-Fi connection info and also starts Update_Connections, a background ping
 * thread. That thread writes its result into the static Connection_Ready and
 * Connection_Ready_Time, which later checks read when the supplicant has not reached COMPLETED.
 * The static activity reference `that` must be set before any instance is built or any static
 * check runs, because field initializers and every system-service lookup go through it.
 */
package info.cyvilia.mobile_kiosk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Enumeration;

public class Paddy_Wifi_Monitor 
    {
        /**
         * Activity used as the Context for preferences, system services, dialogs and toasts, and
         * as the holder of the shared Main_App maps.
         */
        public static Kiosk_Main_Activity that;
        public static Calendar  Cal = Calendar.getInstance();
        
        /**
         * Wrapper for the dialog currently or last shown. It stays null until the first dialog,
         * and its Cleared_Flag tells whether that dialog is gone.
         */
        private Message_Box.MessageBox_Ret  Msg_Dialog;
        /**
         * Only bit 0 is used: it is 1 from the moment a Wi-Fi-down dialog is requested until the
         * link returns or the user dismisses it.
         */
        private int             Wifi_Status_Bits    = 0;
        private String          Error_Dialog    = "\n\n\n\nWaiting For Wifi To Re-Connect\n\n\n\n";
        private String          Error_Title     = "Wifi Disconnected";
        private boolean         Wifi_Status_Flag;
 
        /**
         * Runs during construction and reads the static `that`, so building this object before
         * `that` is assigned throws a NullPointerException.
         */
        SharedPreferences settings = that.getSharedPreferences(Kiosk_Main_Activity.PREFS_NAME, Context.MODE_PRIVATE);
        int Loaded_Status_Bits = settings.getInt("status_bits", 0);


        /**
         * Field initializers run in textual order, so this callback must stay above
         * Wifi_Monitor_Timer; otherwise the timer would receive null.
         */
        private Paddy_Timer_Go WiFi_PTG = new   Paddy_Timer_Go()
            {
                @Override
                public void Go () 
                    {

                    // The whole check is skipped while bit 0x4000 of the activity's Status_Bits is
                    // set.
                    if (( that.Status_Bits & 0x4000 ) != 0x4000)
                        {
                        Wifi_Status_Flag = Is_Wifi_Connected();
    
                        // A dialog is up. When the link is back, clear it and reset the bits, so a
                        // later outage can raise a new dialog.
                        if (( Wifi_Status_Bits & 1 ) == 1)
                            {
                            if (Wifi_Status_Flag)
                                {
                                //~~~ Wifi is now connected - Hide the Wifi message box
                                Paddy_Utils.Log_d(8338608, "Paddy_Wifi_Monitor.Go()", "Hiding Wifi Down Dialog");
                                Msg_Dialog.Clear();
                                Wifi_Status_Bits = 0;
                                }
                            }
    
                        // No dialog is up and the link is down. The bit is set even when no new
                        // dialog is shown, so a still-open, uncleared dialog is never stacked with
                        // a second one.
                        if (( Wifi_Status_Bits & 1 ) == 0)
                            {
                            if (! Wifi_Status_Flag )
                                {
                                //~~~ Wifi is down - Display message Box
                                if ( ( that.Status_Bits & 0x4000 ) == 0 )
                                    {
                                    Paddy_Utils.Log_d(8338608, "Paddy_Wifi_Monitor.Go()", "Showing Wifi Down Dialog");
                                    Wifi_Status_Bits = 1;
    
                                    if ( Msg_Dialog == null )
                                        {
                                        Show_Message_Box(Error_Dialog, Error_Title);
                                        }
                                    else
                                        {
                                        // A new dialog is built only if the previous one was
                                        // cancelled. Otherwise the existing one keeps showing.
                                        if (Msg_Dialog.Cleared_Flag)
                                            Show_Message_Box(Error_Dialog, Error_Title);
                                        }
                                    }
                                else
                                    {
                                    Toast.makeText(that, "Wifi Not Connected", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }
    
            };

        /**
         * Created as a field initializer, so it exists as soon as the object does and uses the
         * callback initialized above.
         */
        private Paddy_Timer Wifi_Monitor_Timer = new Paddy_Timer(that, WiFi_PTG, 10, 10 * 1000 );




        //----- Class Methods ------------------------------------------

        Paddy_Wifi_Monitor ( )
            {
            Wifi_Monitor_Timer.Set_Tag("Wifi_Monitor_Timer");
            }

        /**
         * Hands shutdown to the timer's All_Done. The monitor keeps no other resources of its own.
         */
        public void All_Done ()
            {
            Wifi_Monitor_Timer.All_Done();
            }


        private void Show_Message_Box ( String msg, String Title )
            {

            Paddy_Utils.Log_d(8338608, "Show_Message_Box", "MessageBox: " + msg + " " + that.hashCode());

            AlertDialog.Builder builder = new AlertDialog.Builder(that);
            // With cancel disabled, the back key does not close the dialog. The OK button is the
            // user's only way out.
            builder.setCancelable(false);
            builder.setTitle(Title);
            builder.setIcon(android.R.drawable.ic_delete);
            builder.setMessage(msg);

            // Re-reads the stored status bits each time a dialog is built.
            Loaded_Status_Bits = settings.getInt("status_bits", 0);

            builder.setNegativeButton  ("Ok", new DialogInterface.OnClickListener()
                {
                public void onClick(DialogInterface dialog, int which)
                    {
                    Paddy_Utils.Log_d(8338608, "Show_Message_Box()", "Cancel Button - Wifi Down Dialog");
                    // The click comes after show() has returned, so Msg_Dialog already refers to
                    // this dialog here. Resetting the bits lets the next timer pass raise the
                    // dialog again if Wi-Fi is still down.
                    Msg_Dialog.Clear();
                    Wifi_Status_Bits = 0;
                    }
                } );

            builder.setOnCancelListener ( new DialogInterface.OnCancelListener()
                {
                @Override
                public void onCancel ( DialogInterface dialog )
                    {
                    Paddy_Utils.Log_d(8338608, "Show_Message_Box()", "Cancel Wifi Down Dialog");
                    // Guards against a cancel arriving before Msg_Dialog has been assigned.
                    if ( Msg_Dialog != null )
                        {
                        Msg_Dialog.Cleared_Flag = true;
                        }
                    Wifi_Status_Bits = 0;
                    }
                } );

            try
                {
                // show() can throw if the activity window is no longer valid. In that case the
                // catch resets the bits so the next timer pass tries again.
                Msg_Dialog = new Message_Box.MessageBox_Ret(builder.show(),0);
                Message_Box.MsgBox_Ret.put(Msg_Dialog.hashCode(), Msg_Dialog);
                }
            catch  ( Exception ex )
                {
                    Paddy_Utils.Log_d(8338608, "Show_Message_Box()", "MessageBox() "+ex.toString());
                    Wifi_Status_Bits = 0;

                }
            }


        public enum WIFI_STATE
            {
            DISABLING, DISABLED, ENABLING, ENABLED, FAILED;
            }

        /**
         * Written by the ping thread and read by later connection checks. The time is in whatever
         * units Kiosk_Submitter.Check_Time() returns.
         */
        public static boolean Connection_Ready = false;
        public static int     Connection_Ready_Time = 0;

        /**
         * Passes only when the Wi-Fi check and the active-network check both report connected.
         */
        public static Boolean   Is_Wifi_Connected ()
            {
            // The online state is only checked when Wifi reports a connection
            return Is_Wifi_Connected ( true ) ? Is_Online () : Boolean.valueOf ( false );
            }
        /**
         * Each call also tries to start a background ping, but this call does not wait for it. The
         * ping result only affects later calls.
         */
        public static Boolean   Is_Wifi_Connected ( boolean Perform_Ping_Flag )
            {
            Boolean Wifi_Connected = false;

            Update_Connections ();

            WifiManager wifiMan = (WifiManager) that.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();

            that.Main_App.All_Nums.put("WIFI_UPDATE", Calendar.getInstance().get(Calendar.SECOND));

                {
                // A negative network id means no Wi-Fi network is joined, so the result stays
                // false and none of the Wi-Fi details are stored.
                if(wifiInf.getNetworkId() < 0)
                    {
                    // Wifi not connected
                    }
                else
                    {
                    that.Main_App.All_Strings.put("BSSID", wifiInf.getBSSID());
                    that.Main_App.All_Strings.put("SSID",  wifiInf.getSSID());
                    that.Main_App.All_Nums.put   ("Rssi",  wifiInf.getRssi());
                    // Stored as hex of the raw int, not as a dotted address.
                    that.Main_App.All_Strings.put("IpAddress", Integer.toHexString(wifiInf.getIpAddress()) );
                    // Replaces the seconds value written above with the low 32 bits of the
                    // millisecond clock.
                    that.Main_App.All_Nums.put   ("WIFI_UPDATE",  (int)System.currentTimeMillis() );

                    // Wifi connected
                    if ( wifiInf.getSupplicantState() == SupplicantState.COMPLETED )
                        {
                        Wifi_Connected = true;
                        }
                    else if ( Connection_Ready && (Connection_Ready_Time + 5) > Kiosk_Submitter.Check_Time() )
                        {
                        Wifi_Connected = true;
                        }
                    else
                        {
                        Wifi_Connected = false;
                        }
                    }
                }

        return Wifi_Connected;

        }


                //----- Check For WIFI Connection ------------------

    private static boolean Is_Ping_Running = false;

    /**
     * Returns true only when it actually started a new ping thread.
     */
    public static boolean Update_Connections ( )
        {
        boolean Started = false;
        if ( Is_Ping_Running )
            {
            Paddy_Utils.Log_d(8338608, "Update_Connections()", "Ping Already Running", false);
            }
        else
            {
            // Throttles pings, because the time is set after both successes and failures. For
            // example, with the last ping at 100, a call at 102 is too soon (103 > 102), while a
            // call at 103 starts a ping.
            if ( Connection_Ready_Time + 3 >  Kiosk_Submitter.Check_Time() )
                {
                Paddy_Utils.Log_d(8338608, "Update_Connections()", "Ping Too Soon", false);
                }
            else
                {
                Is_Ping_Running = true;

                Thread LC_Thread = new Thread(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        try
                            {
                            if ( Pingit ( "ping-target.example" ))
                                {
                                Connection_Ready = true;
                                Connection_Ready_Time = Kiosk_Submitter.Check_Time();
                                Paddy_Utils.Log_d(8338608, "Update_Connections()", "Ping Sucessful " + Connection_Ready_Time);
                                }
                            else
                                {
                                Connection_Ready = false;
                                Connection_Ready_Time = Kiosk_Submitter.Check_Time();
                                Paddy_Utils.Log_d(8338608, "Update_Connections()", "Ping Failed    " + Connection_Ready_Time);
                                }
                            }
                        catch (Exception Ex)
                            {
                            Paddy_Utils.Log_d(8338608, "Update_Connections.run()", "Exception: " + Ex.getMessage(), true );
                            }
                        // Sits after the catch, so the flag is released even when the ping throws.
                        Is_Ping_Running = false;
                        }
                    } );
                LC_Thread.start();
                Started = true;
                }
            }
        return Started;
        } //Update_Connections


    /**
     * Returns true only if the output shows at least two signs of success and never "unknown
     * host".
     */
    public static boolean Pingit ( String url )
        {
        int count = 0;
        Process process = null;
        String pingResult = "";

        try
            {
            // Older platforms use the single-string exec form. Newer ones use ProcessBuilder with
            // stderr merged into the same stream, so error text is parsed too.
            if ( Build.VERSION.SDK_INT <= 16 )
                {
                process = Runtime.getRuntime().exec("/system/bin/ping -w 1 -c 1 " + url);
                }
            else
                {
                process = new ProcessBuilder().command("/system/bin/ping", "-c1", "-w1", url)
                                .redirectErrorStream(true)
                                    .start();
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                StringBuffer output = new StringBuffer();
                String temp = "";
                while ( true )
                    {
                    temp = reader.readLine();
                    if ( temp == null ) break;

                    output.append(temp + "\n");
                    count++;
                    // Reading stops at the first blank line, so anything after it is never parsed.
                    if ( temp.length() == 0 ) break;
                    }

                reader.close();

                if (count > 0)
                    pingResult = output.toString();

                // exitValue() throws IllegalThreadStateException while the process is still
                // running. The process gets two short chances to finish and is then destroyed.
                Thread.sleep(1);
                // This test is here to make sure it finished, if not, wait.
                try
                    {
                    process.exitValue();
                    }
                catch ( IllegalThreadStateException Ex)
                    {
                    // Else it didnt finish
                    // Wait for it
                    try
                        {
                        Thread.sleep(2);
                        process.exitValue();
                        }
                    catch ( IllegalThreadStateException Ex2)
                        {
                        process.destroy();
                        }

                    }
            }
        catch ( IOException Ex )
            {
            Paddy_Utils.Log_d(8338608, "Pingit()", "IOException: "+Ex, true );
            }
        catch (Exception Ex) 
            {
            Paddy_Utils.Log_d(8338608, "Pingit()", "Exception: "+Ex, true );
            }
        finally
            {
            // Destroys the process on every path, including after errors.
            if ( process != null ) process.destroy();
            }

        // If nothing was read, this yields one empty line, which scores 0 and returns false.
        String[] Ping_Lines = pingResult.split("\n");
        int positive_count = 0;

        for ( int x = 0; x < Ping_Lines.length; x++ )
            {
            if ( Ping_Lines[x].contains("unknown host") )
                {
                positive_count = 0;
                break;
                }
            if (Ping_Lines[x].contains(url))
                {
                    positive_count++;
                }
            // For example, a header line naming the host plus one "64 bytes from" reply line
            // scores 2, which passes. A single matching line alone fails.
            if (Ping_Lines[x].startsWith("64 bytes from"))
                {
                    positive_count++;
                }
            }
        return ( positive_count > 1);
        } 

    public static Boolean Is_Online  ( )
        {
        Boolean Online = false;
        try
            {
            // getActiveNetworkInfo() returns null when there is no active network. The resulting
            // NullPointerException is caught and reported as offline.
            ConnectivityManager Conn_Man = (ConnectivityManager) that.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = Conn_Man.getActiveNetworkInfo();
            Online = info.isConnected();
            }
        catch ( Exception ex )
            {
            Online = false;
            }
        return Online;
        }




    /**
     * With the lookup flag set, this only tries to start a ping and returns true whether or not
     * one started. Otherwise it logs each non-loopback interface and returns false if enumeration
     * throws.
     */
    public static boolean   List_Connections ( boolean Do_Lookup_Flag )
        {
        boolean     Status_Flag = true;

        Paddy_Utils.Log_d ( 4194304, "List_Connections()", "Start" );

        if ( Do_Lookup_Flag )
            {
            Update_Connections();

            Paddy_Utils.Log_d ( 4194304, "List_Connections()", "Done dolf" );
            }
        else
            {
            try
                {
                for ( Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
                    {
                    NetworkInterface intf = en.nextElement();
                    if ( intf.isLoopback() ) continue;

                    Paddy_Utils.Log_d ( 4194304, "List_Connections()", "DisplayName: " + intf.getDisplayName()+"  "+intf.isLoopback()+ "  "+intf.getClass().toString() );

                    for ( Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses(); enumIPAddr.hasMoreElements(); )
                        {
                        InetAddress iNetAddress = enumIPAddr.nextElement();
                        // Matches the exact Inet4Address class and skips loopback and link-local
                        // addresses, so only routable IPv4 addresses are logged.
                        if (iNetAddress.getClass().equals(Inet4Address.class) && ! iNetAddress.isLoopbackAddress() && ! iNetAddress.isLinkLocalAddress() )
                            {
                            String sLocalIP = iNetAddress.getHostAddress().toString();
                            String sInterfaceName = intf.getName();
                            Paddy_Utils.Log_d (4194304, "List_Connections()","  "+ intf.getDisplayName() +" "+sInterfaceName+"  "+sLocalIP +" "+iNetAddress.getClass().toString() );
                            }
                        }
                    } 
                Paddy_Utils.Log_d ( 4194304, "List_Connections()", "Done" );
                }
            catch (SocketException Ex)
                {
                Paddy_Utils.Log_d ( 4194304, "List_Connections()", "SocketException: " + Ex.getMessage(), true );
                Status_Flag = false;
                }
            catch (Exception Ex)
                {
                Paddy_Utils.Log_d ( 4194304, "List_Connections()", "Exception: " + Ex.getMessage(), true );
                Status_Flag = false;
                }
            }

        return Status_Flag;
        } 

    }
