/*
 * Keeps the one Bluetooth link between the two phones of a game. start() listens for the peer,
 * connect() reaches out to a chosen one; either way the link ends up in STATE_CONNECTED, the
 * peer's name goes to the handler as MESSAGE_BT_CONNECTED, and a reader thread hands every byte
 * received to it as MESSAGE_BT_RECEIVE. Every state change is posted as MESSAGE_BT_STATE_CHANGE,
 * and a failed or lost link goes back to listening.
 */
package vellevan.apps.chinesechessbluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothService {
	private static final String SERVICE_NAME = "ChineseChessBluetooth";

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	
	/**
	 * Only one socket is open at a time: the listening one, or the one to the peer. mWorker is the
	 * thread that waits on it, accepting, connecting or reading.
	 */
	private BluetoothServerSocket mServerSocket;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;
	private Thread mWorker;
	
	public BluetoothService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}
	
	/**
	 * Drops any link or connect attempt and listens for one incoming connection.
	 */
	public synchronized void start() {
		closeAll();
		final BluetoothServerSocket serverSocket;
		try {
			serverSocket = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, ConstantValue.MY_UUID);
		} catch (IOException e) {
			setState(ConstantValue.STATE_NONE);
			return;
		}
		mServerSocket = serverSocket;
		setState(ConstantValue.STATE_LISTEN);
		startWorker(new Runnable() {
			@Override
			public void run() {
				BluetoothSocket socket;
				try {
					socket = serverSocket.accept();
				} catch (IOException e) {
					return; // closed by start, connect or stop
				}
				synchronized (BluetoothService.this) {
					if (serverSocket == mServerSocket) {
						connected(socket, socket.getRemoteDevice().getName());
					} else {
						closeQuietly(socket);
					}
				}
			}
		});
	}
	
	/**
	 * Connects to the given device's game service on a worker thread.
	 */
	public synchronized void connect(final BluetoothDevice device) {
		closeAll();
		final BluetoothSocket socket;
		try {
			socket = device.createRfcommSocketToServiceRecord(ConstantValue.MY_UUID);
		} catch (IOException e) {
			start();
			return;
		}
		mSocket = socket;
		setState(ConstantValue.STATE_CONNECTING);
		startWorker(new Runnable() {
			@Override
			public void run() {
				// Discovery slows a connection down.
				mAdapter.cancelDiscovery();
				try {
					socket.connect();
				} catch (IOException e) {
					linkEnded(socket);
					return;
				}
				synchronized (BluetoothService.this) {
					// The name comes from the device asked for, as the socket may not know it.
					if (socket == mSocket) {
						connected(socket, device.getName());
					}
				}
			}
		});
	}
	
	/**
	 * Writes one byte to the peer on the caller's thread, so that bytes go out in call order. Does
	 * nothing while no peer is connected.
	 */
	public void send(byte b) {
		OutputStream out;
		synchronized (this) {
			out = mOutStream;
		}
		if (out == null) {
			return;
		}
		try {
			out.write(b);
			out.flush();
		} catch (IOException e) {
			// The reader thread sees the lost link and goes back to listening.
		}
	}
	
	/**
	 * Closes everything; calling it again does no harm.
	 */
	public synchronized void stop() {
		closeAll();
		setState(ConstantValue.STATE_NONE);
	}
	
	/**
	 * Called with the lock held once a socket to the peer is open.
	 */
	private void connected(final BluetoothSocket socket, String deviceName) {
		closeQuietly(mServerSocket);
		mServerSocket = null;
		mSocket = socket;
		final InputStream in;
		try {
			in = socket.getInputStream();
			mOutStream = socket.getOutputStream();
		} catch (IOException e) {
			start();
			return;
		}
		setState(ConstantValue.STATE_CONNECTED);
		Message msg = mHandler.obtainMessage(ConstantValue.MESSAGE_BT_CONNECTED);
		Bundle data = new Bundle();
		data.putString(ConstantValue.DEVICE_NAME_KEY, deviceName);
		msg.setData(data);
		msg.sendToTarget();
		
		startWorker(new Runnable() {
			@Override
			public void run() {
				try {
					int b;
					while ((b = in.read()) >= 0) {
						mHandler.obtainMessage(ConstantValue.MESSAGE_BT_RECEIVE, b, -1).sendToTarget();
					}
				} catch (IOException e) {
				}
				linkEnded(socket);
			}
		});
	}
	
	/**
	 * A connect attempt failed or the link was lost: listen again, unless that socket was already
	 * dropped on purpose.
	 */
	private synchronized void linkEnded(BluetoothSocket socket) {
		if (socket == mSocket) {
			start();
		}
	}
	
	private void startWorker(Runnable work) {
		mWorker = new Thread(work);
		mWorker.start();
	}
	
	private void closeAll() {
		if (mWorker != null && mWorker != Thread.currentThread()) {
			mWorker.interrupt();
		}
		mWorker = null;
		closeQuietly(mServerSocket);
		closeQuietly(mSocket);
		mServerSocket = null;
		mSocket = null;
		mOutStream = null;
	}
	
	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}
	
	private void setState(int state) {
		mHandler.obtainMessage(ConstantValue.MESSAGE_BT_STATE_CHANGE, state, -1).sendToTarget();
	}
}
