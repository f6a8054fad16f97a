package com.torvalin.speakercleaner;

import android.os.Bundle;

import com.configureit.citapp.BaseFragment;
import com.configureit.screennavigation.CITCoreActivity;

/**
 * The launcher activity. It opens the home screen; every other layout gets the framework's plain
 * screen.
 */
public class MainActivity extends CITCoreActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showScreen("home", getFragmentFromLayout("home"), false);
        }
    }

    @Override
    public BaseFragment getFragmentFromLayout(String layout) {
        return layout.equals("home") ? new Home() : super.getFragmentFromLayout(layout);
    }
}
