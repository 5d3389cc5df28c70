/*
 * Adapts a list of Bluetooth devices to list rows. Each row comes from the btdevice_row layout,
 * inflated only when the list offers no recycled row, and getView sets only the device name text
 * on it.
 */
package ru.quavaro.android.meteoglass;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per found device: its name, and a status line that SelectDeviceFragment fills on a tap.
 */
public class BTDevicesAdapter extends ArrayAdapter<BluetoothDevice> {

    public BTDevicesAdapter(Context context, List<BluetoothDevice> devices) {
        super(context, 0, devices);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the row itself. The parent is passed
            // so that the row's layout parameters are read against it.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.btdevice_row, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.devicename)).setText(getItem(position).getName());
        return convertView;
    }
}
