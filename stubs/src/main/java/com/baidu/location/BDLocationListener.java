// Stand-in for the Baidu location SDK: the listener interface.
package com.baidu.location;

/**
 * Receives locations from a LocationClient.
 */
public interface BDLocationListener {
	public void onReceiveLocation(BDLocation location);

	public void onReceivePoi(BDLocation location);
}
