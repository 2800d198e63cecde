/*
 * Callback contract for an image gallery: going back, and deleting the image at a given position.
 */
package com.fenrebex.trackkit.ui.waypoint.imagegallery;

public interface ImageGalleryHandler {

    public void backButtonClick();

    public void deleteImage(int position);
}
