package com.norsato.zhongyun.ui;

import android.graphics.Bitmap;
import android.view.View;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.QrBitmapFactory;
import com.norsato.zhongyun.ticket.KyTicket;

/**
 * Shows the QR code for the ticket on the current pager page.
 */
final class TicketQrClickListener implements View.OnClickListener {
	final TicketActivity.TicketPagerAdapter holder;

	TicketQrClickListener(TicketActivity.TicketPagerAdapter ticketActivity$TicketPagerAdapter) {
		holder = ticketActivity$TicketPagerAdapter;
	}

	@Override
	public final void onClick(View view) {
		holder.activity.showDefaultLoading();
		// The ticket is chosen by the pager's current item, not by the view that was clicked.
		KyTicket ticket = (KyTicket) holder.tickets.get(holder.activity.pager.getCurrentItem());
		if (ticket != null) {
			String passengerName = ticket.getPassengerName();
			// Images are cached by passenger name, so tickets with the same name reuse one image.
			Bitmap image = holder.activity.loadBitmap(passengerName);
			if (image != null) {
                TicketActivity.showQrCodeDialog(holder.activity, image);
			} else {
				// Any literal "null" text is removed from the id string before it is encoded.
				String content = CacheUtils.toString(ticket.getFromStation()).replace("null", "");
				Bitmap qrBitmap = QrBitmapFactory.encodeBitmap(content, 800);
				holder.activity.cacheBitmap(passengerName, qrBitmap);
                TicketActivity.showQrCodeDialog(holder.activity, qrBitmap);
			}
			holder.activity.hideLoading();
			// The page indicator is 1-based: current item 0 shows as 1.
			holder.activity.updatePageIndicator(holder.activity.pager
					.getCurrentItem() + 1);
		}
	}
}
