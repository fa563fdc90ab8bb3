/*
 * Shows the 最新公告 news list. onCreate attaches an empty NewsAdapter and starts LoadNewsTask, which
 * reads all items from the MessageStore component in the background. On success the task stores
 * the list in newsList and hands that same list to the adapter, so row positions and newsList
 * indices match. Tapping a row opens NewsDetailMessageActivity with that item's key id in the
 * "extra_value" extra.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.zhongyun.R;
import com.norsato.zhongyun.message.MessageStore;
import com.norsato.zhongyun.message.News;

import java.util.ArrayList;
import java.util.List;

public class NewsMessageActivity extends FragmentBaseActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private MessageStore newsService;
    private NewsAdapter adapter;
    /**
     * Set only by LoadNewsTask.onSuccess. Before that it is null, but the adapter then has no rows
     * to click.
     */
    private List newsList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_msg);
        initHeader("最新公告");
        listView=(ListView)findViewById(R.id.news_msg_list);
        listView.setOnItemClickListener(this);
        newsService=(MessageStore)serviceContainer.getComponent(MessageStore.class);
        adapter=new NewsAdapter();
        listView.setAdapter(adapter);
        // Loading starts only after the adapter is attached, so onSuccess can push the list
        // straight into it.
        new LoadNewsTask(this).execute(new String[0]);
    }
    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Only clicks from this screen's own adapter are handled, and position indexes newsList,
        // the list that adapter shows.
        if (adapterView.getAdapter()==adapter){
            News news=(News)newsList.get(position);
            Intent intent=new Intent(NewsMessageActivity.this,NewsDetailMessageActivity.class);
            intent.putExtra("extra_value",news.getKey().getId());
            startActivity(intent);
        }

    }
    final class LoadNewsTask extends FragmentBaseActivity.BaseTask{
        private List items;
        public LoadNewsTask(Activity context) {
            super(context,"加载中...",true,true);
            items=new ArrayList();
        }
        @Override
        protected final Object doInBackground(Object[] params){
            // Runs off the main thread; the Boolean result is true only when listAll returns a
            // non-null list.
            items=newsService.listAll();
            return items!=null;
        }
        @Override
        protected final void onSuccess(){
            // The activity field and the adapter share one list object, which keeps onItemClick's
            // position lookup in step with the rows.
            newsList=items;
            adapter.setItems(newsList);
        }
        @Override
        protected final void onFailure(){
            showToast("加载新闻列表失败~");
        }

    }
    final class NewsAdapter extends BaseAdapter {
        private List items;
        LayoutInflater inflater;
        NewsAdapter(){
            items=new ArrayList();
            inflater=getLayoutInflater();
        }
        public final void setItems(List items) {
            this.items = items;
            // The list is taken by reference and must not be null, since getCount calls size on
            // it; every row is redrawn.
            notifyDataSetChanged();
        }
        @Override
        public final int getCount() {
            return items.size();
        }
        @Override
        public final Object getItem(int position) {
            return getNews(position);
        }
        @Override
        public final long getItemId(int position) {
            // Row ids are just positions; no id is taken from the News item.
            return position;
        }
        private News getNews(int position){
            return (News) items.get(position);
        }
        @Override
        public final View getView(int position,View view,ViewGroup viewGroup){
            NewsViewHolder holder;
            // Recycled rows carry their NewsViewHolder in the view tag, so findViewById runs only
            // when a row is first inflated.
            if (view==null){
                view=inflater.inflate(R.layout.news_item,null);
                holder=new NewsViewHolder(view);
                view.setTag(holder);
            }else{
                holder=(NewsViewHolder) view.getTag();
            }
            News news=getNews(position);
            holder.titleView.setText(news.getTitle());
            String content=news.getContent();
            // Content longer than 40 characters shows its first 40 plus "..."; for example, 55
            // characters show 40 + "...". Content of exactly 40 is shown whole. The content must
            // not be null.
            if (content.length()>40){
            holder.contentView.setText(content.substring(0, 40)+"...");
            }else {
                holder.contentView.setText(content);
            }
            return view;
        }
        final class NewsViewHolder{
            TextView titleView,contentView;
            NewsViewHolder(View view){
                this.titleView=(TextView) view.findViewById(R.id.news_item_title);
                this.contentView=(TextView) view.findViewById(R.id.news_item_content);
            }
        }
    }
}
