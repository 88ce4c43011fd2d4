/*
 * Runs a tile-swap photo puzzle on a surface view. The picture is cut into a rows-by-columns grid
 * of PuzzlePiece objects, each holding an id and a source rectangle, and a seeded Fisher–Yates
 * pass scrambles them. The touch callbacks onClicked, onMove and onReleased drive a state machine
 * from preview through play, hint, completion and the save, share and rate prompts; draw renders
 * whichever state is current, and each state change asks the view to redraw. The same seed and
 * cell ordering are reused on whole bitmaps. A shuffled copy is written out for sharing, with the
 * seed, rows and columns in its EXIF model tag. A solved copy is rebuilt by replaying the seed and
 * swapping pixel blocks back. Sharing and saving run on worker threads behind a progress dialog.
 */
package ro.melberix.sharephotopuzzle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;

public class GameEngine {
	/**
	 * Milliseconds the hint view stays up after a long press before mStopHint returns to play.
	 */
	private static final int HINT_DURATION = 2500;
	/**
	 * Milliseconds a press must be held, without moving past the threshold, before mLongPressed
	 * fires.
	 */
	private static final int LONG_TAP_DURATION = 1000;
	/**
	 * Scaled by the view width and compared against a squared distance in onMove. At a width of
	 * 1080 the limit is 216, so the finger must move about 14.7 pixels.
	 */
	private static final float MOVE_THRESHOLD = 0.2f;
	private static final int STATE_PREVIEW = 0, STATE_PREPLAY = 1,
			STATE_PLAYING = 2, 
			STATE_HINT = 3, STATE_COMPLETE = 4,
			STATE_ASK_SAVE = 5, STATE_RATE_PROMPT = 6;

	/**
	 * One of the STATE_ constants. It decides what draw paints and which branch of onReleased
	 * handles a release.
	 */
	private int mState;

	private Handler mHandler;
	private Activity mActivity;
	private GameSurface mView;
	/**
	 * mShuffleSeed is -1 when no seed was passed; any other value overrides the time-based
	 * mPlayShuffleSeed in shuffleAlgorithm. mPlayShuffleSeed is written to EXIF and seeds
	 * shuffleBitmap, so the shared image and the on-screen grid come from the same sequence.
	 */
	private long mPlayShuffleSeed, mShuffleSeed;
	
	private int mRows, mColumns;
	private int mPieceWidth, mPieceHeight;

	private ButtonsGameToast mPreplayToast, mSaveToast, mRateToast;
	private GameToast mCompletedToast;
	
	private Runnable mLongPressed = new Runnable() {

		@Override
		public void run() {
			// Sets the field directly rather than through setState; updateGame is called below.
			mState = STATE_HINT;
			// The release comes during the hint, where no piece is dropped, so the held one is let
			// go now.
			mSelectedPiece = null;
			// After HINT_DURATION, mStopHint puts the game back into play.
			mHandler.postDelayed(mStopHint, HINT_DURATION);
			mView.updateGame();
		}
	};

	/**
	 * Becomes true once a drag passes MOVE_THRESHOLD. It is reset only when updateSelectedCoords
	 * picks up a new piece, so a drag keeps following the finger until release.
	 */
	private boolean mBrokeThreshold;
	
	private PuzzlePiece mSelectedPiece;
	/**
	 * Touch offset from the picked cell's top-left, in screen coordinates. Subtracting it in
	 * updateSelectedCoords turns a finger position into the dragged piece's origin in image
	 * coordinates.
	 */
	private PointF mDeltaPoint;
	/**
	 * Top-left of the dragged piece, relative to mDestination, because drawNormal paints after
	 * translateCanvas.
	 */
	private PointF mSelectedPoint;
	/**
	 * Screen position of the last press. onMove measures drag distance from it, and onReleased
	 * takes the source cell from it.
	 */
	private PointF mTouchedPoint;
	/**
	 * Indexed [row][column]. Completion means each cell's id equals row * columns + column.
	 */
	private PuzzlePiece[][] mPuzzlePieces;
	private Bitmap mPlayingImage;
	/**
	 * When true, shuffling exchanges only ids. Source rectangles stay at their own cells, so the
	 * bitmap is drawn as it is, while the ids record which piece each cell shows.
	 */
	private boolean mOnlySwapIds;
	private boolean mPreShuffled;
	private TimingText mTimingText;
	private long mStartTime;
	/**
	 * Screen rectangle the playing image occupies. Every touch coordinate is tested against it,
	 * and the canvas is shifted to its top-left.
	 */
	private RectF mDestination;

	private Runnable mStopHint = new Runnable() {

		@Override
		public void run() {
			setState(STATE_PLAYING);
			// Also drops any other queued copy of this runnable.
			mHandler.removeCallbacks(mStopHint);
		}

	};

