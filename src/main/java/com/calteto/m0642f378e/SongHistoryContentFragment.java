/*
 * Shows the song history in a ListView and refreshes it on every resume. onCreateView binds an
 * adapter to the songs list once. getHistory then fetches the History JSON on a new thread, parses
 * each track into a Song, and on the UI thread replaces the list's contents rather than the list
 * itself, so the same adapter sees the change after notifyDataSetChanged. The hosting Activity
 * saved in onAttach supplies runOnUiThread.
 */
package com.calteto.m0642f378e;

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

public class SongHistoryContentFragment extends Fragment {

    View rootView;
    Activity activity;
    SongHistoryListAdapter songHistoryListAdapter;

    ArrayList<Song> songs = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept only when the context is an Activity; getHistory needs it to post back to the UI
        // thread.
        if (context instanceof Activity){
            activity = (Activity) context;
        }
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.song_history, container, false);
        initListView();

        return rootView;
    }


    /**
     * Fetches on every resume, so returning to this screen shows current history; the list keeps
     * its old rows until the new batch arrives.
     */
    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        getHistory();
        super.onResume();
    }


    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);
        ((ListView) rootView.findViewById(R.id.lvMain)).setAdapter(songHistoryListAdapter);
    }


    /**
     * Fetches on a background thread; the adapter's list is replaced on the UI thread, so the UI
     * never reads it while it changes.
     */
    private void getHistory() {

        final Thread thread = new Thread() {
            @Override
            public void run() {

                JSONObject json = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                // A null response leaves the list as it was.
                if (json != null) {
                    try {

                        // getJSONArray and getString throw when a key is missing, so one bad track
                        // discards the whole batch and the list keeps its old rows.
                        JSONArray tracks = json.getJSONArray("tracks");
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for (int i = 0; i < tracks.length(); i++) {
                            JSONObject track = tracks.getJSONObject(i);
                            String artist = "";
                            String title = "";

                            // Same split as the notification: "A - B" gives artist A and title B,
                            // "A - B - C" keeps only A and B, and a title of exactly " - " leaves
                            // both empty.
                            if (!track.getString("title").contains(" - ")) {
                                title = track.getString("title");
                            } else {
                                String sSplit[] = track.getString("title").split(" - ");

                                if (sSplit.length != 0) {

                                    if (sSplit.length == 1) {
                                        title = sSplit[0];
                                    } else {
                                        title = sSplit[1];
                                        artist = sSplit[0];
                                    }

                                }
                            }

                            // Live tracks keep their small artwork URL; otherwise no image is set.
                            // The large image URL and time are always empty here.
                            if (config.getLive()) {
                                fetched.add(new Song(
                                        title,
                                        artist,
                                        track.getString("artwork_url"),
                                        "",
                                        "")
                                );
                            } else {
                                fetched.add(new Song(
                                        title,
                                        artist,
                                        "",
                                        "",
                                        "")
                                );
                            }
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        };

        thread.start();
    }

}
