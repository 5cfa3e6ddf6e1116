package alexander.orlov.vkfester;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
    VkApiStandIn api;
    private boolean started;
    MainActivity activity;
    Feed feed;
    ListView list;

    @Before
    public void bindApi() throws Exception {
        api = new VkApiStandIn(Paths.get(System.getProperty("posts", "stubs/posts.json")));
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Sets the activity up; the stand-in answers only after its first layout, as on a phone. */
    <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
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
        idleUntil(() -> feed.adapter != null && feed.flag == 0);
    }

    /** Runs the main looper, where the SDK hands its replies, until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
