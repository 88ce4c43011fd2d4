/*
 * Shows the settings screen with three sliders for rows, columns and share quality. Each slider
 * starts from the value in AppPreferences, and every change is written straight back through the
 * same AppPreferences object.
 */
package ro.melberix.sharephotopuzzle;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

public class SettingsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Resources are loaded before the layout is inflated, because the custom slider classes
	    // read their bitmaps from GameResources.SETTINGS_CELLS in their constructors.
	    GameResources.loadResources(this);
	    
		setContentView(R.layout.settings);
		final SeekBar skbRows = findViewById(R.id.skbRows);	
		final SeekBar skbColumns = findViewById(R.id.skbColumns);	
		final SeekBar skbShareSize = findViewById(R.id.skbShareSize);	
		final AppPreferences prefs = new AppPreferences(this);
		
		// The starting positions are set before any listener is attached, so filling in the
		// sliders does not write the same values back to the preferences.
		skbRows.setProgress(prefs.getRows());
		skbColumns.setProgress(prefs.getColumns());		
		skbShareSize.setProgress(prefs.getQualityIndex());

		skbRows.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {					
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}					
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}					
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Each movement saves at once and there is no confirm step, so leaving the screen
				// keeps whatever value was last dragged to.
				prefs.setRows(progress);										
			}
		});
		
		skbColumns.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {					
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}					
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}					
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				prefs.setColumns(progress);										
			}
		});
		
		skbShareSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {					
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}					
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}					
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				prefs.setQuality(progress);										
			}
		});
	}
	
	public void onClickBack(View v) {
		finish();
	}
}
