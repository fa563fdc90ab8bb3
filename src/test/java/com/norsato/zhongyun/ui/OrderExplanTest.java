/*
 * Builds OrderExplanActivity from an intent carrying notes under "get" and "return". It checks
 * that the header, the text shown and the hidden section follow whichever extra is present and not
 * empty.
 */
package com.norsato.zhongyun.ui;

import static com.norsato.zhongyun.ui.Steps.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.norsato.zhongyun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job: OrderExplanActivity shows the notes section its extra names, and that one only. */
@RunWith(RobolectricTestRunner.class)
public class OrderExplanTest {
    @Test
    public void eachExtraShowsItsSectionOnly() {
        // With only "get", the header reads 取票说明 and the return section is GONE.
        Activity get = start(new Intent().putExtra("get", "凭身份证到售票窗口取票。"));
        assertEquals("取票说明", text(get, R.id.tvHeaderTitle));
        assertEquals("凭身份证到售票窗口取票。", text(get, R.id.order_get_explan_tv));
        assertEquals(View.GONE, get.findViewById(R.id.order_return_explan_view).getVisibility());

        // An empty extra counts as none.
        Activity back = start(new Intent().putExtra("get", "").putExtra("return", "发车前 2 小时可退票。"));
        // With "get" empty and "return" set, the return section shows and the get section is GONE.
        assertEquals("退票说明", text(back, R.id.tvHeaderTitle));
        assertEquals("发车前 2 小时可退票。", text(back, R.id.order_return_explan_tv));
        assertEquals(View.GONE, back.findViewById(R.id.order_get_explan_view).getVisibility());
    }

    /**
     * setup() runs the full create-start-resume pass; no backend is started, since both sections
     * come from the intent alone.
     */
    static Activity start(Intent intent) {
        return Robolectric.buildActivity(OrderExplanActivity.class, intent).setup().get();
    }
}
