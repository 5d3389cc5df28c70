// The start: Robolectric creates MainActivity as Android would, beside weather-glass stand-ins,
// on a phone with Bluetooth on whose user allowed location. The main looper runs for a while and
// each screen is printed as it shows, with its texts.
// mvn -q test -Dtest=Start [-Dreadings="*745.5 -3.6,*746.2 -3.1"] [-Ddevices=1]
package standin;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.quavaro.android.meteoglass.MainActivity;
import ru.quavaro.android.meteoglass.R;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private String shown = "";

    @Test
    public void start() {
        String[] readings = System.getProperty("readings", "*745.5 -3.6,*746.2 -3.1,*739.4 -2.5").split(",");
        int devices = Integer.getInteger("devices", 1);
        Host.setUp(true, true);
        for (int i = 1; i <= devices; i++) {
            new WeatherGlass("Quavaro MG" + i, String.format("C0:FF:EE:00:00:%02X", i), readings);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        for (Runnable step : new Runnable[] {controller::start, controller::resume, controller::visible}) {
            print(controller.get());
            step.run();
        }
        long millis = controller.get().getResources().getInteger(R.integer.scan_period) + 1000L * (readings.length + 3);
        for (long t = 0; t < millis; t += 100) {
            print(controller.get());
            Host.run(100);
        }
        print(controller.get());
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    private void print(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
        if (fragment == null || fragment.getView() == null) return;
        StringBuilder screen = new StringBuilder(fragment.getClass().getSimpleName());
        texts(fragment.getView(), screen);
        if (!screen.toString().equals(shown)) {
            shown = screen.toString();
            System.out.println("screen: " + shown);
        }
    }

    private static void texts(View view, StringBuilder screen) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
