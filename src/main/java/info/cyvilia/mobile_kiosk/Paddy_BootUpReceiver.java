/*
 * Launches Kiosk_Main_Activity whenever this receiver gets a broadcast, without checking the
 * intent's action.
 */
package info.cyvilia.mobile_kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Paddy_BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, Kiosk_Main_Activity.class);
        // NEW_TASK is needed because a receiver's context is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
