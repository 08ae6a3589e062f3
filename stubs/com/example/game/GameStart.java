// Starts the stand-in game under Robolectric as a phone would, the overlay already allowed, and prints
// what the user then sees: each dialog's texts and buttons, each Toast, each started intent.
// Run: mvn -q test -Dtest=GameStart
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() {
        Phone.prepare(true);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("Dialog:");
            for (TextView view : Screen.texts(dialog)) {
                String text = view.getText().toString().replace("\n", "\n    ");
                System.out.println(view instanceof Button ? "  [" + text + "]" : "  " + text);
            }
        }
        for (Toast toast : shadowOf(activity.getApplication()).getShownToasts()) {
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("Started: " + intent);
        }
    }
}
