/*
 * One callback that signals that an options update on the map has finished.
 */
package com.fenrebex.trackkit.map.controller;

public interface UpdateMapHandler {
    void complete();
}
