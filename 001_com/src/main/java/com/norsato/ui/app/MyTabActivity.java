/*
 * An ActivityGroup base that hosts child activities as tabs. Subclasses call findTabViews, then
 * addTab for each tab-bar view in bar order, then selectTab or selectTabByTag, which start the
 * child through the LocalActivityManager and show its decor view in tabContent. Back presses, new
 * intents and activity results go to the current child, which must implement TabChild. The class
 * loads the user in onCreate, records page enter and leave events, and applies transitions queued
 * in PageTransition on pause.
 */
package com.norsato.ui.app;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import logging.core.LifeLog;
import logging.core.LogFactory;
import com.norsato.stat.StatLogger;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.myview.LoadingDialogFactory;
import com.norsato.zhongyun.AppCore;
import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.system.SystemManager;
import com.norsato.zhongyun.user.User;

import java.util.ArrayList;
import java.util.Date;

public class MyTabActivity extends ActivityGroup {
    public static final LifeLog lifeLog = LogFactory.getLog("app_life");
    /**
     * Extra keys are prefixed with the class name; onSaveInstanceState writes the tab index and
     * onNewIntent reads the tab name.
     */
    public static final String TAB_INDEX_EXTRA = MyTabActivity.class.getName() + ".tab_index";
    public static final String TAB_NAME_EXTRA = MyTabActivity.class.getName() + ".tab_name";
    public static final String SUB_INTENT_EXTRA = MyTabActivity.class.getName() + ".sub_intent";
    protected final int firstRequestCode = 1000;
    protected final int secondRequestCode = 2000;
    protected final int LOADING = R.string.loading;
    protected final int LOADING_FAIL = R.string.loading_fail;
    protected final int LOADING_FAIL_RELOADABLE = R.string.loading_fail_reloadable;
    protected final int LOADING_NODATA = R.string.loading_nodata;
    protected final int LOADING_NODATA_RELOADABLE = R.string.loading_nodata_reloadable;
    protected boolean reloadable;
    protected SharedPreferences prefs;
    protected View rightHeadView;
    protected String defaultLoadingText;
    protected User user;
    /**
     * Tabs are indexed in addTab order, and that index is also the child position in tabBar, so
     * tabs must be added in the same order as the bar's child views.
     */
    protected ArrayList<TabInfo> tabs;
    /**
     * -1 means no tab has been selected yet.
     */
    protected int currentTab;
    protected ViewGroup tabContent, tabBar;
    protected ImageButton backButton;
    protected Date createdAt;
    protected AppCore appComponent;
    public SystemManager userService;
    protected TextView titleView;
    private BitmapCache imageCache;
    private String titleText;
    private ImageView loadingView;
    private boolean destroyed;
    private View.OnClickListener tabClickListener;

    protected final Bitmap getImage(Object key) {
        return imageCache.get(key);
    }

    protected final void putImage(Object key, Bitmap bitmap) {
        imageCache.put(key, bitmap);
    }

    public MyTabActivity() {
        imageCache = BitmapCache.getInstance();
        createdAt = new Date();
        titleText = "";
        reloadable = true;
        tabs = new ArrayList();
        currentTab = -1;
        destroyed = false;
        tabClickListener = new TabClickListener(this);
    }

