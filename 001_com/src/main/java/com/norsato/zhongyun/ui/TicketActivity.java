/*
 * Shows the tickets of one order as pages of a ViewPager. The order is looked up by the id in
 * "extra_value", and its tickets are parsed from JSON. One page view is inflated per ticket, and
 * each page shows the order's coach data with that ticket's seat, number, entrance and QR code.
 * The header shows the page as "n/total". While a page whose ticket has a QR value is shown,
 * screen brightness is set to the maximum, and onPause restores the brightness mode and level.
 */
package com.norsato.zhongyun.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.scaleView.GestureImageView;
import com.norsato.tern.ext.JsonNode;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.tern.util.StringUtil;
import com.norsato.timezone.DateUtil;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.BrightnessUtil;
import com.norsato.ui.app.QrBitmapFactory;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.Coach;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.ticket.KyTicket;
import com.norsato.zhongyun.ticket.OrderRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TicketActivity extends FragmentBaseActivity implements ViewPager.OnPageChangeListener{

	ViewPager pager;
	private int currentPage = 0;
	
	private KyOrder order;
	private List tickets;
	private LayoutInflater inflater;
	private TicketPagerAdapter pagerAdapter;
	private String orderId;
	
	/**
	 * Set when updateBrightness switched the system mode from automatic to manual. onPause
	 * restores automatic mode only when this flag is set.
	 */
	private boolean brightnessChanged = false;
	/**
	 * Holds the level read by the last updateBrightness call. If no call ran, onPause sets this
	 * default of 120.
	 */
	private int originalBrightness = 120;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.electronicticket);
		initHeader("电子票");
		
		pager = (ViewPager)findViewById(R.id.vp_etickets);
		pager.setOnPageChangeListener(this);
		
		orderId = getIntent().getStringExtra("extra_value");
		order = (KyOrder) serviceContainer.getEntityStore(KyOrder.class).find(orderId);
		// finish() does not return from onCreate, so the else branch keeps the rest from running
		// without an order.
		if(order == null){
			showPopup("订单数据丢失~");
			finish();
		}else{
			// The tickets are parsed as a JSON list taken from getTicketsJson(). A null or empty
			// list closes the screen.
			tickets = JsonNode.parseList(order.getTicketsJson(), serviceContainer.getConfig().getByClass(KyTicket.class));
			if(tickets == null || tickets.size() <= 0){
				finish();
			}else{
				inflater = getLayoutInflater();
				ticketService = (OrderRepository) serviceContainer.getComponent(OrderRepository.class);
				pagerAdapter = new TicketPagerAdapter();
				pager.setAdapter(pagerAdapter);
				pagerAdapter.setData(tickets);
				// Pages count from 1 in the header, so with three tickets the first page reads
				// "1/3".
				updatePageIndicator(1);
				// Brightness is set for the first ticket, which is the page the pager shows first.
				updateBrightness(0);
			}
			
		}
	}
	
	final void updatePageIndicator(int position) {
		if (tickets == null || tickets.size() <= 0) return;
		titleView.setText(position + "/" + tickets.size());
	}

	/**
	 * 有电子票号时将屏幕调到最亮，便于扫描二维码
	 * @param position
	 */
	private void updateBrightness(int position) {
		// Positions past the last ticket are ignored: with 2 tickets, position 2 returns at once.
		if(tickets==null || position > tickets.size()-1)
			return;
		
		KyTicket ticket = (KyTicket) tickets.get(position);
		if(ticket==null)
			return;
		final android.content.ContentResolver contentResolver = getContentResolver();
		
		// Auto brightness is switched to manual so the explicit level takes effect. The flag lets
		// onPause switch it back to automatic; a later page, which finds the mode manual, leaves
		// the flag set.
		if(BrightnessUtil.isAutoBrightness(contentResolver)){
			android.provider.Settings.System.putInt(contentResolver, 
					android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
					android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			brightnessChanged = true;
		}
		
		// The level is read after the mode switch and kept for onPause to restore.
		originalBrightness = BrightnessUtil.getBrightness(TicketActivity.this);
		// The QR value is turned into a string and every "null" in it is removed, so that text
		// counts as empty.
		final String ticketId = CacheUtils.toString(ticket.getQrCode()).replace("null", "");
		
		// 255 is the top of the system brightness range. A ticket with no QR value keeps the level
		// just read.
		final int newBrightness = (CacheUtils.isEmpty(ticketId))?originalBrightness:255;
		BrightnessUtil.setBrightness(TicketActivity.this, newBrightness);
	}

	/**
	 * 全屏显示二维码
	 */
	static void showQrCodeDialog(TicketActivity activity, Bitmap bitmap) {
		// Full-screen dialog showing the QR bitmap. Taps are handled by TicketDialogDismissListener.
		Dialog dialog = new Dialog(activity, R.style.theme_list_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		// Both window dimensions are set to MATCH_PARENT so the dialog covers the screen.
		attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
		attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(attributes);
		GestureImageView imageView = (GestureImageView) activity.getLayoutInflater().inflate(R.layout.include_image, null);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new TicketDialogDismissListener(activity, dialog));
		dialog.setContentView(imageView);
		// Cancelable, so the back key also closes it.
		dialog.setCancelable(true);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		dialog.show();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		// position is 0-based and the header is 1-based.
		updatePageIndicator(position+1);
		updateBrightness(pager.getCurrentItem());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Raised again for the page shown when the screen comes back.
		if (pagerAdapter != null)
			updateBrightness(pager.getCurrentItem());
	}

	@Override
	protected void onPause() {
		// Settings are restored whenever the screen is left (back, home, another app, finish):
		// the auto mode if it was switched off, and the brightness read last.
		if (brightnessChanged) {
			android.provider.Settings.System.putInt(getContentResolver(),  
					android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
					android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}
		BrightnessUtil.setBrightness(TicketActivity.this, originalBrightness);
		super.onPause();
	}

	final class TicketPagerAdapter extends PagerAdapter{
		/**
		 * Holds one prebuilt view per ticket, made in setData. getCount uses this list, so it must
		 * stay as long as tickets.
		 */
		private List pages = new ArrayList();
		List tickets = new ArrayList();
		final TicketActivity activity = TicketActivity.this;
		private View.OnClickListener clickListener;
		
		{
			clickListener = new TicketQrClickListener(this);
		}
		
		public final void setData(List tickets){
			this.tickets = tickets;
			// Old pages are dropped and a fresh page is inflated for every ticket, so calling
			// setData again rebuilds all pages.
			pages.clear();
			for (int i = 0; i < tickets.size(); i++) {
				View pageView = inflater.inflate(R.layout.electronicticket_page, null);
				pages.add(pageView);
			}
			
			notifyDataSetChanged();
		}
		
		@Override
		public final int getCount() {
			return pages.size();
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so the match is by
			// identity.
			return view == object;
		}
		
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// The prebuilt view is reused and filled again each time the pager asks for this
			// position.
			View view = (View) pages.get(position);
			KyTicket ticket = (KyTicket) tickets.get(position);
			
			TextView startNameView = (TextView)view.findViewById(R.id.tv_startname);
			TextView endNameView = (TextView)view.findViewById(R.id.tv_endname);
			TextView eTicketCodeView = (TextView)view.findViewById(R.id.tv_eticketcode);
			TextView tvSeatNum = (TextView)view.findViewById(R.id.tv_seatnum);
			TextView tvEntrance = (TextView)view.findViewById(R.id.tv_ticket_entrance);
			TextView timeView = (TextView)view.findViewById(R.id.tv_time);
			TextView priceView = (TextView)view.findViewById(R.id.tv_price);
			TextView coachView = (TextView)view.findViewById(R.id.tv_coach);
			View stEntrance = view.findViewById(R.id.v_stentrance);
			View svEntrance = view.findViewById(R.id.v_entrance);
			View vSeatNo = view.findViewById(R.id.v_seatnum);
			View vETicket = view.findViewById(R.id.v_eticketcode);
			
			ImageView qrCodeView = (ImageView)view.findViewById(R.id.iv_rqcode);
			
			// Coach data comes from the order, so every page shows the same route, price, number
			// and departure time.
			Coach coach = order.getCoach();
			tvSeatNum.setText(ticket.getSeatNumber());
			startNameView.setText(coach.getStartStation());
			endNameView.setText(coach.getEndStation());
			final String eTicketNo = ticket.getTicketNumber();
			eTicketCodeView.setText(eTicketNo);
			vETicket.setVisibility( CacheUtils.isEmpty(eTicketNo)?View.GONE:View.VISIBLE);
			stEntrance.setVisibility(View.VISIBLE);
			qrCodeView.setOnClickListener(clickListener );
			priceView.setText("￥"+StringUtil.formatMoney(coach.getPrice()));
			String coachNum = coach.getNumber()+"班次";
			coachView.setText(coachNum);
			
			coachView.setOnClickListener(new TicketMessageClickListener(this, coachNum));
			
			// AppUtil.formatRelativeDate builds the label from the departure time and the day
			// count from departure to now. Two spaces and the formatted departure time follow.
			timeView.setText(AppUtil.formatRelativeDate(coach.getDepartureTime(), DateUtil.daysBetween(coach.getDepartureTime(), new Date()))
					+"  "
					+coach.formatDepartureTime());
			
			Bitmap bitmap = null;
			// The QR bitmap is cached under the ticket number. Without a number there is no cache
			// key, so QrBitmapFactory.encodeBitmap runs again every time this page is built.
			if (!CacheUtils.isEmpty(eTicketNo) )
				bitmap = loadBitmap(eTicketNo);
				
			final String ticketId = CacheUtils.toString(ticket.getQrCode()).replace("null", "");
			if (bitmap == null){
				bitmap = QrBitmapFactory.encodeBitmap(ticketId, 1100);
				if(!CacheUtils.isEmpty(eTicketNo) )
					cacheBitmap(eTicketNo, bitmap);
			}
			qrCodeView.setImageBitmap(bitmap);
			// The QR image is hidden when the QR value is empty, even though a bitmap was set
			// above.
			qrCodeView.setVisibility(CacheUtils.isEmpty(ticketId)?View.GONE:View.VISIBLE);
			
			// With no entrance value, the entrance row is hidden and the seat row background is plain
			// white.
			if(CacheUtils.isEmpty(ticket.getEntrance())){
				svEntrance.setVisibility(View.GONE );
				vSeatNo.setBackgroundResource(R.color.white);
			}else{
				svEntrance.setVisibility(View.VISIBLE);
				tvEntrance.setText(ticket.getEntrance());
				vSeatNo.setBackgroundResource(R.drawable.style_bg_solid_right);
			}
			
			container.addView(view);
			return view;
		}
		@Override
		public final int getItemPosition(Object object) {
			// Returns the default PagerAdapter result, POSITION_UNCHANGED, so notifyDataSetChanged
			// keeps pages already created in place.
			return super.getItemPosition(object);
		}
		
		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			// Removes this position's prebuilt view from the container. The view stays in pages
			// for reuse.
			container.removeView((View) pages.get(position));
		}
	}

}
