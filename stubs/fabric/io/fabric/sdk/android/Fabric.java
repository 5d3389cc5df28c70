// Stand-in for Fabric, which no registry here serves: with() only keeps the context that the app
// set it up with; it sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Context setUpContext;

    /**
     * Returns nothing, unlike Fabric's with, which returns the Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
        setUpContext = context;
    }

    public static Context getSetUpContext() {
        return setUpContext;
    }
}
