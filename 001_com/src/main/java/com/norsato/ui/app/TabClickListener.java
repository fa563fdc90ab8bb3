/*
 * One listener for the tab buttons that passes each button's tag on to MyTabActivity.
 */
package com.norsato.ui.app;

import android.view.View;

/**
 * A tab button's tag is its tab name, so a click selects that tab in the host.
 */
final class TabClickListener implements View.OnClickListener {
    final MyTabActivity host;

    TabClickListener(MyTabActivity host) {
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        // A tag that is not a String throws ClassCastException; a null tag is passed on as null.
        host.selectTabByTag((String) v.getTag());
    }
}
