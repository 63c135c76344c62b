/*
 * Lets the user choose a target album from a list. setUpListJson keeps only class-type albums in
 * albumsJson and preselects the first. show builds a dialog of their names, and a tap calls
 * select, which updates selectAlbumId and the displayed name. setUpListJson must run before show
 * for the dialog to have entries.
 */
package cn.lannetor.master.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.datamodel.AlbumData;

import com.drarador.base.OTJson;
import com.drarador.utils.OTLog;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_class_holder)
public class GalleryAlbumPicker extends LinearLayout {
    @ViewById
    TextView className, sendToText;
    @ViewById
    ImageView itemArrow;
    OTJson albumsJson;
    int selectAlbumId;

    public GalleryAlbumPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUpListJson(OTJson json) {
        List list = new ArrayList();
        // The loop starts at index 1, so the entry at index 0 of the input is never included; for
        // example, four input entries yield at most three candidates.
        for (int i = 1; i < json.count(); i++) {
            OTJson itemJson = json.getJsonForIndex(i);
            if (itemJson.getIntForKey("is_school") == AlbumData.CLASS_TYPE) {
                // The raw json of each item is collected so that OTJson.createJson can wrap the
                // filtered list again.
                list.add(itemJson.json);
            }

        }
        albumsJson = OTJson.createJson(list);
        OTLog.i(this, albumsJson.toString());
        // The first kept album becomes the default selection, so getSelectAlbumId has a value
        // before the user opens the dialog.
        setAlbumJson(albumsJson.getJsonForIndex(0));
    }

    public void setAlbumJson(OTJson json) {
        className.setText(json.getStringForKey("name"));
        selectAlbumId = json.getIntForKey("album_id");
    }

    public void show() {
        // 用来保存名字的数组
        List<String> albumList = new ArrayList<String>();
        if (albumsJson != null && albumsJson.count() >= 0) {
            for (int i = 0; i < albumsJson.count(); i++) {
                albumList.add(albumsJson.getJsonForIndex(i).getStringForKey("name"));
            }
        }
        String[] list = albumList.toArray(new String[albumList.size()]);
        // 初始化AlertDialog.Builder:
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.gallery_photo_create_to_album);
        // 设置列表项:
        builder.setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                select(which);
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);// 外界点击取消

    }

    public void setSendToText(int resId) {
        sendToText.setText(resId);
    }



    private void select(int index) {
        if (albumsJson != null && albumsJson.count() >= 0) {
            OTJson itemJson = albumsJson.getJsonForIndex(index);
            OTLog.i(this, itemJson.toString());
            selectAlbumId = itemJson.getIntForKey("album_id");
            className.setText(itemJson.getStringForKey("name"));
        }

    }

    public int getSelectAlbumId() {
        return selectAlbumId;
    }

    public ImageView getItemArrow() {
        return itemArrow;
    }
}
