/*
 * Shows the tips layout after loading GameResources, and closes itself when its back-to-menu
 * handler is called.
 */
package ro.melberix.sharephotopuzzle;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class TipsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);    
	    GameResources.loadResources(this);
	    
		setContentView(R.layout.tips);
	}
	
	public void onBackToMenu(View v) {
		finish();
	}
}
