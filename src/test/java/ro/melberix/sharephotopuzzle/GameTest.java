/*
 * Robolectric tests that drive the game through its real activities and touch input, then check
 * the engine's private state read by reflection. Each test picture is a JPEG with one solid colour
 * per tile, so a rendered screen, a shared file or a saved file can be checked tile by tile with a
 * colour tolerance. A test ContentProvider registered under the media authority answers the
 * gallery and camera lookups, and background work is awaited by polling the main looper. The
 * helpers build on one another: pick chooses and then opens, solved picks, shuffles and solves,
 * and share taps the share button and returns the chooser intent.
 */
package ro.melberix.sharephotopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 5 to 10: choosing a picture, playing, rating, sharing and solving a shared puzzle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	/**
	 * These are compared with the engine's private mState integer, so each must equal the engine's
	 * own value for that state.
	 */
	static final int PREVIEW = 0, PREPLAY = 1, PLAYING = 2, HINT = 3, COMPLETE = 4, ASK_SAVE = 5, RATE = 6;

	/** The gallery's MediaStore provider: answers the _data column with one file. */
	public static class Gallery extends ContentProvider {
		/**
		 * This Uri is returned both as the gallery pick and as the camera's output Uri. Its media
		 * authority resolves to this provider once a test registers it.
		 */
		static final Uri PICKED = Uri.parse("content://media/external/images/media/7");
		/**
		 * This field is static and shared by both flows. choose sets it to the picked file before
		 * the pick. call overwrites it with the argument the app passes, which the camera test
		 * then reads as the photo's path.
		 */
		static String path;

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		/** The scan that turns the camera's file Uri into a content Uri for that file. */
		public Bundle call(String method, String arg, Bundle extras) {
			path = arg;
			Bundle out = new Bundle();
			// Every call answers with PICKED in EXTRA_STREAM, whatever the method and argument.
			out.putParcelable(Intent.EXTRA_STREAM, PICKED);
			return out;
		}

		/**
		 * The Uri, projection and selection are ignored. Every query yields one row whose _data
		 * column is the current path, or null if path was never set.
		 */
		public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}
	}

	/**
	 * Reads a private field by reflection. getDeclaredField looks only at the object's own class,
	 * so a field declared in a superclass fails, and any failure is rethrown as an AssertionError.
	 */
	static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Advances the paused main looper's clock by ms and runs each task that falls due. This is how
	 * the tests step timers, long presses and the rate delay without real waiting.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Polls for work finished off the main thread, with up to 3000 checks each followed by a 10 ms
	 * sleep. That gives about 30 s of real time before "timed out" fails the test.
	 */
	static void await(BooleanSupplier done) {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 3000);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Idling after the sleep lets results that other threads posted to the main looper run
			// before the next check.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	/** A JPEG whose rows x cols tiles each have their own colour. */
	static File picture(File f, int w, int h, int rows, int cols) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		// Each rect runs from tile k's top-left corner to the image's bottom-right, and later
		// tiles paint over it. The last rect covering tile (i, j) is its own, because every later
		// k starts further right on the same row or on a lower row, so each tile ends in its own
		// colour.
		for (int k = 0; k < rows * cols; k++) {
			// Bit 0 of k drives red, bit 1 drives green and k >> 2 drives blue. So k = 0 gives
			// (30, 30, 20), k = 5 gives (230, 30, 120) and k = 11 gives (230, 230, 220), and the
			// 12 tiles of a 3 by 4 grid all differ.
			p.setColor(Color.rgb((k & 1) * 200 + 30, (k >> 1 & 1) * 200 + 30, (k >> 2) * 100 + 20));
			new Canvas(b).drawRect(k % cols * w / cols, k / cols * h / rows, w, h, p);
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Quality 95 still shifts colours slightly, which near absorbs.
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f;
	}

	/**
	 * Requires a per-channel difference under 40 and ignores alpha, which absorbs JPEG artefacts
	 * and scaling blur. Distinct tile colours differ by at least 100 in some channel, so
	 * neighbouring tiles never count as near.
	 */
	static boolean near(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 40;
	}

	/**
	 * Samples the centre of tile (i, j) at x = (2j + 1) * width / cols / 2. For a 240-wide bitmap
	 * with 4 columns, j = 0 gives 30 and j = 3 gives 210.
	 */
	static int tile(Bitmap b, int rows, int cols, int i, int j) {
		return b.getPixel((2 * j + 1) * b.getWidth() / cols / 2, (2 * i + 1) * b.getHeight() / rows / 2);
	}

	/** Picks the file in the chooser's gallery and returns the GameActivity that opens. */
	static GameActivity pick(File f) {
		return open(choose(f));
	}

	static Activity choose(File f) {
		// Set before the provider is registered, so the gallery query answers with this file's
		// path.
		Gallery.path = f.getPath();
		// Registers the test provider under the media authority, so PICKED resolves to it.
		Robolectric.setupContentProvider(Gallery.class, "media");
		Activity chooser = Robolectric.buildActivity(ImageSelectActivity.class).setup().get();
		MenuTest.click(chooser.findViewById(R.id.chooseFromGallery));
		Intent get = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		// Feeds the picked Uri back as the gallery's result. The game starts only after this,
		// which is why open and fails poll instead of checking at once.
		shadowOf(chooser).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Gallery.PICKED));
		return chooser;
	}

	/** Waits for the work dialog to close on an error; returns the error's message after Ok finishes. */
	static CharSequence fails(Activity a) {
		// At this point the newest dialog is the progress dialog. It must close before the error
		// alert is read, and assertNotSame ensures the alert is a different dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		await(() -> !progress.isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(progress, error);
		CharSequence message = shadowOf(error).getMessage();
		// Ok must finish the activity, and idle(0) first runs the work the click posted.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(a.isFinishing());
		return message;
	}

	static GameActivity open(Activity from) {
		// Waits until an intent is queued. peek leaves the intent in place for
		// getNextStartedActivity to take.
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent game = shadowOf(from).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		// setup runs create, start and resume with that intent, so the game starts from exactly
		// what the chooser sent.
		return Robolectric.buildActivity(GameActivity.class, game).setup().get();
	}

	static GameSurface surface(Activity a) {
		// The surface is found as the first child of the ad view's parent, so this depends on the
		// layout keeping the surface first there.
		return (GameSurface) ((ViewGroup) a.findViewById(R.id.adView).getParent()).getChildAt(0);
	}

	static GameEngine engine(Activity a) {
		// state and board read further private fields through this on every call, so they always
		// see current values.
		return (GameEngine) get(surface(a), "mGameEngine");
	}

	static int state(Activity a) {
		return (Integer) get(engine(a), "mState");
	}

	static PuzzlePiece[][] board(Activity a) {
		return (PuzzlePiece[][]) get(engine(a), "mPuzzlePieces");
	}

	/**
	 * Renders the surface into an offscreen bitmap of its size. Tests also draw before reading
	 * button positions and the timer's seconds.
	 */
	static Bitmap draw(Activity a) {
		GameSurface s = surface(a);
		Bitmap screen = Bitmap.createBitmap(s.getWidth(), s.getHeight(), Bitmap.Config.ARGB_8888);
		s.draw(new Canvas(screen));
		return screen;
	}

	static void touch(Activity a, int action, float x, float y) {
		MenuTest.touch(surface(a), action, x, y);
	}

	/** A shake, more than a second after the last one. */
	static void shake(GameActivity game) {
		// The 1100 ms wait also advances the game's clock, which the timing checks count.
		idle(1100);
		game.onSensorChanged(SensorEventBuilder.newBuilder().setValues(new float[] { 0, 0, 20 })
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).build());
	}

	static void tap(Activity a, float x, float y) {
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		touch(a, MotionEvent.ACTION_UP, x, y);
	}

	static void tapButton(Activity a, String toast, boolean left) {
		// Draws first, so the toast's button coordinates are read after a frame has been rendered.
		draw(a);
		ButtonsGameToast t = (ButtonsGameToast) get(engine(a), toast);
		// Taps 3 px right of and below the chosen button's stored x and shared y, so the touch
		// lands inside the button rather than on its edge.
		tap(a, (left ? t.mButtonLeftX : t.mButtonRightX) + 3, t.mButtonsY + 3);
	}

	/** Where (dx, dy), a fraction of a piece, of cell (row, col) is on the surface. */
	static float[] at(Activity a, int row, int col, float dx, float dy) {
		GameEngine e = engine(a);
		RectF d = (RectF) get(e, "mDestination");
		int w = (Integer) get(e, "mPieceWidth"), h = (Integer) get(e, "mPieceHeight");
		// Converts a cell and a fraction to surface pixels using the board's destination rectangle
		// and the piece size. With left 0, piece width 60, col 1 and dx 0.5, x = 0 + 1.5 * 60 =
		// 90.
		return new float[] { d.left + (col + dx) * w, d.top + (row + dy) * h };
	}

	static void drag(Activity a, int row, int col, int toRow, int toCol) {
		drag(a, at(a, row, col, .5f, .5f), at(a, toRow, toCol, .5f, .5f));
	}

	static void drag(Activity a, float[] from, float[] to) {
		// There is a single move straight to the target between down and up, so the engine gets no
		// intermediate positions.
		touch(a, MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch(a, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(a, MotionEvent.ACTION_UP, to[0], to[1]);
	}

	/** Drags each piece onto its home cell, as a player solves the puzzle. */
	static void solve(Activity a) {
		// The board is read once, so this relies on drags swapping pieces inside this same array,
		// as the play test asserts.
		PuzzlePiece[][] b = board(a);
		int cols = b[0].length;
		// For each id k in row-major order, this finds the piece holding k and drags it to cell k
		// (row k / cols, column k % cols). Cells before k already hold their ids, so that piece
		// sits at a later cell and the swap leaves earlier cells alone. On a 3 by 4 board, id 6
		// goes to cell (1, 2).
		for (int k = 0; k < b.length * cols; k++)
			for (int i = 0; i < b.length; i++)
				for (int j = 0; j < cols; j++)
					if (b[i][j].getId() == k && k != i * cols + j)
						drag(a, i, j, k / cols, k % cols);
	}

	@Test
	public void galleryPickOpensGameWithPictureScaledToScreen() throws Exception {
		// The picture is 960 by 1280 with 3 by 4 colour tiles, and its top-left tile is (30, 30,
		// 20).
		File f = picture(file("beach.jpg"), 960, 1280, 3, 4);
		GameActivity game = pick(f);
		assertEquals(f.getPath(), ImageSelectActivity.getPlayingImagePath());
		Bitmap shown = GameGlobals.getPlayingImage();
		assertEquals(surface(game).getHeight(), shown.getHeight());
		assertEquals(PREVIEW, state(game));
		Bitmap screen = draw(game);
		// A point 20% into cell (0, 0) must show the top-left tile's colour, so the preview draws
		// the picture's corner in that cell.
		float[] p = at(game, 0, 0, .2f, .2f);
		assertTrue(near(Color.rgb(30, 30, 20), screen.getPixel((int) p[0], (int) p[1])));

		File bad = file("bad.jpg");
		Files.write(bad.toPath(), "not a picture".getBytes());
		// A text file named .jpg gets through the gallery pick but fails to decode. The chooser
		// must show error_invalid_image, finish on Ok and start no game.
		Activity chooser = choose(bad);
		assertEquals(chooser.getString(R.string.error_invalid_image), fails(chooser));
		assertNull(shadowOf(chooser).getNextStartedActivity());
	}

	@Test
	public void cameraPhotoOpensGameAndJoinsGallery() throws Exception {
		// A leftover file in the temp folder must be gone once the chooser is set up.
		File stale = new File(GameGlobals.TEMP_FOLDER, "old.jpg");
		stale.getParentFile().mkdirs();
		assertTrue(stale.createNewFile());
		Robolectric.setupContentProvider(Gallery.class, "media");
		ActivityController<ImageSelectActivity> controller = Robolectric.buildActivity(ImageSelectActivity.class).setup();
		Activity chooser = controller.get();
		assertFalse(stale.exists());

		// Taking a photo asks the camera to write into PICKED, the Uri the provider's call
		// returned. Gallery.path now holds the argument the app passed to that call.
		MenuTest.click(chooser.findViewById(R.id.takePhoto));
		Intent capture = shadowOf(chooser).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertEquals(Gallery.PICKED, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		String path = Gallery.path;
		assertTrue(path, path.matches(GameGlobals.IMAGES_FOLDER + "IMG_\\d+_\\d+_ORIGINAL\\.jpg"));
		picture(new File(path), 240, 320, 2, 2); // the camera writes the photo
		chooser = controller.recreate().get(); // while the camera ran, the chooser was recreated
		// The result arrives at the new instance with no data, so the photo's path must survive
		// recreation for the game to open on it.
		shadowOf(chooser).receiveResult(capture, Activity.RESULT_OK, null);
		GameActivity game = open(chooser);
		assertEquals(path, ImageSelectActivity.getPlayingImagePath());
		assertEquals(PREVIEW, state(game));
		// The first insert recorded by the content resolver carries the photo's path in its _data
		// column.
		assertEquals(path, shadowOf(chooser.getContentResolver()).getInsertStatements().get(0)
				.getContentValues().getAsString(MediaStore.Images.Media.DATA));

		// A fresh chooser's back button only finishes it.
		Activity again = Robolectric.buildActivity(ImageSelectActivity.class).setup().get();
		MenuTest.click(again.findViewById(R.id.backToMenu));
		assertTrue(again.isFinishing());
	}

	@Test
	public void playShufflesSwapsShowsHintAndCongratulates() throws Exception {
		AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
		prefs.setRows(3);
		prefs.setColumns(4);
		for (boolean landscape : new boolean[] { false, true }) {
			// The landscape picture has 4 rows by 3 columns of tiles. Turned clockwise, as
			// RulesTest shows, that becomes 3 by 4, the same as the board.
			GameActivity game = pick(landscape ? picture(file("wide.jpg"), 360, 240, 4, 3)
					: picture(file("tall.jpg"), 240, 360, 3, 4));
			// Landscape shuffles by a shake and portrait by a tap. Both must reach pre-play with
			// an unsolved board.
			if (landscape)
				shake(game);
			else
				tap(game, 5, 5);
			assertEquals(PREPLAY, state(game));
			assertFalse(engine(game).completed(board(game)));
			// The left pre-play button starts play; the right one shares, as the share helper
			// shows.
			tapButton(game, "mPreplayToast", true);
			assertEquals(PLAYING, state(game));

			PuzzlePiece a = board(game)[0][0], b = board(game)[0][1];
			// A drag between neighbouring cells swaps exactly those two pieces.
			drag(game, 0, 0, 0, 1);
			assertSame(b, board(game)[0][0]);
			assertSame(a, board(game)[0][1]);

			// a long press near the left edge of a cell shows the solved picture for 2.5 s
			float[] p = at(game, 2, 1, .05f, .5f);
			touch(game, MotionEvent.ACTION_DOWN, p[0], p[1]);
			idle(1000);
			// After 1000 ms of holding, the hint is on.
			assertEquals(HINT, state(game));
			Bitmap screen = draw(game), image = GameGlobals.getPlayingImage();
			RectF d = (RectF) get(engine(game), "mDestination");
			// During the hint, every cell centre shows the playing image's pixel at the same
			// offset from the board's top-left corner. In other words, the solved picture is drawn
			// over the board.
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 4; j++) {
					float[] c = at(game, i, j, .5f, .5f);
					assertTrue(near(image.getPixel((int) (c[0] - d.left), (int) (c[1] - d.top)),
							screen.getPixel((int) c[0], (int) c[1])));
				}
			touch(game, MotionEvent.ACTION_UP, p[0], p[1]);
			// After the 2.5 s hint time the state is back to PLAYING, as checked below.
			idle(2500);
			String pieces = Arrays.deepToString(board(game));
			tap(game, d.right, d.top); // the board's right and bottom edges are off it
			tap(game, d.left, d.bottom);
			// Comparing deepToString before and after shows that neither tap moved a piece.
			assertEquals(pieces, Arrays.deepToString(board(game)));
			assertEquals(PLAYING, state(game));

			// the next drag, held near the right edge of its cell, moves the piece it touched
			a = board(game)[1][1];
			b = board(game)[1][2];
			drag(game, at(game, 1, 1, .95f, .5f), at(game, 1, 2, .95f, .5f));
			assertSame(b, board(game)[1][1]);
			assertSame(a, board(game)[1][2]);

			// The idles since the game opened total 12720 ms in both runs. Portrait is 1000 + 2500
			// + 9220; landscape is 1100 from the shake + 1000 + 2500 + 8120. The timer below reads
			// 12.72 s, so the shake's wait before the shuffle counts too.
			idle(landscape ? 8120 : 9220);
			solve(game);
			assertEquals(COMPLETE, state(game));
			draw(game);
			assertEquals(12.72f, (Float) get(get(engine(game), "mTimingText"), "mSeconds"), 0.05f);
		}
	}

	/** Picks the file, shuffles, plays and solves it. */
	static GameActivity solved(File f) throws Exception {
		GameActivity game = pick(f);
		// The tap shuffles from the preview, then the left pre-play button starts play.
		tap(game, 5, 5);
		tapButton(game, "mPreplayToast", true);
		solve(game);
		assertEquals(COMPLETE, state(game));
		return game;
	}

	@Test
	public void ratePromptRatesOnceOrPostpones() throws Exception {
		File f = picture(file("rate.jpg"), 240, 320, 2, 2);
		GameActivity game = solved(f);
		// On the first solve the rate prompt is due, as it is for fresh preferences in RulesTest.
		tap(game, 5, 5);
		assertEquals(RATE, state(game));
		// The right button postpones the prompt and returns to the main menu.
		tapButton(game, "mRateToast", false);
		assertSame(MainActivity.class, MenuTest.started(game));
		assertTrue(game.isFinishing());

		// Right after postponing, a solve goes straight to the menu on a tap.
		game = solved(f);
		tap(game, 5, 5);
		assertSame(MainActivity.class, MenuTest.started(game));

		// This is 100 minutes plus 1 ms, so the first postponement's delay of an hour plus forty
		// minutes has passed.
		idle(100 * 60 * 1000 + 1);
		game = solved(f);
		tap(game, 5, 5);
		assertEquals(RATE, state(game));
		// The left button rates, and the store page opens for a result.
		tapButton(game, "mRateToast", true);
		IntentForResult store = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GameActivity.REQUEST_CODE_RATE, store.requestCode);
		assertEquals("market://details?id=" + GameGlobals.PACKAGE_NAME, store.intent.getDataString());
		shadowOf(game).getNextStartedActivity();
		// An OK result from the store leads to the main menu.
		shadowOf(game).receiveResult(store.intent, Activity.RESULT_OK, null);
		assertSame(MainActivity.class, MenuTest.started(game));

		// A year later the prompt is still not due, because rating stops it for good.
		idle(1000L * 60 * 60 * 24 * 365);
		assertFalse(new AppPreferences(game).isRateTime());
	}

	/** Shares the picked picture from the pre-play dialog; returns the chooser's intent. */
	static Intent share(GameActivity game) {
		// Taps the right pre-play button, which writes the shuffled board and opens the chooser.
		// Once play has begun, the chooser is the next started intent.
		tap(game, 5, 5);
		tapButton(game, "mPreplayToast", false);
		await(() -> state(game) == PLAYING);
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void shareWritesBoardAsShuffledJpegWithSeedAndSendsIt() throws Exception {
		AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
		prefs.setRows(3);
		prefs.setColumns(4);
		// The picture is 240 by 320 with 3 by 4 tiles, so each board cell holds one whole colour
		// tile.
		GameActivity game = pick(picture(file("beach.jpg"), 240, 320, 3, 4));
		Intent chooser = share(game);

		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// The shuffled board is written to the temp folder under the picture's name plus _SHUFFLED
		// and sent by file Uri.
		File shared = new File(GameGlobals.TEMP_FOLDER, "beach_SHUFFLED.jpg");
		assertEquals(Uri.parse("file://" + shared.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(game.getString(R.string.email_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		Spanned body = (Spanned) send.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertEquals(game.getString(R.string.email_body), body.toString());
		// The body's link spans exactly the app's name.
		URLSpan link = body.getSpans(0, body.length(), URLSpan.class)[0];
		assertEquals(game.getString(R.string.app_name),
				body.subSequence(body.getSpanStart(link), body.getSpanEnd(link)).toString());

		// The EXIF model tag carries the seed and the 3 by 4 grid. The next test opens such a file
		// with different settings and still gets a 3 by 4 board.
		assertEquals("MelberixP|" + get(engine(game), "mPlayShuffleSeed") + "|3|4",
				new ExifInterface(shared.getPath()).getAttribute(ExifInterface.TAG_MODEL));
		Bitmap out = BitmapFactory.decodeFile(shared.getPath()), image = GameGlobals.getPlayingImage();
		assertEquals(180, out.getWidth()); // the default share size, 75 %
		assertEquals(240, out.getHeight());
		// Each tile of the file shows the piece sitting in that cell, that is, the playing image's
		// colour at the centre of that piece's source rectangle. So the file is the board as
		// shuffled.
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++) {
				Rect source = board(game)[i][j].getSource();
				assertTrue(near(image.getPixel(source.centerX(), source.centerY()), tile(out, 3, 4, i, j)));
			}

		// The picked file is deleted before sharing, so the share fails with an error dialog and
		// Ok finishes the game.
		File gone = picture(file("gone.jpg"), 240, 320, 3, 4);
		game = pick(gone);
		assertTrue(gone.delete());
		tap(game, 5, 5);
		tapButton(game, "mPreplayToast", false);
		fails(game);
	}

	@Test
	public void sharedPuzzleOpensInIdModeSolvesAndSavesSolvedPicture() throws Exception {
		AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
		File friend = file("friend_SHUFFLED.jpg");
		for (boolean landscape : new boolean[] { false, true }) {
			String name = landscape ? "wide" : "tall";
			// The landscape picture's 4 by 3 tiles turn into 3 by 4, the grid the puzzle is shared
			// with.
			int rows = landscape ? 4 : 3, cols = landscape ? 3 : 4;
			prefs.setRows(3);
			prefs.setColumns(4);
			File f = picture(file(name + ".jpg"), landscape ? 360 : 240, landscape ? 240 : 360, rows, cols);
			// Each shared file is also copied to friend_SHUFFLED.jpg, so after the loop that file
			// holds the landscape puzzle.
			share(pick(f));
			File shared = new File(GameGlobals.TEMP_FOLDER, name + "_SHUFFLED.jpg");
			Files.copy(shared.toPath(), friend.toPath(), StandardCopyOption.REPLACE_EXISTING);
			prefs.setRows(2); // the grid comes from the picture, not from the settings
			prefs.setColumns(2);

			// A view intent for the shared JPEG resolves to GameActivity, which opens it straight
			// into play with the 3 by 4 grid.
			Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(shared), "image/jpeg");
			assertEquals(GameActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(view, 0).activityInfo.name);
			GameActivity game = Robolectric.buildActivity(GameActivity.class, view).setup().get();
			assertEquals(PLAYING, state(game));
			assertEquals(3, board(game).length);
			assertEquals(4, board(game)[0].length);
			PuzzlePiece first = board(game)[0][0];
			// In a shared puzzle, a shake neither shuffles the pieces nor changes the state.
			shake(game);
			assertEquals(PLAYING, state(game));
			assertSame(first, board(game)[0][0]);

			solve(game);
			// Solving a shared puzzle asks whether to save instead of completing.
			assertEquals(ASK_SAVE, state(game));
			draw(game);
			// 1.1 s is exactly the shake's 1100 ms idle, the only idle between opening and
			// solving.
			assertEquals(1.1f, (Float) get(get(engine(game), "mTimingText"), "mSeconds"), 0.05f);
			// The left button saves. The test then polls until the state reaches RATE.
			tapButton(game, "mSaveToast", true);
			await(() -> state(game) == RATE);
			draw(game);

			// The solved picture is written to the solved folder under the name plus _SOLVED and
			// recorded as the latest MediaStore insert.
			File solved = new File(GameGlobals.SOLVED_FOLDER, name + "_SOLVED.jpg");
			List<InsertStatement> inserts = shadowOf(game.getContentResolver()).getInsertStatements();
			assertEquals(solved.getPath(), inserts.get(inserts.size() - 1).getContentValues()
					.getAsString(MediaStore.Images.Media.DATA));
			Bitmap original = BitmapFactory.decodeFile(f.getPath()), out = BitmapFactory.decodeFile(solved.getPath());
			// Tiles are sampled on the original picture's own grid, so the saved landscape picture
			// must be in the original's orientation and tile order for this to pass.
			for (int i = 0; i < rows; i++)
				for (int j = 0; j < cols; j++)
					assertTrue(near(tile(original, rows, cols, i, j), tile(out, rows, cols, i, j)));
		}

		// When picked from the gallery, a shared file also starts straight in play.
		GameActivity game = pick(friend);
		assertEquals(PLAYING, state(game));
		solve(game);
		// The right button declines saving, so no file is written and the rate prompt follows.
		tapButton(game, "mSaveToast", false);
		assertEquals(RATE, state(game));
		assertFalse(new File(GameGlobals.SOLVED_FOLDER, "friend_SOLVED.jpg").exists());

		game = pick(friend);
		solve(game);
		// With the shared file deleted before saving, the save fails with an error and Ok finishes
		// the game.
		assertTrue(friend.delete());
		tapButton(game, "mSaveToast", true);
		fails(game);
	}

	@Test
	public void viewOfNonJpegOrUnreadableFileShowsErrorAndOkFinishes() throws Exception {
		File bad = file("bad.jpg");
		Files.write(bad.toPath(), "not a picture".getBytes());
		// A readable picture is stored as the playing path, yet each view below must still fail on
		// its own Uri.
		ImageSelectActivity.setPlayingImagePath(picture(file("last.jpg"), 240, 320, 2, 2).getPath());
		// The three cases are a .png that was never written, a text file named .jpg, and no Uri at
		// all. The third case's message is not checked.
		Uri[] uris = { Uri.fromFile(file("photo.png")), Uri.fromFile(bad), null };
		int[] messages = { R.string.error_not_on_disk, R.string.error_invalid_image };
		for (int k = 0; k < 3; k++) {
			Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uris[k], "image/*");
			GameActivity game = Robolectric.buildActivity(GameActivity.class, view).setup().get();
			assertNull(game.findViewById(R.id.adView)); // no game starts
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (k < 2)
				assertEquals(game.getString(messages[k]), shadowOf(dialog).getMessage());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(0);
			assertTrue(game.isFinishing());
		}
	}
}
