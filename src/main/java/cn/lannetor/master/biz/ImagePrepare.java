/*
 * Turns a list of image paths into JPEG input streams for upload and reports the outcome to a
 * callback. prepare starts one image load per path. Each loaded bitmap is compressed on a
 * background thread, and its stream is added on the UI thread; success fires once the count
 * reaches the number of paths. The first load failure sets the list to null, which reports failure
 * once and drops every later result.
 */
package cn.lannetor.master.biz;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import cn.tormero.android.portable.biz.Configure;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class ImagePrepare {
    public interface IImageUpload {
        void onPrepareSucceed(List<InputStream> resultList);

        void onPrepareFailed();
    }

    private IImageUpload iImageUpload;
    private List<String> filePaths;

    private List<InputStream> inputStreams;

    SimpleImageLoadingListener loadingListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Told once; the images still loading are then dropped.
            if (inputStreams != null) {
                inputStreams = null;
                iImageUpload.onPrepareFailed();
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            bitmap2InputStream(loadedImage);
        }
    };


    public void prepare(final IImageUpload iImageUpload, List<String> list) {
	    this.iImageUpload = iImageUpload;
        filePaths = list;
	    // A fresh list on each call clears the failure state, since a null list means a failure
	    // was already reported.
	    inputStreams = new ArrayList<InputStream>();

	    // With an empty path list no load runs, so neither callback is ever called.
	    for (String path: filePaths) {
			ImageLoader.getInstance().loadImage(path, Configure.uploadImageSize, Configure.displayOptionLocalFile, loadingListener);
	    }
    }

	@Background
	void bitmap2InputStream(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Quality is 80 on a 0 to 100 scale; the whole encoded image is held in memory before it
		// is wrapped as a stream.
		bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		InputStream is = new ByteArrayInputStream(baos.toByteArray());

		continuePrepare(is);
	}

	@UiThread
	void continuePrepare(InputStream inputStream){
		if (inputStreams == null) {
			return;
		}
		inputStreams.add(inputStream);
		// Streams are added in completion order, not in the order of filePaths, so stream i need
		// not match path i.
		if (inputStreams.size() == filePaths.size()) {
			iImageUpload.onPrepareSucceed(inputStreams);
		}
	}

	public static boolean saveBitMapToAlbum(Context context, Bitmap bm) {
	    return MediaStore.Images.Media.insertImage(context.getContentResolver(), bm, "", "") != null;
    }
}
