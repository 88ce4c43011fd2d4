/*
 * Image view that shows the tips bitmap from GameResources, so resources must be loaded before
 * inflation.
 */
package ro.melberix.sharephotopuzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GameTipsView extends ImageView
{
    public GameTipsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setImageBitmap(GameResources.TIPS);
    }
}
