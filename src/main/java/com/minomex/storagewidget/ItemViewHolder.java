/*
 * Holds one list row's checkbox and button together.
 */
package com.minomex.storagewidget;

import android.widget.Button;
import android.widget.CheckBox;

class ItemViewHolder
{
    CheckBox checkBox;
    Button button;
}
