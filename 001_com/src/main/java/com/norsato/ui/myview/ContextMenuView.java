/*
 * Builds a horizontal context-menu bar with its own background, and converts fixed dp sizes for
 * items, gaps and icons into pixels once, in the constructor. A click on any view that uses this
 * as its click listener dismisses the enclosing popup window, but only while a MenuActionListener
 * is set.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.zhongyun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 上下文扩展菜单
 */
public class ContextMenuView extends LinearLayout implements View.OnClickListener {
    public interface MenuActionListener {
    }

    private CustomPopupWindow popupWindow;
    private MenuActionListener callback;

    private List items = new ArrayList();
    /**
     * Field initialisers run after the superclass constructor returns, so getResources() and
     * getContext() work here, and metrics is already set when the constructor body converts its
     * sizes.
     */
    private DisplayMetrics metrics = getResources().getDisplayMetrics();
    private ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

    private int itemWidth;
    private int itemHeight;
    private int smallGap;
    private int gap;
    private int iconSize;

    @Override
    public void onClick(View v) {
        if (callback != null) {
            CacheUtils.parseIntOrDefault(CacheUtils.toText(v.getTag()), 0);
            v.setTag(R.id.longclickargs, v.getTag(R.id.longclickargs));

            popupWindow.dismiss();
        }
    }

    public ContextMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.bg_contxt_menu);

        itemWidth = AppUtil.dpToPx(metrics, 69);
        itemHeight = AppUtil.dpToPx(metrics, 70);
        smallGap = AppUtil.dpToPx(metrics, 5);
        gap = AppUtil.dpToPx(metrics, 15);
        iconSize = AppUtil.dpToPx(metrics, 40);
    }
}
