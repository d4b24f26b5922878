/*
 * Checks both ways the kiosk can lose Wi-Fi. A dropped network shows "Wifi Disconnected" until it
 * returns, and a Wi-Fi connection info that reports no network shows it again.
 */
package info.cyvilia.mobile_kiosk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Losing the network while the Wi-Fi reports connected shows "Wifi Disconnected" until it is
 * back, and so does the Wi-Fi leaving its network.
 */
@RunWith(RobolectricTestRunner.class)
public class Kiosk_Wifi_Test {
	@Test
	public void Network_Lost_And_Back() throws Exception {
		Kiosk_Host Host = new Kiosk_Host();
		Host.Start_Kiosk();
		assertFalse(Host.Screen(), Host.Screen().contains("Wifi Disconnected"));
		// Allows up to 12 s for the banner, so the check does not depend on the exact time the
		// loss is noticed.
		Host.Network(false);
		assertTrue(Host.Screen(), Host.Wait_For("Wifi Disconnected", 12));
		Host.Network(true);
		// Polls every 0.5 s for up to 12 s until the banner is gone, then asserts it is gone.
		long End = System.currentTimeMillis() + 12000;
		while (Host.Screen().contains("Wifi Disconnected") && System.currentTimeMillis() < End) Host.Wait(0.5);
		assertFalse(Host.Screen(), Host.Screen().contains("Wifi Disconnected"));
		WifiManager Wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// A fresh ShadowWifiInfo replaces the connection info with one that carries no network,
		// while the network itself stays up.
		shadowOf(Wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		assertTrue(Host.Screen(), Host.Wait_For("Wifi Disconnected", 12));
	}
}
