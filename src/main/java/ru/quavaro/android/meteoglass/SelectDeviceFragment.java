/*
 * Lists the Bluetooth devices MainActivity has collected and lets the user pick one. The
 * found-device set is copied into a list once, when the view is created, so later additions to the
 * set do not reach this list until the view is rebuilt. A tap marks that row as connecting, stores
 * the chosen device on the activity and then emits DEVICE_CHOOSED, in that order, so observers of
 * the state change can already read the selection.
 */
package ru.quavaro.android.meteoglass;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

public class SelectDeviceFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.selectdevice, container, false);
        Set<BluetoothDevice> BTdevices = ((MainActivity) getActivity()).getFoundDevices();
        // The list follows the set's iteration order, and the adapter positions used in
        // onItemClick index into this list.
        ArrayList<BluetoothDevice> arrayOfBTdevices = new ArrayList<>();
        arrayOfBTdevices.addAll(BTdevices);
        BTDevicesAdapter adapter = new BTDevicesAdapter(getContext(), arrayOfBTdevices);

        ListView deviceslistView = v.findViewById(R.id.devicelist_view);
        deviceslistView.setAdapter(adapter);
        deviceslistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) view.findViewById(R.id.devicestatus)).setText(R.string.connectioninprocess_text);
                ((MainActivity) getActivity()).setSelectedDevice((BluetoothDevice) parent.getAdapter().getItem(position));
                ((MainActivity) getActivity()).getConnectionStateSubject().onNext(MainActivity.ConnectionState.DEVICE_CHOOSED);
            }
        });


        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }





}
