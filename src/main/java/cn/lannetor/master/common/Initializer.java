/*
 * Brings the app up in two steps. init wires up the environment, display metrics, data and request
 * managers, image loader and list customizations, and registers this object to observe ConfigData
 * and UserData requests. start then loads config and reads the stored auth data. A valid token is
 * stored in GlobalVars and on the request manager before activation; otherwise the listener hears
 * onAuthFailed. Activation starts notifications, picks the current class from the cached class
 * list and asks UserData to activate, and when that request ends the class is picked again. init
 * and setInitListener must both run before start.
 */
package cn.lannetor.master.common;

import android.content.Context;

import cn.lannetor.master.R;
import cn.lannetor.master.biz.ErrorHandler;
import cn.lannetor.master.biz.LocationMan;
import cn.lannetor.master.biz.UpgradeMan;
import cn.lannetor.master.datamodel.AuthenticData;
import cn.lannetor.master.datamodel.ConfigData;
import cn.lannetor.master.datamodel.KBaseData;
import cn.lannetor.master.datamodel.NotifyData;
import cn.lannetor.master.datamodel.UserData;
import cn.tormero.android.portable.biz.Configure;
import cn.tormero.android.portable.biz.DataIDType;
import cn.tormero.android.portable.biz.DataRequester;
import cn.tormero.android.portable.biz.KEnvironment;
import cn.tormero.android.portable.biz.KToken;
import cn.tormero.android.portable.util.KCacheUtils;
import cn.tormero.android.portable.util.KPreference;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.drarador.base.OTFragmentActivity;
import com.drarador.base.OTJson;
import com.drarador.data.OTDataManager;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;
import com.drarador.objectlist.ListAbstractCustomizer;
import com.drarador.utils.DeviceUUID;
import com.drarador.utils.LocalDisplay;
import com.drarador.utils.OTLog;

import java.util.HashMap;

public class Initializer extends DataRequester {

    /**
     * Callbacks for the start sequence; onActivateFailed gets true only when the activate request
     * succeeded and still no class could be chosen.
     */
    public interface IInitializer {
        void onActivateSucceed();

        void onActivateFailed(boolean reqSucceed);

        void onAuthFailed();
    }

    private static class SingletonHolder {
        public static final Initializer INSTANCE = new Initializer();
    }

    /**
     * Passed to KEnvironment.init before the API prefix and debug mode are queried from
     * KEnvironment.
     */
    private static KEnvironment.Env ENV = KEnvironment.Env.PRODUCTION;

    /**
     * Set by init and used by later steps and callbacks; the ConfigData success path casts it to
     * OTFragmentActivity.
     */
    private Context context = null;
    private IInitializer iInitListener;

    public static Initializer getInstance() {
        return Initializer.SingletonHolder.INSTANCE;
    }

    public Initializer init(Context ctx) {
        this.context = ctx;

        // initEnv runs first because it initializes the data and request managers that initConfig
        // registers with.
        initEnv();
        initDisplay();
        initModule();
        initConfig();

        return this;
    }

    public Initializer setInitListener(IInitializer listener) {
        this.iInitListener = listener;
        return this;
    }

    private void initDisplay() {
        LocalDisplay.init(context);
    }

    private void initEnv() {
        KEnvironment.init(ENV);
        KEnvironment.identify = DeviceUUID.ID(context);
        OTLog.DEBUG = KEnvironment.getDebugMode();

        // The data manager is given the package that holds the data model classes.
        OTDataManager.getInstance().initialize("cn.lannetor.master.datamodel");
        OTRequestManager.getInstance().initialize(KEnvironment.getAPIPrefix(), context);

        LocationMan.getInstance().init(context);
    }

