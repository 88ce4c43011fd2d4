/*
 * Replaces the stock SeekBar look with a centred row of seven cell bitmaps for the values 2 to 8
 * and shows the cell matching the current progress as selected. onDraw stores the left padding,
 * and onTouchEvent uses it to turn a touch's x position into a value.
 */
package ro.melberix.sharephotopuzzle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class SettingsSlider extends SeekBar {
	private static final int MAX_VALUE = 8;
	private int mLeftPadding;
	
	private Bitmap[] mIdleBitmaps = new Bitmap[MAX_VALUE - 1];
	private Bitmap[] mSelectedBitmaps = new Bitmap[MAX_VALUE - 1];

	public SettingsSlider(Context context, AttributeSet attributes) {
		super(context, attributes);
		Resources res = context.getResources();
		
		for(int i = 2; i <= MAX_VALUE; i++) {
			int idIdle = res.getIdentifier("slider_" + i + "_idle", "drawable", GameGlobals.PACKAGE_NAME);
			int idSelected = res.getIdentifier("slider_" + i + "_selected", "drawable", GameGlobals.PACKAGE_NAME);
			
			mIdleBitmaps[i - 2] = GameResources.SETTINGS_CELLS.get(idIdle);
			mSelectedBitmaps[i - 2] = GameResources.SETTINGS_CELLS.get(idSelected);
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Every cell is taken to be as wide as the first one, and super.onDraw is not called, so
		// no standard track or thumb is drawn. For a canvas 400 wide with cells 40 wide, the
		// padding is (400 - 280) / 2 = 60.
		mLeftPadding = (canvas.getWidth() - mIdleBitmaps[0].getWidth() * (MAX_VALUE - 1)) / 2;
				
		// draw the images
		for(int i = 2; i <= MAX_VALUE; i++) {
			int left = mLeftPadding + (i - 2) * mIdleBitmaps[0].getWidth();
			
			if(i == getProgress())
				canvas.drawBitmap(mSelectedBitmaps[i - 2], left, 0, null);
			else
				canvas.drawBitmap(mIdleBitmaps[i - 2], left, 0, null);
		}
	}
	
	@Override
	  public boolean onTouchEvent(MotionEvent event) {
	    int action = event.getAction();
	    float x = Math.max(event.getX() - mLeftPadding, 0);	    
	    
	    switch (action & MotionEvent.ACTION_MASK) {
	    	case MotionEvent.ACTION_DOWN:
	    	case MotionEvent.ACTION_MOVE: {
	    			// With that padding of 60, a touch at x = 150 gives (150 - 60) / 40 = 2.25,
	    			// which truncates to 2, plus 2 gives value 4. Touches left of the row clamp to
	    			// 2 and touches right of it clamp to 8.
	    			int newProgress = Math.min((int)(x / mIdleBitmaps[0].getWidth()) + 2, MAX_VALUE);
	    			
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
