/*
 * On click, shows a QR dialog for the ticket on the current page, reusing a bitmap cached under
 * its ticket number or encoding the QR content and caching the result.
 */
package com.norsato.zhongyun.ui;

import android.graphics.Bitmap;
import android.view.View;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.QrBitmapFactory;
import com.norsato.zhongyun.ticket.KyTicket;

final class TicketQrClickListener implements View.OnClickListener {
	final TicketActivity.TicketPagerAdapter adapter;

	TicketQrClickListener(TicketActivity.TicketPagerAdapter pagerAdapter) {
		adapter = pagerAdapter;
	}

	@Override
	public final void onClick(View view) {
		adapter.activity.showDefaultLoading();
		// The current pager index selects from adapter.tickets, so both must stay in the same
		// order.
		KyTicket ticket = (KyTicket) adapter.tickets.get(adapter.activity.pager.getCurrentItem());
		if (ticket != null) {
			// Images are cached under the e-ticket number (tk_num), as on the page, and
			// only when it is set, so tickets without a number never share one image.
			String ticketNumber = ticket.getTicketNumber();
			Bitmap image = CacheUtils.isEmpty(ticketNumber) ? null : adapter.activity.loadBitmap(ticketNumber);
			if (image != null) {
                TicketActivity.showQrCodeDialog(adapter.activity, image);
			} else {
				// A null QR value is turned into text and every "null" substring is stripped, so a
				// missing value encodes as empty text.
				String content = CacheUtils.toString(ticket.getQrCode()).replace("null", "");
				// 800 is the second argument passed to the encoder.
				Bitmap qrBitmap = QrBitmapFactory.encodeBitmap(content, 800);
				if (!CacheUtils.isEmpty(ticketNumber))
					adapter.activity.cacheBitmap(ticketNumber, qrBitmap);
                TicketActivity.showQrCodeDialog(adapter.activity, qrBitmap);
			}
			adapter.activity.hideLoading();
			// The indicator takes a 1-based number, e.g. item 0 shows as 1.
			adapter.activity.updatePageIndicator(adapter.activity.pager
					.getCurrentItem() + 1);
		}
	}
}
