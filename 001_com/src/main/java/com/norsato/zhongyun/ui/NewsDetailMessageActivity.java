package com.norsato.zhongyun.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.message.News;

public class NewsDetailMessageActivity extends FragmentBaseActivity {


	ImageView newsImage;
	private TextView contentText;
	private TextView newsTitleText;
	News news;
	Handler handler = new NewsDetailHandler(this);
	/**
	 * A Thread can be started only once. It is started only when no image is set and the picture
	 * is not empty.
	 */
	private Thread loadThread = new Thread(new NewsImageLoader(this));
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail);
		initHeader("公告详情");
		
		newsTitleText = (TextView) findViewById(R.id.news_detail_title);
		contentText = (TextView) findViewById(R.id.news_detail_content);
		newsImage = (ImageView) findViewById(R.id.news_detail_img);
		
		//获取通知ID
		Intent intent = getIntent();
		String id = intent.getStringExtra("extra_value");
		
		news = (News) serviceContainer.getEntityStore(News.class).find(id);
		if(news==null){
			// The title, content and image views stay unfilled.
			AppUtil.showToast(this,"获取公告详情失败了~",Toast.LENGTH_SHORT);
		}else{
			String key = news.getKey().toString();
			newsTitleText.setText(news.getTitle());
			contentText.setText(news.getContent());
			// The image is set only when both news.getBitmap() and loadBitmap(key) are non-null.
			// The news bitmap is the one drawn.
			if(news.getBitmap() !=null&&loadBitmap(key)!=null){
				if(news.getBitmap() !=null){
					BitmapDrawable drawable = new BitmapDrawable(news.getBitmap());
					newsImage.setBackgroundDrawable(drawable);
				}else{
					BitmapDrawable drawable = new BitmapDrawable(loadBitmap(key));
					newsImage.setBackgroundDrawable(drawable);
				}
			}else{
				if(!CacheUtils.isEmpty(news.getPicture())){
					loadThread.start();
				}
			}
		}
		
	}

}
