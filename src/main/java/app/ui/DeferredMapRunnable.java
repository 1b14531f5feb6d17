/*
 * Passes a map to the owner's map listener, but only when that listener is a GameScreen.
 */
package app.ui;

import java.util.Map;

class DeferredMapRunnable implements Runnable {
	final Map data;
	final GameClient owner;

	DeferredMapRunnable(GameClient owner, Map data) {
		this.owner = owner;
		this.data = data;
	}

	@Override
	public void run() {
		if (owner.mapListener instanceof GameScreen) {
			((GameScreen) owner.mapListener).applyMapData(data);
		}
	}
}
