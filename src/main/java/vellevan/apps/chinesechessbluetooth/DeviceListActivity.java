/*
 * Lists the Bluetooth devices to play against: the paired ones first, then those that discovery
 * finds, a name and an address a row. A tap returns the chosen address to GameActivity under
 * DEVICE_ADDRESS_KEY. The screen also closes by itself when GameActivity broadcasts
 * ACTION_BT_CONNECT, as a peer has connected meanwhile.
 */
package vellevan.apps.chinesechessbluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.Set;

public class DeviceListActivity extends Activity {
	private BluetoothAdapter mBtAdapter;
	private DeviceListAdapter mDeviceListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Select a device");
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mDeviceListAdapter = new DeviceListAdapter(this);
		ListView deviceList = new ListView(this);
		deviceList.setAdapter(mDeviceListAdapter);
		deviceList.setOnItemClickListener(mOnItemClickListener);
		setContentView(deviceList);
		
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices != null) {
			for (BluetoothDevice device : pairedDevices) {
				mDeviceListAdapter.addDevice(device.getName(), device.getAddress(), false);
			}
			mDeviceListAdapter.notifyDataSetChanged();
		}
		
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(ConstantValue.ACTION_BT_CONNECT);
		registerReceiver(mReceiver, filter);
		mBtAdapter.startDiscovery();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}
	
	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mBtAdapter.cancelDiscovery();
			Intent result = new Intent();
			result.putExtra(ConstantValue.DEVICE_ADDRESS_KEY, mDeviceListAdapter.getDeviceAddress(position));
			setResult(RESULT_OK, result);
			finish();
		}
	};
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are listed already.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mDeviceListAdapter.addDevice(device.getName(), device.getAddress(), true);
				}
			} else {
				finish();
			}
		}
	};
}
