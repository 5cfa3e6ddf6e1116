/*
 * Drives MainActivity through AppTestBase against the local VK API server fed from
 * stubs/posts.json, checking what the feed shows and which requests it sends. Each test calls
 * open() or launch() first, which starts the server once. For open(), it also waits until the
 * first two pages are in, so api.requests holds those two pages at indexes 0 and 1 and later
 * requests follow in order. Rows are built through the adapter, and clicks and key presses are
 * checked by the intents they start.
 */
package alexander.orlov.vkfester;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    /**
     * Builds a fresh row from the adapter instead of reading list children, so rows outside the
     * visible area can be checked too.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void showsSearchBoxAndNewestPostsWithAuthorsTimesAndPhotoBoxes() throws Exception {
        // The expected time is formatted in a fixed zone, so the default zone is pinned to the
        // same zone and restored in finally even when an assertion fails.
        TimeZone zone = TimeZone.getDefault();
        TimeZone kolkata = TimeZone.getTimeZone("Asia/Kolkata");
        TimeZone.setDefault(kolkata);
        try {
            open();
            assertTrue(activity.findViewById(R.id.search_text) instanceof EditText);
            // 40 is the two pages of 20 that open() waits for.
            assertEquals(40, feed.adapter.getCount());
            assertTrue(list.getChildCount() > 0);
            int width = activity.findViewById(R.id.home).getWidth();
            assertTrue(width > 0);
            SimpleDateFormat local = new SimpleDateFormat("dd MMM HH:mm");
            local.setTimeZone(kolkata);

            View user = row(0);
            assertEquals("Анна Смирнова", text(user, R.id.name));
            assertEquals("Открываем #vkfest! Встречаемся у главной сцены", text(user, R.id.description));
            // Post dates are Unix seconds; the long literal keeps the multiplication by 1000 from
            // overflowing int before Date receives milliseconds.
            assertEquals(local.format(new Date(1468162000L * 1000)), text(user, R.id.time));
            // The photo box keeps the photo's aspect ratio: the height is the width divided by
            // 604/453, so a 1208 px wide box gets 906.
            assertEquals((int) (width / (604.0 / 453)), user.findViewById(R.id.image_layout).getLayoutParams().height);

            View group = row(2);
            assertEquals("VK Fest ", text(group, R.id.name));
            assertEquals("Очередь за браслетами на #vkfest", text(group, R.id.description));
            assertEquals((int) (width / (604.0 / 340)), group.findViewById(R.id.image_layout).getLayoutParams().height);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageOnceUntilAllAreShown() throws Exception {
        open();
        // The second page continues from post 20.
        assertEquals("20", api.requests.get(1).get("start_from"));
        String cursor = feed.start_from;
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // 35 first visible plus 5 visible reaches 40 of 41 items, near the end, so a page load
        // starts; the second call arrives while that load runs and must not send another request.
        scroll.onScroll(list, 35, 5, 41);
        scroll.onScroll(list, 36, 5, 41);
        idleUntil(() -> feed.page_loading == 0);
        assertEquals(3, api.requests.size());
        assertEquals(cursor, api.requests.get(2).get("start_from"));
        // Only five more posts exist, so the count grows from 40 to 45 rather than by a full page.
        assertEquals(45, feed.adapter.getCount());

        // With every post shown, reaching the end sends no further request.
        scroll.onScroll(list, 40, 5, 46);
        assertEquals(3, api.requests.size());
    }

    @Test
    public void pullToRefreshLoadsTheFirstPageAgainAndStopsTheSpinner() throws Exception {
        open();
        SwipeRefreshLayout srl = (SwipeRefreshLayout) activity.findViewById(R.id.SRL);
        refresh(srl);
        idleUntil(() -> !srl.isRefreshing());
        assertEquals(3, api.requests.size());
        // No start_from means the first page, and 20 items means the list was replaced rather than
        // appended to.
        assertNull(api.requests.get(2).get("start_from"));
        assertEquals(20, feed.adapter.getCount());
    }

    @Test
    public void aFailedLoadTellsOfTheNetworkAndPullToRefreshTriesAgain() throws Exception {
        // With the posts file absent, every request gets VK's error object back.
        Path posts = serveMissingPosts();
        activity = launch(MainActivity.class, null);
        feed = (Feed) activity.getSupportFragmentManager().findFragmentById(R.id.feed);
        SwipeRefreshLayout srl = (SwipeRefreshLayout) activity.findViewById(R.id.SRL);
        // Pull to refresh is disabled right after launch, while the first load has not come back.
        assertFalse(srl.isEnabled());
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(NETWORK_TOAST, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingPanel).getVisibility());

        // Once the file exists the next request succeeds, and the retry loads both pages again.
        Files.copy(Paths.get("stubs/posts.json"), posts);
        refresh(srl);
        idleUntil(() -> !srl.isRefreshing() && feed.adapter != null && feed.page_loading == 0);
        assertEquals(40, feed.adapter.getCount());

        // A failure after a success shows the toast again but keeps the 40 posts already shown.
        Files.delete(posts);
        ShadowToast.reset();
        refresh(srl);
        idleUntil(() -> !srl.isRefreshing());
        assertEquals(NETWORK_TOAST, ShadowToast.getTextOfLatestToast());
        assertEquals(40, feed.adapter.getCount());
    }

    @Test
    public void authorStripOpensTheUserOrGroupPage() throws Exception {
        open();
        row(0).findViewById(R.id.polosa_profile).performClick();
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, user.getAction());
        // A user links to vk.com/id plus the id, a group to new.vk.com/public plus its id.
        assertEquals("https://vk.com/id1001", user.getDataString());
        row(2).findViewById(R.id.polosa_profile).performClick();
        assertEquals("https://new.vk.com/public2001", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void enterInTheSearchBoxOpensSearchResultUnlessTheBoxIsEmpty() throws Exception {
        open();
        EditText box = (EditText) activity.findViewById(R.id.search_text);
        box.setText("концерт");
        // Enter is consumed; the text goes to SearchResult as the search_text extra and the box is
        // cleared.
        assertTrue(box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResult.class.getName(), search.getComponent().getClassName());
        assertEquals("концерт", search.getStringExtra("search_text"));
        assertEquals("", box.getText().toString());

        // With the box empty, Enter is still consumed but starts nothing.
        assertTrue(box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
