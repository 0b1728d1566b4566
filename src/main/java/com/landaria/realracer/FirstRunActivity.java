package com.landaria.realracer;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the onboarding tutorial. Leaving it marks onboarding complete and opens the splash screen.
 */
public class FirstRunActivity extends RRBaseActivity implements TutorialFragment.TutorialCallbacks {

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_root);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        TutorialFragment slideFrag = new TutorialFragment();
        slideFrag.tutorialType = TutorialFragment.TutorialType.TutorialOnBoarding;
        slideFrag.tutorialCallbacks = this;

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, slideFrag).commit();
    }

    /**
     * The button on slide 8 requests the camera permission and stays on the tutorial. A button on
     * any other slide ends onboarding.
     */
    @Override
    public void tutorialButtonPressed(int whichPosition, int whichButton) {
        // The button on slide 8 asks for the camera permission
        if(whichPosition == 8)
        {
            requestCameraPermission();
        }
        else {
            // Set before leaving so the next launch does not show onboarding again.
            Settings.setOnboardingComplete(this,true);
            finish();

            // Start splash screen activity
            Intent mainIntent = new Intent(FirstRunActivity.this,SplashActivity.class);
            startActivity(mainIntent);
        }
    }

    private void requestCameraPermission() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * The result is only passed on. Grant or denial changes nothing on this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