	public GameEngine(Activity activity, Handler handler, GameSurface view,
			int rows, int cols, long shuffleSeed, boolean onlyIDs, int imageHeight) {
		mActivity = activity;
		mHandler = handler;
		mView = view;

		mRows = rows;
		mColumns = cols;
		mShuffleSeed = shuffleSeed;
		mOnlySwapIds = onlyIDs;

		// Elapsed time on the completion toasts is measured from here, so it includes the preview.
		mStartTime = System.currentTimeMillis();
		loadResources();
		
		// Time-based seed. shuffleImage bumps it until the shuffled layout is not already solved.
		mPlayShuffleSeed = System.currentTimeMillis();
		
		int screenWidth = GameGlobals.getScreenWidth(activity);
		GameGlobals.updatePlayingImage(imageHeight,
				mRows,mColumns,screenWidth);

		mPlayingImage = GameGlobals.getPlayingImage();
		
		// The image is centred horizontally and its bottom sits at imageHeight. For example, a
		// screen 1080 wide and an image 1000 wide give a left edge of 40.
		float destLeft = (screenWidth - mPlayingImage.getWidth()) / 2.0f,
			destTop = imageHeight - mPlayingImage.getHeight();
		
		mDestination = new RectF(destLeft,destTop,
				destLeft + mPlayingImage.getWidth(),
				destTop + mPlayingImage.getHeight());
		
		// With no seed, the grid is not built until shuffleImage runs from the preview.
		mPreShuffled = shuffleSeed != -1;
		mPieceWidth = mPlayingImage.getWidth() / mColumns;		
		mPieceHeight = mPlayingImage.getHeight() / mRows;
		
		if (shuffleSeed != -1) {
			// A passed seed overrides the play seed in shuffleAlgorithm, so this rebuilds the
			// layout that seed describes.
			mPuzzlePieces = doShuffleImage(mPlayingImage,false);
			
			mView.updateGame();
		}
		// Id-only games skip the preview and go straight to play.
		setState(mOnlySwapIds ? STATE_PLAYING : STATE_PREVIEW);
	}
	
	private void loadResources() {
		mPreplayToast = new ButtonsGameToast(mActivity, R.drawable.pre_play_dialog, R.drawable.play_button, R.drawable.share_button);
		mCompletedToast = new GameToast(mActivity,R.drawable.congrats_toast);
		mSaveToast = new ButtonsGameToast(mActivity, R.drawable.save_image,R.drawable.yes_button,R.drawable.no_button);
		mRateToast = new ButtonsGameToast(mActivity, R.drawable.toast_rate,R.drawable.rate_button,R.drawable.later_button);		

		mTimingText = new TimingText(mActivity);
	}
	
	private PuzzlePiece[][] doShuffleImage(Bitmap inputImage,boolean isLandscape) {
		return createShuffledImage(inputImage,mRows,mColumns,mShuffleSeed,mOnlySwapIds,isLandscape);
	}

	public void shake() {
		if (mState == STATE_PREVIEW)
			shuffleImage();
	}

	/**
	 * Runs only from the preview. It moves to the pre-play prompt and reshuffles with a new seed
	 * until the layout differs from the solved order. With a fixed mShuffleSeed each retry yields
	 * the same layout, because that seed overrides the bumped one.
	 */
	private void shuffleImage() {
		if (mState == STATE_PREVIEW) {
			setState(STATE_PREPLAY);
			do {
				mPlayShuffleSeed += 10000;
				mPuzzlePieces = doShuffleImage(mPlayingImage,false);
			} while (completed(mPuzzlePieces));

			mView.updateGame();
		}
	}

