package cn.lannetor.master.base;

import android.app.Application;

/**
 * The application; INSTANCE is the app-wide context.
 */
public class MasterApplication extends Application {

    public static MasterApplication INSTANCE;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so activities can read INSTANCE.
        INSTANCE = this;
    }
}
