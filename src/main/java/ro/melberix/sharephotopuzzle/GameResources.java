/*
 * Decodes and scales the game's bitmaps once per process and keeps them in public static fields
 * for the views and screens to read. loadResources runs each loader behind a one-time flag. Every
 * loader works out a target size as a share of the screen width or height, using a different share
 * when the configuration reports a small screen, then decodes a drawable and passes it to
 * GameGlobals.resizeBitmap. Buttons, labels and slider cells go into SparseArrays keyed by their
 * drawable resource ID, so callers look them up by R.drawable IDs. The logo is loaded separately
 * by loadMelberixLogo and is not part of loadResources.
 */
package ro.melberix.sharephotopuzzle;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.SparseArray;

public class GameResources
{
    /**
     * Each name gives two drawables, button_<name> and button_<name>_pressed, which loadButtons
     * looks up by name at run time.
     */
    private static final String[] BUTTONS_NAMES = { "exit", "fromgallery", "mainmenu", "savesettings", "settings", "start", "takeapicture", "tips" };
    /**
     * Drawable names for the settings labels, which loadLabels looks up by name.
     */
    private static final String[] LABELS_NAMES = { "imagesharesize", "numberofcolumns", "numberofrows" };

    /**
     * Shares of the screen width used for buttons; the smaller share is used only on small
     * screens.
     */
    private static final float BUTTONS_NORMAL_PERCENTAGE = 0.7f;
    private static final float BUTTONS_SMALL_PERCENTAGE = 0.6f;

    private static final float SLIDER_SMALL_NORMAL_PERCENTAGE = 0.85f;
    private static final float SLIDER_SMALL_SMALL_PERCENTAGE = 0.75f;

    private static final float SLIDER_LARGE_NORMAL_PERCENTAGE = 0.75f;
    private static final float SLIDER_LARGE_SMALL_PERCENTAGE = 0.6f;

    private static final float TIPS_NORMAL_PERCENTAGE = 0.9f;
    private static final float TIPS_SMALL_PERCENTAGE = 0.75f;

    private static final float TITLE_PERCENTAGE = 0.85f;

    /**
     * These are shares of the screen height, not the width; here the small-screen share is the
     * larger one.
     */
    private static final float LABELS_NORMAL_PERCENTAGE = 0.045f;
    private static final float LABELS_SMALL_PERCENTAGE = 0.050f;

    /**
     * Keyed by drawable resource ID; put replaces any bitmap already stored under the same ID.
     */
    public static SparseArray<Bitmap> BUTTONS = new SparseArray<Bitmap>();
    /**
     * Holds both the 2–8 cells and the 50/75/100 percent cells, filled by the two slider loaders.
     */
    public static SparseArray<Bitmap> SETTINGS_CELLS = new SparseArray<Bitmap>();
    public static SparseArray<Bitmap> LABELS = new SparseArray<Bitmap>();
    public static Bitmap BACKGROUND;
    public static Bitmap TITLE;
    public static Bitmap TIPS;
    public static Bitmap MELBERIX_LOGO;

    /**
     * Set only after all loaders finish; any later call to loadResources then returns at once.
     */
    private static boolean mResourcesLoaded = false;
    /**
     * Decode options created in loadResources and used only for the full-screen background and the
     * logo.
     */
    private static Options mOptions;

    public static void loadResources(Context context)
    {
        if (!mResourcesLoaded)
        {
            // RGB_565 stores two bytes per pixel with no alpha, which halves the memory of the
            // large full-screen bitmaps compared with ARGB_8888.
            mOptions = new Options();
            mOptions.inPreferredConfig = Bitmap.Config.RGB_565;

            loadMisc(context);
            loadButtons(context);
            loadLabels(context);
            loadSlidersSmall(context);
            loadSlidersLarge(context);
            loadBackground(context);
            loadTitle(context);
            
            // The flag is set after every loader has run, so a loader that throws leaves it false
            // and the next call starts over.
            mResourcesLoaded = true;
            System.gc();
        }
    }

