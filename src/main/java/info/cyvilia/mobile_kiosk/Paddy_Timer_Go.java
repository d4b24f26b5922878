package info.cyvilia.mobile_kiosk;

import android.app.Activity;

/**
 * interface defining the Go function used by Paddy_Timers
 */
interface Paddy_Timer_Go {
    public void Go();

    Activity this_that = null;
}
