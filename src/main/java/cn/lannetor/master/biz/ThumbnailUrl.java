/*
 * Adds image-resize parameters to a URL to ask for a thumbnail of the given size at quality 85.
 */
package cn.lannetor.master.biz;

import com.drarador.utils.LocalDisplay;

public class ThumbnailUrl {
    /**
     * A quarter of the screen width in pixels, fixed when the class loads.
     */
    public static final int logoSize = LocalDisplay.SCREEN_WIDTH_PIXELS / 4;

    public static String logoUrl(String url) {
        return thumbnailUrl(url, logoSize);
    }

    public static String thumbnailUrl(String url, int size) {
        if (url == null) return null;

        // A URL that already has a query gets the parameters after &: "a.jpg?x=1" with size 100
        // becomes "a.jpg?x=1&imageView/1/w/100/h/100/q/85".
        if (url.contains("?")) {
	        return url + "&imageView/1/w/" + size + "/h/" + size + "/q/85";
        } else {
	        return url + "?imageView/1/w/" + size + "/h/" + size + "/q/85";
        }
    }

    public static String thumbnailUrl(String url, int width, int height) {
	    if (url == null) return null;

	    if (url.contains("?")) {
		    return url + "&imageView/1/w/" + width + "/h/" + height + "/q/85";
	    } else {
		    return url + "?imageView/1/w/" + width + "/h/" + height + "/q/85";
	    }
    }
}
