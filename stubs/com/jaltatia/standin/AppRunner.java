package com.jaltatia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltatia.oceanareferenceclient.R;
import com.jaltatia.oceanareferenceclient.click2call.AudioCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Runs the app in the host, which is not a device: starts the contact-centre stand-in on
 * 127.0.0.1, points the app's settings at it, starts the launcher under Robolectric (with the
 * core's stand-in), lets the call connect, then writes what the screen shows to
 * target/app-screen.png and its texts to the console. Started by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        ContactCentreServer server = new ContactCentreServer(0, "7001");
        try {
            String port = Integer.toString(server.getPort());
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(RuntimeEnvironment.getApplication().getString(R.string.preference_amc_port), port)
                    .putString(RuntimeEnvironment.getApplication().getString(R.string.preference_token_port), port)
                    .commit();
            try (ActivityController<AudioCallActivity> controller = Robolectric.buildActivity(AudioCallActivity.class)) {
                AudioCallActivity activity = controller.setup().get();
                TextView state = activity.findViewById(R.id.textViewCallState);
                long end = System.currentTimeMillis() + 20000;
                while (!"ACTIVE".contentEquals(state.getText()) && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                View screen = activity.getWindow().getDecorView();
                screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                screen.layout(0, 0, 480, 800);
                Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                File png = new File("target/app-screen.png");
                png.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screen written to " + png.getAbsolutePath());
                printTexts(screen);
            }
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
