/*
 * The main menu screen. It makes sure the shared bitmaps are loaded and shows the menu layout; its
 * click handlers open the image chooser, settings or tips screen, or finish the activity.
 */
package ro.melberix.sharephotopuzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Returns at once when the resources are already loaded, for example after the logo
        // screen.
        GameResources.loadResources(this);
        setContentView(R.layout.main);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    public void onClickStartGame(View v)
    {
        Intent i = new Intent(this, ImageSelectActivity.class);
        startActivity(i);
    }

    public void onClickSettings(View v)
    {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }

    public void onClickTips(View v)
    {
        Intent i = new Intent(this, TipsActivity.class);
        startActivity(i);
    }

    public void onClickExit(View v)
    {
        finish();
    }
}
