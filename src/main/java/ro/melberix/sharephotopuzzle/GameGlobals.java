/*
 * Static helpers and shared state for the game: storage folder paths on external storage, the EXIF
 * marker, screen size lookups, and bitmap loading, scaling and rotation. The current puzzle image
 * lives in one static field: loadPlayingImage decodes a downsampled copy, setPlayingImage installs
 * it after recycling the previous one, and updatePlayingImage later fits it to the screen and to
 * whole rows and columns. The bitmap helpers recycle their input, so callers must use only the
 * returned bitmap.
 */
package ro.melberix.sharephotopuzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

public class GameGlobals {

	public static final String PACKAGE_NAME = "ro.melberix.sharephotopuzzle";

	public static final String PROGRAM_FOLDER = 	Environment.getExternalStorageDirectory() + "/Melberix Apps/Share photo puzzle/";
	public static final String IMAGES_FOLDER = 		PROGRAM_FOLDER + "Puzzle photos/";
	public static final String TEMP_FOLDER = 		IMAGES_FOLDER + ".temp/";
	public static final String SOLVED_FOLDER =		IMAGES_FOLDER + "Solved puzzles/";
	
	/**
	 * Prefix of the EXIF model tag that GameActivity.getExif looks for to recognize a puzzle
	 * image.
	 */
	public static final String IMAGE_CONTROL_STRING = "MelberixP";

	private static Bitmap mPlayingImage;

	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		return display.getWidth();
	}

	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		return display.getHeight();
	}

	/**
	 * Rotates the bitmap 90 degrees clockwise; the input bitmap is recycled.
	 */
	public static Bitmap rotateBitmap(Bitmap bmp) {
		Matrix matrix = new Matrix();

		matrix.postRotate(90);

		Bitmap ret = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp.recycle();
		System.gc();
		return ret;
	}

	public static Bitmap resizeBitmap(Bitmap bmp, int width, int height) {
		Bitmap ret;

		// A height of -1 keeps the aspect ratio from the given width. Example: 1000x600 at width
		// 500 gives 500x300. Otherwise the width is derived from the given height.
		if (height == -1) {
			int newHeight = (int) ((float) width / bmp.getWidth() * bmp.getHeight());

			ret = Bitmap.createScaledBitmap(bmp, width, newHeight, true);
		} else {
			int newWidth = (int) ((float) height / bmp.getHeight() * bmp.getWidth());

			ret = Bitmap.createScaledBitmap(bmp, newWidth, height, true);
		}

		// createScaledBitmap can return the same object when the size does not change; recycling
		// it then would destroy the result.
		if (ret != bmp) {
			bmp.recycle();
		}

		return ret;
	}

	/**
	 * Scales the image to fit inside the screen and keeps it portrait: a landscape image is
	 * measured with its sides swapped, scaled, trimmed and then rotated. Example: an 800x600
	 * image, a 480x800 screen, 3 rows and 4 columns: the swapped size is 600x800, the scale is
	 * min(1.0, 0.8) = 0.8, which gives 480x640, trimmed to 480x639, scaled as 639x480 and rotated
	 * to 480x639.
	 */
	public static void updatePlayingImage(int screenHeight, int rows, int columns, int screenWidth) {
		int originalWidth = mPlayingImage.getWidth();
		int originalHeight = mPlayingImage.getHeight();

		boolean rotated = false;
		int tmp;

		if (mPlayingImage.getWidth() > mPlayingImage.getHeight()) {
			rotated = true;

			tmp = originalWidth;
			originalWidth = originalHeight;
			originalHeight = tmp;
		}

		float h = (float) screenHeight / originalHeight;
		float w = (float) screenWidth / originalWidth;

		// Taking the smaller ratio keeps both sides within the screen.
		float picDimension = h;

		if (w < h) {
			picDimension = w;
		}

		int width = (int) (originalWidth * picDimension);
		int height = (int) (originalHeight * picDimension);

		if (rotated) {
			// Scaled before the turn, so its width becomes the height, trimmed to whole rows.
			Bitmap newPlayingImage = Bitmap.createScaledBitmap(mPlayingImage, height - height % rows, width - width % columns,
					true);

			if (mPlayingImage != newPlayingImage) {
				mPlayingImage.recycle();
				System.gc();
			}

			mPlayingImage = GameGlobals.rotateBitmap(newPlayingImage);

		} else {
			Bitmap newPlayingImage = Bitmap.createScaledBitmap(mPlayingImage, width - width % columns, height - height % rows,
					true);

			if (mPlayingImage != newPlayingImage) {
				mPlayingImage.recycle();
				System.gc();
			}

			mPlayingImage = newPlayingImage;
		}
	}
	
	public static void addImageToGallery(final String imagePath, Context context) {
		ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.DATA, imagePath);
	    // Registers the file path with MediaStore so the gallery can list the image.
	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
	    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	public static void setPlayingImage(Bitmap bmp) {
		if (mPlayingImage != null) {
			mPlayingImage.recycle();

			System.gc();
		}

		mPlayingImage = bmp;
	}

	public static Bitmap getPlayingImage() {
		return mPlayingImage;
	}

	public static Bitmap loadPlayingImage(Context context, String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		int inSampleSize = 1;

		opt.inJustDecodeBounds = true;
		// Reads only the dimensions into opt; no pixel memory is allocated.
		BitmapFactory.decodeFile(path, opt);

		int actualWidth = opt.outWidth;
		int actualHeight = opt.outHeight;
		int desiredWidth = getScreenWidth(context);
		int desiredHeight = getScreenHeight(context);

		// Doubles the sample size while halving once more would still leave both sides larger than
		// the screen. Example: 4000x3000 on a 480x800 screen stops at 2, because 4000/4 = 1000 but
		// 3000/4 = 750 is below 800; the image decodes at 2000x1500.
		while (actualWidth / (inSampleSize * 2) > desiredWidth && actualHeight / (inSampleSize * 2) > desiredHeight) {
			inSampleSize *= 2;
		}

		opt.inJustDecodeBounds = false;
		opt.inSampleSize = inSampleSize;
		// RGB_565 uses two bytes per pixel instead of four and drops alpha.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		return BitmapFactory.decodeFile(path, opt);
	}

	public static void errorDialog(final Activity activity, final String message) {
		// Posted to the UI thread, so it can be called from any thread; pressing Ok finishes the
		// activity.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setMessage(message)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							activity.finish();
						}
					}).show();
			}
		});
	}
}
