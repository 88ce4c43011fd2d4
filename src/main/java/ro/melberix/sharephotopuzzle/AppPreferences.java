/*
 * Persists the puzzle settings (rows, columns, image quality) and the schedule of the rate prompt
 * in one named SharedPreferences file, and each setter commits at once through a single shared
 * editor. Quality is stored as a percentage but passed to and from callers as an index from 0 to
 * 2. The rate prompt uses two stored longs: a timestamp, where 0 means never asked and -1 means
 * stop asking, and a delay that grows with every postponement.
 */
package ro.melberix.sharephotopuzzle;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
	private static final String PREFS_NAME = "ro.melberix.puzzle_preferences";
	private static final String PREF_QUALITY = "quality";
	private static final String PREF_ROWS = "rows";
	private static final String PREF_COLS = "columns";
	private static final String PREF_RATE_TIME = "rateTime";
	private static final String PREF_RATE_DELAY = "rateDelay";
	/**
	 * One hour in milliseconds (3,600,000), which still fits in an int.
	 */
	private static final int RATE_PROMPT_INTERVAL = 1000 * 60 * 60; // miliseconds
	private static final int RATE_DELAY_AMOUNT = 1000 * 60 * 40; // miliseconds

	public static final int QUALITY_FULL = 100;
	public static final int QUALITY_MEDIUM = 75;
	public static final int QUALITY_LOW = 50;
	
	private SharedPreferences mAppPreferences;
	private SharedPreferences.Editor mPrefsEditor;

	public AppPreferences(Context context) {
		mAppPreferences = context.getSharedPreferences(PREFS_NAME, 0);
		mPrefsEditor = mAppPreferences.edit();
	}
	
	public int getRows() {
		return mAppPreferences.getInt(PREF_ROWS, 2);
	}

	public int getColumns() {
		return mAppPreferences.getInt(PREF_COLS, 2);
	}

	public void setRows(int rows) {
		mPrefsEditor.putInt(PREF_ROWS, rows);
		mPrefsEditor.commit();
	}

	public void setColumns(int columns) {
		mPrefsEditor.putInt(PREF_COLS, columns);
		mPrefsEditor.commit();
	}

	/**
	 * Index 0 maps to 50 and 1 maps to 75; 2 and any other value fall through to 100.
	 */
	public void setQuality(int index) {
		int quality = QUALITY_FULL;

		switch (index) {
		case 0:
			quality = QUALITY_LOW;
			break;
		case 1:
			quality = QUALITY_MEDIUM;
			break;
		}

		mPrefsEditor.putInt(PREF_QUALITY, quality);
		mPrefsEditor.commit();
	}

	public int getQuality() {
		return mAppPreferences.getInt(PREF_QUALITY, QUALITY_MEDIUM);
	}

	/**
	 * Inverse of setQuality; an unset preference reads as 75, so it gives index 1.
	 */
	public int getQualityIndex() {
		switch (getQuality()) {
		case QUALITY_LOW:
			return 0;
		case QUALITY_MEDIUM:
			return 1;
		default:
			return 2;
		}
	}
	
	public boolean isRateTime() {
		long rateTime = mAppPreferences.getLong(PREF_RATE_TIME, 0);
		
		if (rateTime == -1) {
			return false;
		}
		
		if (rateTime == 0) {
			return true;
		}
		
		long rateDelay = mAppPreferences.getLong(PREF_RATE_DELAY, 0);

		// Example: after the first postponement the stored delay is 40 minutes, so the prompt is
		// due again 100 minutes later; after a second postponement it is due 60 + 80 = 140 minutes
		// later.
		if (System.currentTimeMillis() - rateTime > RATE_PROMPT_INTERVAL + rateDelay) {
			return true;
		}
		
		return false;
	}
	
	public void setRateTime(boolean finishedRating) {
		if (finishedRating) {
			// disable prompting
			mPrefsEditor.putLong(PREF_RATE_TIME, -1);
		} else {
			// delay prompting
			mPrefsEditor.putLong(PREF_RATE_TIME, System.currentTimeMillis());
			
			// Reads the delay committed so far, so each postponement adds another 40 minutes to
			// the running total.
			long rateDelay = mAppPreferences.getLong(PREF_RATE_DELAY, 0);
			mPrefsEditor.putLong(PREF_RATE_DELAY, rateDelay + RATE_DELAY_AMOUNT);
		}
		
		mPrefsEditor.commit();
	}
}
