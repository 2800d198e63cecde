package com.fenrebex.trackkit;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

/** Hosts a fragment as MainActivity does: the current activity, with an R.id.content container. */
public class FragmentHost extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content);
        setContentView(content);
        LSApplication.setActivityContext(this);
    }
}
