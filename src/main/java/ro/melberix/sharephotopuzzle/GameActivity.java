/*
 * Starts a puzzle game and forwards phone shakes to the game surface. onCreate can take an image
 * from an ACTION_VIEW intent, store it in GameGlobals and record its path in ImageSelectActivity.
 * It then reads the EXIF model tag of the current playing path: when the tag carries the control
 * string, it builds a game in solving mode from the id, rows and columns in the tag, and otherwise
 * a new game from the stored preferences. createGame waits for layout before calling initGame, so
 * that the surface has a measured height. The accelerometer listener is registered in onCreate and
 * onResume and unregistered in onPause.
 */
package ro.melberix.sharephotopuzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

public class GameActivity extends Activity implements SensorEventListener {

	public static final int REQUEST_CODE_RATE = 1233;
	
	private SensorManager mSensorManager;
	private GameSurface mGameSurface;
	private float mAccel;
	private float mAccelCurrent;
	private float mAccelLast;
	/**
	 * Compared against the smoothed change in acceleration magnitude, in m/s².
	 */
	private final float SHAKE_THRESHOLD = 4.0f;
	private final int SHAKE_INTERVAL = 1000;
	private long mLastShake;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mkdirs returns false when the folder already exists; the result is ignored here.
		new File(GameGlobals.TEMP_FOLDER).mkdirs();
		new File(GameGlobals.SOLVED_FOLDER).mkdirs();
		
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		
		mAccel = 0.00f;
		// Starting from now means no shake is accepted during the first second.
		mLastShake = System.currentTimeMillis();
		// Starting both readings at gravity makes the first delta near zero for a phone at rest.
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;

		Intent intent = getIntent();
	    String action = intent.getAction();
	    String type = intent.getType();
	    
	    AppPreferences appPreferences = new AppPreferences(this);
		int rows = appPreferences.getRows();
		int columns = appPreferences.getColumns();
	    
	    if (Intent.ACTION_VIEW.equals(action) && type != null) {
	        if (type.startsWith("image/")) {
	        	Uri imageUri = intent.getData();
				
	        	try {
					Bitmap oldImage = GameGlobals.getPlayingImage();
					
					// Frees the previous image's pixels before decoding the new one, to lower peak
					// memory use.
					if (oldImage != null) {
						oldImage.recycle();
						System.gc();
					}
					
					String path = imageUri.getPath();
					
					// Only paths ending in ".jpg" are accepted, and case counts: ".jpeg", ".JPG"
					// and ".png" all show the error dialog.
					if (!path.endsWith(".jpg")) {
						GameGlobals.errorDialog(this, getResources().getString(R.string.error_not_on_disk));
						return;
					}
					
					Bitmap playingImage = GameGlobals.loadPlayingImage(this, path);
					
					// A null result means the file could not be decoded as an image.
					if (playingImage == null) {
						GameGlobals.errorDialog(this, getResources().getString(R.string.error_invalid_image));
						return;
					}
					
					GameGlobals.setPlayingImage(playingImage);
					ImageSelectActivity.setPlayingImagePath(path);
				} catch (OutOfMemoryError ex) {
					GameGlobals.errorDialog(this, getResources().getString(R.string.error_oom));
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
					GameGlobals.errorDialog(this, ex.getMessage());
					return;
				}
	        }
	    }
	    
		try {
			// This also runs when no image came with the intent, using the path from an earlier
			// selection.
			String[] controlStringData = getExif(ImageSelectActivity.getPlayingImagePath());
			
			if (controlStringData == null) {
				// -1 marks a new game with no id from the tag.
				createGame(rows, columns, -1, false, this);
			} else {
				// Field 0 is the marker; fields 1 to 3 hold the id, rows and columns. A field that
				// does not parse throws and reaches the error dialog below.
				long gameId = Long.parseLong(controlStringData[1]);
				rows = Integer.parseInt(controlStringData[2]);
				columns = Integer.parseInt(controlStringData[3]);
				
				createGame(rows, columns, gameId, true, this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			GameGlobals.errorDialog(this, ex.getMessage());
		}

	}

	/**
	 * Returns the four '|'-separated fields of the EXIF model tag when it starts with
	 * IMAGE_CONTROL_STRING, or null otherwise. For example, "MelberixP|12|3|4" gives {"MelberixP", "12",
	 * "3", "4"}. Runs of '|' count as one separator.
	 */
	public String[] getExif(String imagePath) throws Exception {
		ExifInterface exif = new ExifInterface(imagePath);
		
		String model = exif.getAttribute(ExifInterface.TAG_MODEL);
		String[] controlString = null;
		
		if (model != null && model.startsWith(GameGlobals.IMAGE_CONTROL_STRING)) {
			controlString = model.split("[|]+");
			
			if (controlString.length != 4) {
				controlString = null;
			}
		}
		
		return controlString;
	}
	
	public void createGame(int rows, int columns, long gameId, final boolean solving, final Context context) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout gameLayout = (LinearLayout)inflater.inflate(R.layout.game_surface, null);
		
		mGameSurface = new GameSurface(this, rows, columns, gameId, solving);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
		mGameSurface.setLayoutParams(params);
		gameLayout.addView(mGameSurface, 0);
		
		// The measured height is only known after layout, so initGame is deferred to the first
		// global layout pass.
		ViewTreeObserver vto = mGameSurface.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mGameSurface.initGame(mGameSurface.getMeasuredHeight());

				if (!solving)
					Toast.makeText(context, "Tap the screen or shake the phone to start.", Toast.LENGTH_LONG).show();
				
			    // Removing the listener after its first call keeps initGame from running again on
			    // later layouts.
			    mGameSurface.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		setContentView(gameLayout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Returning from the rating screen sends the game back to the main activity.
		if (requestCode == REQUEST_CODE_RATE) {
			mGameSurface.backToMainActivity();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mSensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		mAccelLast = mAccelCurrent;
		mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
		float delta = mAccelCurrent - mAccelLast;
		// Acts as a high-pass filter: the previous value decays by 0.9 and the change in magnitude
		// is added, so steady forces fade out. Example: the magnitude jumps from 9.8 to 15 with
		// mAccel at 0, giving 5.2, which exceeds 4.
		mAccel = mAccel * 0.9f + delta;
 
		long now = System.currentTimeMillis();
		// no game exists when loading the shared image failed
		if (mGameSurface != null && mAccel > SHAKE_THRESHOLD && now - mLastShake > SHAKE_INTERVAL) {
			mGameSurface.onShake();
			
			// Together with SHAKE_INTERVAL, this allows at most one shake per second.
			mLastShake = now;
		}
	}
}
