/*
 * A custom View that hosts the puzzle. It keeps the game settings passed to its constructor,
 * builds a GameEngine in initGame, and forwards drawing, touch and shake input to that engine.
 * updateGame sends a message to a handler that invalidates the view, and the next onDraw asks the
 * engine to paint. initGame must run before the view draws or receives touches, because the engine
 * is created there.
 */
package ro.melberix.sharephotopuzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("ViewConstructor")
public class GameSurface extends View
{
    private final Handler mHandler = new Handler();
    private GameEngine mGameEngine;
    private Activity mActivity;

    private int mHeight;
    private int mRows;
    private int mColumns;
    private long mShuffleSeed;
    private boolean mOnlySwapIds;

    /**
     * The handler is created on the constructing thread's looper, so invalidate runs on that
     * thread even when updateGame is called from another thread.
     */
    private Handler updateHandler = new Handler()
                                 {
        @Override
        public void handleMessage(Message msg)
        {
            invalidate();
            super.handleMessage(msg);
        }
                                 };

    public GameSurface(Activity activity, int rows, int columns, long shuffleSeed, boolean onlySwapIds)
    {
        super(activity);

        mActivity = activity;
        mRows = rows;
        mColumns = columns;
        mShuffleSeed = shuffleSeed;
        mOnlySwapIds = onlySwapIds;

        setWillNotDraw(false);
        setFocusable(true);
    }

    public void initGame(int height)
    {
        mHeight = height;
        mGameEngine = new GameEngine(mActivity, mHandler, this, mRows, mColumns, mShuffleSeed, mOnlySwapIds, height);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The height saved in initGame is passed here, not the view's own height.
        mGameEngine.draw(canvas, mHeight);
    }

    public void updateGame()
    {
        updateHandler.sendEmptyMessage(0);
    }

    public void backToMainActivity()
    {
        mGameEngine.backToMainActivity();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        // ACTION_MASK drops the pointer-index bits; cancel and extra-pointer events match no case
        // and are ignored.
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                mGameEngine.onClicked(x, y);

                break;
            case MotionEvent.ACTION_UP:
                mGameEngine.onReleased(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                mGameEngine.onMove(x, y);

                break;
        }

        // Returning true claims the gesture, so move and up events keep arriving after the down
        // event.
        return true;
    }

    public void onShake()
    {
        // Shakes are ignored when mOnlySwapIds is set.
        if (!mOnlySwapIds)
            mGameEngine.shake();
    }
}
