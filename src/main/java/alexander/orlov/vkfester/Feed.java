/*
 * Shows VK posts tagged #vkfest that carry a usable photo as a scrolling list, fetched page by
 * page with the newsfeed.search method. onCreateView sends the first request. Its callback fills
 * parallel string lists held by the fragment, builds a FeedAdapter over those same lists and
 * attaches an endless-scroll listener, so later pages only append to the lists and notify the
 * adapter. Each answer's next_from cursor is kept in start_from and sent with the following page
 * request. Pull-to-refresh reruns the first-page request, then empties and refills the post lists,
 * and builds the adapter there if the first load failed.
 */
package alexander.orlov.vkfester;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feed extends Fragment {

    /**
     * Parallel post lists: each accepted post appends one value to each of these seven lists in
     * the same pass, so index i in all of them describes the same post, and the adapter reads them
     * by row position.
     */
    final ArrayList<String> photo_604 = new ArrayList<>();
    final ArrayList<String> date = new ArrayList<>();
    final ArrayList<String> width = new ArrayList<>();
    final ArrayList<String> height = new ArrayList<>();
    final ArrayList<String> post_text = new ArrayList<>();
    final ArrayList<String> post_id = new ArrayList<>();
    final ArrayList<String> post_from_id = new ArrayList<>();

    /**
     * Author lists, parallel among themselves, with one entry per profile or group in an extended
     * answer. Group ids are stored with a leading minus; the adapter matches each post's from_id
     * against pr_id and reads the minus as a group when building the profile link.
     */
    final ArrayList<String> pr_id = new ArrayList<>();
    final ArrayList<String> pr_first_name = new ArrayList<>();
    final ArrayList<String> pr_last_name = new ArrayList<>();
    final ArrayList<String> pr_photo_100 = new ArrayList<>();

    /**
     * count gets one entry per answer, the total the server reports. home_list_width holds the
     * measured width of the home layout, and the adapter reads only its index 0.
     */
    final ArrayList<String> count = new ArrayList<>();
    final ArrayList<String> home_list_width = new ArrayList<>();

    FeedAdapter adapter;

    /**
     * Page size, set to 20 in onCreateView and sent as count with every request.
     */
    int REQUEST_COUNT_START;
    /**
     * ITEMS_COUNT is the reported total minus the posts already requested; it drops by 20 per
     * later page, and paging stops once it is zero or less. Example: total 65 gives 45, then 25, 5
     * and -15, so three more pages are requested. VALIDATE_COUNT keeps the reported total.
     */
    int OFFSET_COUNT;
    int ITEMS_COUNT;
    int VALIDATE_COUNT;
    /**
     * Set to 1 while a page request is in flight so repeated onScroll calls do not start duplicate
     * requests; reset when it answers or fails.
     */
    int page_loading;
    int SPAM;

    /**
     * Paging cursor from the last answer's next_from; a page request sends it as start_from to
     * continue where that answer ended.
     */
    String start_from;

    SwipeRefreshLayout SRL;

    private ListView listView;

    public Feed() {
    }

    /**
     * Resets the counters, wires pull-to-refresh and starts the first request, then returns the
     * layout at once; the list stays empty behind the loading panel until the callback runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_feed, container, false);

        listView = rootView.findViewById(R.id.listView);

        Log.d("vkfest_LOG", " ----------------------------------------------------- ");
        Log.d("vkfest_LOG", "vkfestfeed =  hello ");
        REQUEST_COUNT_START = 20;
        OFFSET_COUNT = 0;
        ITEMS_COUNT = 0;
        VALIDATE_COUNT = 0;
        page_loading = 0;
        SPAM = 0;

        SRL = rootView.findViewById(R.id.SRL);
        SRL.setColorSchemeResources(R.color.colorPrimary);

        SRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Pull-to-refresh waits for the first answer; after a failed one, a refresh sets the list up.
        SRL.setEnabled(false);

        // First page request. Everything else depends on its callback: the adapter and scroll
        // listener are created there.
        VKRequest request = new VKRequest("newsfeed.search", VKParameters.from("q", "#vkfest", "extended", 1, "count", REQUEST_COUNT_START));
        request.attempts = 0;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                try {
                    // items, count and next_from are read in one try, so a JSONException stops the
                    // post parsing but keeps posts already added; profiles and groups are still
                    // parsed in their own try blocks below.
                    JSONArray items = ((JSONObject) response.json.get("response")).getJSONArray("items");
                    JSONObject result = ((JSONObject) response.json.get("response"));
                    count.add(String.valueOf(result.getString("count")));
                    // Example: a total of 65 leaves ITEMS_COUNT at 45, the posts beyond this first
                    // page of 20.
                    ITEMS_COUNT = Integer.parseInt(String.valueOf(result.getString("count"))) - REQUEST_COUNT_START;
                    VALIDATE_COUNT = Integer.parseInt(String.valueOf(result.getString("count")));
                    start_from = String.valueOf(result.getString("next_from"));
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject post = items.getJSONObject(i);
                        // Posts without a usable photo are skipped, so a page can add fewer than
                        // 20 rows.
                        JSONObject photo = FeedAdapter.photoOf(post);
                        if (photo == null) {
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
                    e.printStackTrace();
                }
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
                        // Groups are appended after profiles with an empty last name, so the
                        // adapter shows the group name alone.
                        pr_id.add("-" + group.getString("id"));
                        pr_first_name.add(String.valueOf(group.getString("name")));
                        pr_last_name.add("");
                        pr_photo_100.add(String.valueOf(group.getString("photo_100")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                FrameLayout home_list = rootView.findViewById(R.id.home);
                // The home layout's current width is recorded once, and the adapter sizes every
                // row's photo box from it.
                home_list_width.add(String.valueOf(home_list.getWidth()));
                adapter = new FeedAdapter(getActivity(), home_list_width, photo_604, date, width, height, post_text, post_id, post_from_id, pr_id, pr_first_name, pr_last_name, pr_photo_100);
                // The footer is added before setAdapter, because on older Android versions a
                // ListView rejects a footer added after its adapter is set.
                setUpEndlessScroll();
                listView.setAdapter(adapter);
                rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                // Refresh is only allowed from here on, so a refresh cannot race this first
                // request.
                SRL.setEnabled(true);
            }

            @Override
            public void onError(VKError error) {
                // The adapter stays null after this; the next successful refresh builds the list
                // instead.
                super.onError(error);
                // Ошибка
                Toast.makeText(getActivity(), "Отсутствует подключение к сети. Повторите позднее.", Toast.LENGTH_SHORT).show();
                rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                SRL.setEnabled(true);
            }
        });

        return rootView;
    }

    /**
     * Adds a loading footer and a scroll listener that asks for the next page with the saved
     * start_from cursor once the user nears the end. It is called only where the adapter is
     * created, so the list gets one footer and one listener.
     */
    private void setUpEndlessScroll() {

        final View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_footer, null, false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The footer spinner is hidden once the list reaches the total minus 20 rows.
                // totalItemCount includes the footer row. Example: a total of 65 hides it from 45
                // rows on.
                if (totalItemCount >= VALIDATE_COUNT - REQUEST_COUNT_START) {
                    footerView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                }
                // Fires when the last visible row is within 10 rows (half a page) of the end, more
                // posts remain and no request is pending. Example: 40 rows with rows 28 to 31
                // visible gives 28 + 4 = 32 >= 30, so the next page loads.
                if ((firstVisibleItem + visibleItemCount >= totalItemCount - (REQUEST_COUNT_START / 2)) && (ITEMS_COUNT > 0) && (page_loading == 0)) {

                    // onScroll runs on every scroll frame, so the flag is set before sending to
                    // block another request until this one answers.
                    page_loading = 1;

                    VKRequest request = new VKRequest("newsfeed.search", VKParameters.from("q", "#vkfest", "extended", 1, "count", REQUEST_COUNT_START, "start_from", start_from));
                    request.attempts = 0;
                    request.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {

                            super.onComplete(response);

                            // Both counters move on every completed answer, even one whose items
                            // fail to parse.
                            ITEMS_COUNT = ITEMS_COUNT - REQUEST_COUNT_START;
                            OFFSET_COUNT = OFFSET_COUNT + REQUEST_COUNT_START;


                            try {
                                JSONArray items = ((JSONObject) response.json.get("response")).getJSONArray("items");
                                JSONObject result = ((JSONObject) response.json.get("response"));
                                count.add(String.valueOf(result.getString("count")));
                                // The new cursor replaces the old one, so the next request
                                // continues after this page.
                                start_from = String.valueOf(result.getString("next_from"));
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject post = items.getJSONObject(i);
                                    JSONObject photo = FeedAdapter.photoOf(post);
                                    if (photo == null) {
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
                                e.printStackTrace();
                            }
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
                                    pr_id.add("-" + group.getString("id"));
                                    pr_first_name.add(String.valueOf(group.getString("name")));
                                    pr_last_name.add("");
                                    pr_photo_100.add(String.valueOf(group.getString("photo_100")));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Rows appear only after this call, because the adapter reads the
                            // lists that were just appended.
                            adapter.notifyDataSetChanged();
                            // Cleared only after the lists are updated, so the next onScroll sees
                            // the new row count before it can request again.
                            page_loading = 0;
                        }

                        @Override
                        public void onError(VKError error) {
                            super.onError(error);
                            // Ошибка
                            Toast.makeText(getActivity(), "Отсутствует подключение к сети. Повторите позднее.", Toast.LENGTH_SHORT).show();
                            // start_from is unchanged, so the next scroll near the end asks for
                            // the same page again.
                            page_loading = 0;
                        }
                    });
                }
            }
        });
        listView.addFooterView(footerView);
    }


    /**
     * Reloads the first page. The old rows stay on screen until the answer arrives, and the lists
     * are emptied and refilled only in the callback.
     */
    private void refresh() {
        VKRequest request = new VKRequest("newsfeed.search", VKParameters.from("q", "#vkfest", "extended", 1, "count", REQUEST_COUNT_START));
        request.attempts = 0;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

                super.onComplete(response);

                // Post lists and counters are reset only after a successful answer, so a failed
                // refresh leaves the current list intact.
                count.clear();
                photo_604.clear();
                date.clear();
                width.clear();
                height.clear();
                post_text.clear();
                post_id.clear();
                post_from_id.clear();

                // The counters return to their start values so paging starts again from the new
                // first page; the totals are recomputed below.
                OFFSET_COUNT = 0;
                ITEMS_COUNT = 0;
                VALIDATE_COUNT = 0;
                page_loading = 0;
                SPAM = 0;
                Log.d("vkfest_LOG", "onComplete");

                try {
                    JSONArray items = ((JSONObject) response.json.get("response")).getJSONArray("items");
                    JSONObject result = ((JSONObject) response.json.get("response"));

                    count.add(String.valueOf(result.getString("count")));
                    ITEMS_COUNT = Integer.parseInt(String.valueOf(result.getString("count"))) - REQUEST_COUNT_START;
                    VALIDATE_COUNT = Integer.parseInt(String.valueOf(result.getString("count")));
                    // The cursor is replaced, so later pages continue from this fresh first page.
                    start_from = String.valueOf(result.getString("next_from"));
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject post = items.getJSONObject(i);
                        JSONObject photo = FeedAdapter.photoOf(post);
                        if (photo == null) {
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
                    e.printStackTrace();
                }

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
                        pr_id.add("-" + group.getString("id"));
                        pr_first_name.add(String.valueOf(group.getString("name")));
                        pr_last_name.add("");
                        pr_photo_100.add(String.valueOf(group.getString("photo_100")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // After a failed first load, this answer sets the list up as that load would have.
                if (adapter == null) {
                    // Same setup as the first-load callback, except the home layout is found
                    // through the fragment's root view.
                    home_list_width.add(String.valueOf(getView().findViewById(R.id.home).getWidth()));
                    adapter = new FeedAdapter(getActivity(), home_list_width, photo_604, date, width, height, post_text, post_id, post_from_id, pr_id, pr_first_name, pr_last_name, pr_photo_100);
                    setUpEndlessScroll();
                    listView.setAdapter(adapter);
                }
                // Needed for the case where the adapter already existed, so the refilled lists are
                // shown.
                adapter.notifyDataSetChanged();
                SRL.setRefreshing(false);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                // Ошибка
                Toast.makeText(getActivity(), "Отсутствует подключение к сети. Повторите позднее.", Toast.LENGTH_SHORT).show();
                // Only the spinner stops; the lists, counters and cursor keep their earlier
                // values.
                SRL.setRefreshing(false);
            }
        });
    }
}
