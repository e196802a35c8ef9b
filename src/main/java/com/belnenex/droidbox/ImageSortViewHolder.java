/*
 * Holds a cell's name label and icon so ImageSortAdapter can reuse them without repeated view
 * lookups.
 */
package com.belnenex.droidbox;

import android.widget.ImageView;
import android.widget.TextView;

class ImageSortViewHolder {

    TextView name;
    ImageView icon;
    final ImageSortAdapter adapter;

    ImageSortViewHolder(ImageSortAdapter adapter) {
        this.adapter = adapter;
    }
}
