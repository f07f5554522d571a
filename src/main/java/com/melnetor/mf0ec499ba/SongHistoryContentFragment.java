package com.melnetor.mf0ec499ba;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Fragment to display the history of songs played locally or from a live stream. It parses the JSON
// returned from the server and then sends these details to a list adapter to display to the user.
//
////////////////////////////////////////////////////////////////////////////////////////////////////
public class SongHistoryContentFragment extends Fragment {

    View v;

    ArrayList<Song> songs = new ArrayList<>();

    SongHistoryListAdapter songHistoryListAdapter;

    /**
     * Kept from onAttach so the background thread can post the list refresh to the UI thread.
     */
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return v;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        getHistory();
        super.onResume();
    }

    // Instantiate the song list view along with a list adapter for the data.
    private void initListView() {
        // The adapter gets this very songs list, so filling it and calling notifyDataSetChanged is
        // enough to refresh the view.
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);

        ListView lvMain = v.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    // Retrieve the song data from the server and add it to the list adapter.
    private void getHistory() {
        // The network call and the parsing run on a new thread; only the list change and the
        // adapter notification go back to the UI thread.
        new Thread() {
            public void run() {
                JSONObject json = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();
                if (json != null) {
                    try {
                        JSONArray tracks = json.getJSONArray("tracks");
                        // Filled here and handed to the adapter's list on the UI thread, which the
                        // ListView reads.
                        final ArrayList<Song> history = new ArrayList<>();
                        for (int i = 0; i < tracks.length(); i++) {
                            JSONObject song = tracks.getJSONObject(i);
                            String title;
                            String artist;
                            // Same " - " split as the now-playing poll: the part before the first
                            // one is the artist and the rest is the title.
                            if (!song.getString("title").contains(" - ")) {
                                title = song.getString("title");
                                artist = "";
                            } else {
                                String[] separated = song.getString("title").split(" - ", 2);
                                title = separated[1];
                                artist = separated[0];
                            }
                            // The artwork URL is read only while live, and a track without one
                            // keeps the placeholder; large image and time are always left empty.
                            if (config.getLive()) {
                                history.add(new Song(title, artist, song.optString("artwork_url"), "", ""));
                            } else {
                                history.add(new Song(title, artist, "", "", ""));
                            }
                        }
                        // Cleared before refilling so repeated resumes do not add duplicate songs;
                        // the list and notifyDataSetChanged must change on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(history);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
