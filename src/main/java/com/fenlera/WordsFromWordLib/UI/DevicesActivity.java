package com.fenlera.WordsFromWordLib.UI;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlera.WordsFromWordLib.Application;
import com.fenlera.WordsFromWordLib.R;

/**
 * Lists the names of the paired Bluetooth devices and of the devices that discovery finds while
 * this screen is open, or the address of one whose name is not known yet. Discovery is cancelled
 * when it closes.
 */
public class DevicesActivity extends Activity {

	private BluetoothAdapter mBluetoothAdapter;
	private ArrayAdapter<String> mDevicesAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(Application.getInstance().getCurrentTheme());
		setContentView(R.layout.activity_devices);
		
		mDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView)findViewById(R.id.DevicesList)).setAdapter(mDevicesAdapter);
		
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);
		
		// Null on devices without Bluetooth: the list stays empty.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
				mDevicesAdapter.add(getDeviceLabel(device));
			}
			mBluetoothAdapter.startDiscovery();
		}
	}

	@Override
	public void onDestroy() {
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
		}
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private static String getDeviceLabel(BluetoothDevice device) {
		String strName = device.getName();
		return strName != null ? strName : device.getAddress();
	}

	// Adds each found device once, and hides the progress when discovery ends.
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null && mDevicesAdapter.getPosition(getDeviceLabel(device)) < 0) {
					mDevicesAdapter.add(getDeviceLabel(device));
				}
			} else {
				findViewById(R.id.progress).setVisibility(View.GONE);
			}
		}
	};
}
