// Stand-in for Crashlytics, which no registry here serves: a kit that Fabric.with takes, reporting nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Has none of the real class's static methods, such as logException or setUserIdentifier.
 */
public class Crashlytics extends Kit {
}
