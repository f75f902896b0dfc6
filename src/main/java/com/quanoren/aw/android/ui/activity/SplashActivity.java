package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.concurrent.TimeUnit;

import sg.edu.nus.nbox.R;

/**
 * Shows the splash image for two seconds, or until it is tapped, then replaces itself with
 * RegistrationActivity.
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * The delay in milliseconds before launching the registration activity
     */
    private static final long delayMillis = TimeUnit.SECONDS.toMillis(2);
    /**
     * A handler used to launch the RegistrationActivity
     */
    private final Handler handler = new Handler();
    // Runnable that will actually launch the RegistrationActivity
    private final Runnable launchRegistrationRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashActivity.this, RegistrationActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        findViewById(R.id.splashImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping skips the wait. The finish override below cancels the pending runnable,
                // so RegistrationActivity is not launched a second time.
                startActivity(new Intent(SplashActivity.this, RegistrationActivity.class));
                finish();
            }
        });


        // Schedule a runnable to start the RegistrationActivity after a 2 second delay
        handler.postDelayed(launchRegistrationRunnable, delayMillis);
    }

    @Override
    public void finish() {
        // When the activity has finished, be sure to cancel the execution of the launchRegistrationRunnable
        // and finish the activity.
        handler.removeCallbacks(launchRegistrationRunnable);
        super.finish();
    }
}
