/*
 * Callback with a single method, for a check that finds no update to apply.
 */
package com.qd.emalls_retail.common.update;

public interface PluginUpdateResultListener {

	void onNoUpdate();

}
