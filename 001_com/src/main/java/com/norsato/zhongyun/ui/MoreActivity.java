/*
 * Shows the "more" tab: clickable rows for the account, notices, advice, service hotlines, the
 * version check and the about page. Login state decides whether the account row shows the nickname
 * or mobile with logout and change-password links, or a "登录" prompt with the login image. That
 * state is set in findTabViews and recomputed in each onResume. Dialogs are built in
 * onCreateDialog by id. UpdateCheckTask stores updateUrl before showing the update dialog, which
 * reads it. The hotline dialog flattens the user service's stations into "name : phone" strings
 * that HotlineAdapter lists and onItemClick dials.
 */
package com.norsato.zhongyun.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.myview.ListDialog;
import com.norsato.ui.myview.MessageDialog;
import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.KyStation;
import com.norsato.zhongyun.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MoreActivity extends MyTabActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,MyTabActivity.TabChild {

    /**
     * Ids passed to showDialog and matched in onCreateDialog. With managed dialogs, Activity calls
     * onCreateDialog only the first time an id is shown and reuses that dialog afterwards, so
     * content built there is fixed at first display.
     */
    static final int DIALOG_LOGOUT = 101;
    private static final int DIALOG_SERVICE = 103;
    private static final int DIALOG_UPDATE = 104;
    private static final int DIALOG_NOCHANGE = 105;

    private View loginLayout, noticeLayout, adviceLayout, serviceLayout,
            checkLayout, aboutLayout;

    TextView loginNameText, changePwdText, logoutText;
    ImageView loginImage;

    // 服务热线
    private List hotlines;
    private HotlineAdapter hotlineAdapter;
    private ListView hotlineList;
    private Dialog serviceDialog;
    // 更新地址
    private String updateUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
        findTabViews();
    }

    @Override
    protected final void findTabViews() {
        // The parent's header setup runs first, and only then are the header title and this tab's
        // rows set.
        super.findTabViews();
        setHeaderTitle("更多");

        loginLayout = findViewById(R.id.more_layout_login);
        loginLayout.setOnClickListener(this);
        noticeLayout = findViewById(R.id.more_layout_notice);
        noticeLayout.setOnClickListener(this);
        adviceLayout = findViewById(R.id.more_layout_advice);
        adviceLayout.setOnClickListener(this);
        serviceLayout = findViewById(R.id.more_layout_service);
        serviceLayout.setOnClickListener(this);
        checkLayout = findViewById(R.id.more_layout_check);
        checkLayout.setOnClickListener(this);
        aboutLayout = findViewById(R.id.more_layout_about);
        aboutLayout.setOnClickListener(this);
        loginNameText = (TextView) findViewById(R.id.more_txt_loginname);
        logoutText = (TextView) findViewById(R.id.more_cancel);
        logoutText.setOnClickListener(this);
        changePwdText = (TextView) findViewById(R.id.more_change_pwd);
        loginImage = (ImageView) findViewById(R.id.more_login_img);

        // Logged in shows the user's nickname, or the mobile number when the nickname is empty.
        // Logged out shows "登录" with the login image.
        if (isLoggedIn()) {
            hideViews(loginImage);
            showViews(loginNameText, logoutText, changePwdText);
            // An empty nickname falls back to the mobile number, so the label always shows some
            // identifier for a logged-in user.
            if (CacheUtils.isEmpty(userService.getUser().getNickname())) {
                loginNameText.setText("当前用户："
                        + userService.getUser().getMobile());
            } else {
                loginNameText.setText("当前用户："
                        + userService.getUser().getNickname());
            }

        } else {
            loginNameText.setText("登录");
            showViews(loginImage);

            hideViews(logoutText, changePwdText);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputed on every resume from getUser() directly. The logged-in views are shown first
        // and switched back when no one is logged in (no user, or the anonymous chief user).
        hideViews(loginImage);
        showViews(loginNameText, logoutText, changePwdText);
        User currentUser = userService.getUser();
        // A chief user is handled like no user at all and gets the "登录" state.
        if (currentUser != null && !currentUser.isChief()) {
            if (CacheUtils.isEmpty(currentUser.getNickname())) {
                loginNameText.setText("当前用户："
                        + currentUser.getMobile());
            } else {
                loginNameText.setText("当前用户："
                        + currentUser.getNickname());
            }
        } else {
            loginNameText.setText("登录");
            showViews(loginImage);
            hideViews(logoutText, changePwdText);
        }
    }

    @Override
    public final void onChildNewIntent(Intent intent) {
        // Forwards the tab host's intent to this activity's own onNewIntent, then logs the
        // dispatch.
        onNewIntent(intent);
        BuyApplication.logger.info("==>  dispatchNewIntent");
    }

    @Override
    public final void onChildActivityResult(int requestCode, int resultCode,
                                            Intent data) {
        // Same forwarding for results: the tab host's result goes to this activity's
        // onActivityResult.
        onActivityResult(requestCode, resultCode, data);
        BuyApplication.logger.info("==>  dispatchActivityResult");
    }

    @Override
    public final void onChildBackPressed() {
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (logoutText == v) {
            // Tapping logout does nothing unless someone is logged in.
            if (isLoggedIn()) {
                showDialog(DIALOG_LOGOUT);
            }

        } else if (loginLayout == v) {
            // The account row leads a logged-in user to SetKeySecActivity and anyone else to
            // LoginActivity.
            if (isLoggedIn()) {
                Intent intent = new Intent(this, SetKeySecActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }

        }

        else if (noticeLayout == v) {
            Intent intent = new Intent(this, NoticeActivity.class);
            startActivity(intent);

        } else if (adviceLayout == v) {
            Intent intent = new Intent(this, AdviceActivity.class);
            startActivity(intent);

        } else if (serviceLayout == v) {
            showDialog(DIALOG_SERVICE);

        } else if (checkLayout == v) {
            trackPage("CHECK_NEWVERSION");
            // The empty String array is only a placeholder, because doInBackground reads no
            // params.
            new UpdateCheckTask().execute(new String[0]);

        } else if (aboutLayout == v) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOGOUT) {
            MessageDialog builder = new MessageDialog(this);
            builder.setMessage("确认要退出登录吗？");
            builder.setPositiveText("退出");
            // Both listeners get this activity so they can act on it when the buttons are pressed.
            builder.setPositiveListener(new MoreConfirmListener(this));
            builder.setNegativeListener(new MoreDismissListener(this));
            return builder.build();
        }

        else if (id == DIALOG_SERVICE) {
            ListDialog builder = new ListDialog(this);
            serviceDialog = builder.createDialog("客服热线");
            hotlineList = builder.getListView();
            hotlineAdapter = new HotlineAdapter();
            hotlineList.setAdapter(hotlineAdapter);

            // Each station contributes one entry per telephone. A station "A" with numbers 1 and 2
            // gives "A : 1" and "A : 2"; a station with no telephones gives nothing.
            List stations = userService.getStations();
            hotlines = new ArrayList();
            for (Iterator iter = stations.iterator(); iter.hasNext();) {
                KyStation station = (KyStation) iter.next();
                for (Iterator lineIter = station.getTelephones().iterator(); lineIter
                        .hasNext();) {
                    String line = (String) lineIter.next();
                    String name = station.getName();
                    hotlines.add(name + " : " + line);
                }
            }
            hotlineAdapter.setHotlines(hotlines);

            hotlineList.setOnItemClickListener(this);
            return serviceDialog;
        }

        else if (id == DIALOG_UPDATE) {
            Uri uri = Uri.parse(updateUrl);
            String version = AppUtil.getQueryParam(uri, "version");
            String content = AppUtil.getQueryParam(uri, "content");
            String path = uri.getEncodedPath();

            String url = updateUrl;
            // When the URI has no path, the download link stays the full updateUrl.
            if (!CacheUtils.isEmpty(path)) {
                int len = path.length();
                int sep = url.indexOf(path);
                url = url.substring(0, sep + len) + "?version=" + version;
            }
            Uri downloadUri = Uri.parse(url);
            StringBuilder sb = new StringBuilder();
            // For version 2.1 and content "notes" the message is "v2.1\t更新日志：\nnotes". Each part
            // is skipped when its parameter is missing or empty.
            if (version != null && version.length() > 0)
                sb.append("v").append(version);
            if (content != null && content.length() > 0) {
                sb.append("\t更新日志：\n").append(content);
            }

            MessageDialog builder = new MessageDialog(this, "有新的版本，是否更新",
                    sb.toString());
            builder.setPositiveText("更新");
            builder.useSmallMessage();
            // Touching outside does not cancel it, so the user has to press a button.
            builder.setCanceledOnTouchOutside(false);
            builder.setPositiveListener(new MoreOpenUriListener(this, downloadUri));
            return builder.build();
        }

        else if (id == DIALOG_NOCHANGE) {
            MessageDialog builder = new MessageDialog(this, "温馨提示",
                    "当前使用的已是最新版本~");
            builder.setPositiveText("确定");
            // The up-to-date notice passes null as the negative listener; only the positive button
            // gets a listener.
            builder.setNegativeListener(null);
            builder.setPositiveListener(new MoreCancelListener(this));
            return builder.build();
        }

        return super.onCreateDialog(id);
    }

    public final void openUrl(Uri uri) {
        // Any Throwable is caught, including having no app to handle the VIEW intent, and becomes
        // a toast instead of a crash.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Throwable ex) {
            AppUtil.showToast(this, "更新下载链接异常", Toast.LENGTH_SHORT);
        }
    }

    // 退出登录后恢复未登录的界面
    static void onLogout(MoreActivity activity) {
        // The stored user is cleared through the service first; the views are switched after that.
        activity.userService.clearUser();
        activity.loginNameText.setText("登录");
        showViews(activity.loginImage);
        hideViews(activity.logoutText);
    }

    protected final class UpdateCheckTask extends LoadingTask {
        String updateUrl;

        public UpdateCheckTask() {
            super(MoreActivity.this, "检测中...");
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // The result is true exactly when fetchUpdateUrl returned a non-null value.
            updateUrl = userService.fetchUpdateUrl();
            if (updateUrl != null)
                return true;
            return false;
        }

        @Override
        protected final void onSuccess() {
            if (updateUrl.indexOf("http://") == 0) {
                MoreActivity.this.updateUrl = updateUrl;
                showDialog(DIALOG_UPDATE);

            } else {
                showDialog(DIALOG_NOCHANGE);
            }
        }

        @Override
        protected final void onFailure() {
            showToast("哎呀，亲，检测有点吃力，请稍后试试..");
        }
    }

    private final class HotlineAdapter extends BaseAdapter {
        /**
         * It starts as an empty list, so getCount is 0 until setHotlines. A null argument to
         * setHotlines keeps the current list.
         */
        List hotlines = Collections.emptyList();
        LayoutInflater inflater = getLayoutInflater();

        public final void setHotlines(List list) {
            if (list != null) {
                hotlines = list;
                notifyDataSetChanged();
            }
        }

        @Override
        public final int getCount() {
            return hotlines.size();
        }

        @Override
        public final Object getItem(int position) {
            return hotlines.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            String hotline = (String) hotlines.get(position);
            final HotlineViewHolder holder;
            // 查找Holder
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.timer_select_item, null);
                holder = new HotlineViewHolder();
                holder.contentText = (TextView) convertView
                        .findViewById(R.id.tv_content);
                convertView.setTag(holder);
            } else {
                holder = (HotlineViewHolder) convertView.getTag();
            }
            holder.contentText.setText(hotline);
            return convertView;
        }
    }

    private final class HotlineViewHolder {
        TextView contentText;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
        // The adapter identity check makes sure only clicks from the hotline list dial.
        if (parent.getAdapter() == hotlineAdapter) {
            String hotline = (String) hotlines.get(position);
            // The whole "name : phone" string is passed to dialPhone, then the service dialog is
            // dismissed.
            AppUtil.dialPhone(this, hotline);
            dismissDialog(DIALOG_SERVICE);
        }
    }
}
