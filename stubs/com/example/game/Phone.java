// Stand-in for the phone's part under Robolectric: whether the user has allowed the overlay, and the
// app's signing certificate, a stand-in whose MD5 matches neither value that KotlinMain checks for.
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

public final class Phone {
    private Phone() {
    }

    public static void prepare(boolean overlayAllowed) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(overlayAllowed);
        // the bytes of "stand-in certificate"
        Signature standIn = new Signature("7374616e642d696e206365727469666963617465");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {standIn};
    }
}
