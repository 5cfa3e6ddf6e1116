/*
 * Launches SearchResult with a query in the search_text extra and checks the request it sends, the
 * posts it keeps and the footer it shows. The search() helper opens the screen in every test, and
 * each test waits until the adapter exists before reading it. The server starts with the first
 * launch only, so a second search in the same test reuses it.
 */
package alexander.orlov.vkfester;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SearchResultTest extends AppTestBase {

    private SearchResult search(String text) {
        return launch(SearchResult.class, new Intent(RuntimeEnvironment.getApplication(), SearchResult.class).putExtra("search_text", text));
    }

    @Test
    public void searchesTheTagWithTheTextSkipsSpamAndGoesUp() throws Exception {
        SearchResult activity = search("концерт");
        idleUntil(() -> activity.adapter != null);
        // The tag and the typed text go out as one q, and the server keeps only posts whose text
        // holds every word of it.
        assertEquals("#vkfest концерт", api.requests.get(0).get("q"));
        assertEquals("концерт", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(1, activity.adapter.getCount());
        assertEquals("#vkfest концерт на главной сцене начинается в 18:00", activity.post_text.get(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.end_result).getVisibility());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The toolbar's up button is its ImageButton child; clicking it finishes the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void footerTellsWhenNothingMatchedOrAllIsShown() throws Exception {
        SearchResult none = search("фейерверк");
        idleUntil(() -> none.adapter != null);
        assertEquals(View.VISIBLE, none.findViewById(R.id.no_result).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.end_result).getVisibility());

        SearchResult one = search("стендап");
        // The second screen's footer is read only once the view can be found.
        idleUntil(() -> one.adapter != null && one.findViewById(R.id.end_result) != null);
        assertEquals(View.VISIBLE, one.findViewById(R.id.end_result).getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.no_result).getVisibility());
    }

    @Test
    public void aPostWithoutAPhotoOrItsFieldsIsSkippedAlone() throws Exception {
        Path posts = serveMissingPosts();
        // Three posts that all match, newest first by date: one with no attachments, one whose
        // photo lacks photo_604, and one complete. The empty profiles and groups arrays are needed
        // because the server reads both whenever a request has extended=1.
        Files.writeString(posts, "{\"profiles\": [], \"groups\": [], \"items\": ["
                + "{\"id\": 1, \"from_id\": 1, \"date\": 3, \"text\": \"#vkfest ночь без фото\"},"
                + "{\"id\": 2, \"from_id\": 1, \"date\": 2, \"text\": \"#vkfest ночь\", \"attachments\": [{\"photo\": {\"width\": 4, \"height\": 3}}]},"
                + "{\"id\": 3, \"from_id\": 1, \"date\": 1, \"text\": \"#vkfest ночь с фото\", \"attachments\": [{\"photo\": {\"photo_604\": \"https://pp.userapi.com/3.jpg\", \"width\": 4, \"height\": 3}}]}]}");
        SearchResult activity = search("ночь");
        idleUntil(() -> activity.adapter != null);
        assertEquals(1, activity.adapter.getCount());
        assertEquals("#vkfest ночь с фото", activity.post_text.get(0));
        // post_text and photo_604 keep the same length, so index 0 of each refers to the same
        // post.
        assertEquals(1, activity.photo_604.size());
    }

    @Test
    public void anErrorAnswerShowsTheNetworkToastAndPullToRefreshTriesAgain() throws Exception {
        // The file is missing, so the first search gets an error answer.
        Path posts = serveMissingPosts();
        SearchResult activity = search("концерт");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(NETWORK_TOAST, ShadowToast.getTextOfLatestToast());

        SwipeRefreshLayout srl = (SwipeRefreshLayout) activity.findViewById(R.id.SRL);
        Files.copy(Paths.get("stubs/posts.json"), posts);
        refresh(srl);
        idleUntil(() -> !srl.isRefreshing());
        // After the file appears, pulling to refresh repeats the search and finds the one match.
        assertEquals(1, activity.adapter.getCount());

        Files.delete(posts);
        ShadowToast.reset();
        // Failing again after a success shows the toast once more.
        refresh(srl);
        idleUntil(() -> !srl.isRefreshing());
        assertEquals(NETWORK_TOAST, ShadowToast.getTextOfLatestToast());
    }
}
