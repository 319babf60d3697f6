/*
 * Robolectric tests drive MainActivity through its views and check the results on the shadowed
 * WifiManager, on started activities and on toasts. setUp builds a fresh resumed activity for each
 * test. fillAndConnect types credentials, picks spinner positions and clicks connect.
 * broadcastNetworkState sends a network-state broadcast and drains the main looper so the receiver
 * has run before the assertions.
 */
package de.calletro.connecttoradiuswifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WifiManager wifi;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so each test begins with a
		// resumed activity.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	}

	private void fillAndConnect(String ssid, int eapPosition, int phase2Position) {
		((TextView) activity.findViewById(R.id.edit_ssid)).setText(ssid);
		((TextView) activity.findViewById(R.id.identity)).setText("alice");
		((TextView) activity.findViewById(R.id.password)).setText("secret");
		((Spinner) activity.findViewById(R.id.spinner_eap)).setSelection(eapPosition);
		((Spinner) activity.findViewById(R.id.spinner_phase2)).setSelection(phase2Position);
		// Draining the looper lets any callbacks posted by the spinner selections run before the
		// click reads the form.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.buttonConnect).performClick();
	}

	@Test
	public void connectAddsAndEnablesTheEnterpriseNetwork() {
		// An empty SSID must add nothing; the same activity is then reused, so a size of 1 shows
		// that only the "campus" call added a network.
		fillAndConnect("", 1, 3);
		assertTrue(wifi.getConfiguredNetworks().isEmpty());

		fillAndConnect("campus", 1, 3);
		List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
		assertEquals(1, networks.size());
		WifiConfiguration network = networks.get(0);
		// The SSID is stored wrapped in double quotes.
		assertEquals("\"campus\"", network.SSID);
		assertTrue(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
		assertTrue(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X));
		assertEquals("alice", network.enterpriseConfig.getIdentity());
		// Per these assertions, EAP position 1 maps to PEAP and phase-2 position 3 maps to
		// MSCHAPV2.
		assertEquals(WifiEnterpriseConfig.Eap.PEAP, network.enterpriseConfig.getEapMethod());
		assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, network.enterpriseConfig.getPhase2Method());
		assertTrue(shadowOf(wifi).isNetworkEnabled(network.networkId));
		assertTrue(ShadowToast.showedToast("Please wait one minute and then check your connection!"));
	}

	@Test
	public void eapNoneStillAddsTheNetwork() {
		// EAP position 0 yields Eap.NONE, but a network is still added; phase-2 position 4 yields
		// GTC.
		fillAndConnect("campus", 0, 4);
		WifiEnterpriseConfig config = wifi.getConfiguredNetworks().get(0).enterpriseConfig;
		assertEquals(WifiEnterpriseConfig.Eap.NONE, config.getEapMethod());
		assertEquals(WifiEnterpriseConfig.Phase2.GTC, config.getPhase2Method());
		assertEquals("alice", config.getIdentity());
	}

	@Test
	public void settingsButtonOpensWifiSettings() {
		activity.findViewById(R.id.settings).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// With checkActivities(true), startActivity throws when nothing resolves the intent, which
		// drives the error-toast path.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.settings).performClick();
		assertEquals("Can not open Wifi Settings", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void networkStateBroadcastShowsConnectionWhileResumed() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi active network makes the receiver report a connection.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		broadcastNetworkState();
		assertTrue(ShadowToast.showedToast("Wifi Connected! SSID=" + wifi.getConnectionInfo().getSSID()));

		// Null active network info must produce the not-connected toast.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		broadcastNetworkState();
		assertEquals("Wifi Not Connected! :(", ShadowToast.getTextOfLatestToast());

		controller.pause();
		// Resetting clears earlier toasts, so a count of 0 reflects only the broadcast sent after
		// pause.
		ShadowToast.reset();
		broadcastNetworkState();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/**
	 * Idling the main looper after sending makes the registered receiver handle the intent before
	 * the caller asserts.
	 */
	private void broadcastNetworkState() {
		activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
