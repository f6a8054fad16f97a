// Stands in for the app-builder framework's ConfigTags: the property, source and side panel names
// that its screens pass.
package com.hiddenbrains.lib.utils.common;

public class ConfigTags {
    public enum PROPERTY_TYPE {HIDDEN, VALUE}

    public enum SOURCE_TYPE {SESSION, RESPONSE}

    public enum SidePanelProperty {LEFT_PANEL_SHOW}
}
