/*
 * Shows the latest weather reading and rewrites it on each new one. onCreateView subscribes to
 * MainActivity's weather subject and writes pressure, temperature and pressure status into the new
 * view's text fields. onDestroyView disposes of that subscription. The settings button replaces
 * this screen with a SettingsFragment and passes true, which SettingsTest shows puts it on the
 * back stack, so going back recreates this view and subscribes again.
 */
package ru.quavaro.android.meteoglass;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Pressure, temperature and pressure status of the latest reading. The weather stream is a
 * BehaviorSubject, so the reading that opened this screen comes first, then each later one.
 */
public class WeatherFragment extends Fragment {

    /**
     * Set in each onCreateView and disposed in the matching onDestroyView, so exactly one
     * subscription is tied to each created view.
     */
    private Disposable weatherSubscription;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.weather, container, false);
        final TextView pressure = v.findViewById(R.id.weather_pressure);
        final TextView temperature = v.findViewById(R.id.weather_temperature);
        final TextView pressureStatus = v.findViewById(R.id.weather_pressurestatus);

        v.findViewById(R.id.weather_settingsbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).setFragmenttoroot(new SettingsFragment(), true);
            }
        });

        // observeOn moves every delivery onto the main thread, whatever thread calls onNext,
        // because the TextViews may only be changed there.
        weatherSubscription = ((MainActivity) getActivity()).getWeatherSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<WeatherData>() {
                    @Override
                    public void accept(WeatherData weather) {
                        // WeatherData already gives whole numbers, so a reading of *745.5 -3.6
                        // shows as 746 and -4 followed by the unit strings, for example "746 mm
                        // Hg" in the tests.
                        pressure.setText(weather.getPressure() + " " + getString(R.string.pressure_unit));
                        temperature.setText(weather.getTemp() + " " + getString(R.string.temperature_unit));
                        pressureStatus.setText(statusText(weather.getPressureStatus()));
                    }
                });
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing here, and not in onDestroy, stops the consumer from writing into the old views
        // while the fragment waits on the back stack without a view.
        weatherSubscription.dispose();
    }

    /**
     * Returns a string resource id. Any status other than LOW, MEDIUM or HI gets pressure_none.
     */
    private static int statusText(WeatherData.PressureStatusEnum status) {
        switch (status) {
            case LOW:
                return R.string.pressure_low;
            case MEDIUM:
                return R.string.pressure_medium;
            case HI:
                return R.string.pressure_hi;
            default:
                return R.string.pressure_none;
        }
    }
}
