/*
 * Shows the results of a VK newsfeed.search for the intent extra "search_text", sent as "#vkfest "
 * plus that text. onCreate requests the first page of 20 posts. Its answer fills parallel string
 * lists that a FeedAdapter reads, then installs the endless-scroll listener. That listener asks
 * for later pages with the saved next_from cursor while the counters say posts remain, and appends
 * to the same lists. refresh() clears the post lists and paging counters and refetches the first
 * page. Posts without a photo are skipped, and so are posts caught by spam(); only the spam ones
 * are counted.
 */
package alexander.orlov.vkfester;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every list below is passed to FeedAdapter by reference, so appending to or clearing a list and
 * then calling notifyDataSetChanged is how the screen changes. The seven post lists stay
 * index-aligned because each kept post adds exactly one entry to every one of them.
 */
public class SearchResult extends AppCompatActivity {

    // create list object
    private ListView listView;
    /**
     * Null until a first-page answer arrives; refresh() tests this to decide whether the list,
     * footer and scroll listener still have to be set up.
     */
    FeedAdapter adapter;
    Toolbar toolbar;
    TextView toolbar_title;
    /**
     * Paging state. ITEMS_COUNT is the server's total minus what was requested so far,
     * VALIDATE_COUNT is the total, page_loading is 1 while a page request is running, SPAM counts
     * posts dropped as spam.
     */
    int REQUEST_COUNT_START, OFFSET_COUNT, ITEMS_COUNT, VALIDATE_COUNT, page_loading, SPAM;
    /**
     * start_from holds the next_from cursor of the latest answer and is sent with the next page
     * request, so pages follow on from one another rather than from an offset.
     */
    String search_text, start_from;
    SwipeRefreshLayout SRL;
    /**
     * Per-post lists: photo URL, date, photo width and height, text, post id and author id, all at
     * the same index for one post.
     */
    final ArrayList<String> photo_604 = new ArrayList<String>();
    final ArrayList<String> date = new ArrayList<String>();
    final ArrayList<String> width = new ArrayList<String>();
    final ArrayList<String> height = new ArrayList<String>();
    final ArrayList<String> post_text = new ArrayList<String>();
    final ArrayList<String> post_id = new ArrayList<String>();
    final ArrayList<String> post_from_id = new ArrayList<String>();

    /**
     * Author lists from the answer's profiles and groups: users go in under their id, groups under
     * "-" plus their id with an empty last name, matching the negative from_id VK gives community
     * posts.
     */
    final ArrayList<String> pr_id = new ArrayList<String>();
    final ArrayList<String> pr_first_name = new ArrayList<String>();
    final ArrayList<String> pr_last_name = new ArrayList<String>();
    final ArrayList<String> pr_photo_100 = new ArrayList<String>();

