/*
 * Supplies rows of Song data to a list view: each row is inflated from song_item, or a recycled
 * one is reused, then filled with the title, artist and time text plus an image from the song's
 * URL via ImageLoader. The song list is kept by reference rather than copied.
 */
package com.calteto.m0642f378e;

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
    ArrayList<Song> objects;
    public ImageLoader imageLoader;

    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        ctx = context;
        objects = songs;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The loader's cache is cleared each time a new adapter is built, before any row is drawn.
        imageLoader = new ImageLoader();
        imageLoader.clearCache();
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when songs are inserted or removed.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        // A non-null convertView is a recycled row whose old texts are overwritten below.
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        // If the position is out of range, the view is returned unchanged.
        if (position < getCount()) {

            Song song = getSong(position);

            if (song != null) {

                ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(song.time);

                // R.drawable.avatar is passed along with the URL for this row's image view.
                imageLoader.DisplayImage(song.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);

            }

        }
        return view;
    }

    // Song по позиции
    Song getSong(int position) {
        // This cast cannot fail because objects is typed ArrayList<Song>.
        return (Song) getItem(position);
    }


}
