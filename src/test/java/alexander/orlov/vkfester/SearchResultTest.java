package alexander.orlov.vkfester;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import vkapi.VkApiStandIn;

public class SearchResultTest extends AppTestBase {

    private SearchResult search(String text) {
        return launch(SearchResult.class, new Intent(RuntimeEnvironment.getApplication(), SearchResult.class).putExtra("search_text", text));
    }

    @Test
    public void searchesTheTagWithTheTextSkipsSpamAndGoesUp() throws Exception {
        SearchResult activity = search("концерт");
        idleUntil(() -> activity.adapter != null);
        assertEquals("#vkfest концерт", api.requests.get(0).get("q"));
        assertEquals("концерт", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(1, activity.adapter.getCount());
        assertEquals("#vkfest концерт на главной сцене начинается в 18:00", activity.text_comm.get(0));

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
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
        idleUntil(() -> one.adapter != null && one.findViewById(R.id.end_result) != null);
        assertEquals(View.VISIBLE, one.findViewById(R.id.end_result).getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.no_result).getVisibility());
    }

    @Test
    public void anErrorAnswerShowsTheNetworkToast() throws Exception {
        api.stop();
        api = new VkApiStandIn(Paths.get("no-such-posts.json"));
        search("концерт");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Отсутствует подключение к сети. Повторите позднее.", ShadowToast.getTextOfLatestToast());
    }
}
