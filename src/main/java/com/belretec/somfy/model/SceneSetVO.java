package com.belretec.somfy.model;

import java.util.Set;

/**
 * Set of scenes of one device, together with the timestamp of its last modification.
 */
public class SceneSetVO {
	private int lastModTs;
	private Set<Scene> sceneSet;

	public int getLastModTs() {
		return lastModTs;
	}

	public void setLastModTs(int lastModTs) {
		this.lastModTs = lastModTs;
	}

	public Set<Scene> getSceneSet() {
		return sceneSet;
	}

	public void setSceneSet(Set<Scene> sceneSet) {
		this.sceneSet = sceneSet;
	}

}
