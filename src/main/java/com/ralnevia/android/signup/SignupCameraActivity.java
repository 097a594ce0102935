/*
 * Hosts a camera fragment during signup and shapes the surrounding controls from an integer
 * starting mode passed in the launching intent, with 5 used when the extra is absent. Mode 5 shows
 * the search-friends button and the intro text, and any other mode shows a close button instead.
 * The save button either hides the message layout while the fragment reports an active camera or
 * swaps in a fresh fragment. The search-friends and close buttons both end this activity, and
 * search-friends first opens the friend-matching screen.
 */
package com.ralnevia.android.signup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnevia.android.ButtonStyler;
import com.ralnevia.android.R;
import com.ralnevia.android.main.CameraFragment;

public class SignupCameraActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Reassigned by the save button whenever a fresh fragment replaces the current one.
	 */
	private CameraFragment cameraFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_signup_camera);
		Button mButton = (Button) findViewById(R.id.save);
		mButton.setOnClickListener(this);
		ButtonStyler.style(mButton);
		Button searchFriendsButton = (Button) findViewById(R.id.search_friends);
		searchFriendsButton.setOnClickListener(this);
		searchFriendsButton.setTextColor(getResources().getColor(R.color.white));
		ImageButton closeButton = (ImageButton) findViewById(R.id.close);
		closeButton.setOnClickListener(this);
		TextView topTextView = (TextView) findViewById(R.id.camera_intro);
		// The same extra is read for the fragment below, so the header layout and the fragment
		// always see one mode value.
		int startingMode = getIntent()
				.getIntExtra("camera_starting_mode_extra",
						5);
		cameraFragment = CameraFragment.newInstance(getIntent()
				.getIntExtra("camera_starting_mode_extra",
						startingMode));
		// Example: a missing extra or a value of 5 gives search-friends visible and close hidden,
		// while a value such as 3 gives the reverse.
		if (startingMode == 5) {
			searchFriendsButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
			topTextView.setText(R.string.camera_intro_text);
		} else {
			searchFriendsButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
			topTextView.setText(R.string.camera_intro_no_text_overlay);
		}

		// Replace rather than add, so the container holds only this one fragment.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, cameraFragment).commit();
	}

	@Override
	public void onClick(View view) {
		// Only the save, search-friends and close buttons register this listener, so the default
		// branch is not expected to run.
		switch (view.getId()) {
		case R.id.save:
			if (cameraFragment.isCameraActive()) {
				findViewById(R.id.message_text_layout).setVisibility(View.GONE);
			} else {
				// When the camera is not active, a fresh fragment in the intent's starting mode
				// replaces the current one and becomes cameraFragment.
				cameraFragment = CameraFragment.newInstance(getIntent()
						.getIntExtra("camera_starting_mode_extra", 5));
				getSupportFragmentManager()
						.beginTransaction()
						.replace(
								R.id.container,
								cameraFragment)
						.commit();
			}
			break;
		case R.id.search_friends:
			MatchFriendActivity.start(this);
			// Finishing removes this screen, so going back from the friend-matching screen does
			// not return here.
			finish();
			break;
		case R.id.close:
			finish();
			break;
		default:
			break;
		}

	}
}
