package ro.melberix.sharephotopuzzle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The button shows the selected bitmap from touch down until touch up or cancel. Both bitmaps are
 * looked up in GameResources.BUTTONS by the resource ids in its idleResource and selectedResource
 * attributes.
 */
public class GameButton extends ImageView {
	public Bitmap mIdleResource;
	public Bitmap mSelectedResource;
	
	public GameButton(Context context, AttributeSet attributes) {
		super(context, attributes);

		TypedArray styles = context.obtainStyledAttributes(attributes, R.styleable.GameButton, 0, 0);
		
		mIdleResource = GameResources.BUTTONS.get(styles.getResourceId(R.styleable.GameButton_idleResource, 0));
		mSelectedResource = GameResources.BUTTONS.get(styles.getResourceId(R.styleable.GameButton_selectedResource, 0));
		styles.recycle();

		setImageBitmap(mIdleResource);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			setImageBitmap(mSelectedResource);
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setImageBitmap(mIdleResource);
			break;
		}
		
		// Passing the event to the superclass keeps the normal click handling for the view.
		return super.onTouchEvent(event);
	}
}
