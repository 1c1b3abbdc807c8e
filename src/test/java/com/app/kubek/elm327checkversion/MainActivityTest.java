/*
 * Drives MainActivity and DeviceActivity under Robolectric with shadowed Bluetooth. Helpers press
 * Connect, hand back the picker's result, broadcast found devices and pass bytes through the one
 * shadow socket. Each step idles the paused main looper so posted work runs. Tests cover the start
 * screen, enabling Bluetooth, connecting and disconnecting, device picking, connect errors, the
 * ATI version check and exit.
 */
package com.app.kubek.elm327checkversion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
	/**
	 * JUnit builds a fresh instance per test, so each test starts from a newly created, started
	 * and resumed MainActivity.
	 */
	private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private MainActivity activity = controller.get();

	// The shadows hand the app this same socket for every device and UUID.
	private BluetoothSocket socket() throws IOException {
		return bluetooth.getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	private IntentForResult pressConnect() {
		activity.btnConnect.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the click started no activity, which the tests use to check that
		// Connect only toasted or disconnected.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private void connect(String adres) {
		shadowOf(bluetooth).setEnabled(true);
		// Feeds the picker's result back as resultCode 20 with the address in extra "adres",
		// matched by the intent pressConnect started; Bluetooth is enabled first so Connect goes
		// straight to the picker.
		shadowOf(activity).receiveResult(pressConnect().intent, 20, new Intent().putExtra("adres", adres));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void found(DeviceActivity picker, String name, String address) {
		BluetoothDevice device = bluetooth.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// ACTION_FOUND is broadcast as discovery would send it, so the picker's registered
		// receiver adds the device.
		picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertToast(int id) {
		assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
	}

	private void assertText(int id, TextView view) {
		assertEquals(activity.getString(id), view.getText().toString());
	}

	// TimerThread and the adapter's replies run on other threads and post to the paused main looper.
	private void waitUntil(BooleanSupplier done) throws InterruptedException {
		// At most 250 rounds of 20 ms, about five seconds, each idling the looper so posted UI
		// updates land; the final assert fails if the condition never held.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void check(String reply, String shown) throws Exception {
		activity.btnCheck.performClick();
		byte[] sent = new byte[4];
		// A read may return fewer bytes than asked, so it loops until all four bytes of the
		// command are in.
		for (int n = 0; n < 4; n += shadowOf(socket()).getOutputStreamSink().read(sent, n, 4 - n)) {
		}
		// sendData appends a carriage return to the command.
		assertEquals("ATI\r", new String(sent));
		// The reader drops each \r and \n and closes a reply at '>', so "ATI\rELM327 v1.5\r\r>" is
		// stored as "ATIELM327 v1.5"; the test expects txtVersion to show it without the echoed
		// "ATI".
		shadowOf(socket()).getInputStreamFeeder().write(reply.getBytes());
		waitUntil(() -> activity.txtVersion.getText().toString().equals(shown));
	}

	@Test
	public void startScreenShowsNotConnected() {
		assertText(R.string.not_connected, activity.txtStatus);
		assertEquals(Color.RED, activity.txtStatus.getCurrentTextColor());
		assertEquals("------", activity.txtVersion.getText().toString());
		assertText(R.string.connect, activity.btnConnect);
		assertNotNull(activity.getSupportActionBar());
	}

	@Test
	public void connectAsksToEnableBluetoothOrNeedsAnAdapter() {
		IntentForResult enable = pressConnect();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		// 1010 is the request code for the enable prompt and 1000, below, the one for the device
		// picker.
		assertEquals(1010, enable.requestCode);
		// A refusal only toasts; RESULT_OK then moves on to the picker.
		shadowOf(activity).receiveResult(enable.intent, MainActivity.RESULT_CANCELED, null);
		assertToast(R.string.bt_off);
		shadowOf(activity).receiveResult(enable.intent, MainActivity.RESULT_OK, null);
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals(1000, picker.requestCode);

		// With no Bluetooth support, Connect starts nothing and only toasts.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertNull(pressConnect());
		assertToast(R.string.bt_not_available);
	}

	@Test
	public void connectThenDisconnect() throws IOException {
		connect(ADDRESS);
		assertToast(R.string.connected);
		assertTrue(socket().isConnected());
		assertText(R.string.connected, activity.txtStatus);
		assertEquals(Color.parseColor("#008000"), activity.txtStatus.getCurrentTextColor());
		assertText(R.string.disconnect, activity.btnConnect);

		// Pressing Connect while connected starts no activity; it closes the socket instead.
		assertNull(pressConnect());
		assertFalse(socket().isConnected());
		assertText(R.string.not_connected, activity.txtStatus);
	}

	@Test
	public void pickerListsFoundDevicesAndReturnsTheClickedOne() {
		shadowOf(bluetooth).setEnabled(true);
		IntentForResult picker = pressConnect();
		ActivityController<DeviceActivity> pickerController = Robolectric.buildActivity(DeviceActivity.class, picker.intent).setup();
		DeviceActivity devices = pickerController.get();
		assertTrue(bluetooth.isDiscovering());
		found(devices, "OBDII", ADDRESS);
		// The loading indicator is hidden once the first device arrives.
		assertEquals(View.GONE, devices.findViewById(R.id.load).getVisibility());
		found(devices, "Phone", "AA:BB:CC:DD:EE:FF");
		ListView list = (ListView) devices.findViewById(R.id.listView);
		assertEquals(ADDRESS, ((Row) list.getItemAtPosition(0)).getDescription());
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("Phone", ((TextView) second.findViewById(R.id.title)).getText().toString());
		assertEquals("AA:BB:CC:DD:EE:FF", ((TextView) second.findViewById(R.id.description)).getText().toString());

		// Clicking the second row ends the picker with code 20 and that row's address.
		list.performItemClick(second, 1, 1);
		assertEquals(20, shadowOf(devices).getResultCode());
		assertEquals("AA:BB:CC:DD:EE:FF", shadowOf(devices).getResultIntent().getStringExtra("adres"));
		// Tearing down the picker must stop discovery and unregister its ACTION_FOUND receiver.
		pickerController.pause().stop().destroy();
		assertFalse(bluetooth.isDiscovering());
		assertTrue(shadowOf(devices.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
	}

	@Test
	public void failedConnectOrMissingAddressIsToasted() throws IOException {
		socket().close();
		// The next connect throws, so GlobalState.setAdres returns false and the activity toasts a
		// connection error.
		shadowOf(socket()).setConnectException(new IOException("refused"));
		connect(ADDRESS);
		assertToast(R.string.connection_error);
		connect(null);
		assertToast(R.string.bt_not_mac);
	}

	@Test
	public void checkShowsEachReplyUntilTheLinkIsLost() throws Exception {
		// Before any connection, Check only toasts.
		activity.btnCheck.performClick();
		assertToast(R.string.not_connected);

		connect(ADDRESS);
		check("ATI\rELM327 v1.5\r\r>", "ELM327 v1.5");
		// The same reply ending in \r\n shows identically, since the reader drops line feeds as
		// well.
		check("ATI\r\nELM327 v2.1\r\n>", "ELM327 v2.1");

		activity.btnCheck.performClick();
		// Closing the feeder ends the input stream: ReadThread reads -1, finds its socket still
		// current and calls setConnection(false), which the status line then shows.
		shadowOf(socket()).getInputStreamFeeder().close();
		waitUntil(() -> activity.txtStatus.getText().toString().equals(activity.getString(R.string.not_connected)));
	}

	@Test
	public void exitFinishesAndClosesTheLink() throws IOException {
		connect(ADDRESS);
		activity.btnExit.performClick();
		assertTrue(activity.isFinishing());
		controller.destroy();
		// The link is expected to be closed by the time the finished activity is destroyed.
		assertFalse(socket().isConnected());
	}
}
