package cn.lannetor.master.base;

import android.content.Intent;

import cn.tormero.android.portable.image.SystemCameraHelper;

import com.drarador.base.OTFragmentActivity;

/**
 * Host of the app's pages; camera results reach SystemCameraHelper through it.
 */
public class BaseActivity extends OTFragmentActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded after the framework's own handling, so SystemCameraHelper can
        // pick out its own request.
        SystemCameraHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
