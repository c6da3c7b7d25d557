/*
 * Base for the sync tests, run under Robolectric with ActiveAndroid's Application. Before each
 * test a BaseActivity is built and the activation preference is set on; after it the server is
 * stopped and AppContext.Letturista is cleared. Subclasses write JSON fixtures with data(), start
 * a GeaServer on them with startServer(), which points AppContext.UserSettings.serverUrl at it,
 * and then call run(). run() starts a TasksHandler and pumps the main looper through await() until
 * every task has reported a status, and rows() reads the local tables back. startServer must come
 * before run so the tasks get the new server's URL.
 */
package it.fenletec.gea5.rest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.activeandroid.Model;
import com.activeandroid.query.Select;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.status.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.GeaServer;

/** Runs tasks through TasksHandler from a BaseActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.activeandroid.app.Application.class)
public abstract class SyncTest {

    /**
     * The folders made by data() are removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected BaseActivity activity;
    protected GeaServer server;

    @Before
    public void setUpActivity() {
        // setup() drives the activity through its lifecycle up to resumed.
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Activation is on by default; tests that need it off call activation(false).
        activation(true);
    }

    @After
    public void stopServer() {
        // server is null when a test never started one.
        if (server != null) server.stop();
        // Clears the static so a letturista set by one test does not carry over to the next.
        AppContext.Letturista = null;
    }

    protected void activation(boolean active) {
        // Writes pref_first_activation into the package's "_preferences_crypt" file. commit()
        // writes synchronously, so the value is in place before a task runs.
        activity.getSharedPreferences(activity.getPackageName() + "_preferences_crypt", Context.MODE_PRIVATE)
                .edit().putBoolean("pref_first_activation", active).commit();
    }

    protected void fcmToken(String token) {
        // The token goes under "fcmToken" in the preference file named by R.string.preference_gea.
        activity.getSharedPreferences(activity.getString(R.string.preference_gea), Context.MODE_PRIVATE)
                .edit().putString("fcmToken", token).commit();
    }

    /** Writes name.json files (name, json, name, json, ...) in a new folder. */
    protected File data(String... files) throws Exception {
        // Each call makes a new folder, so fixtures from different calls never mix. The arguments
        // must come in name and content pairs.
        File dir = folder.newFolder();
        for (int i = 0; i < files.length; i += 2)
            Files.write(new File(dir, files[i] + ".json").toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    protected void startServer(File dataFolder) throws Exception {
        // Stopping the previous server lets a test restart with new data in the middle of the
        // test.
        if (server != null) server.stop();
        // Port 0 is passed, and the URL is read back from server.url() rather than built here.
        server = new GeaServer(0, dataFolder);
        server.start();
        AppContext.UserSettings.serverUrl = server.url();
    }

    /** Runs the tasks one after another and returns each one's final status. */
    protected List<Status> run(BaseTask... tasks) {
        List<Status> statuses = new ArrayList<>();
        // The callback appends each reported status, so the list follows the order in which the
        // handler reports them.
        new TasksHandler(Arrays.asList(tasks), (task, status) -> statuses.add(status)).start();
        await(() -> statuses.size() == tasks.length);
        return statuses;
    }

    protected static void await(BooleanSupplier done) {
        // Waits at most 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Running the main looper's queued work lets callbacks posted there be delivered; the
            // short sleep gives time to work running on other threads.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checked again after the loop, so a timeout fails with "tasks did not end" instead of
        // returning a partial list.
        assertTrue("tasks did not end", done.getAsBoolean());
    }

    protected static <T extends Model> List<T> rows(Class<T> type, String where, Object... args) {
        // A null where reads the whole table; otherwise args fill the "?" placeholders in order.
        return where == null ? new Select().from(type).execute() : new Select().from(type).where(where, args).execute();
    }
}
