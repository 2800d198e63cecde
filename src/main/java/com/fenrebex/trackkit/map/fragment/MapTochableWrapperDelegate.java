/*
 * Receives drag and touch-release notifications from the map touch wrapper.
 */
package com.fenrebex.trackkit.map.fragment;

public interface MapTochableWrapperDelegate {
    void mapTouchEnd();
    void mapDrag();
}
