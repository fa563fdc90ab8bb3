/*
 * Displays the list of replies to one feedback item. onCreate reads the feedback id from the
 * intent, attaches an empty ReplyAdapter to the list view and starts LoadRepliesTask. That task
 * fetches the replies from MessageStore on a background thread. If the result is not null, the
 * task gives the list to the adapter and shows the list view; if it is null, the task shows the
 * no-reply text instead. Pressing back returns RESULT_OK to the caller.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.ui.app.AppUtil;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.message.MessageStore;
import com.norsato.zhongyun.message.Reply;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the replies to the feedback whose id arrives in the "extra_value" intent extra, loaded once
 * in onCreate.
 */
public class FeedbackReplyActivity extends FragmentBaseActivity {

    private ListView replyListView;
    /**
     * Holds the last list that loaded successfully; it stays null until LoadRepliesTask succeeds.
     */
    private List replies;
    private TextView noReplyView;
    private MessageStore messageStore;
    private String feedbackId;
    private ReplyAdapter replyAdapter;

    final class LoadRepliesTask extends FragmentBaseActivity.BaseTask {
        private List result;

        public LoadRepliesTask(Activity activity) {
            super(activity, "加载中...", true, true);
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // Reads the activity's feedbackId field; the value passed to execute() is not used here.
            this.result = FeedbackReplyActivity.this.messageStore.listReplies(feedbackId);
            // Only a null result counts as failure. An empty list counts as success and shows an
            // empty list view, not noReplyView.
            if (this.result != null)
                return Boolean.valueOf(true);
            else
                return Boolean.valueOf(false);
        }

        @Override
        protected final void onSuccess() {
            // This value is never null here, because onSuccess runs only when doInBackground
            // returned true, so the adapter never receives a null list.
            FeedbackReplyActivity.this.replies = this.result;
            replyAdapter.setReplies(replies);
            showViews(replyListView);
            hideViews(noReplyView);
        }

        @Override
        protected final void onFailure() {
            showViews(noReplyView);
            hideViews(replyListView);
        }

    }

    final class ReplyAdapter extends BaseAdapter {
        /**
         * Starts as an empty list so that getCount returns 0 while the adapter is attached before
         * loading finishes.
         */
        private List replies = new ArrayList();
        LayoutInflater inflater = getLayoutInflater();

        final class ReplyViewHolder {
            private TextView replierView;
            private TextView timeView;
            private TextView contentView;
            private TextView replyCountView;

            ReplyViewHolder(View view) {
                replierView = (TextView) view.findViewById(R.id.more_advice_list_station);
                timeView = (TextView) view.findViewById(R.id.more_advice_list_time);
                contentView = (TextView) view.findViewById(R.id.more_advice_list_content);
                replyCountView = (TextView) view.findViewById(R.id.more_advice_apyle);
                // The reply link is hidden in every row.
                replyCountView.setVisibility(View.GONE);
            }

            public final void init(int position) {
                // Reads from the adapter's own replies field, so a row shows data only after
                // setReplies has replaced that list and notified the view.
                Reply reply = (Reply) replies.get(position);
                replierView.setText(reply.getReplier());
                timeView.setText(AppUtil.formatDateTime(reply.getDate()));
                contentView.setText("  "+reply.getContent());
            }
        }

        public final void setReplies(List list) {
            replies = list;
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return replies.size();
        }

        @Override
        public final Object getItem(int position) {
            return replies.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Row ids are simply the row positions.
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            View res = view;
            ReplyViewHolder holder;
            // Rows are reused. A new row is inflated and given a ReplyViewHolder in its tag only
            // when the list supplies no view to recycle. For a recycled row, the holder is taken
            // from the tag and refilled for the new position.
            if (res == null) {
                res = inflater.inflate(R.layout.more_advice_listitem, null);
                holder = new ReplyViewHolder(res);
                res.setTag(holder);
            } else
                holder = (ReplyViewHolder) res.getTag();
            holder.init(position);
            return res;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reply_msg);
        initHeader("反馈回复");
        replyListView = (ListView) findViewById(R.id.reply_list);
        noReplyView = (TextView) findViewById(R.id.reply_nolist);
        messageStore = ((MessageStore) serviceContainer.getComponent(MessageStore.class));
        feedbackId = getIntent().getStringExtra("extra_value");
        // The adapter is attached before the task starts, so the list already has an empty adapter
        // when onSuccess later swaps in the loaded data.
        replyAdapter = new ReplyAdapter();
        replyListView.setAdapter(replyAdapter);
        new LoadRepliesTask(this).execute(new String[] { feedbackId });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, which finishes the activity; a result set
        // after finish would not reach the caller.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
