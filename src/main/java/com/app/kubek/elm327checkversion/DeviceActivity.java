/*
 * Lists the Bluetooth devices found by a discovery scan and returns the one the user taps.
 * onCreate shows an empty list, registers a receiver for found devices and restarts discovery on
 * the adapter held by GlobalState. Each found device rebuilds the row array with one more entry
 * and swaps in a new adapter. A tap sends the row's description back under the extra "adres" and
 * finishes. onDestroy unregisters the receiver and stops any scan still running.
 */
package com.app.kubek.elm327checkversion;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

public class DeviceActivity extends Activity {

	Context context = this;
	private ListView deviceList;
	private RowAdapter adapter;
	private GlobalState globalState;
	private ProgressBar loader;
	private Row[] row_data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);
		deviceList = (ListView) findViewById(R.id.listView);
		globalState = (GlobalState) getApplicationContext();
		loader = (ProgressBar) findViewById(R.id.load);
		row_data = new Row[0];
		adapter = new RowAdapter(context, R.layout.row, row_data);

		deviceList.setAdapter(adapter);
		IntentFilter intentFilter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		// The receiver is registered before discovery starts so no found-device broadcast is
		// missed; onDestroy unregisters it.
		registerReceiver(mReceiver, intentFilter);

		// A scan already in progress is cancelled so startDiscovery begins a fresh one.
		if (globalState.getAdapter().isDiscovering()) {
			globalState.getAdapter().cancelDiscovery();
		}

		globalState.getAdapter().startDiscovery();

		// Return the chosen device address to the caller with result code 20
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Row row = (Row) parent.getItemAtPosition(position);
				Intent data = new Intent(context, MainActivity.class);
				data.putExtra("adres", row.getDescription());
				DeviceActivity.this.setResult(20, data);
				DeviceActivity.this.finish();
			}
		});
	}


	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Grows the list by copying: with 2 rows shown, a new array of 3 gets the old rows
				// at 0 and 1, and the loop leaves i at 2 for the new device.
				Row[] dataTmp = adapter.getData();
				row_data = new Row[dataTmp.length+1];
				
				int i=0;
				for(;i<dataTmp.length;i++) {
					row_data[i] = dataTmp[i];
				}
				
				row_data[i] = new Row(device.getName(), device.getAddress());
				
				// A new adapter replaces the old one, and its getData() is the source for the next
				// broadcast; context here is the receiver's parameter, not the field.
				adapter = new RowAdapter(context, R.layout.row, row_data);
				deviceList.setAdapter(adapter);
				// The new array always has at least one row, so the loader is hidden on the first
				// device found.
				if (row_data.length > 0) {
					loader.setVisibility(View.GONE);
				}


			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);

		if (globalState.getAdapter().isDiscovering()) {
			globalState.getAdapter().cancelDiscovery();
		}
	}

}
