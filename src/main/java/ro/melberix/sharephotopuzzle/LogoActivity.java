/*
 * Shows the logo for two seconds while a background thread loads the shared game resources, then
 * opens the main menu and closes itself. The delayed runnable runs on the main thread and waits
 * for the loading thread, so the menu never opens before loadResources finishes.
 */
package ro.melberix.sharephotopuzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class LogoActivity extends Activity
{
    private static final int LOGO_DURATION = 2000;

    private Handler mHandler;
    private Activity mActivity;
    private Thread mLoadingThread;

    private Runnable mStartMain = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // This blocks the main thread if loading takes longer than the delay.
                    mLoadingThread.join();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                Intent i = new Intent(mActivity, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(i);
                // Finishing removes the logo screen, so pressing back from the menu does not
                // return to it.
                mActivity.finish();
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The logo is decoded on the main thread before the layout is set, because the loading
        // thread below does not load it.
        GameResources.loadMelberixLogo(this);
        setContentView(R.layout.logo);

        mActivity = this;
        mHandler = new Handler();

        mHandler.postDelayed(mStartMain, LOGO_DURATION);

        mLoadingThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                GameResources.loadResources(mActivity);
            }
        });

        mLoadingThread.start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Leaving before the delay ends opens no main screen.
        mHandler.removeCallbacks(mStartMain);
    }
}
