/*
 * Declares four button-click callbacks, each passed the LabelPropertiesFragment whose back, save,
 * delete or cancel button was clicked.
 */
package com.fenrebex.trackkit.ui.label.properties;

public interface LabelPropertiesHandler {

	void backButtonClick(LabelPropertiesFragment labelPropertiesFragment);

	void saveButtonClick(LabelPropertiesFragment labelPropertiesFragment);

	void deleteButtonClick(LabelPropertiesFragment labelPropertiesFragment);

	void cancelButtonClick(LabelPropertiesFragment labelPropertiesFragment);
	
}
