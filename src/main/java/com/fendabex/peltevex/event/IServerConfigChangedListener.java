/*
 * Called through EventHandler once a newly retrieved server config is in.
 */
package com.fendabex.peltevex.event;

public interface IServerConfigChangedListener {

	void onServerConfigChanged();
}