    private void initModule() {
        // The image loader is configured from the application context with the shared persistent
        // display options and an 800x800 memory cache limit.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(Configure.displayOptionPersist)
                .memoryCacheExtraOptions(800, 800).build();
        ImageLoader.getInstance().init(config);

        // Image loader logging is turned off outside debug mode.
        if (!KEnvironment.getDebugMode()) {
            L.disableLogging();
        }

        ListAbstractCustomizer.setPTRVerticalLayoutId(R.layout.view_ptr_header_vertical);
        ListAbstractCustomizer.setPTRFlipDefaultDrawableId(R.drawable.global_loading_complete);

        KCacheUtils.init(context);
        KBaseData.setOnDataLoadFailureHandler(ErrorHandler.getInstance());
    }

    private void initConfig() {
        // Only tasks in these two categories reach this object's request callbacks.
        OTRequestManager.getInstance().registerRequestObserver(this, "ConfigData");
        OTRequestManager.getInstance().registerRequestObserver(this, "UserData");
    }

    public void start() {
        // Config is loaded before auth; a successful ConfigData request later shows the upgrade
        // prompt.
        ConfigData.loadConfig();

        _auth();
    }

    private void _auth() {
        OTJson authJson = AuthenticData.getAuthData();

        // The token is built from the raw auth map.
        KToken token = KToken.createToken((HashMap) authJson.json);
        if (token.isValid()) {
            GlobalVars.getInstance().setToken(token);
            // Stored on the request manager before _activate queues any requests.
            OTRequestManager.getInstance().accessToken = token.accessToken;
            _activate();
        } else {
            iInitListener.onAuthFailed();
        }
    }

    private void _activate() {
        NotifyData.getInstance().start();
        // The cached class list is used first, so the listener may hear onActivateSucceed before
        // UserData.activate finishes and then again afterwards.
        loadUserInfo(false);

        UserData.activate();
    }

    /**
     * reqSucceed is only passed through to onActivateFailed.
     */
    private void loadUserInfo(boolean reqSucceed) {
        OTJson classListJson = UserData.getClassList();

        OTJson currentClassJson = null;
        String currentClassID = KPreference.getPreferences(context).getString("user_class_id", "");
        if (currentClassID.length() > 0) {
            for (int i = 0; i < classListJson.count(); i++) {
                OTJson classJson = classListJson.getJsonForIndex(i);
                if (classJson.getStringForKey("class_id").equals(currentClassID)) {
                    currentClassJson = classJson;
                    break;
                }
            }
        }
        // Falls back to the first class when no id is stored or the stored one is missing; e.g.
        // stored "7" with classes "3" and "5" picks "3".
        if (currentClassJson == null && classListJson.count() > 0) {
            currentClassJson = classListJson.getJsonForIndex(0);
        }


        if (currentClassJson != null) {
            currentClassID = currentClassJson.getStringForKey("class_id");
        }

        // Saves the chosen id so the same class is chosen next time, then copies its id and code
        // into the token through GlobalVars.
        if (currentClassID.length() > 0 && currentClassJson != null) {
            KPreference.getEditor(context).putString("user_class_id", currentClassID).commit();
            GlobalVars.getInstance().setCurrentClass(currentClassJson);

            this.iInitListener.onActivateSucceed();
        } else {
            iInitListener.onActivateFailed(reqSucceed);
        }
    }

    @Override
    public void requestSuccessForTask(OTDataTask task) {
        if (task.dataCategory.equals("UserData")) {
            // Only the activation request reloads class info; other UserData tasks are ignored.
            if (task.dataId == DataIDType.UserActivate.getValue()) {
                loadUserInfo(true);
            }
        } else if (task.dataCategory.equals("ConfigData")) {
            UpgradeMan.getInstance().showUpgrade((OTFragmentActivity) this.context);
        }
    }

    @Override
    public void requestFailedForTask(OTDataTask task, Throwable error) {
        if (task.dataCategory.equals("UserData")) {
            if (task.dataId == DataIDType.UserActivate.getValue()) {
                loadUserInfo(false);
            }
        }
    }
}
