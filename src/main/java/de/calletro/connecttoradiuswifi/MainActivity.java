/*
 * Lets the user type an SSID, identity and password, pick an EAP method and a phase-2 method from
 * spinners, and then add and enable a WPA-EAP/802.1X network through WifiManager. onCreate runs
 * initEaps before initUi because the EAP spinner is built from the arrays initEaps fills. The
 * spinner listeners store the chosen platform constants in the eap and phase2 fields, and the
 * connect button reads those fields when it calls connect. A receiver, registered in onResume and
 * unregistered in onPause, shows a toast saying whether Wi-Fi is connected each time the network
 * state changes.
 */
package de.calletro.connecttoradiuswifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiEnterpriseConfig.Eap;
import android.net.wifi.WifiEnterpriseConfig.Phase2;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
	/**
	 * These hold the current spinner choices as platform Eap and Phase2 constants. Both start at
	 * NONE until a listener reports a selection.
	 */
	Integer eap = Eap.NONE;
	Integer phase2 = Phase2.NONE;
	/**
	 * phase2Strings and phase2Values are parallel arrays: the label at index i maps to the
	 * constant at index i, so both must keep the same order and length.
	 */
	String[] phase2Strings = {"none", "pap", "mschap", "mschapv2", "gtc"};
	int[] phase2Values = {Phase2.NONE, Phase2.PAP, Phase2.MSCHAP, Phase2.MSCHAPV2, Phase2.GTC};
	/**
	 * initEaps fills these two fields. They are null until it runs.
	 */
	String[] eapStrings;
	int[] eapValues;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_connector);

		initEaps();
		initUi();
	}

	/**
	 * Picks the EAP list by API level, so the spinner offers only the constants the running
	 * platform has. For example, API 22 passes the LOLLIPOP check but not the M check, which gives
	 * seven entries ending in aka.
	 */
	private void initEaps() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// EAP_AKA_PRIME only available since API level 23
			eapStrings = new String[]{"none", "peap", "tls", "ttls", "pwd", "sim", "aka", "aka_prime"};
			eapValues = new int[]{Eap.NONE, Eap.PEAP, Eap.TLS, Eap.TTLS, Eap.PWD, Eap.SIM, Eap.AKA, Eap.AKA_PRIME};
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// EAP_AKA, EAP_SIM only available since API level 21
			eapStrings = new String[]{"none", "peap", "tls", "ttls", "pwd", "sim", "aka"};
			eapValues = new int[]{Eap.NONE, Eap.PEAP, Eap.TLS, Eap.TTLS, Eap.PWD, Eap.SIM, Eap.AKA};
		} else {
			eapStrings = new String[]{"none", "peap", "tls", "ttls", "pwd"};
			eapValues = new int[]{Eap.NONE, Eap.PEAP, Eap.TLS, Eap.TTLS, Eap.PWD};
		}
	}

	private void initUi() {
		Spinner spinnerEap = findViewById(R.id.spinner_eap);
		Spinner spinnerPhase2 = findViewById(R.id.spinner_phase2);
		ArrayAdapter<String> spinnerArrayAdapterEap = new ArrayAdapter<>(
			this, android.R.layout.simple_spinner_item, eapStrings);
		spinnerArrayAdapterEap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerEap.setAdapter(spinnerArrayAdapterEap);
		spinnerEap.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position indexes eapValues directly. This works because the adapter
				// was built from eapStrings, which has the same length and order.
				eap = eapValues[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				eap = Eap.NONE;
			}
		});
		ArrayAdapter<String> spinnerArrayAdapterPhase2 = new ArrayAdapter<>(
			this, android.R.layout.simple_spinner_item, phase2Strings);
		spinnerArrayAdapterPhase2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPhase2.setAdapter(spinnerArrayAdapterPhase2);
		spinnerPhase2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				phase2 = phase2Values[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				phase2 = Phase2.NONE;
			}
		});
		findViewById(R.id.buttonConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text fields are read at click time, so connect gets their latest contents
                // together with whatever the spinners last reported.
                TextView editSsid = findViewById(R.id.edit_ssid);
                String ssid = editSsid.getText().toString();
                TextView editIdentity = findViewById(R.id.identity);
                String identity = editIdentity.getText().toString();
                TextView editPassword = findViewById(R.id.password);
                String password = editPassword.getText().toString();
                connect(ssid, identity, password, eap, phase2);
            }
        });
		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				try {
					// startActivity throws if no activity handles the settings intent, and the
					// catch turns that into a toast instead of a crash.
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				} catch (Exception e) {
					Toast.makeText(MainActivity.this, "Can not open Wifi Settings", Toast.LENGTH_LONG).show();
				}
            }
        });
	}

	// Internal BroadcastReceiver
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			WifiManager wfm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);

			// Only a non-null active network of type Wi-Fi that is connected counts. Any other
			// state, including having no active network at all, shows the not-connected toast.
			if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI && activeNetInfo.isConnected()) {
				String ssid = "";
				// If reading the SSID throws, ssid stays the empty string and the connected toast
				// still appears.
				try {
					ssid = wfm.getConnectionInfo().getSSID();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(c, "Wifi Connected! SSID=" + ssid, Toast.LENGTH_SHORT).show();
				Toast.makeText(c, "YIPPIE! :)", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(c, "Wifi Not Connected! :(", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Registering here and unregistering in onPause keeps the two calls paired. Unregistering
		// a receiver that was never registered would throw.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	private void connect(String ssid, String userName, String password, int eapMethod, int phase2Method) {
		Log.d("WiFi", "adding network via Android Enterprise Config with SSID: " + ssid);
		// An empty SSID returns silently: no network is added and no toast is shown.
		if (TextUtils.isEmpty(ssid))
			return;
		// Setup WifiManager
		WifiManager wfm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// WifiConfiguration expects a plain SSID wrapped in double quotes, so eduroam is stored as
		// "eduroam" with the quotes included.
		wifiConfig.SSID = "\"" + ssid + "\"";

		// Setup key management (WPA-EAP / IEEE 802.1X)
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
		// Setup EAP
		enterpriseConfig.setIdentity(userName);
		enterpriseConfig.setPassword(password);

		// Each setter has its own try, so an exception from one is printed and skipped without
		// stopping the other setter or the add.
		try {
			enterpriseConfig.setEapMethod(eapMethod);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			enterpriseConfig.setPhase2Method(phase2Method);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// WifiManager
		wifiConfig.enterpriseConfig = enterpriseConfig;
		Log.i("WIFI", "My wifi" + wifiConfig.status);
		int networkId = wfm.addNetwork(wifiConfig);   // Added the Configuration
		// addNetwork returns -1 on failure. In that case a toast appears and the method returns
		// without enabling anything.
		if (networkId == -1) {
			Toast.makeText(this, "Could not add the network", Toast.LENGTH_LONG).show();
			return;
		}
		// Passing true asks the platform to disable the other configured networks, so the device
		// tries this one.
		wfm.enableNetwork(networkId, true);
		Toast.makeText(this, "Did all the magic I can do...", Toast.LENGTH_LONG).show();
		Toast.makeText(this, "Please wait one minute and then check your connection!", Toast.LENGTH_LONG).show();

	}
}
