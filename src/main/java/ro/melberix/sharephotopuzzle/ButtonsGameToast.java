/*
 * Adds two button bitmaps along the bottom edge of a GameToast window and hit-tests touches
 * against them. Both buttons are scaled to a fraction of the screen width, keeping their aspect
 * ratio. Their positions are computed only in draw, so leftClicked and rightClicked test against
 * zeroed coordinates until the toast has been drawn once.
 */
package ro.melberix.sharephotopuzzle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class ButtonsGameToast extends GameToast {
	protected Bitmap mButtonLeft;
	protected Bitmap mButtonRight;
	protected float mButtonsY;
	protected float mButtonLeftX;
	protected float mButtonRightX;

	protected static final float BUTTONS_SIDE = 0.03f;
	protected static final float BUTTONS_BOTTOM = 0.07f;
	/**
	 * Fraction of the screen width; the height follows from the aspect ratio because resizeBitmap
	 * gets -1.
	 */
	public static final float BUTTONS_WIDTH = 0.43111f;

	public ButtonsGameToast(Context context, int windowRes, int buttonLeftRes, int buttonRightRes) {
		super(context, windowRes);
		
		Resources resources = context.getResources();
		
		int width = (int)(GameGlobals.getScreenWidth(context) * BUTTONS_WIDTH);
		
		Bitmap buttonLeft = BitmapFactory.decodeResource(resources, buttonLeftRes);
		mButtonLeft = GameGlobals.resizeBitmap(buttonLeft, width, -1);
		
		Bitmap buttonRight = BitmapFactory.decodeResource(resources, buttonRightRes);
		mButtonRight = GameGlobals.resizeBitmap(buttonRight, width, -1);
	}
	
	@Override
	public void draw(Canvas canvas, int screenHeight) {
		super.draw(canvas, screenHeight);
		
		// Puts the button bottoms 7% of the window height above the window's bottom edge; both
		// buttons share this row.
		mButtonsY = mWindowY + mWindow.getHeight() - mButtonLeft.getHeight() - BUTTONS_BOTTOM * mWindow.getHeight();
		mButtonLeftX = mWindowX + BUTTONS_SIDE * mWindow.getWidth();
		// Mirrors the left button across the canvas, so the right button sits as far from the
		// right canvas edge as the left one does from the left edge.
		mButtonRightX = canvas.getWidth() - mButtonLeftX - mButtonRight.getWidth();
		
		canvas.drawBitmap(mButtonLeft, mButtonLeftX, mButtonsY, null);
		canvas.drawBitmap(mButtonRight, mButtonRightX, mButtonsY, null);
	}

	/**
	 * The bounds are inclusive, so a touch exactly on the edge of a button counts as a hit.
	 */
	public boolean leftClicked(float tX, float tY) {
		if (tY >= mButtonsY && tY <= mButtonsY + mButtonLeft.getHeight()
				&& tX >= mButtonLeftX && tX <= mButtonLeftX + mButtonLeft.getWidth()) {
			return true;
		}
		return false;
	}
	
	public boolean rightClicked(float tX, float tY) {
		if (tY >= mButtonsY && tY <= mButtonsY + mButtonRight.getHeight()
				&& tX >= mButtonRightX && tX <= mButtonRightX + mButtonRight.getWidth()) {
			return true;
		}
		return false;
	}
}
