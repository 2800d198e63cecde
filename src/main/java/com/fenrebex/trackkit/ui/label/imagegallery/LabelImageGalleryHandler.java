/*
 * Callbacks through which the gallery closes itself and deletes images by index.
 */
package com.fenrebex.trackkit.ui.label.imagegallery;

public interface LabelImageGalleryHandler {
	void backButtonClick();
	void deleteImage(int index);
}
