package com.jaltatia.oceanareferenceclient.application;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Finishing in onCreate means no window is drawn and no state is kept between launches.
 */
public class CallNotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Skipping super.onCreate would make Android throw SuperNotCalledException.
        super.onCreate(savedInstanceState);
        // This activity shows no UI and closes right away
        finish();
    }
}
