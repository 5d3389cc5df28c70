/*
 * Inflates the splash layout and returns it; the fragment has no state, no listeners and no
 * interaction with the activity.
 */
package ru.quavaro.android.meteoglass;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash, container, false);
    }

}
