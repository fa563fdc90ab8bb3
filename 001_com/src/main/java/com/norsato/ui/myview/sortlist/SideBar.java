/*
 * Draws a vertical index column of the 27 entries in letters, one per equal-height row, and turns
 * touches on it into a selected row. onDraw lays out the rows and highlights selectedIndex.
 * dispatchTouchEvent maps the touch y to a row, shows that entry in popupText (or an icon in
 * popupImage for the three named labels), stores the index and redraws. Lifting the finger clears
 * the background, hides both popups and resets selectedIndex to -1, so no row stays highlighted.
 */
package com.norsato.ui.myview.sortlist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norsato.zhongyun.R;

/**
 * 右边的快速查询侧边栏
 */
public class SideBar extends View {
	
	private SideBarListener listener;

	
	/**
	 * -1 means no row is selected; any other value is an index into letters and is the row onDraw
	 * paints in the highlight colour.
	 */
	private int selectedIndex = -1;
	private Paint paint = new Paint();

	private TextView popupText;
	private ImageButton popupImage;

	public interface SideBarListener{
		
	}
	/**
	 * Fetched lazily on the first onDraw and then reused for the icon lookups in both onDraw and
	 * dispatchTouchEvent.
	 */
	protected Resources resources;
	
	
	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public static String[] letters = {
		"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
		"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
		"W", "X", "Y", "Z", "#"
	};
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (resources == null){
			resources = this.getContext().getResources();
		}
		
		int height = getHeight();
		int width = getWidth();
		// Integer division gives each entry an equal slice; for a 540 px tall view, 540 / 27 = 20
		// px per row, and any remainder is left unused at the bottom.
		int singleHeight = height / letters.length;

		for (int i = 0; i < letters.length; i++) {
			// Style is set again on every pass because the paint is reset at the end of each
			// iteration.
			paint.setColor(Color.rgb(33, 65, 98));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true); 
			paint.setTextSize(25);
			// 选中的状态.
			if (i == selectedIndex) {
				paint.setColor(Color.parseColor("#3399ff")); 
				paint.setFakeBoldText(true);
			}
			// Centres the glyph horizontally: half the view width minus half the measured text
			// width.
			float xPos = width / 2 - paint.measureText(letters[i]) / 2;
			// The text baseline sits at the bottom of its row, so with 20 px rows entry 0 is drawn
			// at y = 20 and the last entry at y = 540.
			float yPos = singleHeight * (i ) + singleHeight;
			
			if ("附近".equals(letters[i])){
				BitmapDrawable bd = (BitmapDrawable) this.resources.getDrawable(R.drawable.icon_near);
				if (bd != null){
					xPos = width / 2 - (bd.getBitmap().getWidth() / 2);
					yPos = singleHeight * i + bd.getBitmap().getHeight();
					canvas.drawBitmap(bd.getBitmap(), xPos, yPos, paint);
					paint.reset();
					continue;
				}
				
			}else if ("热门".equals(letters[i])){
				BitmapDrawable bd = (BitmapDrawable) this.resources.getDrawable(R.drawable.icon_hit);
				if (bd != null){
					xPos = width / 2 - (bd.getBitmap().getWidth() / 2);
					yPos = singleHeight * i + bd.getBitmap().getHeight();
					canvas.drawBitmap(bd.getBitmap(), xPos, yPos, paint);
					paint.reset();
					continue;
				}
			}else if ("历史".equals(letters[i])){
				
				BitmapDrawable bd = (BitmapDrawable) this.resources.getDrawable(R.drawable.icon_his);
				if (bd != null){
					xPos = width / 2 - (bd.getBitmap().getWidth() / 2);
					yPos = singleHeight * i + bd.getBitmap().getHeight();
					canvas.drawBitmap(bd.getBitmap(), xPos, yPos, paint);
					paint.reset();
					continue;
				}
			}
			
			canvas.drawText( letters[i], xPos, yPos, paint);
			paint.reset();
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		final int action = event.getAction();
		final float y = event.getY();
		final int oldIndex =this.selectedIndex;
		final SideBarListener listener = this.listener;
		// Scales the touch y into a row index: in a 540 px view, y = 100 gives 100 / 540 * 27 =
		// 5.0, entry 5 ("F"); y = 540 gives 27, which the bounds check below rejects.
		final int currentIndex = (int) (y / getHeight() * letters.length);

		switch (action) {
		case MotionEvent.ACTION_UP:
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			this.selectedIndex = -1;
			invalidate();
			if (popupText != null) {
				popupText.setVisibility(GONE);
			}
			if (popupImage != null){
				popupImage.setVisibility(GONE);
			}
			break;

		// Every action other than ACTION_UP, including down and move, lands here and shows the
		// pressed background; the popup changes only when the row differs from the current one.
		default:
			setBackgroundResource(R.drawable.sidebar_background);
			if (oldIndex != currentIndex) {
				if (currentIndex >= 0 && currentIndex < letters.length) { 
					final String letter = letters[currentIndex];
					// Both popups must be present; otherwise neither the popup nor selectedIndex
					// is updated.
					if (popupImage != null && popupText != null) {
						boolean imageShown = false;
						// 弹出图片
						if ("附近".equals(letter)){
							
							BitmapDrawable bd = (BitmapDrawable) this.resources.getDrawable(R.drawable.icon_near_press);
							if (bd != null){
								this.popupImage.setImageDrawable(bd);
								imageShown = true;
							}
								
						}else if ("热门".equals(letter)){
							BitmapDrawable bd = (BitmapDrawable) this.resources.getDrawable(R.drawable.icon_hit_press);
							if (bd != null){
								
								this.popupImage.setImageDrawable(bd);
								imageShown = true;
							}
						}else if ("历史".equals(letter)){
							BitmapDrawable bd = (BitmapDrawable) this.resources.getDrawable(R.drawable.icon_his_press);
							if (bd != null){
						
								this.popupImage.setImageDrawable(bd);
								imageShown = true;
							} 
						}
						// 弹出图版出错则弹出字母.
						if (!imageShown){
							this.popupText.setText(letter);
							this.popupText.setVisibility(VISIBLE);
							this.popupImage.setVisibility(GONE);
						}else{
							this.popupText.setVisibility(GONE);
							this.popupImage.setVisibility(VISIBLE);
						}
						
						
						this.selectedIndex = currentIndex; 
						invalidate();
						
					}
				}
			}
			break;
		}
		// Returning true consumes every touch, so the view keeps receiving the rest of the
		// gesture.
		return true;
	}


}
