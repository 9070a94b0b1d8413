// Stand-in for Fabric's Kit (io.fabric.sdk.android).
package io.fabric.sdk.android;

/**
 * A feature started through Fabric.with.
 */
public abstract class Kit {
}
