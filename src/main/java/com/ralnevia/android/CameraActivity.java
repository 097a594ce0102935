package com.ralnevia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralnevia.android.main.CameraFragment;

/**
 * The camera on its own screen, opened from a chat (mode 1) or a quick reply (mode 2). The mode goes
 * on to the camera page, and from it to the editor, which decides by it where the remark is sent.
 */
public class CameraActivity extends AppCompatActivity {

    /**
     * cameraStartingMode is 1 from a chat and 2 from a quick reply.
     */
    public static void start(Context context, int cameraStartingMode) {
        Intent intent = new Intent(context, CameraActivity.class);
        // onCreate reads this key back; a missing extra gives mode 0.
        intent.putExtra("camera_starting_mode_extra", cameraStartingMode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // On a recreate the fragment manager restores the camera page itself; adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container,
                            CameraFragment.newInstance(getIntent().getIntExtra("camera_starting_mode_extra", 0)))
                    .commit();
        }
    }
}
