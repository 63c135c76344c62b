/*
 * Sends a web-page share request through the WXAPI, which init must create and register with the
 * app id before postTo is called. postTo fills a WXMediaMessage with each of title, description,
 * URL and thumbnail that is not null, and sends it to the scene the caller passes. IShare lets a
 * screen supply the title, description and URL to share.
 */
package cn.lannetor.master.biz;

import android.graphics.Bitmap;

import com.drarador.base.OTFragmentActivity;
import com.drarador.utils.OTLog;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareMan {

    private static class SingletonHolder {
        public static final ShareMan INSTANCE = new ShareMan();
    }
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public IWXAPI api;

    public static ShareMan getInstance() {
        return SingletonHolder.INSTANCE;
    }


    public void init(OTFragmentActivity context) {
        api = WXAPIFactory.createWXAPI(context, WX_APP_ID);
        api.registerApp(WX_APP_ID);
    }

    public void postTo(int scene, String title, String desc, String url, Bitmap thumb) {
        OTLog.i(this, title + desc + url + thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds is the transaction id that tags this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.scene = scene;
        WXMediaMessage message = new WXMediaMessage();
        if (title != null) {
            message.title = title;
        }
        if (desc != null) {
            message.description = desc;
        }
        if (url != null) {
            message.mediaObject = new WXWebpageObject(url);
        }

        if (thumb != null) {
            message.setThumbImage(thumb);
        }

        req.message = message;
        api.sendReq(req);
    }

    public interface IShare {
        String getShareTitle();

        String getShareDesc();

        String getShareUrl();
    }

}
