/*
 * Shows the screen for a missing or disabled Bluetooth adapter and reports user actions to
 * MainActivity by pushing ConnectionState values into its connection state subject. When the
 * device has no adapter at all, the caption is replaced with a no-device message. When an adapter
 * exists but is off, the system enable dialog is launched as soon as the view is built, and its
 * answer comes back through onActivityResult.
 */
package ru.quavaro.android.meteoglass;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class NoBluetoothFragment extends Fragment  {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bluetooth_connect, container, false);
        Button button = v.findViewById(R.id.bluetooth_reenable);
        // The retry button sends IDLE, so the activity re-evaluates the connection flow from the
        // start.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).getConnectionStateSubject().onNext(MainActivity.ConnectionState.IDLE);
            }
        });

        if (((MainActivity) getActivity()).getBluetoothAdapter() == null)
            ((TextView) v.findViewById(R.id.turnonbluetoothcaption)).setText(R.string.nobluetoothdevicetext);
        else
        if (!((MainActivity) getActivity()).getBluetoothAdapter().isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declining the enable request returns the state to IDLE. Accepting changes nothing here.
        if (resultCode==Activity.RESULT_CANCELED) {
            ((MainActivity) getActivity()).getConnectionStateSubject().onNext(MainActivity.ConnectionState.IDLE);
        }
    }
}
