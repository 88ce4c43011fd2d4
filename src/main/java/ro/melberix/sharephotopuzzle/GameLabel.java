package ro.melberix.sharephotopuzzle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The bitmap is taken once, at construction, from GameResources.LABELS using the resource id in
 * its resource attribute.
 */
public class GameLabel extends ImageView {
	public GameLabel(Context context, AttributeSet attributes) {
		super(context, attributes);
		
		TypedArray styles = context.obtainStyledAttributes(attributes, R.styleable.GameLabel, 0, 0);
		
		Bitmap resource = GameResources.LABELS.get(styles.getResourceId(R.styleable.GameLabel_resource, 0));
		styles.recycle();

		setImageBitmap(resource);
	}
}
