/*
 * Holds a fixed array of integer resource ids under a styleable group.
 */
package com.norsato.zhongyun;

public final class ResourceIds {
	public static final class Styleable {
		public static final int[] styleableIds = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974};
	}
}
