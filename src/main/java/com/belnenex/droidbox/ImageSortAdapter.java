/*
 * Grid adapter over a list of files and folders. setFiles replaces the list and redraws, and
 * getView fills each cell through an ImageSortViewHolder kept in the view's tag. A file cell shows
 * only its picture, loaded asynchronously by the shared ImageLoader. A folder cell shows its first
 * image from FileManager.getImages, with its name and image count.
 */
package com.belnenex.droidbox;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecloud.escreen.util.FileManager;
import com.ecloud.escreen.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageSortAdapter extends BaseAdapter {
    private ArrayList files = new ArrayList();
    private Context context;
    private LayoutInflater inflater;
    private FileManager fileManager;
    private ImageLoader imageLoader;

    public ImageSortAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        fileManager = FileManager.getInstance();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Returns the live list, so changes made through it skip notifyDataSetChanged.
     */
    public ArrayList getFiles() {
        return files;
    }

    /**
     * Copies the given items, so later changes to the caller's list do not reach the grid.
     */
    public void setFiles(List files) {
        this.files.clear();
        this.files.addAll(files);
        notifyDataSetChanged();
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
        ImageSortViewHolder holder;
        // Views are inflated only when none is recycled; a recycled view brings its holder along,
        // so findViewById runs once per view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.imagesort_item, null);
            holder = new ImageSortViewHolder(this);
            holder.name = (TextView) convertView.findViewById(R.id.image_name1);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon_one);
            convertView.setTag(holder);
        } else {
            holder = (ImageSortViewHolder) convertView.getTag();
        }

        File file = (File) files.get(position);
        if (file.isDirectory()) {
            // a folder shows its first image and the number of images
            ArrayList images = fileManager.getImages(file);
            // A folder named Camera with 12 images is labelled "Camera\t\t12" and shows the first
            // image of that list.
            if (images.size() > 0) {
                Uri uri = Uri.parse(((File) images.get(0)).getAbsolutePath());
                imageLoader.loadImage(holder.icon, uri);
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setTextColor(Color.WHITE);
                holder.name.setText(file.getName() + "\t\t" + Integer.toString(images.size()));
            } else {
                // Nothing left in it: the recycled row's picture and label go.
                holder.icon.setImageDrawable(null);
                holder.name.setText(file.getName() + "\t\t0");
            }
        } else {
            // A file's name label is hidden, so only its picture shows.
            holder.name.setVisibility(View.GONE);
            Uri uri = Uri.parse(file.getAbsolutePath());
            imageLoader.loadImage(holder.icon, uri);
        }
        return convertView;
    }

}
