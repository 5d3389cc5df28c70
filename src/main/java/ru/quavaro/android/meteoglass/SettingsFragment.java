/*
 * Builds the settings screen that mirrors the device's display mode, pressure-only switch and
 * name, and turns user choices into writes to the device and to saved preferences through
 * MainActivity. The view is filled from the activity's current settings, falling back to
 * preferences until a valid settings packet has arrived. It is refreshed whenever the activity's
 * settings subject emits a changed value. Every programmatic change of the switch is wrapped in
 * ignoreSwitchChange so that only real user toggles reach applyBaroSwitch, and the subscription
 * taken in onCreateView is disposed in onDestroyView.
 */
package ru.quavaro.android.meteoglass;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class SettingsFragment extends Fragment {

    MainActivity activity;
    RadioButton linearRadio;
    RadioButton dottedRadio;
    Switch baroSwitch;
    Toolbar toolbar;
    TextView deviceName;
    TextView forgetDeviceButton;
    Disposable settingsSubscription;
    /**
     * Guard flag read by the switch listener; it is true while code, not the user, is changing the
     * switch.
     */
    Boolean ignoreSwitchChange=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings, container, false);

        activity = (MainActivity) getActivity();
        dottedRadio = v.findViewById(R.id.radio_dotted_select);
        linearRadio = v.findViewById(R.id.radio_linear_select);
        baroSwitch = v.findViewById(R.id.baro_switch);

        toolbar = v.findViewById(R.id.settings_toolbar);
        deviceName = v.findViewById(R.id.settingsdevicename);
        forgetDeviceButton = v.findViewById(R.id.settings_forgetdevicebutton);

        // For an address such as "AA:BB:CC:DD:EE:FF", removing the colons leaves 12 characters and
        // indexes 9 to 11 give "EFF", so the label reads "MGEFF". The address needs at least 12
        // characters once the colons are gone.
        String sensorname = activity.getSelectedMacAddress().replace(":", "");
        sensorname = sensorname.substring(9, 12);
        deviceName.setText("MG" + sensorname);

        // Filled before any listener is attached, so this initial state sends nothing to the
        // device.
        updateSettingsView();

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        linearRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLinear();
            }
        });
        dottedRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDotted();
            }
        });

        forgetDeviceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext())
                        .setPositiveButton(getResources().getText(R.string.settings_confirm_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the stored preference and drops the GATT link and the
                                // selection before moving the flow back to BLUETOOTH_SEARCH, so
                                // the search screen starts with no remembered device.
                                activity.DeletePrefferedDevice();
                                activity.disconnectGatt();
                                activity.setSelectedDevice(null);
                                activity.getConnectionStateSubject().onNext(MainActivity.ConnectionState.BLUETOOTH_SEARCH);
                            }
                        }).setNegativeButton(getResources().getText(R.string.cancel_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }
        });

        baroSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!ignoreSwitchChange) {
                    Log.d("Settt", "baroswitch checked");
                    applyBaroSwitch(isChecked);
                }
            }
        });



        // distinctUntilChanged relies on SettingsData.equals, so a repeated identical packet
        // causes no refresh. Results are observed on the main thread because updateSettingsView
        // touches widgets.
        activity.getSettingsSubject()
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SettingsData>() {
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so that onDestroyView can stop the updates.
                        settingsSubscription = d;
                    }
                    @Override
                    public void onNext(SettingsData o) {
                        handleSettings(o);
                    }

                    // Refreshes from activity.getCurSettingsData() rather than from d, which is
                    // only logged.
                    public void handleSettings(SettingsData d) {
                        Log.d("Settt", "New " + d);
                        updateSettingsView();
                    }

                });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        settingsSubscription.dispose();
    }

    /**
     * Sends the LED-on command and records it only when the last known settings report power off,
     * so repeated choices do not resend it.
     */
    private void turnOnLed() {
        if (!activity.getCurSettingsData().getPower()){
            activity.writeValue(getResources().getString(R.string.device_turn_led_turn_on));
            activity.setLedStatus(true);
        }
    }

    private void selectDotted() {

        // Without the flag, unchecking a checked switch would fire applyBaroSwitch(false), which
        // saves the preference again and calls selectLinear or selectDotted a second time.
        ignoreSwitchChange = true;
        baroSwitch.setChecked(false);
        ignoreSwitchChange = false;

        dottedRadio.setChecked(true);
        activity.SavePrefValue(getResources().getString(R.string.settings_param_dotted_linear),"dotted");
        Log.d("Settt","Write: dotted");
        activity.writeValue(getResources().getString(R.string.device_dotted_mode));

        turnOnLed();
    }

    private void selectLinear() {

        ignoreSwitchChange = true;
        baroSwitch.setChecked(false);
        ignoreSwitchChange = false;

        linearRadio.setChecked(true);
        activity.SavePrefValue(getResources().getString(R.string.settings_param_dotted_linear),"linear");
        Log.d("Settt","Write: linear");
        activity.writeValue(getResources().getString(R.string.device_linear_mode));

        turnOnLed();
    }

    /**
     * Saves the new switch state and makes sure the LED is on. It then either sends the
     * pressure-only command or restores the display mode the device last reported: mode 1 selects
     * linear, mode 2 dotted, and any other mode sends no mode command.
     */
    private void applyBaroSwitch(Boolean on) {

        activity.SavePrefValue(getResources().getString(R.string.settings_param_baro_switch), on);
        turnOnLed();
        if (on) {
            Log.d("Settt","Write: baroonly");
            activity.writeValue(getResources().getString(R.string.device_baro_only_mode));
        }
        else {
            if (activity.getCurSettingsData().getMode() == 1) selectLinear();
            if (activity.getCurSettingsData().getMode() == 2) selectDotted();

        }

    }



    /**
     * Runs with ignoreSwitchChange held true throughout, so these setChecked calls never write
     * back to the device. The isChecked checks skip calls that would change nothing.
     */
    private void updateSettingsView() {

        ignoreSwitchChange = true;

        SettingsData sdata = activity.getCurSettingsData();
        if (getActivity()!=null) {

            // With no valid packet yet, the saved preferences decide, and the baro preference can
            // only turn the switch on, never off.
            if (!sdata.getValid()) {
                if (activity.GetPrefValue(getResources().getString(R.string.settings_param_dotted_linear), getResources().getString(R.string.settings_dotted_linear_default_value)).equals("linear")) {
                    if (!linearRadio.isChecked()) linearRadio.setChecked(true);
                } else if (!dottedRadio.isChecked()) dottedRadio.setChecked(true);

                 if (activity.GetPrefValue(getResources().getString(R.string.settings_param_baro_switch))) {
                     if (!baroSwitch.isChecked()) baroSwitch.setChecked(true);
                 }

            } else {
                // Mode 1 shows linear, and every other mode value, for example 2 or 0, shows
                // dotted.
                if (sdata.getMode() == 1) {
                    if (!linearRadio.isChecked()) linearRadio.setChecked(true);
                } else {
                    if (!dottedRadio.isChecked()) dottedRadio.setChecked(true);
                }

                if (sdata.getPressureonly() == 1) {
                    Log.d("SWBARO-STATE1", String.valueOf(baroSwitch.isChecked()));
                    if (!baroSwitch.isChecked() ) {
                        baroSwitch.setChecked(true);
                    }
                } else {
                    Log.d("SWBARO-STATE2", String.valueOf(baroSwitch.isChecked()));
                    Log.d("SWBARO", "turn off");
                    if (baroSwitch.isChecked() ) {
                        baroSwitch.setChecked(false);
                    }
                }
            }

        }

        ignoreSwitchChange = false;
    }

}