    /**
     * The current activity is registered before super.onCreate runs. The user read here may be
     * null, and the stat calls below allow for that.
     */
    protected void onCreate(Bundle savedInstanceState) {
        BuyApplication application = (BuyApplication) getApplication();
        BuyApplication.setCurrentActivity(this);
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("share_value", MODE_PRIVATE);
        appComponent = application.getCore();
        userService = (SystemManager) appComponent.getComponent(SystemManager.class);
        user = userService.getUser();
        User.initUser(user, appComponent, userService);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public final boolean isOffline() {
        return !NetworkUtils.isNetworkAvailable(this);
    }

    protected void findTabViews() {
        tabContent = (ViewGroup) findViewById(R.id.tabContent);
        tabBar = (ViewGroup) findViewById(R.id.tabs);
    }

    /**
     * findTabViews must run first, and id must name a view in tabBar, or tabView is null. The name
     * becomes both the view tag and the LocalActivityManager id.
     */
    protected final void addTab(int id, String name, Class<?> subClass) {
        View tabView = tabBar.findViewById(id);
        tabView.setTag(name);
        tabView.setOnClickListener(tabClickListener);
        Intent intent = new Intent(this, subClass);
        TabInfo info = new TabInfo(name, intent);
        tabs.add(info);
    }

    /**
     * Returns after the first tab whose tag matches. No match, including a null tag, ends in
     * IllegalArgumentException.
     */
    public final void selectTabByTag(String tag) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).tag.equals(tag)) {
                selectTab(i);
                return;
            }
        }
        throw new IllegalArgumentException("illegal tag:" + tag);
    }

    /**
     * An index outside tabs throws from get; the null check covers only a null entry.
     */
    protected final void selectTab(int child) {
        TabInfo info = tabs.get(child);
        if (info == null) {
            return;
        }
        // The host's extras are merged into the child intent on every selection, so keys passed to
        // the host reach the child.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            info.intent.putExtras(bundle);
        }
        // Every content child is hidden first, so only the selected tab's view stays visible.
        int childCount = tabContent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            tabContent.getChildAt(i).setVisibility(View.GONE);
        }
        Window window = getLocalActivityManager().startActivity(info.tag, info.intent);
        View decorView = window.getDecorView();
        // A decor view without a parent is attached once. One that already has a parent was
        // attached by an earlier selection and is only shown again.
        if (decorView.getParent() == null) {
            tabContent.addView(decorView);
            // The tab's children get focus before the decor view.
            decorView.setFocusableInTouchMode(true);
            ((ViewGroup) decorView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        } else {
            decorView.setVisibility(View.VISIBLE);
        }
        // The previous bar item is cleared before the new one is marked, so only one bar item is
        // selected at a time.
        if (-1 != currentTab) {
            tabBar.getChildAt(currentTab).setSelected(false);
        }
        currentTab = child;
        tabBar.getChildAt(currentTab).setSelected(true);
    }

    /**
     * Without TAB_NAME_EXTRA the lookup throws. After the switch, the intent is passed to the new
     * child.
     */
    protected void onNewIntent(Intent intent) {
        selectTabByTag(intent.getStringExtra(TAB_NAME_EXTRA));
        ((TabChild) getCurrentActivity()).onChildNewIntent(intent);
    }

    protected void onSaveInstanceState(Bundle outState) {
        // The index is saved only once a tab has been selected.
        if (currentTab >= 0) {
            outState.putInt(TAB_INDEX_EXTRA, currentTab);
        }
        super.onSaveInstanceState(outState);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach only the child shown now and are dropped when no child is running.
        TabChild tabChild = (TabChild) getLocalActivityManager().getCurrentActivity();
        if (tabChild != null) {
            tabChild.onChildActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    protected void onResume() {
        BuyApplication.setCurrentActivity(this);
        // The user id is null when no user is loaded.
        StatLogger.logEnter(this,
                user != null ? user.getKey().getId() : null,
                appComponent.getPopularizeChannel());
        super.onResume();
    }

    protected void onPause() {
        // A transition queued by startActivity or onBackPressed is applied only when both
        // animations are set, then cleared so it is used once.
        if (PageTransition.enterAnim != 0 && PageTransition.exitAnim != 0) {
            super.overridePendingTransition(PageTransition.enterAnim,
                    PageTransition.exitAnim);
            PageTransition.clear();
        }
        StatLogger.logLeave(this,
                user != null ? user.getKey().getId() : null,
                appComponent.getPopularizeChannel());
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Needs a layout holding iv_loading, tvHeaderTitle and btnBackOff; the back button is hidden
     * on every call.
     */
    protected final void setHeaderTitle(String title) {
        if (rightHeadView != null) {
            showViews(rightHeadView);
        }
        titleText = CacheUtils.toString(title);
        loadingView = (ImageView) findViewById(R.id.iv_loading);
        titleView = (TextView) findViewById(R.id.tvHeaderTitle);
        titleView.setText(titleText);
        backButton = (ImageButton) findViewById(R.id.btnBackOff);
        backButton.setVisibility(View.GONE);
    }

    public final void showToast(String content) {
        AppUtil.showToast(this, content, Toast.LENGTH_SHORT);
    }

    /**
     * True once the activity is finishing or onDestroy has run, so callbacks can skip work on a
     * closed screen.
     */
    public final boolean isDestroyed() {
        return isFinishing() || destroyed;
    }

    private static void setForwardTransition() {
        PageTransition.setAnimations(R.anim.push_right_in, R.anim.push_left_out);
    }

    /**
     * Refreshes the cached user first, and counts as logged in only when a user exists and isChief
     * is false.
     */
    protected final boolean isLoggedIn() {
        user = userService.getUser();
        return user != null && !user.isChief();
    }

    public static void hideViews(View... views) {
        for (int i = 0; i < views.length; i++) {
            (views[i]).setVisibility(View.GONE);
        }
    }

    public static void showViews(View... views) {
        for (int i = 0; i < views.length; i++) {
            views[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * A running child handles back itself. With no child, the reverse transition is queued for
     * onPause and the group finishes.
     */
    public void onBackPressed() {
        TabChild tabChild = (TabChild) getCurrentActivity();
        if (tabChild != null) {
            tabChild.onChildBackPressed();
        } else {
            PageTransition.setAnimations(R.anim.push_left_in, R.anim.push_right_out);
            finish();
        }
    }

    public void startActivity(Intent intent) {
        // Queues the forward transition that onPause applies when this screen pauses.
        MyTabActivity.setForwardTransition();
        super.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        MyTabActivity.setForwardTransition();
        super.startActivityForResult(intent, requestCode);
    }

    protected final void refreshUser() {
        user = userService.getUser();
    }

    public final void trackPage(String name) {
        StatLogger.logEvent(this,
                name,
                user != null ? user.getKey().getId() : null,
                appComponent.getPopularizeChannel());
    }

    /**
     * doInBackground must return a Boolean, because onPostExecute casts and unboxes the result.
     * The success and failure callbacks run only while the task is not cancelled and the activity
     * is alive.
     */
    public abstract class LoadingTask extends AsyncTask {
        protected Dialog progressDialog;
        private boolean autoDismiss = true;

        @Override
        protected void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if ((!isCancelled()) && (!isFinishing()) && (!isDestroyed())) {
                if (result.booleanValue()) {
                    onSuccess();
                } else {
                    onFailure();
                }
            }
            // The dialog is dismissed and released after either outcome.
            if (autoDismiss) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        public LoadingTask(Activity activity, String msg) {
            // A null msg falls back to defaultLoadingText.
            progressDialog = LoadingDialogFactory.createLoadingDialog(activity, (msg == null ? MyTabActivity.this.defaultLoadingText : msg), true, false);
            // The dialog is built here but shown only in onPreExecute, and its cancel listener
            // holds this task.
            progressDialog.setOnCancelListener(new CancelListener(this));
            progressDialog.setOwnerActivity(activity);
        }

        @Override
        protected void onPreExecute() {
            if (autoDismiss) progressDialog.show();
        }

        protected void onSuccess() {

        }

        protected void onFailure() {

        }

        protected void onCancel() {

        }

    }

    public interface TabChild {
        void onChildActivityResult(int requestCode, int resultCode, Intent data);

        void onChildNewIntent(Intent intent);

        void onChildBackPressed();
    }

    final class TabInfo {
        /**
         * The tag doubles as the LocalActivityManager id, so each tag names one child window.
         */
        final String tag;
        final Intent intent;

        public TabInfo(String tag, Intent intent) {
            this.tag = tag;
            this.intent = intent;
        }
    }
}
