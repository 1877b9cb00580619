/*
 * Callback that receives a chosen command type together with a long id.
 */
package com.belretec.somfy.view.fragments.scenes;

import com.belretec.somfy.model.CommandType;

public interface OnCommandSelectionListener {
	
	public void onCommandSelected(CommandType type, long id);
	
	
}
