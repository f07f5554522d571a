/*
 * Adapts a list of Song objects to ListView rows. The list reference is kept as given, so the
 * owner changes it and then calls notifyDataSetChanged. Rows reuse convertView and get title,
 * artist, time and an image loaded through ImageLoader with an avatar placeholder.
 */
package com.melnetor.mf0ec499ba;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    /**
     * Not copied, so changes made by the owner show here once notifyDataSetChanged is called.
     */
    ArrayList<Song> objects;
    public ImageLoader imageLoader;

    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        // Set the values for the main context, inflater, objects to display, and the image loader
        // required for showing images.
        ctx = context;
        objects = songs;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each adapter gets its own ImageLoader, and its cache is cleared when the adapter is
        // created.
        imageLoader=new ImageLoader();
        imageLoader.clearCache();
    }
    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates only when there is no recycled row; the fields are set on every call so a
        // reused row shows the current song.
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }
        if (position < getCount()) {
            Song s = getSong(position);
            if (s != null) {
                ((TextView) view.findViewById(R.id.songTitle)).setText(s.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(s.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(s.time);
                imageLoader.DisplayImage(s.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
            }
        }

        return view;
    }

    Song getSong(int position) {
        return ((Song) getItem(position));
    }

}
