// Stands in for the app-builder framework's CITCoreActivity: the activity that holds the screens,
// a left side panel over them and the session values.
package com.configureit.screennavigation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.configureit.citapp.BaseFragment;

import java.util.HashMap;

public class CITCoreActivity extends Activity {
    private static final int SCREEN_CONTAINER = android.R.id.primary;
    private static final int PANEL_CONTAINER = android.R.id.widget_frame;
    private final HashMap<String, String> session = new HashMap<>();
    private FrameLayout panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(this);
        FrameLayout screens = new FrameLayout(this);
        screens.setId(SCREEN_CONTAINER);
        panel = new FrameLayout(this);
        panel.setId(PANEL_CONTAINER);
        panel.setBackgroundColor(Color.WHITE);
        panel.setElevation(16 * density);
        panel.setVisibility(View.GONE);
        root.addView(screens);
        root.addView(panel, new FrameLayout.LayoutParams((int) (280 * density), FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    /**
     * A layout with no screen class of its own gets the plain screen that inflates it.
     */
    public BaseFragment getFragmentFromLayout(String layout) {
        BaseFragment fragment = new BaseFragment();
        Bundle arguments = new Bundle();
        arguments.putString(BaseFragment.LAYOUT, layout);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A pushed screen goes over the current one, which is hidden but keeps its view, and on the
     * back stack, so the back key shows the one under it again. Otherwise the screen replaces the
     * current one.
     */
    public void showScreen(String layout, BaseFragment fragment, boolean push) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment current = getFragmentManager().findFragmentById(SCREEN_CONTAINER);
        if (push && current != null) {
            transaction.hide(current).add(SCREEN_CONTAINER, fragment, layout).addToBackStack(layout);
        } else {
            transaction.replace(SCREEN_CONTAINER, fragment, layout);
        }
        transaction.commit();
    }

    public void showLeftPanel(String layout) {
        getFragmentManager().beginTransaction().replace(PANEL_CONTAINER, getFragmentFromLayout(layout), layout).commit();
        panel.setVisibility(View.VISIBLE);
    }

    /**
     * An open side panel closes first; then the current screen may handle the key, and otherwise
     * the previous screen comes back, or the activity closes on the first screen.
     */
    @Override
    public void onBackPressed() {
        BaseFragment screen = (BaseFragment) getFragmentManager().findFragmentById(SCREEN_CONTAINER);
        if (panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.GONE);
        } else if ((screen == null || !screen.onDeviceBack()) && !getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    /**
     * A value saved with keep set stays across app starts; otherwise it lasts while this activity
     * does.
     */
    public static void saveSessionValue(CITCoreActivity activity, String key, String value, boolean keep) {
        activity.session.put(key, value);
        if (keep) {
            activity.preferences().edit().putString(key, value).apply();
        }
    }

    public String getSessionValue(String key) {
        String value = session.get(key);
        return value != null ? value : preferences().getString(key, "");
    }

    public void removeSessionValue(String key) {
        session.remove(key);
        preferences().edit().remove(key).apply();
    }

    private SharedPreferences preferences() {
        return getSharedPreferences("session", MODE_PRIVATE);
    }
}
