/*
 * Runs the whole app once under Robolectric so its first screen can be looked at. The local
 * GeaServer is started first, and its URL is written to the default shared preferences and
 * reloaded into AppContext before any activity exists. The launcher activity is then built, the
 * download is tapped, and the main looper is pumped until the download ends. Only after that are
 * the picture and the texts taken, and the server is closed last whatever happens.
 */
package it.fenletec.gea5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.fenletec.gea5.common.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.GeaServer;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): starts the server stand-in on
 * 127.0.0.1 with stubs/server/data, points the user settings at it, launches the manifest's
 * launcher activity in the manifest's application, taps "Scarica" and writes the screen to
 * target/start/screen.png and its visible texts to target/start/screen.txt (target/ being the build folder).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port given is 0, so the address comes from server.url() in the preference write
        // below rather than from a fixed port.
        GeaServer server = new GeaServer(0, new File("stubs/server/data"));
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // commit() writes synchronously, so the value is stored before loadUserSettings reads
            // it on the next line.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.url()).commit();
            // Reloaded after the write so AppContext holds the new server_url before the activity
            // starts.
            AppContext.loadUserSettings(app);

            // The launcher intent comes from the manifest, so the activity class is looked up by
            // name at run time rather than fixed in the test.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() takes the activity through create, start and resume and makes it visible, so
            // its views exist for findViewById.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            View download = activity.findViewById(R.id.main_download);
            download.performClick();
            // The wait ends when the download button is enabled again or after 60 seconds; the
            // screen is captured either way, since no assertion follows the loop.
            long end = System.currentTimeMillis() + 60_000;
            do {
                // Idling runs the UI work posted so far; the short sleep gives background threads
                // time to post theirs.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            } while (!download.isEnabled() && System.currentTimeMillis() < end);

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which the screen qualifiers in the
            // class's @Config set.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // <build folder>/start, beside test-classes
            File dir = new File(new File(StartApp.class.getResource("/robolectric.properties").toURI()).getParentFile().getParentFile(), "start");
            // On later runs the folder already exists and the files below are overwritten.
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
                // The quality value is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<String> texts = new ArrayList<>();
            // Texts are collected depth-first in view-tree order, one line per non-empty TextView.
            visibleTexts(screen, texts);
            Files.write(new File(dir, "screen.txt").toPath(), texts);
            System.out.println("Schermata: " + new File(dir, "screen.png").getAbsolutePath() + "\n" + String.join("\n", texts));
        } finally {
            // Stopped in finally so the server goes down even when building the activity or
            // writing a file throws.
            server.stop();
        }
    }

    /**
     * A view that isn't VISIBLE is skipped together with all its children, even visible ones;
     * Buttons are TextView subclasses, so their labels are collected as well.
     */
    private static void visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
