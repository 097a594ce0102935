/*
 * Shows a grid whose first tile is the camera and whose other tiles are device photo paths, loaded
 * off the main thread once reading storage is allowed. A tap copies the chosen photo, or stores a
 * camera shot, into a new app file and hands it to picked, which either returns it or opens the
 * editor, according to type. The paths list is shared by the loading task, the adapter and the
 * click handler, and grid position p maps to paths index p - 1.
 */
package com.ralnevia.android.snap;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralnevia.android.R;
import com.ralnevia.android.adapter.PhotoGridAdapter;
import com.ralnevia.android.util.FileUtils;
import com.ralnevia.android.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The gallery picker: the device's photos, newest first, behind a camera tile. The picked photo is
 * copied into the app's files; for a profile photo (type 0) it goes back to the caller as the File
 * extra select_photo_photo, from the camera it goes on to the editor.
 */
public class SelectPhotoActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = SelectPhotoActivity.class.getSimpleName();
    public static final String EXTRA_TYPE = "select_photo_type";
    public static final String EXTRA_PHOTO = "select_photo_photo";
    /**
     * Private, so only start sets it; any other caller gets camera mode 0 from onCreate's default.
     */
    private static final String EXTRA_CAMERA_MODE = "camera_starting_mode_extra";
    public static final int TYPE_PROFILE_PHOTO = 0;
    public static final int TYPE_REMARK = 1;
    private static final int REQUEST_CAPTURE = 1;
    private static final int REQUEST_STORAGE = 2;

    private int type;
    private int cameraMode;
    private GridView grid;
    /**
     * Filled only in onPostExecute; the adapter is built from it and onItemClick reads it by grid
     * position.
     */
    private final List<String> paths = new ArrayList<>();

    /**
     * Opens the picker from the camera; the photo picked goes to the editor in that camera mode.
     */
    public static void start(Context context, int cameraStartingMode) {
        Intent intent = new Intent(context, SelectPhotoActivity.class);
        intent.putExtra(EXTRA_TYPE, TYPE_REMARK);
        intent.putExtra(EXTRA_CAMERA_MODE, cameraStartingMode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photo);
        // A missing type means a remark pick, so only an explicit 0 returns a profile photo.
        type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_REMARK);
        cameraMode = getIntent().getIntExtra(EXTRA_CAMERA_MODE, 0);
        grid = (GridView) findViewById(R.id.select_photo_grid);
        grid.setNumColumns(getResources().getInteger(R.integer.grid_column_count));
        grid.setOnItemClickListener(this);

        // Photos load at once when reading storage is granted; otherwise the grid has no adapter
        // until onRequestPermissionsResult answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            new LoadPhotosTask().execute();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE) {
            // An empty or cancelled result counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new LoadPhotosTask().execute();
            } else {
                // Without the photos only the camera tile is offered.
                grid.setAdapter(new PhotoGridAdapter(paths, this));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tile 0 is the camera; for a profile photo it asks the system camera, and the answer
        // arrives in onActivityResult under REQUEST_CAPTURE.
        if (position == 0) {
            if (type == TYPE_PROFILE_PHOTO) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
            } else {
                // The camera is the screen below.
                finish();
            }
            return;
        }
        // Tile 3, for example, copies paths.get(2), the third newest photo; the source is kept
        // because deleteSource is false, and a failed copy leaves the picker open.
        File file = FileUtils.createImageFile(this, false);
        if (FileUtils.copyFile(new File(paths.get(position - 1)), file, false)) {
            picked(file);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, or one with no extras, does nothing; the image is read from the
        // "data" extra as a Bitmap.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            File file = FileUtils.createImageFile(this, false);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Written as JPEG at quality 95 into a new .jpg in the app's files; on a write
                // error the shot is dropped and only a warning is logged.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (IOException e) {
                Logger.warn(TAG, "cannot write picture: " + e.getMessage());
                return;
            }
            picked(file);
        }
    }

    /**
     * Both the gallery path and the camera path end here, and the picker closes either way, after
     * setting the result or after launching the editor.
     */
    private void picked(File file) {
        if (type == TYPE_PROFILE_PHOTO) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PHOTO, file));
        } else {
            EditPhotoActivity.startPhotoEdit(this, file, cameraMode, "none");
        }
        finish();
    }

    private class LoadPhotosTask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected List<String> doInBackground(Void... voids) {
            List<String> found = new ArrayList<>();
            // Asks the media store only for the file path column, newest added first, so the grid
            // shows recent photos first.
            try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " desc")) {
                // A null cursor gives an empty list rather than an error.
                while (cursor != null && cursor.moveToNext()) {
                    found.add(cursor.getString(0));
                }
            }
            return found;
        }

        @Override
        protected void onPostExecute(List<String> found) {
            // Runs on the main thread, which is also where onItemClick reads paths.
            paths.clear();
            paths.addAll(found);
            grid.setAdapter(new PhotoGridAdapter(paths, SelectPhotoActivity.this));
        }
    }
}
