/*
 * Stateless static helpers. They build request arguments from the current token, decorate URLs,
 * hide the keyboard, read package meta-data and version, and launch another app or a browser. They
 * also scale image sizes to display pixels, run delayed tasks and format unread badge text. The
 * argument helpers read the token held in GlobalVars.
 */
package cn.lannetor.master.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.drarador.data.OTRequestManager;
import com.drarador.utils.LocalDisplay;
import com.drarador.utils.Utils;

import java.util.HashMap;

public class KHelper {
    public static void appendClassArgs(HashMap<String, String> args) {
        // Without a token nothing is added; String.valueOf turns a null class id or code into the
        // text "null".
        if (GlobalVars.getInstance().getToken() != null) {
            args.put("class_id", String.valueOf(GlobalVars.getInstance().getToken().classID));
            args.put("class_code", String.valueOf(GlobalVars.getInstance().getToken().classCode));
        }
    }

    public static void appendTestArgs(HashMap<String, String> args) {
        args.put("testing", "YOUR_TESTING_KEY");
    }

    public static void hideKeyboardForCurrentFocus(Activity context) {
        if (context != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (context.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(context
                        .getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    public static String appendArgsToUrl(String url) {
        // The existing query is parsed first so the class and public arguments are merged with it
        // before the query string is rebuilt.
        HashMap<String, String> param = Utils.parseQuery(url);

        KHelper.appendClassArgs(param);

        OTRequestManager.getInstance().appendPublicArgs(param);

        RequestParams rqParams = new RequestParams(param);
        return AsyncHttpClient.getUrlWithQueryString(url, rqParams);
    }

    public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String metaValue = null;
        // Returns null for a missing context or key, an unknown package, or a key absent from
        // meta-data.
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                metaValue = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaValue;
    }

    public static String getVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo.versionName;

    }

    public static void startNativeApp(Context context, String accessInfo) {
        Intent intent = null;
        PackageManager pm = context.getPackageManager();
        try {
            intent = pm.getLaunchIntentForPackage(accessInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When no launch intent is found, the market details page for that package id is opened
        // instead.
        if (intent != null) {
            if (context != null) {
                context.startActivity(intent);
            }
        } else {
            // Jump To Google Market
            Uri uri = Uri.parse("market://details?id=" + accessInfo);
            Intent jumpToMarket = new Intent(Intent.ACTION_VIEW, uri);

            if (context != null) {
                context.startActivity(jumpToMarket);
            }
        }
    }

    public static void startBrowser(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }

    /**
     * Scales the picture height to the pixel width that designDp maps to. e.g. 300 px with a
     * 600x400 picture gives 200. A zero width returns picHeight unchanged.
     */
    public static int calPhotoHeight(int designDp, int picWidth, int picHeight) {
        int px = LocalDisplay.getScaledWidthPixelsByDP(designDp);
        int height = picHeight;
        if (picWidth != 0) {
            float scale = (float) px / picWidth;
            height = (int) (picHeight * scale);
        }
        return height;
    }

    /**
     * Shrinks the size in metrics in place to fit the max box while keeping the aspect ratio,
     * checking only the longer side. e.g. a 200x200 px box turns 400x100 into 200x50. Smaller
     * sizes stay as they are, and a zero side yields the full max box.
     */
    public static void calculateImageMetricsWithDP(int maxHeight, int maxWidth, DisplayMetrics metrics) {
        maxHeight = LocalDisplay.getScaledWidthPixelsByDP(maxHeight);
        maxWidth = LocalDisplay.getScaledWidthPixelsByDP(maxWidth);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        if (width == 0 || height == 0) {
            metrics.heightPixels = maxHeight;
            metrics.widthPixels = maxWidth;
            return;
        }

        if (width > height) {
            if (width >= maxWidth) {
                metrics.heightPixels = (int) (((float) maxWidth / width) * height);
                metrics.widthPixels = maxWidth;
            }
        } else {
            if (height >= maxHeight) {
                metrics.widthPixels = (int) (((float) maxHeight / height) * width);
                metrics.heightPixels = maxHeight;
            }
        }
    }

    public static void performDelay(int ms, Runnable runnable) {
        // The Handler binds to the calling thread's looper, so this must be called on a thread
        // that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(runnable, ms);
    }

    public static String unreadNumFormat(int num) {
        // Counts above 99 collapse to "99+"; e.g. 150 shows "99+", 42 shows "42".
        return num > 99 ? "99+" : String.valueOf(num);

    }
}
