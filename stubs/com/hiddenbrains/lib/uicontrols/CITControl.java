// Stands in for the app-builder framework's CITControl: a control of a screen, wrapping its view.
package com.hiddenbrains.lib.uicontrols;

public class CITControl {
    private final Object control;

    public CITControl(Object control) {
        this.control = control;
    }

    public Object getControlAsObject() {
        return control;
    }
}
