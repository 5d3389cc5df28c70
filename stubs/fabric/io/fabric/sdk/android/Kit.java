// Stand-in for Fabric's kit type, which no registry here serves: what Fabric.with takes.
package io.fabric.sdk.android;

/**
 * Not generic and declares no abstract methods, unlike Fabric's Kit<Result>.
 */
public abstract class Kit {
}
