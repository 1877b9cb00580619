package com.belretec.somfy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belretec.somfy.view.WelcomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, as Android starts it: the manifest's Application, then the launcher
 * Activity, with the bridge and cloud stand-ins running on this machine. Prints the texts the screen shows and
 * writes target/&lt;screen&gt;.png; a second start (first run done) opens Home and, once its loading view is gone,
 * shows the bridge the stand-in announces.
 * Run: bash tools/test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The bridge runs the firmware the app carries, so Home shows it rather than the firmware reminder.
        AppHost host = new AppHost(AppHost.bridgeOnAppFirmware());
        host.bridge.name = "Living room";
        host.start();
        try {
            show(Robolectric.buildActivity(WelcomeScreen.class).setup().get());
            Activity home = host.home();
            // Home hides its loading view (logo, spinner, version) by itself once loading ends, within its own timer.
            AppHost.waitFor(40, () -> AppHost.shown(home.getWindow().getDecorView(), R.id.icon_title) != null
                    && !home.findViewById(R.id.initial_loading_view).isShown());
            show(home);
        } finally {
            host.stop();
        }
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
