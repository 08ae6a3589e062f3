// Stand-in for the game that loads this code: on a device its launcher activity makes these two calls.
package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.android.support.CustomVideoDialog;
import com.android.support.KotlinMain;

public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KotlinMain.Start(this);
        CustomVideoDialog.ShowHelp(this);
    }
}
