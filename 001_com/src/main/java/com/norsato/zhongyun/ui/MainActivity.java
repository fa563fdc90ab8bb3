/*
 * Builds the app's root tab screen. It logs creation, stores the application's core component in
 * appComponent and inflates the main layout. It then registers five tabs, each keyed by its
 * activity's simple class name, and selects the tab index saved under TAB_INDEX_EXTRA, or index 2.
 * Destroying it logs the event and calls the application's quit().
 */
package com.norsato.zhongyun.ui;

import android.content.Intent;
import android.os.Bundle;

import com.norsato.ui.app.MyTabActivity;
import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.R;

public class MainActivity extends MyTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BuyApplication.lifeLogger.log(getClass().getName() + ":onCreate>"
                + savedInstanceState);
        super.onCreate(savedInstanceState);
        // appComponent is filled from the application before any tab is registered or selected.
        appComponent = ((BuyApplication) getApplication()).getCore();
        setContentView(R.layout.main);
        findTabViews();
        // Tabs are registered in this order: order, staple, search, station, more.
        addTab(R.id.tab_order, MyOrderActivity.class.getSimpleName(),
                MyOrderActivity.class);
        addTab(R.id.tab_staple, StapleActivity.class.getSimpleName(),
                StapleActivity.class);
        addTab(R.id.tab_ticket, SearchActivity.class.getSimpleName(),
                SearchActivity.class);
        addTab(R.id.tab_station, StationActivity.class.getSimpleName(),
                StationActivity.class);
        addTab(R.id.tab_more, MoreActivity.class.getSimpleName(),
                MoreActivity.class);
        // With no saved state, or with a saved bundle that lacks TAB_INDEX_EXTRA, index 2 is
        // selected.
        selectTab(savedInstanceState != null ? savedInstanceState.getInt(
                TAB_INDEX_EXTRA, 2) : 2);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        BuyApplication.lifeLogger.log(getClass().getName() +":onDestroy");
        ((BuyApplication) getApplication()).quit();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