    /**
     * count keeps each answer's raw total as text; home_list_width gets the width of the home
     * frame once, when the adapter is built.
     */
    final ArrayList<String> count = new ArrayList<String>();
    final ArrayList<String> home_list_width = new ArrayList<String>();


    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_search_result);


        listView = (ListView) findViewById(R.id.listView);

        Log.d("vkfest_LOG", " ----------------------------------------------------- ");

        Log.d("vkfest_LOG", "vkfestfeed =  hello ");
        // 20 posts per request; the scroll check also uses half of this, 10 rows, as the margin
        // for loading the next page early.
        REQUEST_COUNT_START = 20;
        OFFSET_COUNT = 0;
        ITEMS_COUNT = 0;
        VALIDATE_COUNT = 0;
        page_loading = 0;
        SPAM = 0;

        SRL = (SwipeRefreshLayout) findViewById(R.id.SRL);
        SRL.setColorSchemeResources(R.color.colorPrimary);


        // Pull-to-refresh reruns the first-page query through refresh().
        SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Pull-to-refresh waits for the first answer; after a failed one, a refresh sets the list up.
        SRL.setEnabled(false);



        //получаем данные по тегу search_text
        search_text = getIntent().getStringExtra("search_text");
        //установка заголовка toolbara
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        // Toolbar setting.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar_title != null;
        assert getSupportActionBar() != null;
        assert toolbar != null;
        toolbar_title.setText(search_text);
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Display navigation icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //Делаем запрос к серверу VK_SDK
        VKRequest request = new VKRequest("newsfeed.search",
                VKParameters.from("q", "#vkfest "+search_text, "extended", 1, "count", REQUEST_COUNT_START));
        // The first page is requested without start_from, so the server begins at its newest
        // results.
        request.attempts = 0;
        request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);

                        // A JSONException stops this loop at the failing item, but posts already
                        // added stay, and the profile and group blocks below still run because
                        // each has its own try.
                        try {
                            // The response object carries count (the server's total), next_from
                            // (the cursor), items, profiles and groups.
                            JSONArray items = ((JSONObject) response.json.get("response")).getJSONArray("items");
                            JSONObject result = ((JSONObject) response.json.get("response"));

                            count.add(String.valueOf(result.getString("count")));

                            // Example: a count of 57 gives ITEMS_COUNT 57 − 20 = 37 still to fetch
                            // and VALIDATE_COUNT 57 for the end-of-list check.
                            ITEMS_COUNT = (Integer.parseInt(String.valueOf(result.getString("count")))) - REQUEST_COUNT_START;
                            VALIDATE_COUNT = Integer.parseInt(String.valueOf(result.getString("count")));
                            start_from=String.valueOf(result.getString("next_from"));
                            //перебираем каждую новость
                            for (int i = 0; i < items.length(); i++) {

                                JSONObject post = items.getJSONObject(i);

                                //для конкретной новости загружаем медиаконтент
                                //получавем первую попавшуюся фотографию
                                JSONObject photo = FeedAdapter.photoOf(post);
                                // A post with no photo is dropped and, unlike spam, is not
                                // counted, so it is not included in the end-of-list sum.
                                if (photo == null) {
                                    continue;
                                }

                                // Posts whose text contains either marker are skipped, here and on
                                // the later pages and refresh.
                                if (spam(post)) {
                                    // Counted so the scroll listener can add the dropped posts
                                    // back when comparing rows against the server total.
                                    SPAM++;
                                } else {
                                    //заносим все данные по новости в заготовленный список новсоти
                                    post_id.add(String.valueOf(post.getString("id")));
                                    post_from_id.add(String.valueOf(post.getString("from_id")));
                                    post_text.add(String.valueOf(post.getString("text")));
                                    date.add(String.valueOf(post.getString("date")));
                                    photo_604.add(String.valueOf(photo.getString("photo_604")));
                                    width.add(String.valueOf(photo.getString("width")));
                                    height.add(String.valueOf(photo.getString("height")));
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace(); }
                        // если media контента нет то уходим

                        //ранее загруженные профили
                        try {
                            JSONArray profiles = ((JSONObject) response.json.get("response")).getJSONArray("profiles");
                            for (int k = 0; k < profiles.length(); k++) {
                                JSONObject profile = profiles.getJSONObject(k);
                                // Users are stored under their plain id; groups below get a
                                // leading "-", so both kinds can be found in one pr_id list.
                                pr_id.add(String.valueOf(profile.getString("id")));
                                pr_first_name.add(String.valueOf(profile.getString("first_name")));
                                pr_last_name.add(String.valueOf(profile.getString("last_name")));
                                pr_photo_100.add(String.valueOf(profile.getString("photo_100")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONArray groups = ((JSONObject) response.json.get("response")).getJSONArray("groups");
                            for (int l = 0; l < groups.length(); l++) {
                                JSONObject group = groups.getJSONObject(l);
                                pr_id.add("-" + String.valueOf(group.getString("id")));
                                pr_first_name.add(String.valueOf(group.getString("name")));
                                pr_last_name.add("");
                                pr_photo_100.add(String.valueOf(group.getString("photo_100")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // The width is read when the answer arrives, after the layout has been
                        // drawn, so it is the frame's real width.
                        FrameLayout home_list = (FrameLayout) findViewById(R.id.home);
                        home_list_width.add(String.valueOf(home_list.getWidth()));

                        // создаем объект класса с записями новостей
                        adapter = new FeedAdapter(SearchResult.this, home_list_width,photo_604,date,width,height,post_text,post_id,post_from_id, pr_id,pr_first_name,pr_last_name,pr_photo_100);

                        //класс бесконечной прокрутки
                        setUpEndlessScroll();

                        // установка адаптера в лист лист
                        listView.setAdapter(adapter);

                        // отключение загрузочного баннера
                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                        // Pull-to-refresh is allowed only now, so a refresh cannot race the first
                        // load.
                        SRL.setEnabled(true);
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        // On failure the adapter stays null; the loading panel is hidden and
                        // refresh is enabled, so a pull retries and builds the list through
                        // refresh().
                        Toast.makeText(getApplicationContext(), "Отсутствует подключение к сети. Повторите позднее.", Toast.LENGTH_SHORT).show();
                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                        SRL.setEnabled(true);
                    }
                });
    }

    //обработчик прокрутки списка
    private void setUpEndlessScroll(){

        //если какая то проблема наблюдается , то можно сделать данную переменную глобальной!
        final View footerView = LayoutInflater.from(this).inflate(R.layout.loading_footer, null, false);

        //подключаем класс AbsListView.OnScrollListener
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            //этот метод должен быть определен , но нам он больше не понадобиться
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            //пользователь проматывает экран и объекты попадают в видимую зону
            //мы запрашиваем следующую часть
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


                // totalItemCount includes the footer row, so the end message shows once the rows
                // plus footer, with the skipped spam posts, reach the server count.
                if (totalItemCount+SPAM>=VALIDATE_COUNT) {
                    // Example: with 57 in total, 3 spam posts and 54 rows plus footer (55), 55 + 3
                    // ≥ 57 fails, so the spinner keeps showing; once the sum reaches 57, the end
                    // text shows instead of the spinner.
                    footerView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    footerView.findViewById(R.id.end_result).setVisibility(View.VISIBLE);
                    footerView.findViewById(R.id.no_result).setVisibility(View.GONE);

                    // A server total of 0 swaps the end text for the no-results text.
                    if (VALIDATE_COUNT==0) {
                        footerView.findViewById(R.id.end_result).setVisibility(View.GONE);
                        footerView.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
                        footerView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }

                }

                //проверка овтетсвенная за пользование запроса к серверу и запросом записей
                if (
                        (firstVisibleItem + visibleItemCount>=totalItemCount-(REQUEST_COUNT_START/2))
                        &&
                                //осталось загрузить записи из "items":[]- если items еще остался
                                ITEMS_COUNT>0
                        && page_loading==0) {
                    // Set before the request starts so further scroll events do not send duplicate
                    // requests; it is cleared when the request answers or fails.
                    page_loading=1;

                    // This request is sent when the last visible row is within 10 rows of the end.
                    // Example: 25 rows with rows 5 to 14 visible gives 5 + 10 = 15 ≥ 25 − 10. It
                    // also needs posts left on the server and no page already loading.
                    VKRequest request = new VKRequest("newsfeed.search",
                            VKParameters.from("q", "#vkfest " + search_text, "extended", 1, "count", REQUEST_COUNT_START, "start_from", start_from));

                    request.attempts = 0;
                    request.executeWithListener(new VKRequest.VKRequestListener() {
                                @Override
                                public void onComplete(VKResponse response) {
                                    super.onComplete(response);

                                    // The remaining count drops by a full 20 whatever the page
                                    // held. With a total of 57, it goes 37, 17, −3, so two scroll
                                    // pages are fetched after the first and paging then stops.
                                    ITEMS_COUNT = ITEMS_COUNT-REQUEST_COUNT_START;

                                    OFFSET_COUNT = OFFSET_COUNT + REQUEST_COUNT_START;


                                    try {
                                        //вылавливаем журнал записей феда
                                        JSONArray items = ((JSONObject) response.json.get("response")).getJSONArray("items");
                                        JSONObject result = ((JSONObject) response.json.get("response"));
                                        count.add(String.valueOf(result.getString("count")));
                                        // The new cursor replaces the old one before items are
                                        // parsed, so a parse error in the items still leaves
                                        // paging able to move on.
                                        start_from=String.valueOf(result.getString("next_from"));
                                        //перебираем каждую новость
                                        for (int i = 0; i < items.length(); i++) {

                                            JSONObject post = items.getJSONObject(i);

                                            //для конкретной новости загружаем медиаконтент
                                            //получавем первую попавшуюся фотографию
                                            JSONObject photo = FeedAdapter.photoOf(post);
                                            if (photo == null) {
                                                continue;
                                            }
                                            // Unlike the first load, which uses if/else, this loop
                                            // uses continue; both skip the post and count it the
                                            // same way.
                                            if (spam(post)) {
                                                SPAM++;
                                                continue;
                                            }
                                            //заносим все данные по новости в заготовленный список новсоти
                                            post_id.add(String.valueOf(post.getString("id")));
                                            post_from_id.add(String.valueOf(post.getString("from_id")));
                                            post_text.add(String.valueOf(post.getString("text")));
                                            date.add(String.valueOf(post.getString("date")));
                                            photo_604.add(String.valueOf(photo.getString("photo_604")));
                                            width.add(String.valueOf(photo.getString("width")));
                                            height.add(String.valueOf(photo.getString("height")));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    //ранее загруженные профили

                                    try {
                                        JSONArray profiles = ((JSONObject) response.json.get("response")).getJSONArray("profiles");
                                        for (int k = 0; k < profiles.length(); k++) {
                                            JSONObject profile = profiles.getJSONObject(k);
                                            pr_id.add(String.valueOf(profile.getString("id")));
                                            pr_first_name.add(String.valueOf(profile.getString("first_name")));
                                            pr_last_name.add(String.valueOf(profile.getString("last_name")));
                                            pr_photo_100.add(String.valueOf(profile.getString("photo_100")));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        JSONArray groups = ((JSONObject) response.json.get("response")).getJSONArray("groups");
                                        for (int l = 0; l < groups.length(); l++) {
                                            JSONObject group = groups.getJSONObject(l);
                                            pr_id.add("-" + String.valueOf(group.getString("id")));
                                            pr_first_name.add(String.valueOf(group.getString("name")));
                                            pr_last_name.add("");
                                            pr_photo_100.add(String.valueOf(group.getString("photo_100")));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Redraws from the lists appended above. page_loading is
                                    // cleared only afterwards, so the next scroll event can ask
                                    // for another page.
                                    adapter.notifyDataSetChanged();
                                    page_loading=0;
                                }
                                @Override
                                public void onError(VKError error) {
                                    super.onError(error);
                                    Toast.makeText(getApplicationContext(),"Отсутствует подключение к сети. Повторите позднее.",Toast.LENGTH_SHORT).show();
                                    // On failure the cursor and counters are unchanged, so the
                                    // next scroll near the end requests the same page again.
                                    page_loading=0;
                                }
                            });

                }
            }
        });
        // The footer is added once for each call of this method, and holds the spinner, end and
        // no-results views toggled in onScroll.
        listView.addFooterView(footerView);

    }
    /**
     * Refetches the first page and, when it answers, resets the post lists and paging state in
     * place. If the first load failed, it also sets up the list.
     */
    private void refresh(){

        //Делаем запрос к серверу VK_SDK
        VKRequest request = new VKRequest("newsfeed.search",
                VKParameters.from("q", "#vkfest "+search_text, "extended", 1, "count", REQUEST_COUNT_START));
        request.attempts = 0;
        request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);

                        // Clearing waits for the answer, so a failed refresh leaves the current
                        // rows and paging state untouched.
                        count.clear();
                        photo_604.clear();
                        date.clear();
                        width.clear();
                        height.clear();
                        post_text.clear();
                        post_id.clear();
                        post_from_id.clear();
                        // The counters are zeroed and then set again from the new count below; for
                        // example, 57 again gives ITEMS_COUNT 37 and VALIDATE_COUNT 57.
                        OFFSET_COUNT = 0;
                        ITEMS_COUNT = 0;
                        VALIDATE_COUNT = 0;
                        page_loading = 0;
                        SPAM = 0;

                        try {
                            JSONArray items = ((JSONObject) response.json.get("response")).getJSONArray("items");
                            JSONObject result = ((JSONObject) response.json.get("response"));

                            count.add(String.valueOf(result.getString("count")));

                            ITEMS_COUNT = (Integer.parseInt(String.valueOf(result.getString("count")))) - REQUEST_COUNT_START;
                            VALIDATE_COUNT = Integer.parseInt(String.valueOf(result.getString("count")));
                            start_from=String.valueOf(result.getString("next_from"));
                            //перебираем каждую новость
                            for (int i = 0; i < items.length(); i++) {

                                JSONObject post = items.getJSONObject(i);

                                //для конкретной новости загружаем медиаконтент
                                //получавем первую попавшуюся фотографию
                                JSONObject photo = FeedAdapter.photoOf(post);
                                if (photo == null) {
                                    continue;
                                }

                                if (spam(post)) {
                                    SPAM++;
                                    continue;
                                }
                                post_id.add(String.valueOf(post.getString("id")));
                                post_from_id.add(String.valueOf(post.getString("from_id")));
                                post_text.add(String.valueOf(post.getString("text")));
                                date.add(String.valueOf(post.getString("date")));
                                photo_604.add(String.valueOf(photo.getString("photo_604")));
                                width.add(String.valueOf(photo.getString("width")));
                                height.add(String.valueOf(photo.getString("height")));

                            }
                        } catch (JSONException e) {
                            e.printStackTrace(); }
                        // если media контента нет то уходим

                        //ранее загруженные профили
                        try {
                            JSONArray profiles = ((JSONObject) response.json.get("response")).getJSONArray("profiles");
                            for (int k = 0; k < profiles.length(); k++) {
                                JSONObject profile = profiles.getJSONObject(k);
                                pr_id.add(String.valueOf(profile.getString("id")));
                                pr_first_name.add(String.valueOf(profile.getString("first_name")));
                                pr_last_name.add(String.valueOf(profile.getString("last_name")));
                                pr_photo_100.add(String.valueOf(profile.getString("photo_100")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONArray groups = ((JSONObject) response.json.get("response")).getJSONArray("groups");
                            for (int l = 0; l < groups.length(); l++) {
                                JSONObject group = groups.getJSONObject(l);
                                pr_id.add("-" + String.valueOf(group.getString("id")));
                                pr_first_name.add(String.valueOf(group.getString("name")));
                                pr_last_name.add("");
                                pr_photo_100.add(String.valueOf(group.getString("photo_100")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // After a failed first load, this answer sets the list up as that load would have.
                        if (adapter == null) {
                            // The width is measured here instead of in onCreate's failed answer,
                            // because this is the first time a list is built.
                            home_list_width.add(String.valueOf(findViewById(R.id.home).getWidth()));
                            adapter = new FeedAdapter(SearchResult.this, home_list_width,photo_604,date,width,height,post_text,post_id,post_from_id, pr_id,pr_first_name,pr_last_name,pr_photo_100);
                            setUpEndlessScroll();
                            listView.setAdapter(adapter);
                        }
                        // Redraws the rows from the refilled lists whether the adapter was just
                        // made or already set.
                        adapter.notifyDataSetChanged();
                        // Stops the pull-to-refresh spinner; onError below stops it as well, so it
                        // never stays spinning after an answer.
                        SRL.setRefreshing(false);
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        Toast.makeText(getApplicationContext(), "Отсутствует подключение к сети. Повторите позднее.", Toast.LENGTH_SHORT).show();
                        SRL.setRefreshing(false);
                    }
                });
    }


    /** A post whose text holds either spam marker. */
    private static boolean spam(JSONObject post) throws JSONException {
        // Reads the text twice. A post with no "text" field makes getString throw JSONException,
        // which ends the caller's item loop at that post.
        return post.getString("text").contains("iSonge") || post.getString("text").contains("vk.com/vkfest2016");
    }

    /**
     * The toolbar's up arrow reports android.R.id.home and finishes this activity, returning to
     * the screen that opened it; other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
