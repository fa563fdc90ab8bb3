/*
 * Persistent record of a recommended app's name, URL and description, plus a creation time,
 * created with the store and id passed to AbstractPersistent.
 */
package com.norsato.zhongyun.system;

import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.zhongyun.system.persist.PersistentStore;

import java.util.Date;

public class RcmdApp extends AbstractPersistent {

    /**
     * The fields are public, so they can be changed without the getters.
     */
    public String appName;
    public String appUrl;
    public String appDescription;
    public Date createTime;

    /**
     * createTime is not set here and stays null until setCreateTime is called.
     */
    public RcmdApp(PersistentStore manager, String id,
    		String appName, String appUrl, String appDescription) {
        super(manager, id);
        this.appName = appName;
        this.appUrl = appUrl;
        this.appDescription = appDescription;
    }

    public final String getAppName() {
        return appName;
    }

    public final String getAppUrl() {
        return appUrl;
    }

    public final String getAppDescription() {
        return appDescription;
    }

	public final Date getCreateTime() {
		return createTime;
	}

	public final void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

}
