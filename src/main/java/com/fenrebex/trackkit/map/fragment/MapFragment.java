package com.fenrebex.trackkit.map.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment of the main screen. Its map view is wrapped in a MapTochableWrapper, which
 * reports drags and touch ends to the delegate set with setTochableDelegate.
 */
public class MapFragment extends SupportMapFragment {

    private MapTochableWrapper tochableWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        tochableWrapper = new MapTochableWrapper(getActivity());
        tochableWrapper.addView(mapView);
        return tochableWrapper;
    }

    public void setTochableDelegate(MapTochableWrapperDelegate delegate) {
        tochableWrapper.delegate = delegate;
    }
}
