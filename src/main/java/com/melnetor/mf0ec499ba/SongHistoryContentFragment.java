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

        ListView lvMain = (ListView) v.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    // Retrieve the song data from the server and add it to the list adapter.
    private void getHistory() {
        // The network call and the parsing run on a new thread; only the adapter notification goes
        // back to the UI thread.
        new Thread() {
            public void run() {
                JSONObject json = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();
                if (json != null) {
                    try {
                        JSONArray obj = json.getJSONArray("tracks");
                        // Cleared before refilling so repeated resumes do not add duplicate songs.
                        songs.clear();
                        for (int i = 0; i < obj.length(); i++) {
                            JSONObject song = obj.getJSONObject(i);
                            String title;
                            String artist;
                            // Same " - " split as the now-playing poll: the part before is the
                            // artist and the part after is the title.
                            if (!song.getString("title").contains(" - ")) {
                                title = song.getString("title");
                                artist = "";
                            } else {
                                String[] separated = song.getString("title").split(" - ");
                                title = separated[1];
                                artist = separated[0];
                            }
                            // The artwork URL is read only while live; large image and time are
                            // always left empty.
                            if (config.getLive()) {
                                songs.add(new Song(title, artist, song.getString("artwork_url"), "", ""));
                            } else {
                                songs.add(new Song(title, artist, "", "", ""));
                            }
                        }
                        // notifyDataSetChanged must run on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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
