/*
 * Main screen that connects to a Bluetooth device through GlobalState and sends it "ATI", showing
 * the reply as the version. The connect button either disconnects or walks through enabling
 * Bluetooth (request 1010) and picking a device in DeviceActivity (request 1000). onActivityResult
 * passes the returned address to globalState.setAdres. The check button sends the command and
 * starts a TimerThread that polls GlobalState until a response flag is set or the connection
 * drops. setStatus and updateInformationVersion post to the UI thread so the poller can call them.
 */
package com.app.kubek.elm327checkversion;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends ActionBarActivity {

	public Context context = this;
	public GlobalState globalState;
	public TimerThread mTimerThread;
	/**
	 * Sleep in milliseconds between the poller's checks of GlobalState.
	 */
	public int timerThreadMS = 200;

	public TextView txtStatus;
	public TextView txtVersion;
	public Button btnCheck;
	public Button btnConnect;
	public Button btnExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setIcon(R.mipmap.ic_launcher);

		globalState = (GlobalState) getApplicationContext();
		btnConnect = (Button) findViewById(R.id.button);
		btnCheck = (Button) findViewById(R.id.button2);
		btnExit = (Button) findViewById(R.id.button3);
		txtStatus = (TextView) findViewById(R.id.textView3);
		txtVersion = (TextView) findViewById(R.id.textView4);

		// The screen starts in the disconnected state with the version shown as dashes.
		setStatus(false);

		btnCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (globalState.getConnection()) {
					txtVersion.setText("------");
					// "ATI" is sent before the poller starts: sendData clears the previous reply,
					// which the poller would otherwise show.
					globalState.sendData("ATI");
					// Each click starts a new poller thread.
					mTimerThread = new TimerThread();
					mTimerThread.start();
				} else {
					Toast.makeText(context, R.string.not_connected,
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!globalState.getConnection()) {

					if (globalState.getAdapter() == null) {
						Toast.makeText(context, R.string.bt_not_available,
								Toast.LENGTH_LONG).show();
					} else if (!globalState.getAdapter().isEnabled()) {

						// 1010: ask the user to turn Bluetooth on
						Intent turnBT = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(turnBT, 1010);
					} else {

						// 1000: pick a device to connect to
						Intent intent = new Intent(context, DeviceActivity.class);
						startActivityForResult(intent, 1000);
					}

				} else {

				// The running poller sees the dropped connection on its next pass and exits.
				globalState.setConnection(false);
				setStatus(false);

				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1010) {
			// Once the user turns Bluetooth on, device picking starts straight away, as in the
			// connect button's last branch.
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(context, DeviceActivity.class);
				startActivityForResult(intent, 1000);
			} else {
				Toast.makeText(context, R.string.bt_off, Toast.LENGTH_LONG)
						.show();
			}
		} else if (requestCode == 1000) {
			// Only result code 20 from DeviceActivity is handled; leaving the list with back
			// returns RESULT_CANCELED and nothing changes.
			if (resultCode == 20) {
				String adr = data.getStringExtra("adres");
				if (adr != null) {
					// A true return from setAdres is treated as a successful connection.
					if (globalState.setAdres(adr)) {
						Toast.makeText(context, R.string.connected,
								Toast.LENGTH_LONG).show();
						setStatus(true);
					} else {
						Toast.makeText(context, R.string.connection_error,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(context, R.string.bt_not_mac,
							Toast.LENGTH_LONG).show();
				}
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing is false when the activity is only being recreated, for example on rotation,
		// so the connection is kept then.
		if (isFinishing() && globalState.getConnection()) {
			globalState.setConnection(false);

		}
	}

	public void updateInformationVersion(final String version) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The first three characters of the reply are dropped: a reply "abcdefg" shows as
				// "defg".
				txtVersion.setText(version.substring(3, version.length()));

			}
		});
	}

	/**
	 * Safe to call from the poller thread because the UI changes run through runOnUiThread; both
	 * states reset the version to dashes.
	 */
	public void setStatus(final boolean status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (status) {
					txtStatus.setText(R.string.connected);
					btnConnect.setText(R.string.disconnect);
					txtStatus.setTextColor(Color.parseColor("#008000"));
				} else {
					txtStatus.setText(R.string.not_connected);
					btnConnect.setText(R.string.connect);
					txtStatus.setTextColor(Color.parseColor("#FF0000"));
				}

				txtVersion.setText("------");
			}
		});

	}

	// Polls the global state until the command response arrives or the connection drops
	private class TimerThread extends Thread {
		boolean isRun = true;
	
		@Override
		public void run() {
			// The flag is checked before sleeping, so a reply that has already arrived is shown at
			// once; otherwise the thread sleeps 200 ms and then checks the connection.
			while (isRun) {
				
				try {
					if (globalState.isStopResponse) {
						updateInformationVersion(globalState.commandResponse);
						setIsRun(false);
						return;		
					}
					Thread.sleep(timerThreadMS);
				} catch (InterruptedException e) {
					// An interrupt is only logged; the loop still reaches the connection check.
					e.printStackTrace();
				}
				if(!globalState.getConnection()){
					setIsRun(false);
					// Losing the connection resets the status and stops polling without showing
					// any reply.
					setStatus(false);
					break;
				}
			}
			
		}
		
		public void setIsRun(boolean b) {
			this.isRun = b;
		} 
	}

}
