/*
 * Stand-in for Fabric, the crash-reporting service's start-up, which no registry here serves. It
 * only remembers the kits it was given; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric singleton;

    private final List<Object> kits;

    private Fabric(Object[] kits) {
        this.kits = Arrays.asList(kits);
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            // Kits are only kept, never started, unlike Fabric.
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
