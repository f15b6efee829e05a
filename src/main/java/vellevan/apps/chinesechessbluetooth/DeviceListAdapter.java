/*
 * Backs a list of Bluetooth devices with two parallel lists, one of names and one of addresses.
 * addDevice and clearDevice keep the lists in step, so the same position indexes both. getView
 * shows the pair at a position, and the two accessors return them for a chosen row.
 */
package vellevan.apps.chinesechessbluetooth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> mDeviceNameList;
	private ArrayList<String> mDeviceAddressList;
	
	public DeviceListAdapter(Context context) {
		mContext = context;
		mDeviceNameList = new ArrayList<String>();
		mDeviceAddressList = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return mDeviceNameList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not a device; use getDeviceName or getDeviceAddress for the
		// data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh row on every call and ignores convertView, so rows are never reused.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.device_list_item, null);
		TextView deviceName = (TextView) root.findViewById(R.id.device_name);
		TextView deviceAddress = (TextView) root.findViewById(R.id.device_address);
		deviceName.setText(mDeviceNameList.get(position));
		deviceAddress.setText(mDeviceAddressList.get(position));
		return root;
	}

	/**
	 * Passing false lets a caller add several devices and refresh once afterward; until
	 * notifyDataSetChanged runs, the list can show stale rows.
	 */
	public void addDevice(String deviceName, String deviceAddress, boolean updateLayout) {
		mDeviceNameList.add(deviceName);
		mDeviceAddressList.add(deviceAddress);
		if (updateLayout == true) {
			notifyDataSetChanged();
		}
	}

	public void clearDevice() {
		mDeviceNameList.clear();
		mDeviceAddressList.clear();
		notifyDataSetChanged();
	}
	
	public String getDeviceName(int position) {
		return mDeviceNameList.get(position);
	}
	
	public String getDeviceAddress(int position) {
		return mDeviceAddressList.get(position);
	}
	
}
