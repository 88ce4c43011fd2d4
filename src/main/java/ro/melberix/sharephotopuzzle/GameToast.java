/*
 * Scales a window drawable to 95% of the screen width and draws it centred. It records where the
 * window was drawn so callers and subclasses can place content relative to it.
 */
package ro.melberix.sharephotopuzzle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class GameToast
{
    public static final float DIALOG_WIDTH = 0.95f;

    protected Bitmap mWindow;
    
    protected float mWindowX;
    protected float mWindowY;

    public GameToast(Context context, int windowId)
    {
        Resources res = context.getResources();
        int width = (int)(GameGlobals.getScreenWidth(context) * DIALOG_WIDTH);
        mWindow = GameGlobals.resizeBitmap(BitmapFactory.decodeResource(res, windowId), width, -1);
    }

    protected void draw(Canvas canvas, int height)
    {
        // The position is recalculated on every draw, so the getters report the last draw. A
        // 480-wide canvas with a 456-wide window gives x = 12.
        mWindowX = (canvas.getWidth() - mWindow.getWidth()) / 2.0f;
        mWindowY = (height - mWindow.getHeight()) / 2.0f;
        canvas.drawBitmap(mWindow, mWindowX, mWindowY, null);
    }

    public float getWindowBottom()
    {
        return mWindowY + mWindow.getHeight();
    }

    public float getWindowLeft()
    {
        return mWindowX;
    }
}
