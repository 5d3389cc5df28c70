/*
 * Inflates the searching layout and returns it unchanged; the fragment keeps no state and sends no
 * events to the activity.
 */
package ru.quavaro.android.meteoglass;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SearchingFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.searching, container, false);
    }

}
