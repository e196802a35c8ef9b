/*
 * Array adapter over DeviceInfo using the platform one-line row, labeling each box with its name
 * plus its address or a Wi-Fi tag.
 */
package com.belnenex.droidbox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The finder's rows: a box's name and address.
 */
class DeviceAdapter extends ArrayAdapter<DeviceInfo> {

    DeviceAdapter(Context context, List<DeviceInfo> devices) {
        super(context, android.R.layout.simple_list_item_1, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        DeviceInfo info = getItem(position);
        view.setText(info.name + (info.wifiDevice ? " (Wi-Fi)" : "  " + info.ip));
        return view;
    }
}
