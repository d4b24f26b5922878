package info.cyvilia.mobile_kiosk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The run command (README): starts the kiosk under Robolectric and follows the steps file named
 * by -Dsteps. Not a test; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Run {
	@Test
	public void Run() throws Exception {
		new Kiosk_Host().Run_Steps(System.getProperty("steps", "run/example.steps"));
	}
}
