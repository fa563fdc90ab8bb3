/*
 * Persistent entity that passes null to the AbstractPersistent constructor.
 */
package com.norsato.zhongyun.collectcenter;

import com.norsato.tern.ext.AbstractPersistent;

public class Scenic extends AbstractPersistent {

	protected Scenic() {
		super(null);
	}

}
