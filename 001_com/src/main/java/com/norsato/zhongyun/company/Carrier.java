/*
 * Holds one carrier's brand record: name, short name, logo id, when the logo last changed and when
 * the record was updated. The constructor hands the CompanyStore and id to the AbstractPersistent
 * base, and every field stays null until its setter runs. All getters and setters are final, so
 * subclasses cannot change how fields are read or stored.
 */
package com.norsato.zhongyun.company;

import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.zhongyun.company.a.CompanyStore;

import java.util.Date;

/**
 * 承运人
 */
public class Carrier extends AbstractPersistent {
    /**
     * 更新时间
     */
    private Date timestamp;
    /**
     * 品牌LOGO
     */
    private String logoId;
    /**
     * 品牌名称
     */
    private String name;
    /**
     * 品牌简称
     */
    private String shortName;
    /**
     * logo最后更新时间
     */
    private Date logoModified;

    public Carrier(CompanyStore store, String id) {
        super(store, id);
    }

    public final Date getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public final String getLogoId() {
        return this.logoId;
    }

    public final void setLogoId(String logoId) {
        this.logoId = logoId;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getShortName() {
        return this.shortName;
    }

    public final void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public final Date getLogoModified() {
        return this.logoModified;
    }

    public final void setLogoModified(Date logoModified) {
        this.logoModified = logoModified;
    }
}
