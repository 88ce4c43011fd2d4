/*
 * Paints one of two preloaded bitmaps from GameResources, chosen by the sourceResource XML
 * attribute: the logo when the attribute names criuslogo3, and the general background otherwise.
 * The bitmap is set as the view background and also drawn again at the top-left corner in onDraw.
 */
package ro.melberix.sharephotopuzzle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class GameBackground extends View {
	/**
	 * Static, so it is shared by every instance: the most recently constructed view decides what
	 * all of them draw in onDraw.
	 */
	private static Bitmap mBackground;

	public GameBackground(Context context, AttributeSet attributes) {
		super(context, attributes);
		
		TypedArray styles = context.obtainStyledAttributes(attributes, R.styleable.GameBackground, 0, 0);
		
		int type = styles.getResourceId(R.styleable.GameBackground_sourceResource, 0);
		styles.recycle();
		
		if (type == R.drawable.criuslogo3) {
			mBackground = GameResources.MELBERIX_LOGO;
		} else {
			mBackground = GameResources.BACKGROUND;
		}
        
        setBackgroundDrawable(new BitmapDrawable(context.getResources(), mBackground));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawBitmap(mBackground, 0, 0, null);
	}
}
