package com.app.kubek.elm327checkversion;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds the Bluetooth link to the ELM327 adapter for both activities: connects, sends commands
 * and keeps the last reply, read up to the adapter's prompt '>', for MainActivity's TimerThread.
 */
public class GlobalState extends Application {

	// Bluetooth serial port profile, which the ELM327 adapter offers
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public volatile String commandResponse = "";
	public volatile boolean isStopResponse = false;

	private volatile BluetoothSocket socket;
	private OutputStream outStream;
	private volatile boolean connection = false;

	public BluetoothAdapter getAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	// Connects over RFCOMM to the device at this address; true when the link is up
	public boolean setAdres(String adres) {
		try {
			socket = getAdapter().getRemoteDevice(adres).createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			outStream = socket.getOutputStream();
			connection = true;
			new ReadThread(socket).start();
		} catch (IOException e) {
			e.printStackTrace();
			setConnection(false);
			return false;
		}
		return true;
	}

	public boolean getConnection() {
		return connection;
	}

	// Only false is acted on: it closes the link. setAdres opens it.
	public void setConnection(boolean connection) {
		if (!connection && socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
		this.connection = connection;
	}

	public void sendData(String command) {
		isStopResponse = false;
		commandResponse = "";
		try {
			outStream.write((command + "\r").getBytes());
			outStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			setConnection(false);
		}
	}

	// Reads what the adapter sends; each reply ends at the prompt '>'
	private class ReadThread extends Thread {
		private final BluetoothSocket readSocket;

		ReadThread(BluetoothSocket readSocket) {
			this.readSocket = readSocket;
			setDaemon(true);
		}

		@Override
		public void run() {
			StringBuilder reply = new StringBuilder();
			try {
				InputStream inStream = readSocket.getInputStream();
				int c;
				while ((c = inStream.read()) != -1) {
					if (c == '>') {
						commandResponse = reply.toString();
						isStopResponse = true;
						reply.setLength(0);
					} else if (c != '\r' && c != '\n') {
						reply.append((char) c);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The link is gone; one closed or replaced meanwhile is left as it is.
			if (readSocket == socket) {
				setConnection(false);
			}
		}
	}
}
