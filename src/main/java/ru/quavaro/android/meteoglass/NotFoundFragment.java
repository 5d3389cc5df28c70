/*
 * Screen with a single retry button that restarts the connection flow by pushing IDLE into
 * MainActivity's connection-state subject. The fragment keeps no state of its own.
 */
package ru.quavaro.android.meteoglass;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Shown when the search found no device or could not run. Its retry goes back through IDLE on the
 * activity's connection-state stream, as NoBluetoothFragment's button does.
 */
public class NotFoundFragment extends Fragment {

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notfound, container, false);
        Button button = v.findViewById(R.id.notfound_retry);
        // The host activity is looked up and cast on each click rather than kept, so this fragment
        // works only inside MainActivity.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).getConnectionStateSubject().onNext(MainActivity.ConnectionState.IDLE);
            }
        });
        return v;
    }
}
