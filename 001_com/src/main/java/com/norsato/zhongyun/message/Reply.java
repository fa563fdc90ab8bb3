/*
 * Holds one reply to a feedback entry, linked through feedbackId, with the replier, content and
 * reply date. Its constructor passes only the MessageSession to the AbstractPersistent base, with
 * no key, unlike FeedBack and News.
 */
package com.norsato.zhongyun.message;

import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.zhongyun.message.a.MessageSession;

import java.util.Date;

public class Reply extends AbstractPersistent {
    private Date timestamp;
    private String replier;
    private String content;
    private Date date;
    private String feedbackId;

    public Reply(MessageSession ms) {
        super(ms);
    }

    public final void setReplier(String replier) {
        this.replier = replier;
    }

    public final String getReplier() {
        return this.replier;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final Date getDate() {
        return this.date;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final String getContent() {
        return this.content;
    }

    public final Date getTimestamp() {
        return this.timestamp;
    }

    /**
     * feedbackId ties this reply to a FeedBack; it is not checked against any stored entry.
     */
    public final void setFeedbackId(String feedbackId) {
        this.feedbackId = feedbackId;
    }

    public final String getFeedbackId() {
        return this.feedbackId;
    }
}
