/*
 * Gets a device location fix and stores its longitude and latitude as strings in shared
 * preferences under location_lon and location_lat. init creates the client and registers a
 * listener that saves the fix and then stops the client. init must run before requestLocation,
 * which uses the client that init creates.
 */
package cn.lannetor.master.biz;

import android.content.Context;
import android.content.SharedPreferences;

import cn.lannetor.master.base.MasterApplication;
import cn.tormero.android.portable.util.KPreference;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

public class LocationMan {
    public LocationClient mLocationClient = null;

    private static LocationMan locationMan = null;

    public static LocationMan getInstance() {
        if (locationMan == null){
            locationMan = new LocationMan();
        }
        return locationMan;
    }


    public void init(Context context) {
        mLocationClient = new LocationClient(context.getApplicationContext());
        mLocationClient.setAK("YOUR_BAIDU_LOCATION_AK");
        mLocationClient.registerLocationListener(new BDLocationListener() {
		    @Override
		    public void onReceivePoi(BDLocation bdLocation) {

		    }

    		@Override
    		public void onReceiveLocation(BDLocation location) {
                double lon = location.getLongitude();
                double lat = location.getLatitude();
                SharedPreferences.Editor editor = KPreference.getEditor(MasterApplication.INSTANCE);
                editor.putString("location_lon", String.valueOf(lon));
                editor.putString("location_lat", String.valueOf(lat));
                // commit writes at once, and the client is stopped after this fix, so a fresh
                // position needs another requestLocation call.
                editor.commit();

                mLocationClient.stop();
    		}
    	});

        requestLocation();
    }


    public void requestLocation() {
        mLocationClient.start();
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.requestLocation();
        }
    }
}
