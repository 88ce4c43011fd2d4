/*
 * Robolectric tests of the rules beneath the game: when the rate prompt falls due, how the
 * share-size index maps to a quality, and how a picture is loaded, cut to whole tiles and turned.
 * They also check when a grid counts as solved. Time is stepped with GameTest.idle, and pictures
 * come from GameTest's tile helpers.
 */
package ro.melberix.sharephotopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
	static final long MINUTE = 60 * 1000;
	/**
	 * Built on the application context for each test instance.
	 */
	AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void ratePromptIsDueAnHourPlusFortyMinutesPerPostponementAfterUntilRated() {
		// Fresh preferences are due at once. After one postponement the prompt is due again only
		// after 100 minutes plus 1 ms, an hour plus forty minutes.
		assertTrue(prefs.isRateTime());
		prefs.setRateTime(false);
		GameTest.idle(100 * MINUTE);
		assertFalse(prefs.isRateTime());
		GameTest.idle(1);
		assertTrue(prefs.isRateTime());

		// A second postponement pushes the delay to 140 minutes, sixty plus two times forty.
		prefs.setRateTime(false);
		GameTest.idle(140 * MINUTE);
		assertFalse(prefs.isRateTime());
		GameTest.idle(1);
		assertTrue(prefs.isRateTime());

		// Once rated, the prompt is not due even after 10000 minutes.
		prefs.setRateTime(true);
		GameTest.idle(10000 * MINUTE);
		assertFalse(prefs.isRateTime());
	}

	@Test
	public void shareSizeIndexMapsToQualityAndBack() {
		// Index 1 is the default.
		assertEquals(1, prefs.getQualityIndex());
		int[] quality = { AppPreferences.QUALITY_LOW, AppPreferences.QUALITY_MEDIUM, AppPreferences.QUALITY_FULL };
		// Index i maps to LOW, MEDIUM and FULL in that order, and each maps back to i.
		for (int i = 0; i < quality.length; i++) {
			prefs.setQuality(i);
			assertEquals(quality[i], prefs.getQuality());
			assertEquals(i, prefs.getQualityIndex());
		}
	}

	@Test
	public void pictureLoadsNearScreenSizeFitsInWholeTilesAndLandscapeTurnsClockwise() throws Exception {
		// A 960 by 1280 picture loads halved to 480 by 640 on the test's default screen.
		String path = GameTest.picture(GameTest.file("big.jpg"), 960, 1280, 1, 1).getPath();
		Bitmap loaded = GameGlobals.loadPlayingImage(RuntimeEnvironment.getApplication(), path);
		assertEquals(480, loaded.getWidth());
		assertEquals(640, loaded.getHeight());

		GameGlobals.setPlayingImage(Bitmap.createBitmap(700, 1000, Bitmap.Config.ARGB_8888));
		// Scaling 700 by 1000 to width 480 would give a height of about 685.7. The height is cut
		// to 684 = 3 × 228 so the 3 rows of pieces are whole, and the width is 480 = 4 × 120.
		GameGlobals.updatePlayingImage(800, 3, 4, 480);
		assertEquals(480, GameGlobals.getPlayingImage().getWidth());
		assertEquals(684, GameGlobals.getPlayingImage().getHeight());

		// top half red, bottom half blue
		Bitmap landscape = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
		landscape.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(landscape).drawRect(0, 0, 1280, 480, red);
		GameGlobals.setPlayingImage(landscape);
		// The landscape 1280 by 960 picture is turned upright to 960 by 1280 and scaled to 480 by
		// 640, then cut to 639 = 3 × 213.
		GameGlobals.updatePlayingImage(800, 3, 4, 480);
		Bitmap turned = GameGlobals.getPlayingImage();
		assertEquals(480, turned.getWidth());
		assertEquals(639, turned.getHeight());
		// The red top now sits on the right and the blue bottom on the left, which is a clockwise
		// turn.
		assertEquals(Color.BLUE, turned.getPixel(10, 320));
		assertEquals(Color.RED, turned.getPixel(470, 320));
	}

	@Test
	public void gridIsSolvedOnlyWhenEveryCellHoldsItsRowMajorId() throws Exception {
		prefs.setRows(3);
		prefs.setColumns(4);
		// The engine comes from a real picked game, but only completed is exercised, on the
		// hand-built grid.
		GameEngine engine = GameTest.engine(GameTest.pick(GameTest.picture(GameTest.file("grid.jpg"), 240, 320, 3, 4)));
		PuzzlePiece[][] grid = new PuzzlePiece[3][4];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++)
				grid[i][j] = new PuzzlePiece(new Rect(), i * 4 + j);
		assertTrue(engine.completed(grid));

		// Swapping the ids 10 and 11 in the last row is enough to make the grid unsolved.
		grid[2][2].setId(11);
		grid[2][3].setId(10);
		assertFalse(engine.completed(grid));
	}
}
