/*
 * Chooses whether a quota task reports to WidgetConfigure or to the widget.
 */
package com.minomex.quota;

public enum QueryType {
    TYPE_ACTIVITY,
    TYPE_WIDGET
}
