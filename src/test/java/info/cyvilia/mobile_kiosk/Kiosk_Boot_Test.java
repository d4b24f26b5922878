/*
 * Checks that a boot broadcast, sent once the kiosk runs, makes the app start its main kiosk
 * activity in a new task.
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BOOT_COMPLETED starts the kiosk. */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Boot_Test {
	@Test
	public void Boot_Starts_Kiosk() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Host.Start();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Ticking the looper delivers the broadcast, and the host records each intent the app
		// starts; the first one recorded is checked.
		Host.Wait(0.2);
		Intent Started = Host.Started_Intents.get(0);
		assertEquals(Kiosk_Main_Activity.class.getName(), Started.getComponent().getClassName());
		assertTrue((Started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
