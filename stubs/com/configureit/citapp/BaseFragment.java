// Stands in for the app-builder framework's BaseFragment: a screen of the app, with the calls its
// generated code makes on its controls, alerts, session values and navigation.
package com.configureit.citapp;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.configureit.screennavigation.CITCoreActivity;
import com.hiddenbrains.lib.uicontrols.CITControl;
import com.hiddenbrains.lib.utils.common.ConfigTags;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseFragment extends Fragment {
    public static final String LAYOUT = "layout";
    private final HashMap<String, String> response = new HashMap<>();
    private ArrayList<Object> inputParams;
    private View v;
    private View loadedView;

    public View getV() {
        return v;
    }

    public void setV(View v) {
        this.v = v;
    }

    /**
     * A screen for a layout with no class of its own inflates that layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String layout = getArguments() == null ? null : getArguments().getString(LAYOUT);
        if (layout != null) {
            v = inflater.inflate(getResources().getIdentifier(layout, "layout", getActivity().getPackageName()), container, false);
        }
        return v;
    }

    /**
     * A view is loaded once, also when a screen attaches its kept view again: its buttons are
     * wired to onClickEvent, onScreenLoad runs, and then each control with a load event gets onLoad.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view == loadedView) {
            return;
        }
        loadedView = view;
        ArrayList<View> controls = new ArrayList<>();
        collect(view, controls);
        for (View control : controls) {
            if (control instanceof Button) {
                control.setOnClickListener(c -> onClickEvent(new CITControl(c), c.getId(), c, new ArrayList<>()));
            }
        }
        onScreenLoad();
        for (View control : controls) {
            String name = control.getId() == View.NO_ID ? null : getResources().getResourceEntryName(control.getId());
            if (name != null && isControlLoadEventConfigured(name)) {
                onLoad(name, control.getId(), new ArrayList<>());
            }
        }
    }

    private void collect(View view, ArrayList<View> controls) {
        controls.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), controls);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        onViewWillAppear();
    }

    @Override
    public void onResume() {
        super.onResume();
        onViewDidAppear();
    }

    @Override
    public void onPause() {
        super.onPause();
        onViewWillDisAppear();
    }

    public void onScreenLoad() {
    }

    public void onViewWillAppear() {
    }

    public void onViewDidAppear() {
    }

    public void onViewWillDisAppear() {
    }

    public boolean isControlLoadEventConfigured(String containerName) {
        return false;
    }

    public void onLoad(String controlName, int containerId, ArrayList<Object> params) {
    }

    public void onClickEvent(CITControl citControl, int containerId, View view, ArrayList<Object> params) {
    }

    public void alertButtonClicked(CITControl citControl, String name, String tag, int containerId, ArrayList<Object> params) {
    }

    /**
     * Returning false leaves the key to the default back, which returns to the previous screen.
     */
    public boolean onDeviceBack() {
        return false;
    }

    /**
     * Goes back one screen. The first screen has none under it, so it asks before the app closes:
     * the alert is named after the screen's root control, and button 1 closes.
     */
    public void onBack(String layout, boolean animated, boolean confirmExit) {
        if (!getFragmentManager().popBackStackImmediate()) {
            showAlert(v.getId(), "", "Close " + getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()) + "?",
                    getString(android.R.string.cancel) + "," + getString(android.R.string.ok));
        }
    }

    public CITCoreActivity getCitCoreActivity() {
        return (CITCoreActivity) getActivity();
    }

    public CITControl findControlByID(String name) {
        return new CITControl(v.findViewById(getResources().getIdentifier(name, "id", getActivity().getPackageName())));
    }

    /**
     * HIDDEN "1" hides the control and "0" shows it. VALUE sets a label's or button's text, or
     * an image control's drawable by its name.
     */
    public void changeObjectProperty(int id, ConfigTags.PROPERTY_TYPE type, String value) {
        View view = v.findViewById(id);
        if (type == ConfigTags.PROPERTY_TYPE.HIDDEN) {
            view.setVisibility("1".equals(value) ? View.GONE : View.VISIBLE);
        } else if (view instanceof TextView) {
            ((TextView) view).setText(value);
        } else {
            ((ImageView) view).setImageResource(getResources().getIdentifier(value, "drawable", getActivity().getPackageName()));
        }
    }

    public ArrayList<Object> getInputParams() {
        return inputParams;
    }

    public void setInputParams(ArrayList<Object> inputParams) {
        this.inputParams = inputParams;
    }

    /**
     * RESPONSE holds what the last answered alert gave: its selectedButtonIndex.
     */
    public String getStringValueFromType(ConfigTags.SOURCE_TYPE type, String key) {
        if (type == ConfigTags.SOURCE_TYPE.SESSION) {
            return getCitCoreActivity().getSessionValue(key);
        }
        return response.getOrDefault(key, "");
    }

    public void removeSession(String key) {
        getCitCoreActivity().removeSessionValue(key);
    }

    /**
     * One dialog button for each comma-separated name, numbered from 0 in that order: 0 takes the
     * negative slot, 1 the positive and 2 the neutral.
     */
    public void showAlert(int id, String title, String message, String buttons) {
        String name = getResources().getResourceEntryName(id);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).create();
        int[] slots = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL};
        String[] names = buttons.split(",");
        for (int i = 0; i < names.length; i++) {
            String index = String.valueOf(i);
            dialog.setButton(slots[i], names[i], (d, which) -> {
                response.put("selectedButtonIndex", index);
                alertButtonClicked(findControlByID(name), name, "", id, getInputParams());
            });
        }
        dialog.show();
    }

    public void openShareActivity(int id, String text, String url, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text + url).putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(intent, null));
    }

    public void openURL(String url, String target) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void hideSoftKeyboard(View view) {
        ((InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Moves the named control from the first frame to the second over the duration in seconds.
     * A frame is "x,y,width,height" in dp; the control takes the second frame's size.
     */
    public void onAddAnimation(int id, String duration, String target, String property, String fromFrame, String toFrame,
                               String delay, String anchor, String repeat, ArrayList<Object> params) {
        View view = (View) findControlByID(target).getControlAsObject();
        float[] from = frame(fromFrame), to = frame(toFrame);
        view.getLayoutParams().width = (int) to[2];
        view.getLayoutParams().height = (int) to[3];
        view.requestLayout();
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat("x", from[0], to[0]), PropertyValuesHolder.ofFloat("y", from[1], to[1]));
        animator.setDuration((long) (Float.parseFloat(duration) * 1000));
        animator.start();
    }

    private float[] frame(String frame) {
        String[] parts = frame.split(",");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Float.parseFloat(parts[i]) * getResources().getDisplayMetrics().density;
        }
        return values;
    }

    public void redirect(String layout, BaseFragment fragment, String type, boolean animated, boolean a, boolean b, boolean c) {
        getCitCoreActivity().showScreen(layout, fragment, "push".equals(type));
    }

    public void changeSidePanelProperties(ConfigTags.SidePanelProperty property, String layout, boolean animated) {
        getCitCoreActivity().showLeftPanel(layout);
    }
}