	/**
	 * Builds the solved grid first: each cell gets its own source rectangle and the id getId
	 * assigns. The seeded shuffle then permutes either whole pieces or only their ids. Integer
	 * division means any pixels past cols * pieceWidth or rows * pieceHeight belong to no piece.
	 */
	public PuzzlePiece[][] createShuffledImage(Bitmap source,
			int rows, int cols, long seed, boolean idOnly,boolean isLandscape) {
		int pieceWidth = source.getWidth() / cols;
		int pieceHeight = source.getHeight() / rows;

		PuzzlePiece[][] retPieces = new PuzzlePiece[rows][cols];

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				int x = j * pieceWidth;
				int y = i * pieceHeight;
				
				int piecenum = getId(rows,cols,i,j,isLandscape);
				
				retPieces[i][j] = new PuzzlePiece(new Rect(x,y,x + pieceWidth,y + pieceHeight), piecenum);
			}
		}

		shuffleAlgorithm(retPieces, rows, cols, seed, idOnly,isLandscape);
		
		return retPieces;
	}
	
	private void	drawPreview(Canvas c) {
		translateCanvas(c);
		
		c.drawBitmap(mPlayingImage, 0, 0, null);
		
		restoreCanvas(c);
	}
	
	/**
	 * For a pre-shuffled game, the shown bitmap is itself scrambled. So for each id n, this finds
	 * the cell holding n and draws that cell's source into the row-major cell of n (row n / cols,
	 * column n % cols), which paints the solved picture. Otherwise the image is already in solved
	 * order and is drawn whole.
	 */
	private void drawHint(Canvas c) {
		translateCanvas(c);

		if (mPreShuffled) {
			final int rows = mRows;
			final int cols = mColumns;
			final int pieceWidth = mPieceWidth;
			final int pieceHeight = mPieceHeight;
			final int maxpieces = rows * cols;
			
			for (int currentPiece = 0; currentPiece < maxpieces; currentPiece++) {
				
				// x holds the row and y the column, matching getClickedCell.
				Point fixed_point = new Point(currentPiece / cols, currentPiece
						% cols);

				for (int i = 0; i < rows; i++) {
					boolean found = false;

					for (int j = 0; j < cols; j++) {
						if (mPuzzlePieces[i][j].getId() == currentPiece) {
							int x = fixed_point.y * pieceWidth;
							int y = fixed_point.x * pieceHeight;

							Rect dstRect = new Rect(x, y, x + pieceWidth, y
									+ pieceHeight);

							c.drawBitmap(mPlayingImage,
									mPuzzlePieces[i][j].getSource(), dstRect,
									null);

							found = true;
							break;
						}
					}
					if (found)
						break;
				}
			}
		} else
			c.drawBitmap(mPlayingImage, 0, 0, null);
		
		restoreCanvas(c);
	}
	
	/**
	 * Paints every cell's current piece at its grid position, then paints the dragged piece last
	 * at mSelectedPoint so it sits on top. Coordinates are relative to mDestination.
	 */
	public void drawNormal(Canvas c) {
		translateCanvas(c);
		for (int i = 0; i < mRows; i++) {
			for (int j = 0; j < mColumns; j++) {
				if (mPuzzlePieces[i][j] != mSelectedPiece) {
					final int x = j * mPieceWidth;
					final int y = i * mPieceHeight;

					final Rect dstRect = new Rect(x, y, x + mPieceWidth, y
							+ mPieceHeight);

					c.drawBitmap(mPlayingImage, mPuzzlePieces[i][j].getSource(),
							dstRect, null);
				}
			}
		}
		if (mSelectedPiece != null) {
			final float x = mSelectedPoint.x;
			final float y = mSelectedPoint.y;
			final RectF dstRect = new RectF(x, y, x + mPieceWidth, y
					+ mPieceHeight);

			c.drawBitmap(mPlayingImage, mSelectedPiece.getSource(), dstRect,
					null);
		}
		restoreCanvas(c);
	}
	
	/**
	 * Must be paired with restoreCanvas; each draw helper brackets its drawing so the translation
	 * does not leak into the toasts drawn afterwards.
	 */
	private void translateCanvas(Canvas c) {
		c.save();
		c.translate(mDestination.left,mDestination.top);
	}
	

	private void restoreCanvas(Canvas c) {
		c.restore();
	}
	
	public void draw(Canvas c,int height) {
		c.drawColor(Color.BLACK);
		switch (mState) {
		case STATE_PREVIEW:
			drawPreview(c);
			break;
		case STATE_PREPLAY:
			drawNormal(c);
			mPreplayToast.draw(c,height);
			break;
		case STATE_PLAYING:
			drawNormal(c);
			break;
		case STATE_HINT:
			drawHint(c);
			break;
		case STATE_COMPLETE:
			drawNormal(c);
			mCompletedToast.draw(c,height);
			// Elapsed seconds are recomputed on every redraw from the constructor's start time.
			mTimingText.draw(c,mCompletedToast,(System.currentTimeMillis() - mStartTime) / 1000.0f);
			break;
		case STATE_ASK_SAVE:
			drawNormal(c);
			mSaveToast.draw(c,height);
			mTimingText.draw(c,mSaveToast,(System.currentTimeMillis() - mStartTime) / 1000.0f);
			break;
		case STATE_RATE_PROMPT:
			drawNormal(c);
			mRateToast.draw(c,height);
			break;
		}
	}

	/**
	 * Exchanges only the ids; each piece keeps its source rectangle.
	 */
	private static void swap(PuzzlePiece x, PuzzlePiece y) {
		int tmp = x.getId();

		x.setId(y.getId());
		y.setId(tmp);
	}

	/**
	 * Exchanges the piece objects themselves, so ids and source rectangles move together.
	 */
	private static void swap(PuzzlePiece[][] sourceArray, int x, int y, int srcX, int srcY) {
		PuzzlePiece tmp = sourceArray[x][y];

		sourceArray[x][y] = sourceArray[srcX][srcY];
		sourceArray[srcX][srcY] = tmp;
	}

	/**
	 * Fisher–Yates: for each linear index i from the last down to 1, it swaps with a random s in
	 * [0, i]. Portrait indices are row-major. Landscape indices run column by column from the
	 * bottom row, matching getId. With rows 3 and i = 5, that gives cell (3 - 2 - 1, 5 / 3) = (0,
	 * 1). The same seed always reproduces the same swaps.
	 */
	private void shuffleAlgorithm(PuzzlePiece[][] retPieces, int rows,
			int cols, long shuffleSeed, boolean idOnly,boolean isLandscape) {
		// The play seed is the default; a passed seed replaces it, so a received layout is
		// replayed exactly.
		Random random = new Random(mPlayShuffleSeed);
		if (shuffleSeed != -1) {
			random.setSeed(shuffleSeed);
		}

		for (int i = rows * cols - 1; i > 0; i--) {
			final int s = random.nextInt(i + 1);
			
			int sX = s / cols, sY = s % cols;
			int x = i / cols, y = i % cols;
			
			// Landscape images map the indices column by column, bottom row first
			if (isLandscape) {
				sX = (rows - s % rows) - 1;
				sY = s / rows;
				
				x = (rows - i % rows) - 1;
				y = i / rows;
			}
			
			if (!idOnly)
				swap(retPieces, x,y,sX,sY);
			else 
				swap(retPieces[x][y],retPieces[sX][sY]);
		}
	}

	/**
	 * Returns the row in x and the column in y. With the destination at (20, 100) and pieces 100
	 * by 80, a touch at (250, 270) gives row 170 / 80 = 2 and column 230 / 100 = 2.
	 */
	private Point getClickedCell(float x, float y) {
		return new Point((int) ((y - mDestination.top) / mPieceHeight),
				(int) ((x - mDestination.left) / mPieceWidth));
	}

	/**
	 * The right and bottom edges are excluded, so getClickedCell never yields an index equal to
	 * the row or column count.
	 */
	private boolean isValidPoint(float x, float y) {
		return !(x < mDestination.left || y < mDestination.top ||
				x >= mDestination.right ||
				y >= mDestination.bottom);
	}

	/**
	 * On the first call of a drag it picks the piece under the finger and stores the offset. That
	 * makes mSelectedPoint the cell's own top-left, so nothing jumps. Later calls shift it by the
	 * finger's movement. Callers must check isValidPoint first, or the array index can go out of
	 * range.
	 */
	public void updateSelectedCoords(float x, float y) {
		final Point matrixPoint = getClickedCell(x, y);

		if (mSelectedPiece == null) {
			mBrokeThreshold = false;
			mDeltaPoint = new PointF(x - matrixPoint.y * mPieceWidth, y
					- matrixPoint.x * mPieceHeight);
			mSelectedPiece = mPuzzlePieces[matrixPoint.x][matrixPoint.y];
		}
		mSelectedPoint = new PointF(x - mDeltaPoint.x, y - mDeltaPoint.y);
	}

	public void backToMainActivity () {
		Intent intent = new Intent(mActivity,MainActivity.class);
		// Clears the activities above MainActivity so returning does not stack another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		mActivity.startActivity(intent);
		mActivity.finish();
	}
	/**
	 * Only a press inside the image selects a piece. The long-press timer is posted for every
	 * press during play and is cancelled by a release or by a move past the threshold.
	 */
	public void onClicked(float x, float y) {
		mTouchedPoint = new PointF(x, y);

		if (mState == STATE_PLAYING) {
			if (isValidPoint(x, y)) {
				updateSelectedCoords(x, y);
			}
			mHandler.postDelayed(mLongPressed, LONG_TAP_DURATION);
			mView.updateGame();
		}
	}

	/**
	 * Compares a squared pixel distance with MOVE_THRESHOLD times the view width. Until that is
	 * passed, the selected piece stays in its cell and the long press can still fire. onClicked
	 * must run first so mTouchedPoint is set.
	 */
	public void onMove(float x, float y) {
		final float dist = (mTouchedPoint.x - x) * (mTouchedPoint.x - x) + (mTouchedPoint.y - y)
				* (mTouchedPoint.y - y);

		if (dist > MOVE_THRESHOLD * mView.getWidth()) {
			mBrokeThreshold = true;
			mHandler.removeCallbacks(mLongPressed);
		}
		if (mSelectedPiece != null && mState == STATE_PLAYING) {
			if (mBrokeThreshold) {
				updateSelectedCoords(x, y);
			}

			mView.updateGame();
		}
	}

	/**
	 * Solved means each cell holds the id of its row-major index; ids from landscape getId
	 * therefore count as solved only after being moved into that order.
	 */
	public boolean completed(PuzzlePiece[][] puzzlePieces) {
		for (int i = 0; i < mRows; i++) {
			for (int j = 0; j < mColumns; j++) {
				int pieceNum = mColumns * i + j;

				if (puzzlePieces[i][j].getId() != pieceNum) {
					return false;
				}
			}
		}
		return true;
	}
	
	// Swaps the pieces directly in the bitmap, one pixel row at a time
	private void shuffleBitmap(Bitmap inputImage,int rows, int columns, boolean isLandscape) {
		final int pieceWidth = inputImage.getWidth() / columns;
		final int pieceHeight = inputImage.getHeight() / rows;
		int[] src = new int[pieceWidth];
		int[] dst = new int[pieceWidth];
		Random random = new Random(mPlayShuffleSeed);
		
		for (int i = rows * columns - 1; i > 0; i--) {
			final int s = random.nextInt(i+1);
			int sY = (s / columns) * pieceHeight, sX = (s % columns) * pieceWidth;
			int pY = (i / columns) * pieceHeight, pX = (i  % columns) * pieceWidth;
			
			if (isLandscape) {
				sY = ((rows - s % rows) - 1) * pieceHeight;
				sX = (s / rows) * pieceWidth;
				
				pY = ((rows - i % rows) - 1) * pieceHeight;
				pX = (i / rows) * pieceWidth;
			}
			for (int j = 0; j < pieceHeight; j++) {
				inputImage.getPixels(dst, 0, pieceWidth, sX, sY + j, pieceWidth, 1);
				inputImage.getPixels(src, 0, pieceWidth, pX, pY + j, pieceWidth, 1);
				
				inputImage.setPixels(src, 0, pieceWidth, sX, sY + j, pieceWidth, 1);
				inputImage.setPixels(dst, 0, pieceWidth, pX, pY + j, pieceWidth, 1);
			}
		}
		
		System.gc();
	}
	
	private void saveBitmap(Bitmap bmpIn,String filePath) {
		try {
	         FileOutputStream out = new FileOutputStream(filePath);

	         // JPEG at quality 100 keeps the block edges as sharp as the encoder allows.
	         bmpIn.compress(Bitmap.CompressFormat.JPEG, 100, out);
	         out.close();
	     } catch (Exception e) {
	            // Sharing or saving must not go on without the file.
	            throw new RuntimeException(e);
	     }
	}
	
	private void writeExifData(String filePath) {
		try {
			ExifInterface exifData = new ExifInterface(filePath);
			
			// Stores the control string, play seed, rows and columns separated by bars. Rows and
			// columns are not transposed here even for landscape images.
			exifData.setAttribute(ExifInterface.TAG_MODEL,GameGlobals.IMAGE_CONTROL_STRING + "|" + mPlayShuffleSeed + "|" + mRows + "|" + mColumns);
			
			exifData.saveAttributes();
		} catch (Exception e) {
			// EXIF failures are only logged; the image is shared without the tag.
			e.printStackTrace();
		}
	}
	
	private void shareImage(String filePath) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		
		shareIntent.setType("image/*");
		
		Resources resources = mActivity.getResources();
		
	    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT,resources.getString(R.string.email_subject));
	    String appName = resources.getString(R.string.app_name);
	    // Wraps each occurrence of the app name in the body in a bold link to its store page.
	    // Newlines become <br /> tags, since Html.fromHtml ignores plain line breaks.
	    String htmlBody = resources.getString(R.string.email_body).replace(appName, "<b>" + "<a href=\""+ 
	    "https://play.google.com/store/apps/details?id=" + GameGlobals.PACKAGE_NAME +"\">" + appName + "</a>" + "</b>");
		shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody.replace("\n", "<br />")));
		
		mActivity.startActivity(Intent.createChooser(shareIntent, "Share Image Using"));
	}
	
	/**
	 * Copies the pixels into a memory-mapped temp file of rowBytes * height bytes and recycles the
	 * original before allocating the copy. This keeps only one full bitmap in memory at a time,
	 * then copies the pixels into a new bitmap of the same size and config. On an I/O error the
	 * exception is printed and imgIn is returned as it stands at that moment.
	 */
	private Bitmap convertToMutable(Bitmap imgIn) {
		try {
			File file = new File(GameGlobals.TEMP_FOLDER+"mutable_temp.tmp");
			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

			int width = imgIn.getWidth();
			int height = imgIn.getHeight();
			Bitmap.Config type = imgIn.getConfig();

			FileChannel channel = randomAccessFile.getChannel();

			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);

			imgIn.copyPixelsToBuffer(map);
			// Recycle image to clear memory

			imgIn.recycle();

			System.gc(); // Garbage collect

			imgIn = Bitmap.createBitmap(width, height, type);

			map.position(0);
			imgIn.copyPixelsFromBuffer(map); // Copy pixels from buffer to the
												// image

			channel.close();
			randomAccessFile.close();

			file.delete();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return imgIn;
	}

	private void createShareImage(String sourceImage,String destImage) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel, half of ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		AppPreferences settings = new AppPreferences(mActivity);
		
		int quality = settings.getQuality();
		// Quality is a percentage scale factor. For example, 75 on a 1000 by 1333 image gives 750
		// by 999, and with 4 columns and 3 rows the width is trimmed to 748 so each piece is a
		// whole number of pixels.
		float modifier = quality / 100.0f;
				
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			options.inMutable = true;
		}
		if (quality == AppPreferences.QUALITY_LOW) {
			// Low quality decodes at half size instead and is not scaled again.
			options.inSampleSize = 2;
			modifier = 1.0f;
		}
		
		Bitmap shareImage = BitmapFactory.decodeFile(sourceImage, options);
		
		int newWidth = (int) (shareImage.getWidth() * modifier), newHeight = (int) (shareImage.getHeight() * modifier);
		newWidth -= newWidth % mColumns; newHeight -= newHeight % mRows;
		
		Bitmap scaledBmp = Bitmap.createScaledBitmap(shareImage, newWidth, newHeight,true);
		
		// createScaledBitmap can return its input unchanged, which must not be recycled.
		if (scaledBmp != shareImage)
			shareImage.recycle();
		
		System.gc();
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Older platforms cannot decode straight into a mutable bitmap, and shuffleBitmap
			// needs one.
			scaledBmp = convertToMutable(scaledBmp);
		}
		
		if (scaledBmp.getWidth() > scaledBmp.getHeight()) {
			// A wider-than-tall image is shuffled with rows and columns swapped and the
			// column-by-column mapping.
			shuffleBitmap(scaledBmp,mColumns,mRows, true);
		} else
			shuffleBitmap(scaledBmp, mRows, mColumns, false);
		
		saveBitmap(scaledBmp,destImage);
		
		scaledBmp.recycle();
		System.gc();
	}
	
	/**
	 * Portrait ids are row-major. Landscape ids count down each column from the bottom row. With 3
	 * rows, cell (2, 0) gets 0, cell (0, 0) gets 2 and cell (0, 1) gets 5.
	 */
	private int getId(int rows, int columns, int currentRow, int currentColumn, boolean isLandscape) {
		if (!isLandscape)
			return currentRow * columns + currentColumn;
		return currentColumn * rows + ((rows - currentRow) - 1);
	}
	
	/**
	 * Decodes the playing image and replays the shuffle with the stored seed to learn which piece
	 * id each cell holds. It then walks the cells in order, and for each one swaps in the block
	 * whose id getId assigns there, so each step needs at most one block swap. Earlier cells
	 * already hold their own ids and are never disturbed. The result is saved under a SOLVED name
	 * and added to the gallery.
	 */
	private void	saveCompletedPuzzle() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			options.inMutable = true;
		}
		
		Bitmap saveBitmap;
		
		String playingPath = ImageSelectActivity.getPlayingImagePath();
		String savePath;
		
		saveBitmap = BitmapFactory.decodeFile(playingPath,options);
		
		String fileName = playingPath.substring(playingPath.lastIndexOf("/") + 1);
		savePath = GameGlobals.SOLVED_FOLDER;
		
		if (fileName.endsWith("SHUFFLED.jpg")) {
			// A name ending in SHUFFLED.jpg has that suffix swapped for SOLVED.jpg; any other name
			// gets _SOLVED inserted before .jpg.
			savePath += fileName.replace("SHUFFLED.jpg", "SOLVED.jpg");
		} else {
			savePath += fileName.replace(".jpg", "_SOLVED.jpg");
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			saveBitmap = convertToMutable(saveBitmap);
		}
		
		boolean isLandscape = false;
		
		// The fields themselves are transposed because doShuffleImage and getId below read mRows
		// and mColumns, so this must come before them. They are turned back once the pixels are.
		if (saveBitmap.getWidth() > saveBitmap.getHeight()) {
			isLandscape = true;
			int tmp = mRows;
			mRows = mColumns; mColumns = tmp;
		}
		
		PuzzlePiece[][] savePieces;
		int[] src, dst;
		int currentId;
		int pieceWidth,pieceHeight;
		Point[] idPoint;
		
		pieceWidth = saveBitmap.getWidth() / mColumns;
		pieceHeight = saveBitmap.getHeight() / mRows;
		
		savePieces = doShuffleImage(saveBitmap,isLandscape);
		
		src = new int[pieceWidth];
		dst = new int[pieceWidth];
		// Maps each id to the cell that currently holds it, so finding a piece needs no search.
		idPoint = new Point[mRows * mColumns];
		
		// Current cell of every piece id
		for (int i = 0; i < mRows; i++)
			for (int j = 0; j < mColumns; j++)
				idPoint[savePieces[i][j].getId()] = new Point(i,j);
		
		for (int i = 0; i < mRows; i++) {
			for (int j = 0; j< mColumns; j++) {
				currentId = getId(mRows,mColumns,i,j,isLandscape);
				Point position = idPoint[currentId];
				int x = position.x, y = position.y;
				
				if ((x != i) || (j != y)) {
					int pY = i * pieceHeight, pX = j * pieceWidth;
					int sY = x * pieceHeight, sX = y *  pieceWidth;
					
					for (int k = 0; k < pieceHeight;k++) {
						saveBitmap.getPixels(dst, 0, pieceWidth, sX, sY + k, pieceWidth, 1);
						saveBitmap.getPixels(src, 0, pieceWidth, pX, pY + k, pieceWidth, 1);
						
						saveBitmap.setPixels(src, 0, pieceWidth, sX, sY + k, pieceWidth, 1);
						saveBitmap.setPixels(dst, 0, pieceWidth, pX, pY + k, pieceWidth, 1);
					}
					// Both map entries are updated from savePieces[i][j] before the swap below,
					// while it still names the piece leaving this cell.
					idPoint[currentId] = new Point(i,j);
					idPoint[savePieces[i][j].getId()] = new Point(x,y);
					swap(savePieces,i,j,x,y);
				}
			}
		}
		
		// Restores the grid dimensions, which play and completion checks depend on.
		if (isLandscape) {
			int tmp = mRows;
			mRows = mColumns; mColumns = tmp;
		}
		
		File fileTest = new File(savePath); int saveEnumeration = 1;
		String solvedPath = savePath;
		
		while (fileTest.exists()) {
			// Appends _1, _2 and so on until the name is free, so an earlier save is never
			// overwritten.
			savePath = solvedPath.replace(".jpg", "_" + saveEnumeration++ + ".jpg");
			
			fileTest = new File(savePath);
		}
		saveBitmap(saveBitmap,savePath);
		
		GameGlobals.addImageToGallery(savePath,mActivity);
	}
	
	private boolean ratePrompt() {
		AppPreferences settings = new AppPreferences(mActivity);
		
		return settings.isRateTime();
	}
	
	private void setRate(boolean shouldRate) {
		AppPreferences settings = new AppPreferences(mActivity);
		
		settings.setRateTime(shouldRate);
	}
	
	/**
	 * Either shows the rate prompt or, when the preferences say not yet, returns to the main
	 * screen.
	 */
	private void handleRating() {
		if (ratePrompt()) {
			setState(STATE_RATE_PROMPT);
		} else {
			backToMainActivity();
		}
	}
	
	/**
	 * Dispatches a release by state. In preview a tap shuffles. The completion toast leads to
	 * rating. The pre-play, save and rate toasts each act on their left and right buttons. During
	 * play the dragged piece is dropped into whichever cell contains its centre.
	 */
	public void onReleased(float x, float y) {
		if (mState == STATE_PREVIEW)
			shuffleImage();
		else if (mState == STATE_COMPLETE) {
			handleRating();
		} else
		if (mState == STATE_PREPLAY) {
			if (mPreplayToast.leftClicked(x, y)) {
				setState(STATE_PLAYING);
			} else if (mPreplayToast.rightClicked(x, y)) {
	            final Resources resources = mActivity.getResources();
	            
                final ProgressDialog progress = ProgressDialog.show(mActivity,resources.getString(R.string.work_dialog_title),
                		resources.getString(R.string.sharing_message), true);
				
				// Work runs off the UI thread behind the indeterminate progress dialog. Each path
				// dismisses the dialog, and failures show an error instead of sharing.
				new Thread(new Runnable() {
                    public void run() {
                        try {
                        	String imagePath = ImageSelectActivity.getPlayingImagePath();
                        	String filename = imagePath.substring(imagePath.lastIndexOf("/") + 1);
                        	int source = ImageSelectActivity.getShareSource();
                    		// "ORIGINAL" becomes "SHUFFLED"; for a gallery pick, "_SHUFFLED" is
                    		// appended before ".jpg" instead.
                    		String shuffledFilename = filename.replace("ORIGINAL", "SHUFFLED");
                    		
                    		if (source == ImageSelectActivity.SHARE_SOURCE_GALLERY) {
                    			shuffledFilename = filename.replace(".jpg", "_SHUFFLED.jpg");
                    		}
                        		
                    		String tempPath = GameGlobals.TEMP_FOLDER + shuffledFilename;                     		
                        		                        		
                        	createShareImage(imagePath,tempPath);
                        	
                        	// EXIF is written after the JPEG exists, since ExifInterface edits a
                        	// saved file.
                        	writeExifData(tempPath);
                        	
                        	shareImage(tempPath);
                        	// Returns to play once the share chooser is started.
                        	setState(STATE_PLAYING);
                        	
                            progress.dismiss();
                        } catch (OutOfMemoryError e) {
                        	progress.dismiss();
                        	GameGlobals.errorDialog(mActivity,mActivity.getResources().getString(R.string.error_oom));
                        } catch (Exception e) {
                            e.printStackTrace();
                            progress.dismiss();
                            GameGlobals.errorDialog(mActivity,e.getMessage());
                        }
                    }
                }).start();						
			}
		} else if (mState == STATE_ASK_SAVE) {
			if (mSaveToast.leftClicked(x, y)) {
	            final Resources resources = mActivity.getResources();
	            
                final ProgressDialog progress = ProgressDialog.show(mActivity,resources.getString(R.string.work_dialog_title),
                		resources.getString(R.string.saving_message), true);
                
				// Saving runs off the UI thread. The rating step follows only a successful save.
				new Thread(new Runnable() {
            		public void run() {
            			try {
            				saveCompletedPuzzle();
            				
                            progress.dismiss();
                            
            				handleRating();
						}	catch (OutOfMemoryError e) {
                        	progress.dismiss();
                        	GameGlobals.errorDialog(mActivity,mActivity.getResources().getString(R.string.error_oom));
            			} catch (Exception e) {
							e.printStackTrace();
							progress.dismiss();
							GameGlobals.errorDialog(mActivity,e.getMessage());
						}
            		}
                }).start();
			} else if (mSaveToast.rightClicked(x, y))
				handleRating();
		} else if (mState == STATE_RATE_PROMPT) {
			if (mRateToast.leftClicked(x, y)) {
				// Stores the answer, then opens the store page; GameActivity receives the result
				// under REQUEST_CODE_RATE.
				setRate(true);

				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + GameGlobals.PACKAGE_NAME));
		        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);  
				
		        mActivity.startActivityForResult(intent,GameActivity.REQUEST_CODE_RATE);
			} else if (mRateToast.rightClicked(x, y)) {
				setRate(false);
				backToMainActivity();
			}
		} else if (mState == STATE_PLAYING) {
			mSelectedPiece = null;

			// A release before LONG_TAP_DURATION cancels the hint.
			mHandler.removeCallbacks(mLongPressed);

			// Needs a drag to have happened and both the press and the release inside the image.
			// The release position is checked, not the dragged piece's position.
			if (mSelectedPoint != null && isValidPoint(mTouchedPoint.x,mTouchedPoint.y) 
					&& isValidPoint(x, y)) {
				final Point initialCell = getClickedCell(mTouchedPoint.x, mTouchedPoint.y);
				// Centre of the dragged piece in image coordinates. With pieces 100 by 80 and the
				// piece at (130, 50), the centre (180, 90) falls in row 1, column 1.
				final PointF middle = new PointF(mSelectedPoint.x + mPieceWidth / 2,
						mSelectedPoint.y + mPieceHeight / 2);

				for (int i = 0; i < mRows; i++) {
					for (int j = 0; j < mColumns; j++) {
						if (middle.x >= mPieceWidth * j
								&& middle.x < mPieceWidth * j + mPieceWidth
								&& middle.y >= mPieceHeight * i
								&& middle.y < mPieceHeight * i + mPieceHeight) {
							// Swaps with the cell where the drag began. A centre over that same
							// cell swaps it with itself, and a centre outside the grid matches no
							// cell, so nothing moves.
							swap(mPuzzlePieces,i,j,initialCell.x,initialCell.y);
						}
					}
				}
				if (completed(mPuzzlePieces)) {
					// An id-only game offers to save the solved picture; any other game shows the
					// completion toast.
					if (mOnlySwapIds)
						setState(STATE_ASK_SAVE);
					else 
						setState(STATE_COMPLETE);
				}
			}
			mView.updateGame();
		}
	}

	/**
	 * Every state change goes through here so the view redraws with the new state.
	 */
	private void setState(int state) {
		mState = state;
		mView.updateGame();
	}
}
