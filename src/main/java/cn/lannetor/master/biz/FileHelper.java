/*
 * Opens a file described by an OTJson record according to an open-type code, showing the web,
 * audio, video and picture types in a web view fragment titled with the record's name. The
 * FileTypeGroup constants classify files and are a separate scale from the FileOpenType codes that
 * open switches on.
 */
package cn.lannetor.master.biz;

import cn.lannetor.master.base.BaseActivity;
import cn.lannetor.master.common.KHelper;
import cn.lannetor.master.fragment.WebViewFragment;

import com.drarador.base.OTJson;

public class FileHelper {

    public static final int FileTypeGroupOther = 0;
    public static final int FileTypeGroupDoc = 1;
    public static final int FileTypeGroupPpt = 2;
    public static final int FileTypeGroupPdf = 3;
    public static final int FileTypeGroupExcel = 4;
    public static final int FileTypeGroupTxt = 5;
    public static final int FileTypeGroupPic = 6;
    public static final int FileTypeGroupVideo = 7;
    public static final int FileTypeGroupZip = 8;
    public static final int FileTypeGroupAudio = 9;
    public static final int FileTypeGroupUrl = 99;

    public static final int FileOpenTypeNone = 0;
    public static final int FileOpenTypePdf = 1;
    public static final int FileOpenTypeWeb = 2;
    public static final int FileOpenTypeAudio = 3;
    public static final int FileOpenTypeVideo = 4;
    public static final int FileOpenTypePic = 5;

    /**
     * fileType must be a FileOpenType code, not a FileTypeGroup; None, Pdf and unknown codes do
     * nothing.
     */
    public static void open(BaseActivity context, int fileType, OTJson data) {
        switch (fileType) {
            case FileOpenTypeNone:

                break;

            case FileOpenTypeWeb:
		    case FileOpenTypeAudio:
            case FileOpenTypeVideo:
            case FileOpenTypePic:
                // The extra arguments from the helper are added to the record's "file" URL before
                // it is loaded.
                String url = KHelper.appendArgsToUrl(data.getStringForKey("file"));
                WebViewFragment.show(context, url, data.getStringForKey("name"));

                break;
        }
    }
}
