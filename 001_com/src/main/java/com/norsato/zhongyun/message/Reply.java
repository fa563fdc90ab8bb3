package com.norsato.zhongyun.message;

import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.zhongyun.message.a.MessageSession;

import java.util.Date;

public class Reply extends AbstractPersistent {
    private Date timestamp;
    private String body;
    private String remark;
    private Date date;
    private String note;

    /**
     * Takes only the session, with no key. Nothing in this class assigns timestamp, so
     * getTimestamp returns null unless it is set by other code.
     */
    public Reply(MessageSession ms) {
        super(ms);
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final String getBody() {
        return this.body;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final Date getDate() {
        return this.date;
    }

    public final void setRemark(String remark) {
        this.remark = remark;
    }

    public final String getRemark() {
        return this.remark;
    }

    public final Date getTimestamp() {
        return this.timestamp;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final String getNote() {
        return this.note;
    }
}
