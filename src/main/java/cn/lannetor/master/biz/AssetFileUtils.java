/*
 * Copies each asset named in names into an apk folder under the cache directory, and starts the
 * package installer on a file in that folder. getFileDir and getFilePath build the one location
 * that both the copy loop and installAPK use, so a file copied or downloaded under a name can
 * later be installed by that same name.
 */
package cn.lannetor.master.biz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.lannetor.master.base.MasterApplication;
import cn.tormero.android.portable.util.KCacheUtils;

import com.drarador.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AssetFileUtils {

    private static class SingletonHolder {
        private static final AssetFileUtils INSTANCE = new AssetFileUtils();
    }

    public static AssetFileUtils getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * filename is joined with no separator because getFileDir already ends in a slash: "a.apk"
     * gives <cache>/apk/a.apk.
     */
    public static String getFilePath(String filename) {

        return getFileDir() + filename;
    }

    public static String getFileDir() {
        return KCacheUtils.getCacheDirectory() + "/apk/";
    }

    /**
     * Whether a target file exists is the only test of whether it is done, so a file left from an
     * earlier run is kept even if its content differs from the asset.
     */
    public void putFileToCacheDir(Context context) {
        for (String name : names) {
            try {
                if (!FileUtil.fileExist(getFilePath(name))) {
                    FileUtil.makeDirExist(getFileDir());
                    File file = new File(getFilePath(name));
                    file.createNewFile();
                    InputStream myInput = context.getAssets().open(name);

                    FileOutputStream myOutput = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at end of stream, so the loop copies chunks of up to 1024
                    // bytes until then.
                    while ((length = myInput.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }

                    myOutput.flush();
                    myOutput.close();
                    myInput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // an empty or partial copy would be taken as done on every later start
                new File(getFilePath(name)).delete();
            }
        }
    }

    public void initAPKFile(Context context) {
        putFileToCacheDir(context);
    }

    public static void installAPK(String filename) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + getFilePath(filename)), "application/vnd.android.package-archive");
        MasterApplication.INSTANCE.startActivity(intent);
    }


    /**
     * The list of asset names that putFileToCacheDir walks; it starts empty, so the copy does
     * nothing until names are added.
     */
    public static final ArrayList<String> names = new ArrayList<String>();

}
