/*
 * Renders each song JSON object as a row with title, artist and album cover, and colours the row
 * from the shared play status array. The boolean passed in picks the playlist array when true and
 * the favorites array when false. The same position indexes both the item list and that array, so
 * the array needs an entry for every row. Row views are recycled through a holder that caches
 * their child views.
 */
package com.evnoto.mobile;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SongListAdapter extends ArrayAdapter<JSONObject> {
    private ArrayList<JSONObject> items;
    private Context context;
    static ImageLoader imageLoader = ImageLoader.getInstance();
    boolean playlistorfavs;

    public SongListAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items, boolean playlistorfavs) {
        super(context, textViewResourceId, items);
        this.playlistorfavs = playlistorfavs;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        SongListHolder holder;
        // A recycled row already carries its holder in its tag, so findViewById runs only once per
        // inflated row.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.playlist_listview_item, null);
            holder = new SongListHolder();
            holder.tvartist = (TextView) v.findViewById(R.id.tvArtist);
            holder.tvsongtitle = (TextView) v.findViewById(R.id.tvSongtitle);
            holder.ivsmallalbum = (ImageView) v.findViewById(R.id.ivSmallAlbum);
            v.setTag(holder);
        } else {
            holder = (SongListHolder) v.getTag();
        }

        JSONObject o = items.get(position);
        int[] songlistplaystatus;
        if (playlistorfavs) {
            songlistplaystatus = ((EvnotoMobile)context.getApplicationContext()).getSongListPlayStatus();
        } else {
            songlistplaystatus = ((EvnotoMobile)context.getApplicationContext()).getSongListPlayStatusFavs();
        }

        if (o != null) {
            try {
                String fulltitle;
                // A non-null remixer is appended: title "Song" with remixer "Name" shows "Song
                // (Name Remix)".
                if (!o.isNull("remixer")) {
                    fulltitle = o.getString("songtitle") + " (" + o.getString("remixer") + " Remix)";
                } else {
                    fulltitle = o.getString("songtitle");
                }
                holder.tvsongtitle.setText(fulltitle);
                holder.tvartist.setText(o.getString("artist"));
                // Rows without img_link show the bundled default image, which also replaces any
                // cover left on a recycled row.
                if (!o.isNull("img_link")) {
                    String img_src = "http://www.songstream.example/static/album_covers/" + o.getString("img_link") + ".jpg";
                    imageLoader.displayImage(img_src, holder.ivsmallalbum);
                } else {
                    holder.ivsmallalbum.setImageResource(R.drawable.default_album);
                }
                // Sets the list item to highlighted gray for playing song
                switch (songlistplaystatus[position]) {
                    case 0: v.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    case 1: v.setBackgroundColor(0xa1808080);
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return v;
    }

    static class SongListHolder {
        TextView tvartist, tvsongtitle;
        ImageView ivsmallalbum;
    }

}
