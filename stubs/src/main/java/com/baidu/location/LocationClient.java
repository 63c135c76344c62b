// Stand-in for the Baidu location SDK: there is no device position here; a test gives one through setLocation.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Location client: start() and requestLocation() hand the location last given through setLocation to the
 * registered listener on the main thread; with none given nothing is delivered.
 */
public class LocationClient {
	private static BDLocation location;

	private BDLocationListener listener;
	private boolean started;

	/** Sets the position that the next start() or requestLocation() delivers. */
	public static void setLocation(double lat, double lon) {
		location = new BDLocation(lat, lon);
	}

	public LocationClient(Context context) {
	}

	/**
	 * The key is ignored in this stub; Baidu's client uses it to authorize location requests.
	 */
	public void setAK(String ak) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void start() {
		started = true;
		deliver();
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public void requestLocation() {
		deliver();
	}

	private void deliver() {
		final BDLocation l = location;
		if (l == null || listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// a client stopped meanwhile (e.g. by the first delivery) gets no more
				if (started) {
					listener.onReceiveLocation(l);
				}
			}
		});
	}
}
