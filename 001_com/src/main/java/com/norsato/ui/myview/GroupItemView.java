/*
 * A LinearLayout subclass that adds no behaviour of its own.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GroupItemView extends LinearLayout {
	public GroupItemView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
}
