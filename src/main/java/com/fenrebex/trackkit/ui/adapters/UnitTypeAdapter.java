package com.fenrebex.trackkit.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Items of a unit or interval spinner (options). The item layout's root is the TextView that shows the text.
 */
public class UnitTypeAdapter extends ArrayAdapter<String> {

    public UnitTypeAdapter(Context context, int layout, String[] items) {
        super(context, layout, items);
    }
}
