/*
 * Walks the app breadth-first from the launcher activity the manifest declares. Each activity
 * taken from the queue gets time to settle; then its screen dump is printed and its drawn window
 * is saved as a PNG. Every activity it started is queued in turn, so screens are visited in the
 * order they were opened. For MainActivity the currently selected tab is also opened and printed.
 * main runs this single test through JUnitCore and exits with 0 on success, 1 otherwise.
 */
package com.app.intelligent.snapsell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app as a phone would, against the backend stand-in: the manifest's launcher
 * activity, then each activity the app starts on its own (MainActivity's selected tab included),
 * printing what each screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Phone.boot();
        // The launch intent comes from the package manager as the manifest declares it. Its
        // component names the class, which is then loaded by reflection and launched with that
        // same intent.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Deque<Activity> started = new ArrayDeque<>();
        started.add(Phone.launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher));
        while (!started.isEmpty()) {
            Activity activity = started.poll();
            // Each screen gets 1500 ms of settling before its dump, so delayed work shows in the
            // print and the picture.
            Phone.settleFor(1500);
            System.out.println("== " + activity.getClass().getSimpleName() + "\n" + Phone.screen(activity));
            savePicture(activity);
            if (activity instanceof MainActivity) {
                // The tab shown is whichever one the TabHost currently has selected, not a fixed
                // index.
                Activity tab = Phone.openTab(activity, ((TabHost) activity.findViewById(R.id.tabHost)).getCurrentTab());
                Phone.settleFor(1500);
                System.out.println("== selected tab: " + tab.getClass().getSimpleName() + "\n" + Phone.screen(tab));
            }
            // Drains every activity this one started until startNext returns null. Adding them to
            // the end of the deque keeps the walk breadth-first.
            for (Activity next; (next = Phone.startNext(activity)) != null; ) {
                started.add(next);
            }
        }
    }

    /** Saves what the activity's window draws as target/start-NAME.png. */
    private static void savePicture(Activity activity) throws Exception {
        View window = activity.getWindow().getDecorView();
        // Math.max(1, ...) guards a window that has not been laid out and has width or height 0,
        // which Bitmap.createBitmap rejects.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // Pictures are named by simple class name, so two activities of the same class overwrite
        // each other. The target directory must already exist, or FileOutputStream throws.
        File file = new File("target", "start-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file + ")");
    }

    public static void main(String[] args) {
        // Turns the JUnit result into the process exit code.
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }
}
