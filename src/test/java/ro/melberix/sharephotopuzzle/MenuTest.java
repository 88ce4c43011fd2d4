/*
 * Robolectric tests of the start-up logo, main menu, tips and settings screens, driven by
 * dispatching raw touch events to views. Each test then checks which activity a screen starts next
 * or which bitmap it shows. GameTest reuses these helpers: touch sends one event, click sends a
 * down and an up and then runs the main looper, started names the class of the next started
 * activity, and shown takes the bitmap an image view displays.
 */
package ro.melberix.sharephotopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 4: the start, the main menu, tips and settings. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * Down time and event time are both the current uptime. The event is recycled right after
	 * dispatch, so handlers must not keep it.
	 */
	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void click(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 1, 1);
		touch(v, MotionEvent.ACTION_UP, 1, 1);
		// Runs posted work, such as the click that the view posts on release, before the test
		// checks what was started.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Class<?> started(Activity a) throws Exception {
		// Takes the intent off the queue, so a second call reads the activity started after it.
		return Class.forName(shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	static Bitmap shown(Activity a, int id) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void launcherOpensLogoThenMainMenu() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(GameGlobals.PACKAGE_NAME);
		Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity logo = Robolectric.buildActivity(start, launch).setup().get();
		assertSame(LogoActivity.class, logo.getClass());

		// Nothing has started at 1900 ms and the menu has started by 2100 ms, so the logo's delay
		// lies between the two.
		GameTest.idle(1900);
		assertNull(shadowOf(logo).getNextStartedActivity());
		GameTest.idle(200);

		Intent main = shadowOf(logo).peekNextStartedActivity();
		assertSame(MainActivity.class, started(logo));
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(logo.isFinishing());
		// The menu shows the exact title bitmap held in GameResources.
		assertSame(GameResources.TITLE, shown(Robolectric.buildActivity(MainActivity.class, main).setup().get(), R.id.gameTitle));

		// A logo that is paused, stopped and destroyed at once must not open the menu when its
		// delay passes.
		Activity left = Robolectric.buildActivity(start, launch).setup().pause().stop().destroy().get();
		GameTest.idle(2100);
		assertNull(shadowOf(left).getNextStartedActivity()); // the player left before the menu's time
	}

	@Test
	public void mainMenuButtonsOpenTheirScreensAndShowPressedImage() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GameButton start = main.findViewById(R.id.newGame);

		// The button shows its selected bitmap while pressed and its idle bitmap once released.
		// Its screen opens only after the looper runs.
		touch(start, MotionEvent.ACTION_DOWN, 1, 1);
		assertSame(start.mSelectedResource, shown(main, R.id.newGame));
		touch(start, MotionEvent.ACTION_UP, 1, 1);
		assertSame(start.mIdleResource, shown(main, R.id.newGame));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(ImageSelectActivity.class, started(main));

		click(main.findViewById(R.id.settings));
		assertSame(SettingsActivity.class, started(main));
		click(main.findViewById(R.id.tips));
		assertSame(TipsActivity.class, started(main));
		click(main.findViewById(R.id.exit));
		assertTrue(main.isFinishing());
	}

	@Test
	public void tipsShowsPictureAndGoesBack() {
		Activity tips = Robolectric.buildActivity(TipsActivity.class).setup().get();
		assertSame(GameResources.TIPS, shown(tips, R.id.tipsView));
		click(tips.findViewById(R.id.backToMenu));
		assertTrue(tips.isFinishing());
	}

	@Test
	public void settingsStoreTouchedCellsAndShowThemAgain() {
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Slider cells are measured from the drawables, so the touch positions follow the images'
		// sizes.
		int cell = GameResources.SETTINGS_CELLS.get(R.drawable.slider_2_idle).getWidth();
		int largeCell = GameResources.SETTINGS_CELLS.get(R.drawable.slider_50pct).getWidth();

		// The touch x picks a cell. 1.5 cells in lands in cell 1 and gives 3 rows; 6.5 lands in
		// cell 6 and gives 8 columns, both fitting cell n meaning n + 2. Half a large cell picks
		// the first share size, QUALITY_LOW, and all three values are stored on touch, before Ok.
		touch(settings.findViewById(R.id.skbRows), MotionEvent.ACTION_DOWN, cell * 1.5f, 5);
		touch(settings.findViewById(R.id.skbColumns), MotionEvent.ACTION_DOWN, cell * 6.5f, 5);
		touch(settings.findViewById(R.id.skbShareSize), MotionEvent.ACTION_DOWN, largeCell * 0.5f, 5);
		AppPreferences prefs = new AppPreferences(settings);
		assertEquals(3, prefs.getRows());
		assertEquals(8, prefs.getColumns());
		assertEquals(AppPreferences.QUALITY_LOW, prefs.getQuality());

		click(settings.findViewById(R.id.btnOk));
		assertTrue(settings.isFinishing());

		// A new settings screen sets each bar from the stored values: 3 and 8 as stored, and
		// share-size index 0.
		Activity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(3, ((SeekBar) again.findViewById(R.id.skbRows)).getProgress());
		assertEquals(8, ((SeekBar) again.findViewById(R.id.skbColumns)).getProgress());
		assertEquals(0, ((SeekBar) again.findViewById(R.id.skbShareSize)).getProgress());
	}
}
