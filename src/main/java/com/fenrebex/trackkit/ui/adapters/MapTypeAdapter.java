package com.fenrebex.trackkit.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Items of the map type spinner. The item layout's root is the TextView that shows the text.
 */
public class MapTypeAdapter extends ArrayAdapter<String> {

    public MapTypeAdapter(Context context, int layout, String[] items) {
        super(context, layout, items);
    }
}
