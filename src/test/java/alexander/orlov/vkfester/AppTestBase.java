package alexander.orlov.vkfester;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vkapi.VkApiStandIn;

/**
 * Runs the app against the VK API stand-in on stubs/posts.json, or on the file that the system
 * property "posts" names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Must match the app's text exactly, since tests compare it with the latest toast.
     */
    static final String NETWORK_TOAST = "Отсутствует подключение к сети. Повторите позднее.";
    VkApiStandIn api;
    private boolean started;
    MainActivity activity;
    Feed feed;
    ListView list;

    @Before
    public void bindApi() throws Exception {
        // A fresh server for each test, bound but not started, so early requests wait.
        api = new VkApiStandIn(Paths.get(System.getProperty("posts", "stubs/posts.json")));
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Serves a posts file that isn't there yet, so that requests fail until the test writes it. */
    Path serveMissingPosts() throws IOException {
        Path posts = Files.createTempFile("posts", ".json");
        // createTempFile only reserves a unique name; once it is deleted, the server answers with
        // an error.
        Files.delete(posts);
        // Call this before the first launch: launch starts only the server held while started is
        // false.
        api.stop();
        api = new VkApiStandIn(posts);
        return posts;
    }

    /** Sets the activity up; the stand-in answers only after its first layout, as on a phone. */
    <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Started once per test; later launches reuse the running server.
        if (!started) {
            api.start();
            started = true;
        }
        return activity;
    }

    /** Opens MainActivity and waits for the feed's first two pages. */
    void open() throws Exception {
        activity = launch(MainActivity.class, null);
        feed = (Feed) activity.getSupportFragmentManager().findFragmentById(R.id.feed);
        list = (ListView) activity.findViewById(R.id.listView);
        // The first reply also fetches the second page at once, while the list is still empty.
        idleUntil(() -> feed.adapter != null && feed.page_loading == 0);
    }

    /** Runs the main looper, where the SDK hands its replies, until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms each, about ten seconds, before the assert fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Pulls to refresh: shows the spinner and calls the layout's listener, as the gesture does. */
    static void refresh(SwipeRefreshLayout srl) throws Exception {
        // The listener field is private; reflection lets the test call it without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
