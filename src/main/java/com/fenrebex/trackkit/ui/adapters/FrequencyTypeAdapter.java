package com.fenrebex.trackkit.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Items of the update frequency spinner (realtime tracking). The item layout's root is the TextView that shows the text.
 */
public class FrequencyTypeAdapter extends ArrayAdapter<String> {

    public FrequencyTypeAdapter(Context context, int layout, String[] items) {
        super(context, layout, items);
    }
}
