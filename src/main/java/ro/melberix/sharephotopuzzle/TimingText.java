/*
 * Draws an "it took you N seconds" line from bitmaps: a lead-in image, one image per digit, a dot
 * image and a trailing label. The line is placed just below a GameToast's window. The first
 * seconds value passed to draw is stored, and every later call redraws that same value.
 */
package ro.melberix.sharephotopuzzle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class TimingText {
	// lower left corner placement constants
	private static final float TOP_PADDING = 0.02f;
	private static final float WORD_SPACING = 0.02f;
	private static final float CHAR_SPACING = 0.0005f;
	
	// sizes
	public static final float TEXT_SIZE = 0.05f;
	
	// text parts
	Bitmap mItTookText;
	Bitmap mSecondsText;
	Bitmap mDot;
	Bitmap[] mDigits;
	
	// variables
	private float mSeconds;
	private boolean mPrinted;
	
	
	public TimingText(Context context) {
		Resources res = context.getResources();
		// Every text bitmap is given the same target height, which is TEXT_SIZE of the screen
		// height.
		int targetHeight = (int)(GameGlobals.getScreenHeight(context) * TEXT_SIZE);
		
		mItTookText = GameGlobals.resizeBitmap(BitmapFactory.decodeResource(res, R.drawable.ittookyou_time), -1, targetHeight);
		mSecondsText = GameGlobals.resizeBitmap(BitmapFactory.decodeResource(res, R.drawable.ittookyou_seconds), -1, targetHeight);
		mDot = GameGlobals.resizeBitmap(BitmapFactory.decodeResource(res, R.drawable.ittookyou_dot), -1, targetHeight);
		
		mDigits = new Bitmap[10];
		for(int i = 0; i < 10; i++) {
			int id = res.getIdentifier("ittookyou_" + i, "drawable", GameGlobals.PACKAGE_NAME);			
			mDigits[i] = GameGlobals.resizeBitmap(BitmapFactory.decodeResource(res, id), -1, targetHeight);
		}
	}
	
	private boolean isDigit(char c) {
		return (c >= '0') && (c <= '9');
	}
	
	public void draw(Canvas canvas, GameToast underToast, float seconds) {
		float left = underToast.getWindowLeft();
		float top = underToast.getWindowBottom() + TOP_PADDING * canvas.getHeight();
		float actualCharSpacing = CHAR_SPACING * canvas.getWidth();
		float actualWordSpacing = WORD_SPACING * canvas.getWidth();
		float current = left;
		
		// After the first draw, the stored value replaces the argument, so the displayed time
		// stays fixed across redraws.
		if(mPrinted)
			seconds = mSeconds;
		
		String strSeconds = String.format("%.2f", seconds);
		
		// draw "It took you"
		canvas.drawBitmap(mItTookText, current, top, null);
		current += mItTookText.getWidth() + actualWordSpacing;
		
		// draw the seconds
		for(int i = 0; i < strSeconds.length(); i++) {
			// Any non-digit in the formatted string, such as the decimal separator, is drawn with
			// the dot bitmap. For example, 7.5 formats as "7.50" and draws 7, a dot, 5 and 0.
			if(!isDigit(strSeconds.charAt(i))) {
				canvas.drawBitmap(mDot, current, top, null);
				current += mDot.getWidth();
			} else {
				Bitmap bmp = mDigits[strSeconds.charAt(i) - '0'];
				canvas.drawBitmap(bmp, current, top, null);
				current += bmp.getWidth();
			}
			current += actualCharSpacing;
		}
		
		// draw the "seconds" label
		current = current - actualCharSpacing + actualWordSpacing;
		canvas.drawBitmap(mSecondsText, current, top, null);
		
		// mark this as printed
		mPrinted = true;
		mSeconds = seconds;
	}	
}
