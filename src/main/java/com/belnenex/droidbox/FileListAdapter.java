package com.belnenex.droidbox;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists files by name: the home screen's list, or the player's track list with the playing track
 * marked.
 */
public class FileListAdapter extends BaseAdapter {

    final ArrayList files = new ArrayList();
    private final LayoutInflater inflater;
    private final RemotePlayer player;

    public FileListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.player = null;
    }

    /**
     * The playlist when the player was opened from the home screen's list ("hasmedia"), else, or
     * when the playlist is empty, the player's current file alone.
     */
    public FileListAdapter(Context context, RemotePlayer player) {
        this.inflater = LayoutInflater.from(context);
        this.player = player;
        if (!player.hasMedia || MainActivity.playlist.isEmpty()) {
            files.add(player.app.getCurrentFile());
        } else {
            files.addAll(MainActivity.playlist);
        }
    }

    public ArrayList getFiles() {
        return files;
    }

    public void setFiles(List list) {
        files.clear();
        files.addAll(list);
        notifyDataSetChanged();
    }

    /** The file's position, or 0 when it is not listed. */
    public int indexOf(File file) {
        int index = files.indexOf(file);
        return index < 0 ? 0 : index;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        File file = (File) files.get(position);
        view.setText(file.getName().equals(".#") ? ".." : file.isDirectory() ? file.getName() + "/" : file.getName());
        boolean playing = player != null && position == player.currentIndex;
        view.setBackgroundColor(playing ? 0xFF00796B : Color.TRANSPARENT);
        return view;
    }
}
