/*
 * Talks to a remote service and keeps local copies of feedback and news. Submitting or listing
 * feedback and fetching news run remote calls. Results are cast to FeedBack or News, and `touch`
 * and `flush` are called on each result before it is returned. Local reads query the FeedBack and
 * News entity stores, copy a bounded page of rows and close the iterator. The constructor's
 * ReplyRegistry creates the News and FeedBack stores with the adapters below, and the Reply store
 * is created when registerReplies runs. Times for news fetches are kept both in system config and
 * as cached context attributes.
 */
package com.norsato.zhongyun.message.feedback;

import com.norsato.TimedValue;
import com.norsato.mobile.persistence.CursorList;
import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.AccessorRegistry;
import com.norsato.tern.DataType;
import com.norsato.tern.EntityKey;
import com.norsato.tern.FieldDef;
import com.norsato.tern.PageIterator;
import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.Store;
import com.norsato.tern.TypedValue;
import com.norsato.tern.ValueAccessor;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.tern.ext.PagedIterator;
import com.norsato.zhongyun.AppCore;
import com.norsato.zhongyun.message.FeedBack;
import com.norsato.zhongyun.message.MessageStore;
import com.norsato.zhongyun.message.News;
import com.norsato.zhongyun.message.Reply;
import com.norsato.zhongyun.message.a.MessageSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class FeedBackService implements MessageStore {

	/**
	 * Gives access to the remote client, entity stores, the accessor registry, system config and
	 * cached attributes.
	 */
	AppCore context;

	/**
	 * Session handed to every Reply, News and FeedBack that the adapters build.
	 */
	MessageSession store;

	public FeedBackService(AppCore appcore) {
		context = appcore;
		// ReplyRegistry's constructor reads context, so context must be assigned before this line.
		store = new ReplyRegistry();
	}

	@Override
	public final FeedBack submitFeedBack(String stationId, String content) {
		Response response = context.getRemoteClient().call("feedback",
				Param.of("stId", stationId), Param.of("content", content));
		if (response.isSuccess()) {
			FeedBack feedback = (FeedBack) response.getResult();
			feedback.setState(1);
			feedback.touch();
			feedback.flush();
			return feedback;
		}
		return null;
	}

	/**
	 * Delegates to ReplyRegistry.flush, which creates the Reply store with ReplyAdapter and
	 * registers it as "Reply". The result is false in every case.
	 */
	public final boolean registerReplies() {
		store.flush();
		return false;
	}

	@Override
	public final List listByTarget(String stationId, int state) {
		Response response = context.getRemoteClient().call("listFeedback",
				Param.of("stId", stationId), Param.of("ismine", state));
		if (response.isSuccess()) {
			List list = (List) response.getResult();
			if (list != null && !list.isEmpty()) {
				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					FeedBack feedback = (FeedBack) iterator.next();
					feedback.setState(state);
					feedback.touch();
					feedback.flush();
				}

				return list;
			}
		}
		return null;
	}

	@Override
	public final List listByType(int state, String stationName) {
		PageIterator it = context.getEntityStore(
                FeedBack.class).query("1=1 ORDER BY timestamp DESC");
		if (it != null) {
			List list = PagedIterator.toList(it, 20);
			CursorList.closeQuietly(it);
			List result = new ArrayList();
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				FeedBack feedback = (FeedBack) iterator.next();
				// Rows whose station name equals stationName pass, and with state 1 they must also
				// be mine. Any other row passes only when stationName is empty.
				if (stationName.equals(feedback.getStationName())) {
					if (1 == state) {
						if (feedback.isMine()) {
							result.add(feedback);
						}
					} else {
						result.add(feedback);
					}
				} else if (CacheUtils.isEmpty(stationName)) {
					result.add(feedback);
				}
			}

			return result;
		}
		return null;
	}

	@Override
	public final List listReplies(String fbId) {
		Response resp = context.getRemoteClient().call("listFbReply",
				Param.of("fbId", fbId));
		if (resp.isSuccess()) {
			List list = (List) resp.getResult();
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	@Override
	public final List listSince(Date date) {
		Response response = context.getRemoteClient().call("loadNewsList",
				Param.of("last", date));
		if (response.isSuccess()) {
			List list = (List) response.getResult();
			if (list != null && !list.isEmpty()) {
				// After sorting, index 0 holds the latest date. It is saved both persistently and
				// in memory for getNewestNewsTime. An empty list leaves that value unchanged and
				// gives null.
				Collections.sort(list, new NewsComparator());
				// Every News in the list needs a non-null date, both here and in NewsComparator.
				long createTime = ((News) list.get(0)).getDate().getTime();
                context.saveSystemConfig("last_news_createtime", String.valueOf(createTime));
                context.setAttribute("last_news_createtime", createTime);
				// Each news item is touched and flushed only after the latest time has been
				// recorded.
				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					News n = (News) iterator.next();
					n.touch();
					n.flush();
				}

				return list;
			}
		}
		return null;
	}

	@Override
	public List listAll() {
        Store newsTable = context.getEntityStore(News.class);
		if (newsTable == null) {
			return null;
		}
		// Takes up to 30 rows, newest by timestamp, then re-sorts them by date with the newest
		// first. The iterator is closed once its rows are copied, as in listByType.
		PageIterator it = newsTable.query("1=1 ORDER BY timestamp DESC");
		List list = PagedIterator.toList(it, 30);
		CursorList.closeQuietly(it);
		Collections.sort(list, new NewsComparator());
		return list;
	}

	@Override
	public void setLastFetchTime(long time) {
        // Saved persistently and cached; getLastFetchTime reads the cache first.
        context.saveSystemConfig("update_news_time", String.valueOf(time));
        context.setAttribute("update_news_time", time);
	}

	@Override
	public long getLastFetchTime() {
		// The cached attribute wins. On a miss, the config string is parsed as a decimal long, and
		// a value that does not parse throws NumberFormatException.
		Long time = (Long) context.getAttribute("update_news_time");
		if (time != null) {
			return time;
		}
        TimedValue kv = context.loadSystemConfig("update_news_time");
        time = ((kv != null) && !CacheUtils.isEmpty(kv.value)) ? Long.valueOf(kv.value).longValue()
				: 0L;
        // The result is cached even when it is the default 0, so later calls skip the config
        // lookup.
        context.setAttribute("update_news_time", time);
		return time;
	}

	@Override
	public long getNewestNewsTime() {
		// Same lookup as getLastFetchTime, for the latest date that listSince records.
		Long time = (Long) context.getAttribute("last_news_createtime");
		if (time != null) {
			return time;
		}
        TimedValue kv = context.loadSystemConfig("last_news_createtime");
		if ((kv != null) && !CacheUtils.isEmpty(kv.value)) {
			time = Long.valueOf(kv.value).longValue();
		} else {
			time = 0L;
		}
        // Caches the result, including 0, as getLastFetchTime does.
        context.setAttribute("last_news_createtime", time);
		return time;
	}

	/**
	 * Orders News by date, newest first. It returns 1 when the first date is before the second and
	 * -1 otherwise, never 0. For dates 5 and 9, compare gives 1, so 9 sorts ahead of 5.
	 */
	final class NewsComparator implements Comparator {

		@Override
	    public final int compare(Object first, Object second) {
			News firstNews = (News) first;
			News secondNews = (News) second;
			return firstNews.getDate().before(secondNews.getDate()) ? 1 : -1;
		}

	}

	/**
	 * Maps Reply to the replyer, reply_time, content, fbId and timestamp columns. read builds a
	 * Reply without a key and does not set its timestamp, while write does store the timestamp.
	 */
	final class ReplyAdapter implements ValueAccessor {

		@Override
        public final Object read(SchemaSource ss) {
			Reply reply = new Reply(store);
			reply.setReplier(ss.lookup("replyer").getString());
			reply.setContent(ss.lookup("content").getString());
			reply.setDate(ss.lookup("reply_time").getDate());
			reply.setFeedbackId(ss.lookup("fbId").getString());
			return reply;
		}

		@Override
        public final void write(Object obj, SchemaSource ss) {
			Reply reply = (Reply) obj;
			ss.register("replyer", TypedValue.ofString(reply.getReplier()));
			ss.register("reply_time", TypedValue.ofDate(reply.getDate()));
			ss.register("content", TypedValue.ofString(reply.getContent()));
			ss.register("fbId", TypedValue.ofString(reply.getFeedbackId()));
			ss.register("timestamp", TypedValue.ofDate(reply.getTimestamp()));
		}

		@Override
        public final RecordType getType() {
			return RecordType.of(Reply.class, FieldDef.STRING_ID_FIELD,
					FieldDef.of(DataType.STRING, "replyer"), FieldDef.of(
							DataType.DATE, "reply_time"), FieldDef.of(
							DataType.STRING, "content"), FieldDef.of(
							DataType.STRING, "fbId"), FieldDef.of(
							DataType.DATE, "timestamp"));
		}

	}

	/**
	 * Properties map to differently named columns; for example, picture is stored as pic. The id
	 * column keys the entity.
	 */
	final class NewsAdapter implements ValueAccessor {

		@Override
        public final Object read(SchemaSource ss) {
			String id = ss.lookup("id").getString();
			News news = new News(store, EntityKey.qualify(id,
					News.class));
			news.setContent(ss.lookup("content").getString());
			news.setTitle(ss.lookup("title").getString());
			news.setType(ss.lookup("type").getInt());
			news.setPicture(ss.lookup("pic").getString());
			news.setDate(ss.lookup("createtime").getDate());
			return news;
		}

		@Override
        public final void write(Object obj, SchemaSource ss) {
			News news = (News) obj;
			ss.register("id", TypedValue.ofString(news.getKey().getId()));
			ss.register("content", TypedValue.ofString(news.getContent()));
			ss.register("title", TypedValue.ofString(news.getTitle()));
			ss.register("type", TypedValue.ofInt(news.getType()));
			ss.register("pic", TypedValue.ofString(news.getPicture()));
			ss.register("createtime", TypedValue.ofDate(news.getDate()));
			ss.register("timestamp", TypedValue.ofDate(news.getTimestamp()));
		}

		@Override
        public final RecordType getType() {
			return RecordType.of(News.class, FieldDef.STRING_ID_FIELD,
					FieldDef.of(DataType.STRING, "content"), FieldDef.of(
							DataType.STRING, "title"), FieldDef.of(
							DataType.INT32, "type"), FieldDef.of(
							DataType.STRING, "pic"), FieldDef.of(
							DataType.DATE, "createtime"), FieldDef.of(
							DataType.DATE, "timestamp"));
		}
	}

	/**
	 * The stationName property is stored as stName and is what listByType compares with
	 * stationName. The state is stored as mine.
	 */
	final class FeedBackAdapter implements ValueAccessor {

		@Override
        public final Object read(SchemaSource ss) {
			String id = ss.lookup("id").getString();
			FeedBack feedBack = new FeedBack(store, EntityKey.qualify(
					id, FeedBack.class));
			feedBack.setContent(ss.lookup("content").getString());
			feedBack.setDate(ss.lookup("create_time").getDate());
			feedBack.setTitle(ss.lookup("title").getString());
			feedBack.setUserName(ss.lookup("userName").getString());
			feedBack.setName(ss.lookup("name").getString());
			feedBack.setUserId(ss.lookup("userId").getString());
			feedBack.setStationCode(ss.lookup("stcode").getString());
			feedBack.setStationName(ss.lookup("stName").getString());
			feedBack.setReplyCount(ss.lookup("replycount").getInt());
			feedBack.setState(ss.lookup("mine").getInt());
			return feedBack;
		}

		@Override
        public final void write(Object obj, SchemaSource ss) {
			FeedBack feedBack = (FeedBack) obj;
			ss.register("id", TypedValue.ofString(feedBack.getKey().getId()));
			ss.register("content", TypedValue.ofString(feedBack.getContent()));
			ss.register("create_time", TypedValue.ofDate(feedBack.getDate()));
			ss.register("title", TypedValue.ofString(feedBack.getTitle()));
			ss.register("userName", TypedValue.ofString(feedBack.getUserName()));
			ss.register("name", TypedValue.ofString(feedBack.getName()));
			ss.register("userId", TypedValue.ofString(feedBack.getUserId()));
			ss.register("stcode", TypedValue.ofString(feedBack.getStationCode()));
			ss.register("stName", TypedValue.ofString(feedBack.getStationName()));
			ss
					.register("replycount", TypedValue.ofInt(feedBack
							.getReplyCount()));
			ss.register("timestamp", TypedValue.ofDate(feedBack.getTimestamp()));
			ss.register("mine", TypedValue.ofInt(feedBack.getState()));
		}

		@Override
        public final RecordType getType() {
			return RecordType.of(FeedBack.class, FieldDef.STRING_ID_FIELD,
					FieldDef.of(DataType.STRING, "content"), FieldDef.of(
							DataType.DATE, "create_time"), FieldDef.of(
							DataType.STRING, "title"), FieldDef.of(
							DataType.STRING, "userName"), FieldDef.of(
							DataType.STRING, "name"), FieldDef.of(
							DataType.STRING, "userId"), FieldDef.of(
							DataType.STRING, "stcode"), FieldDef.of(
							DataType.STRING, "stName"), FieldDef.of(
							DataType.INT32, "replycount"), FieldDef.of(
							DataType.DATE, "timestamp"), FieldDef.of(
							DataType.INT32, "mine"));
		}
	}

	/**
	 * Session shared by all entities built here. Its constructor creates the News and FeedBack
	 * stores and registers, under the names "News" and "FeedBack", the accessors the registry
	 * returns for those classes.
	 */
	final class ReplyRegistry implements MessageSession {

		Store newsTable;

		/**
		 * Stays null until flush runs.
		 */
		Store replyTable;

		Store feedBackTable;

		ReplyRegistry() {
			newsTable = context.createEntityStore(News.class,
					new NewsAdapter());
			feedBackTable = context.createEntityStore(FeedBack.class, new FeedBackAdapter());
			AccessorRegistry registry = context.getConfig();
			registry.register(registry.getByClass(News.class), "News");
			registry.register(registry.getByClass(FeedBack.class), "FeedBack");
		}

		@Override
        public final void flush() {
			replyTable = context.createEntityStore(Reply.class,
					new ReplyAdapter());
			AccessorRegistry registry = context.getConfig();
			registry.register(registry.getByClass(Reply.class), "Reply");
		}

		@Override
        public final Store getManager(Class type) {
			return context.getEntityStore(type);
		}
	}
}
