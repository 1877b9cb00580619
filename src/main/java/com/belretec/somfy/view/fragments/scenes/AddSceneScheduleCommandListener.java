/*
 * Supplies the scene and timed event under edit and accepts change reports as a long plus int
 * code.
 */
package com.belretec.somfy.view.fragments.scenes;

import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.TimedEvent;

public interface AddSceneScheduleCommandListener {

	public Scene getSceneObj();
	
	public TimedEvent getTimedEventObj();
	
	public void sceneDataChanged(long object, int code);
}
