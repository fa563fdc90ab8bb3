/*
 * Holds the enter and exit animation resources in shared static fields, starting as push-left
 * animations; setAnimations replaces both, and clear sets both to 0.
 */
package com.norsato.ui.app;

import com.norsato.zhongyun.R;

public final class PageTransition {

	public static int enterAnim = R.anim.push_left_in;
	public static int exitAnim = R.anim.push_left_out;

	public static void setAnimations(int enterAnim, int exitAnim) {
		PageTransition.enterAnim = enterAnim;
		PageTransition.exitAnim = exitAnim;
	}

	public static void clear() {
		PageTransition.enterAnim = 0;
		PageTransition.exitAnim = 0;
	}
}
