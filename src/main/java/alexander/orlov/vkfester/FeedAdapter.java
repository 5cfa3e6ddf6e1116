/*
 * Turns the fragment's parallel string lists into list rows, each showing a post's photo, text,
 * time and author. The constructor stores the lists it receives as they are, so the fragment
 * appends to or clears them and then calls notifyDataSetChanged. For each row, getView sizes the
 * photo box from the saved list width and the photo's aspect ratio, loads images with Picasso, and
 * finds the author by a linear search of pr_id for the post's from_id. The fragment also uses
 * photoOf to choose which posts enter the lists.
 */
package alexander.orlov.vkfester;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class FeedAdapter extends BaseAdapter {
    private FragmentActivity activity;

    /**
     * Only index 0 is read, as the home layout width in pixels.
     */
    private ArrayList<String> home_list_width;

    private ArrayList<String> photo_604;

    private ArrayList<String> date;
    private ArrayList<String> width;
    private ArrayList<String> height;
    private ArrayList<String> post_text;
    private ArrayList<String> post_id;
    private ArrayList<String> post_from_id;

    private ArrayList<String> pr_id;
    private ArrayList<String> pr_first_name;
    private ArrayList<String> pr_last_name;
    private ArrayList<String> pr_photo_100;

    /**
     * Positions must line up across the seven post lists, while the pr_* lists line up only with
     * each other and are searched, not indexed by row.
     */
    public FeedAdapter(FragmentActivity activity, ArrayList<String> home_list_width, ArrayList<String> photo_604, ArrayList<String> date, ArrayList<String> width, ArrayList<String> height, ArrayList<String> post_text, ArrayList<String> post_id, ArrayList<String> post_from_id, ArrayList<String> pr_id, ArrayList<String> pr_first_name, ArrayList<String> pr_last_name, ArrayList<String> pr_photo_100) {
        this.home_list_width = home_list_width;
        this.photo_604 = photo_604;
        this.date = date;
        this.width = width;
        this.height = height;
        this.post_text = post_text;
        this.post_id = post_id;
        this.post_from_id = post_from_id;
        this.pr_id = pr_id;
        this.pr_first_name = pr_first_name;
        this.pr_last_name = pr_last_name;
        this.pr_photo_100 = pr_photo_100;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Row count comes from post_id alone, so the other post lists must be at least as long.
        return post_id.size();
    }

    @Override
    public Object getItem(int position) {
        // The row position stands in for the item, since the row data lives in several lists.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.adapter_feed, null);
        final ViewHolder viewHolder = new ViewHolder();

        viewHolder.ava = view.findViewById(R.id.ava);
        viewHolder.foto = view.findViewById(R.id.foto);

        viewHolder.image_layout = view.findViewById(R.id.image_layout);
        viewHolder.odna_zapiska = view.findViewById(R.id.odna_zapiska);
        viewHolder.polosa_profile = view.findViewById(R.id.polosa_profile);

        viewHolder.name = view.findViewById(R.id.name);
        viewHolder.time = view.findViewById(R.id.time);
        viewHolder.description = view.findViewById(R.id.description);

        view.setTag(viewHolder);

        LinearLayout.LayoutParams start_im_l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewHolder.image_layout.setLayoutParams(start_im_l);

        double im_l_width = Integer.parseInt(String.valueOf(home_list_width.get(0)));

        double photo_width = Integer.parseInt(String.valueOf(width.get(position)));
        double photo_height = Integer.parseInt(String.valueOf(height.get(position)));
        double ratio = photo_width / photo_height;

        // Keeps the photo's shape at full list width. Example: width 1080 and a 604 by 403 photo
        // give a ratio of about 1.499 and a height of 720.6, truncated to 720.
        double im_l_height = im_l_width / ratio;

        int im_l_width_int = (int) im_l_width;
        int im_l_height_int = (int) im_l_height;

        LinearLayout.LayoutParams  im_l = new LinearLayout.LayoutParams(im_l_width_int,im_l_height_int);
        viewHolder.image_layout.setLayoutParams(im_l);


        viewHolder.description.setText(post_text.get(position));
        Picasso.with(activity).load(String.valueOf(photo_604.get(position))).fit().centerCrop().into(viewHolder.foto);

        // Ids are compared as strings. Every matching entry sets the avatar, name and click
        // handler, so the last match wins; with no match these views keep their layout defaults
        // and the strip does nothing when clicked.
        for (int ii = 0; ii < pr_id.size(); ii++) {
            if (String.valueOf(post_from_id.get(position)).equals(String.valueOf(pr_id.get(ii)))) {
                Picasso.with(activity).load(String.valueOf(pr_photo_100.get(ii))).fit().centerCrop().into(viewHolder.ava);
                viewHolder.name.setText(String.valueOf(pr_first_name.get(ii)) + " " + String.valueOf(pr_last_name.get(ii)));
                // A final copy of the index is needed for the click listener to read it.
                final int finalIi = ii;
                viewHolder.polosa_profile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // A minus marks a group id, which opens as a public page with the minus
                        // removed; any other id opens as a user page.
                        if (pr_id.get(finalIi).contains("-")) {
                            i.setData(Uri.parse("https://new.vk.com/public" + pr_id.get(finalIi).replace("-", "")));
                        } else {
                            i.setData(Uri.parse("https://vk.com/id" + pr_id.get(finalIi)));
                        }
                        activity.startActivity(i);
                    }
                });
            }
        }

        // date holds Unix seconds, and the 1000L factor keeps the product in long for the
        // millisecond Date constructor. Example: 1500000000 seconds becomes 1500000000000
        // milliseconds.
        long unixSeconds = Integer.valueOf(date.get(position));
        Date post_date = new Date(unixSeconds * 1000L);
        // The month name comes from the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm");
        TimeZone tz = TimeZone.getDefault();
        // The post time is shown in the device's own zone.
        sdf.setTimeZone(tz);
        String formattedDate = sdf.format(post_date);
        viewHolder.time.setText(formattedDate);
        return view;
    }

    /**
     * The photo of a post's first attachment, or null when there is none or it lacks its link or
     * size, which every row needs; such a post is skipped alone, so the post lists stay in step.
     */
    static JSONObject photoOf(JSONObject post) {
        // Each opt call returns null instead of throwing, so a missing or empty attachments array,
        // or a first attachment that is not a photo, ends in null.
        JSONArray attachments_array = post.optJSONArray("attachments");
        JSONObject attachment = attachments_array == null ? null : attachments_array.optJSONObject(0);
        JSONObject photo = attachment == null ? null : attachment.optJSONObject("photo");
        return photo == null || !photo.has("photo_604") || !photo.has("width") || !photo.has("height") ? null : photo;
    }

    /**
     * Holds one row's child views and is set as that row's tag; getView fills a new one on each
     * call.
     */
    static class ViewHolder {
        ImageView ava;
        ImageView foto;

        LinearLayout image_layout;
        LinearLayout odna_zapiska;
        LinearLayout polosa_profile;

        TextView name;
        TextView time;
        TextView description;

    }
}
