/*
 * Lets the player choose a picture from the gallery or take one with the camera, then loads it as
 * the puzzle image and starts GameActivity. Both choices use startActivityForResult.
 * onActivityResult shows a progress dialog and decodes the image on a worker thread, which first
 * recycles any previous playing image, then loads the new one through GameGlobals and records its
 * path and source in static fields that other screens read through the static getters. For the
 * camera, the file name and Uri are chosen before the capture and survive activity recreation
 * through the saved instance state. The temp folder is created or emptied each time the screen is
 * created.
 */
package ro.melberix.sharephotopuzzle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Time;
import android.view.View;

import java.io.File;

public class ImageSelectActivity extends Activity
{
    /**
     * Public codes, returned by getShareSource, that tell later screens where the playing image
     * came from.
     */
    public static final int SHARE_SOURCE_GALLERY = 1;
    public static final int SHARE_SOURCE_CAMERA = 2;

    /**
     * Request codes that onActivityResult matches to tell which picker returned.
     */
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CAMERA = 2;

    /**
     * These fields are static, so they outlive this activity and can be read without an instance.
     * They change only after loadPlayingImage returns without throwing.
     */
    private static String mPlayingImagePath;
    private static int mShareSource;

    private String mImageTakenFilename;
    private Uri mCameraUri;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This call does nothing when the resources are already loaded; otherwise it loads them
        // before the layout's views use them.
        GameResources.loadResources(this);
        setContentView(R.layout.chooser);
        maintainDirs();

        // The camera may run long enough for this activity to be recreated.
        if (savedInstanceState != null)
        {
            mImageTakenFilename = savedInstanceState.getString("imageTakenFilename");
            mCameraUri = savedInstanceState.getParcelable("cameraUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("imageTakenFilename", mImageTakenFilename);
        outState.putParcelable("cameraUri", mCameraUri);
    }

    private void maintainDirs()
    {
        // create the temp folder, or empty it if it already exists
        File dir = new File(GameGlobals.TEMP_FOLDER);

        if (!dir.exists())
        {
            dir.mkdirs();
        }
        else
        {
            String[] imageFiles = dir.list();

            // Only entries directly inside the folder are deleted; File.delete does not remove a
            // directory that still contains files.
            for (String imageFile : imageFiles)
            {
                new File(dir, imageFile).delete();
            }
        }
    }

    public void onClickGallery(View v)
    {
        Intent imagePicker = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image MIME type is accepted; getUriPath later resolves the returned content Uri to a
        // file path.
        imagePicker.setType("image/*");
        startActivityForResult(imagePicker, REQUEST_GALLERY);
    }

    public void onClickCamera(View v) throws Exception
    {
        Intent imageTaker = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Time now = new Time();
        now.setToNow();

        // Time.month counts from 0, so 1 is added; none of the fields are zero-padded.
        mImageTakenFilename = String.format("IMG_%d%d%d_%d%d%d_ORIGINAL.jpg", now.year, now.month + 1, now.monthDay, now.hour, now.minute, now.second);
        File image = new File(GameGlobals.IMAGES_FOLDER, mImageTakenFilename);

        // The camera writes the full-size photo to this file. The name and Uri are kept in fields,
        // and in the saved instance state, for onActivityResult.
        mCameraUri = Uri.fromFile(image);
        imageTaker.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);

        startActivityForResult(imageTaker, REQUEST_CAMERA);
    }

    public void onBackToMenu(View v)
    {
        finish();
    }

    private String getUriPath(Uri contentUri)
    {
        String[] proj = { MediaStore.Images.Media.DATA };
        // Reads the MediaStore DATA column, which holds the file path, from the first row returned
        // for this Uri.
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return cursor.getString(column_index);
    }

    // getters and setters
    public static void setPlayingImagePath(String path)
    {
        mPlayingImagePath = path;
    }

    public static String getPlayingImagePath()
    {
        return mPlayingImagePath;
    }

    public static int getShareSource()
    {
        return mShareSource;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // proceeding only if result was OK
        if (resultCode == RESULT_OK)
        {
            final Activity activity = this;
            // The dialog is shown on the UI thread before the worker starts, and the worker
            // dismisses it on both the error path and the success path.
            final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.work_dialog_title), getResources().getString(R.string.loading_message), true);

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The old image is recycled first to free its memory before the new one is
                    // decoded.
                    Bitmap playingImage = GameGlobals.getPlayingImage();

                    if (playingImage != null)
                    {
                        playingImage.recycle();
                        System.gc();
                    }

                    switch (requestCode)
                    {
                        case REQUEST_GALLERY:
                        {
                            Uri chosenImageUri = data.getData();

                            try {
                                // Any exception from resolving or loading is printed and
                                // swallowed; the playing-image check after the switch reports the
                                // failure.
                                String path = getUriPath(chosenImageUri);

                                Bitmap image = GameGlobals.loadPlayingImage(activity, path);

                                setPlayingImagePath(path);
                                mShareSource = SHARE_SOURCE_GALLERY;
                                GameGlobals.setPlayingImage(image);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;
                        }
                        case REQUEST_CAMERA:
                            // Notifies content observers that the data at the camera's output Uri
                            // has changed now that the photo is written.
                            ImageSelectActivity.this.getContentResolver().notifyChange(mCameraUri, null);

                            try {
                                // The path is rebuilt from the images folder and the name kept
                                // since onClickCamera, which may have been restored from the saved
                                // state.
                                String path = GameGlobals.IMAGES_FOLDER + mImageTakenFilename;
                                Bitmap image = GameGlobals.loadPlayingImage(activity, path);

                                // The photo is added to the gallery only after it loads without an
                                // exception.
                                GameGlobals.addImageToGallery(path, activity);

                                setPlayingImagePath(path);
                                mShareSource = SHARE_SOURCE_CAMERA;
                                GameGlobals.setPlayingImage(image);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;
                    }

                    // A failed load or decode leaves no playing image, or the recycled old one.
                    playingImage = GameGlobals.getPlayingImage();

                    if (playingImage == null || playingImage.isRecycled())
                    {
                        progress.dismiss();
                        GameGlobals.errorDialog(activity, getResources().getString(R.string.error_invalid_image));
                        return;
                    }

                    // Reached only with a usable playing image; the game screen is started before
                    // the dialog is dismissed.
                    Intent intent = new Intent(activity, GameActivity.class);
                    startActivity(intent);

                    progress.dismiss();
                }
            }).start();
        }
    }
}
