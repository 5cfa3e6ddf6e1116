package alexander.orlov.vkfester;

import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start command: runs MainActivity in Robolectric against the VK API stand-in on the posts
 * file named as the first argument (stubs/posts.json by default) and prints each row of the feed.
 */
public class Launch extends AppTestBase {

    public static void main(String[] args) {
        if (args.length > 0) {
            // bindApi reads this property inside the JUnit run below.
            System.setProperty("posts", args[0]);
        }
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exit code 1 when open() times out or any step fails.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        open();
        for (int i = 0; i < feed.adapter.getCount(); i++) {
            // No recycled view is passed, so each row is inflated fresh.
            View row = feed.adapter.getView(i, null, list);
            System.out.println(text(row, R.id.name) + " | " + text(row, R.id.time) + " | " + text(row, R.id.description));
        }
    }
}
