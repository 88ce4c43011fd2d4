/*
 * Draws a three-cell SeekBar for the values 0 to 2, placing the 50%, 75% and 100% bitmaps side by
 * side and centring the row. The cell at the current progress is shown selected. onDraw stores the
 * left padding, and onTouchEvent subtracts it before turning an x position into a cell index.
 */
package ro.melberix.sharephotopuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class SettingsSliderLarge extends SeekBar {
	private static final int MAX_VALUE = 3;
	private int mLeftPadding;
	
	private Bitmap[] mIdleBitmaps = new Bitmap[MAX_VALUE];
	private Bitmap[] mSelectedBitmaps = new Bitmap[MAX_VALUE];

	public SettingsSliderLarge(Context context, AttributeSet attributes) {
		super(context, attributes);
				
		mIdleBitmaps[0] = GameResources.SETTINGS_CELLS.get(R.drawable.slider_50pct);
		mIdleBitmaps[1] = GameResources.SETTINGS_CELLS.get(R.drawable.slider_75pct);
		mIdleBitmaps[2] = GameResources.SETTINGS_CELLS.get(R.drawable.slider_100pct);
		
		mSelectedBitmaps[0] = GameResources.SETTINGS_CELLS.get(R.drawable.slider_50pct_selected);
		mSelectedBitmaps[1] = GameResources.SETTINGS_CELLS.get(R.drawable.slider_75pct_selected);
		mSelectedBitmaps[2] = GameResources.SETTINGS_CELLS.get(R.drawable.slider_100pct_selected);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Progress equals the array index directly, with no offset, and super.onDraw is skipped so
		// only the bitmaps appear. For a canvas 300 wide with cells 80 wide, the padding is (300 -
		// 240) / 2 = 30.
		mLeftPadding = (canvas.getWidth() - mIdleBitmaps[0].getWidth() * MAX_VALUE) / 2;
		
		// draw the images
		for(int i = 0; i < MAX_VALUE; i++) {
			int left = mLeftPadding + mIdleBitmaps[0].getWidth() * i;
			
			if(i == getProgress())
				canvas.drawBitmap(mSelectedBitmaps[i], left, 0, null);
			else
				canvas.drawBitmap(mIdleBitmaps[i], left, 0, null);
		}
	}
	
	@Override
	  public boolean onTouchEvent(MotionEvent event) {
	    int action = event.getAction();
	    float x = Math.max(event.getX() - mLeftPadding, 0);	    
	    
	    switch (action & MotionEvent.ACTION_MASK) {
	    	case MotionEvent.ACTION_DOWN:
	    	case MotionEvent.ACTION_MOVE: {
	    			// With a padding of 30, a touch at x = 200 gives 170 / 80 = 2.125, which
	    			// truncates to 2. Anything further right is clamped to 2, and anything left of
	    			// the row gives 0.
	    			int newProgress = Math.min((int)(x / mIdleBitmaps[0].getWidth()), MAX_VALUE - 1);
	    			
	    			if(newProgress != getProgress())
	    				setProgress(newProgress);
	    		}

	    	case MotionEvent.ACTION_UP: {			
	    		break;
	    	}
	    }

	    return true;
	}
}
