package cn.lannetor.master.biz;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

import org.androidannotations.api.BackgroundExecutor;

public final class ImagePrepare_ extends ImagePrepare
{
    private Context context_;

    private Handler handler_ = new Handler(Looper.getMainLooper());

    private ImagePrepare_(Context context) {
        context_ = context;
        init_();
    }

    public static ImagePrepare_ getInstance_(Context context) {
        return new ImagePrepare_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void continuePrepare(final InputStream inputStream) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                ImagePrepare_.super.continuePrepare(inputStream);
            }
        }
        );
    }

    @Override
    public void bitmap2InputStream(final Bitmap bm) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    ImagePrepare_.super.bitmap2InputStream(bm);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

}
