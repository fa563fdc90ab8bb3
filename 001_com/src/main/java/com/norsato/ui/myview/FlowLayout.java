package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局
 */
public class FlowLayout extends ViewGroup {
	private int lineHeight;

	public FlowLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width must be bounded; otherwise its size is 0 and every child would wrap onto its
		// own line.
		assert MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		int count = getChildCount();
		int line_height = 0;
		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();

		// When the height is AT_MOST, children get at most the available height; in every other
		// mode they are unbounded.
		int childHeightMeasureSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? MeasureSpec.makeMeasureSpec(
				height,
				MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);

		for (int i = 0; i < count; ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);
				int childw = child.getMeasuredWidth();
				// Every line uses the height of the tallest child in the whole layout plus a 10px
				// gap.
				line_height = Math.max(line_height, child.getMeasuredHeight() + 10);

				// The child wraps to a new line when it would overflow into the right padding
				// (xpos counts the left padding, width does not); a child wider than the whole
				// width is still placed.
				if (xpos + childw > getPaddingLeft() + width) {
					xpos = getPaddingLeft();
					ypos += line_height;
				}

				// 10px horizontal gap after each child.
				xpos += childw + 10;
			}
		}

		// Saved for onLayout, which must repeat the same wrapping to place children where they
		// were measured.
		this.lineHeight = line_height;

		// The lines with the padding and 5px extra at the bottom: all of it when the height is
		// unspecified, at most the given height, and the given height when it is exact. The width
		// is the given one, padding included.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				resolveSize(ypos + line_height + getPaddingBottom() + 5, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children wrap where they would overflow into the right padding, as in onMeasure.
		int width = r - l - getPaddingRight();
		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int childw = child.getMeasuredWidth();
				int childh = child.getMeasuredHeight();
				if (xpos + childw > width) {
					xpos = getPaddingLeft();
					ypos += lineHeight;
				}

				child.layout(xpos, ypos, xpos + childw, ypos + childh);

				xpos += childw + 10;
			}
		}
	}
}
