/*
 * Accepting an update offer downloads the package, shows the update toasts and starts an install
 * intent. The intent's file must match the package byte for byte.
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A server update offer, once accepted, downloads the package and asks to install it. */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Update_Test {
	@Test
	public void Offer_Download_Install() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		String Guid = Host.Known_Tablet(3);
		// Check adds newapp to every checkv2 reply while New_App is above 0, so the offer arrives
		// with the first check after start.
		Kiosk_Host.Server.Tablets.get(Guid).New_App = 1;
		Host.Start();
		// Allows 15 s because the offer comes only with a check reply, not at start.
		assertTrue(Host.Screen(), Host.Wait_For("A Newer Version of this Kiosk Software is Available", 15));
		Host.Tap("OK");
		assertTrue(Host.Screen(), Host.Wait_For("toast: Downloaded Update", 10));
		// Both toasts must appear one after the other in this order in the screen dump.
		assertTrue(Host.Screen(), Host.Screen().contains("toast: Mobile Kiosk Update Started\ntoast: App Update Started\n"));
		// The install is taken to be the most recently started intent, since it comes after the
		// download finishes.
		Intent Install = Host.Started_Intents.get(Host.Started_Intents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, Install.getAction());
		assertEquals("application/vnd.android.package-archive", Install.getType());
		// The installed file is compared to target/mobile_kiosk.ap_, so that file must exist when
		// the test runs.
		assertArrayEquals(Files.readAllBytes(Path.of("target/mobile_kiosk.ap_")), Files.readAllBytes(new File(Install.getData().getPath()).toPath()));
	}
}