    public static void loadTitle(Context context)
    {
        // The title uses the same share of the screen width on every screen size, with -1 passed
        // as the height.
        int actualWidth = (int)(TITLE_PERCENTAGE * GameGlobals.getScreenWidth(context));
        TITLE = GameGlobals.resizeBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.puzzle_title), actualWidth, -1);
    }
    
    public static void loadMelberixLogo(Context context)
    {
        Resources res = context.getResources();
        // Decoded with mOptions, then scaled to cover the screen and cropped the same way as the
        // background.
        Bitmap original = BitmapFactory.decodeResource(res, R.drawable.criuslogo3, mOptions);
        MELBERIX_LOGO = getScaledBackground(context, original);
    }

    private static void loadBackground(Context context)
    {
        Resources res = context.getResources();

        Bitmap original = BitmapFactory.decodeResource(res, R.drawable.main_bg, mOptions);
        BACKGROUND = getScaledBackground(context, original);
    }

    private static Bitmap getScaledBackground(Context context, Bitmap original)
    {
        int width = GameGlobals.getScreenWidth(context);
        int height = GameGlobals.getScreenHeight(context);

        // Each factor would make one side fit the screen exactly.
        float dw = (float)width / original.getWidth();
        float dh = (float)height / original.getHeight();

        // The larger factor is kept so the scaled bitmap covers the screen in both directions. For
        // a 480x800 screen and a 1000x1000 drawable, dw is 0.48 and dh is 0.8, so 0.8 is used,
        // giving 800x800.
        if (!(dw > dh))
        {
            dw = dh;
        }

        Bitmap ret = Bitmap.createScaledBitmap(original, (int)(original.getWidth() * dw), (int)(original.getHeight() * dw), true);

        // These offsets centre the crop. In the example, x is (800-480)/2 = 160 and y is 0, so the
        // cropped bitmap is exactly 480x800.
        int x = (ret.getWidth() - width) / 2;
        int y = (ret.getHeight() - height) / 2;

        // createScaledBitmap can return the same bitmap when no scaling is needed, and recycling
        // it in that case would destroy the bitmap still in use.
        if (ret != original) original.recycle();
        ret = Bitmap.createBitmap(ret, x, y, width, height);

        return ret;
    }

    private static void loadMisc(Context context)
    {
        int actualWidth = (int)(TIPS_NORMAL_PERCENTAGE * GameGlobals.getScreenWidth(context));
        // Only SCREENLAYOUT_SIZE_SMALL selects the smaller share; normal, large and all other
        // sizes keep the default.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            actualWidth = (int)(TIPS_SMALL_PERCENTAGE * GameGlobals.getScreenWidth(context));
        }
        
        TIPS = GameGlobals.resizeBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.tips), actualWidth, -1);
    }

    private static void loadButtons(Context context)
    {
        Resources res = context.getResources();

        int actualWidth = (int)(BUTTONS_NORMAL_PERCENTAGE * GameGlobals.getScreenWidth(context));
        int screenSize = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            actualWidth = (int)(BUTTONS_SMALL_PERCENTAGE * GameGlobals.getScreenWidth(context));
        }

        for (int i = 0; i < BUTTONS_NAMES.length; ++i)
        {
            int idNormal = res.getIdentifier("button_" + BUTTONS_NAMES[i], "drawable", GameGlobals.PACKAGE_NAME);
            int idPressed = res.getIdentifier("button_" + BUTTONS_NAMES[i] + "_pressed", "drawable", GameGlobals.PACKAGE_NAME);

            // Normal and pressed bitmaps are resized to the same target width, with -1 passed as
            // the height.
            BUTTONS.put(idNormal, GameGlobals.resizeBitmap(BitmapFactory.decodeResource(res, idNormal), actualWidth, -1));
            BUTTONS.put(idPressed, GameGlobals.resizeBitmap(BitmapFactory.decodeResource(res, idPressed), actualWidth, -1));
        }
    }

    private static void loadLabels(Context context)
    {
        Resources res = context.getResources();

        // Labels are sized by screen height. On an 800-pixel-high normal screen that is
        // (int)(0.045 * 800) = 36 pixels, with -1 passed as the width.
        int actualHeight = (int)(LABELS_NORMAL_PERCENTAGE * GameGlobals.getScreenHeight(context));
        int screenSize = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            actualHeight = (int)(LABELS_SMALL_PERCENTAGE * GameGlobals.getScreenHeight(context));
        }

        for (int i = 0; i < LABELS_NAMES.length; ++i)
        {
            int id = res.getIdentifier(LABELS_NAMES[i], "drawable", GameGlobals.PACKAGE_NAME);
            LABELS.put(id, GameGlobals.resizeBitmap(BitmapFactory.decodeResource(res, id), -1, actualHeight));
        }
    }

    private static void loadSlidersSmall(Context context)
    {
        Resources res = context.getResources();
        // Seven cells share one row, so the row's share of the width is divided by 7. A 480-wide
        // normal screen gives (int)(480 * 0.85 / 7) = 58 pixels per cell.
        int actualWidth = (int)((GameGlobals.getScreenWidth(context) * SLIDER_SMALL_NORMAL_PERCENTAGE) / 7.0f);
        
        int screenSize = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            actualWidth = (int)((GameGlobals.getScreenWidth(context) * SLIDER_SMALL_SMALL_PERCENTAGE) / 7.0f);
        }

        // i takes 2 through 8 inclusive, which is seven values.
        for (int i = 2; i <= 8; ++i)
        {
            int idIdle = res.getIdentifier("slider_" + i + "_idle", "drawable", GameGlobals.PACKAGE_NAME);
            int idSelected = res.getIdentifier("slider_" + i + "_selected", "drawable", GameGlobals.PACKAGE_NAME);

            SETTINGS_CELLS.put(idIdle, GameGlobals.resizeBitmap(BitmapFactory.decodeResource(res, idIdle), actualWidth, -1));
            SETTINGS_CELLS.put(idSelected, GameGlobals.resizeBitmap(BitmapFactory.decodeResource(res, idSelected), actualWidth, -1));
        }
    }

    private static void loadSlidersLarge(Context context)
    {
        Resources res = context.getResources();

        // Three cells share the row, so the share is divided by 3. A 480-wide normal screen gives
        // 480 * 0.75 / 3 = 120 pixels per cell.
        int actualWidth = (int)((GameGlobals.getScreenWidth(context) * SLIDER_LARGE_NORMAL_PERCENTAGE) / 3.0f);
        int screenSize = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            actualWidth = (int)((GameGlobals.getScreenWidth(context) * SLIDER_LARGE_SMALL_PERCENTAGE) / 3.0f);
        }

        int[] SIZES = { 50, 75, 100 };

        for (int i = 0; i < SIZES.length; ++i)
        {
            // Names follow slider_<size>pct and slider_<size>pct_selected, for example
            // slider_50pct.
            int idIdle = res.getIdentifier("slider_" + SIZES[i] + "pct", "drawable", GameGlobals.PACKAGE_NAME);
            int idSelected = res.getIdentifier("slider_" + SIZES[i] + "pct_selected", "drawable", GameGlobals.PACKAGE_NAME);

            SETTINGS_CELLS.put(idIdle, GameGlobals.resizeBitmap(BitmapFactory.decodeResource(res, idIdle), actualWidth, -1));
            SETTINGS_CELLS.put(idSelected, GameGlobals.resizeBitmap(BitmapFactory.decodeResource(res, idSelected), actualWidth, -1));
        }
    }
}
