// Stand-in for Fabric (no registry serves it): with() starts each kit once, in the order given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static Fabric singleton;
    private final List<Kit> kits = new ArrayList<>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        for (Kit kit : kits) {
            boolean started = false;
            for (Kit running : singleton.kits) {
                started |= running.getClass() == kit.getClass();
            }
            if (!started) {
                singleton.kits.add(kit);
                kit.onStart(context.getApplicationContext());
            }
        }
        return singleton;
    }
}
