/*
 * Image view that shows the title bitmap from GameResources, so resources must be loaded before
 * inflation.
 */
package ro.melberix.sharephotopuzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GameTitle extends ImageView
{
    public GameTitle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setImageBitmap(GameResources.TITLE);
    }
}
