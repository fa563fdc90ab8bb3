/*
 * A final PopupWindow subclass that adds no fields or methods of its own.
 */
package com.norsato.ui.myview;

import android.widget.PopupWindow;

public final class CustomPopupWindow extends PopupWindow {
}
