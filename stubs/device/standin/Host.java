// The host's part that Android plays on a phone, done on Robolectric: Bluetooth on or off, the
// user's answer to the location request, and time passing on the main looper. Robolectric runs
// the app on one looper, so the app's io work is run there too, each step in order.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

public final class Host {
    private Host() {
    }

    public static void setUp(boolean bluetoothOn, boolean locationGranted) {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> AndroidSchedulers.mainThread());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        if (locationGranted) grantLocation();
    }

    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void tearDown() {
        RxJavaPlugins.reset();
    }
}
