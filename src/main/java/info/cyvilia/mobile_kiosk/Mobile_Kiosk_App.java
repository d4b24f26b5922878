/*
 * Application object created once per process. It holds maps of shared strings, numbers and
 * display mode, plus fields for four Paddy_Timer instances. onCreate seeds the number map with the
 * current orientation, a start count and two Wi-Fi timestamps, tries to hold a high-performance
 * Wi-Fi lock, and then starts Backend_Manager. The other overrides only log and defer to the
 * superclass.
 */
package info.cyvilia.mobile_kiosk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;

import java.util.concurrent.ConcurrentHashMap;

public class Mobile_Kiosk_App extends Application {

    /**
     * ConcurrentHashMap allows reads and writes from several threads without external locking.
     */
    public ConcurrentHashMap<String, String> All_Strings = new ConcurrentHashMap<String, String>();
    public ConcurrentHashMap<String, Integer> All_Nums = new ConcurrentHashMap<String, Integer>();
    public ConcurrentHashMap<Boolean, Kiosk_Main_Activity.DISPLAY_SCREEN> Main_Display_Mode = new ConcurrentHashMap<Boolean, Kiosk_Main_Activity.DISPLAY_SCREEN>();

    public Paddy_Timer Paddy_Kiosk_Timer1;
    public Paddy_Timer Paddy_HB_Timer;
    public Paddy_Timer Status_Check_Timer;
    public Paddy_Timer Paddy_PinCheck_Timer;
    /**
     * Kept in a field so the acquired lock stays referenced while the process runs; nothing in
     * this class releases it.
     */
    private WifiManager.WifiLock Wifi_Lock;

    public Mobile_Kiosk_App() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Paddy_Utils.Log_d(8, "Mobile_Kiosk_App.onCreate()", ".onCreate() Start");

        All_Nums.put("orientation", getResources().getConfiguration().orientation);

        // The first onCreate on this instance stores 1; a later call adds one to the stored value.
        if (!All_Nums.containsKey("App_Starts")) {
            All_Nums.put("App_Starts", 1);
        } else {
            All_Nums.put("App_Starts", All_Nums.get("App_Starts") + 1);
        }
        // Both timestamps start equal. The cast from the millisecond clock to int keeps only its
        // low 32 bits.
        All_Nums.put("WIFI_LAST_UPDATE", (int) System.currentTimeMillis());
        All_Nums.put("WIFI_UPDATE", (int) System.currentTimeMillis());
        try {
            // A failure here, such as no Wi-Fi service on the device, is logged and startup still
            // goes on to Backend_Manager.Start.
            WifiManager Wifi_man = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            Wifi_Lock = Wifi_man.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "HIGH_PERF");
            Wifi_Lock.acquire();
        } catch (Exception e) {
            Paddy_Utils.Log_d(8, "Mobile_Kiosk_App.onCreate()", "Error: " + e.toString(), true);
        }
        Backend_Manager.Start();

        Paddy_Utils.Log_d(8, "Mobile_Kiosk_App.onCreate()", ".onCreate() DONE");
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Paddy_Utils.Log_d(8, "onConfigurationChanged()", "MAIN_APP Is Now:" + newConfig.orientation + "  " + newConfig.toString());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Paddy_Utils.Log_d(8, "MAIN_APP onLowMemory()", "onLowMemory() triggered", true);
    }

    @Override
    public void onTerminate() {
        Paddy_Utils.Log_d(8, "onTerminate()", "MAIN_APP onTerminate()");
        super.onTerminate();
    }


}
