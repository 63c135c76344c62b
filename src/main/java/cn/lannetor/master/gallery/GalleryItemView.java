/*
 * Shows one named group of gallery entries as a header above a grid. setUp stores the callback,
 * takes the "list" array from the JSON, titles the header and attaches MyAdapter. A tap on a grid
 * cell hands that cell's JSON and the whole list to the IGallery callback. MyAdapter inflates
 * view_gallery_grid_item cells and reuses them through an ItemHolder tag.
 */
package cn.lannetor.master.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.biz.ThumbnailUrl;
import cn.lannetor.master.widget.ListHeaderView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarador.base.OTJson;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.view_gallery_item)
public class GalleryItemView extends RelativeLayout implements AdapterView.OnItemClickListener {
    OTJson listJson;
    @ViewById
    GridView gridView;
    @ViewById
    ListHeaderView header;
    IGallery iGallery;
    MyAdapter myAdapter;

    public GalleryItemView(Context context) {
        super(context);
    }

    public void setUp(OTJson json, IGallery iGallery) {
        this.iGallery = iGallery;
        listJson = json.getJsonForKey("list");
        header.setTitle(json.getStringForKey("name"));
        myAdapter = new MyAdapter(listJson);
        gridView.setAdapter(myAdapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OTJson json = (OTJson) myAdapter.getItem(position);
        if (iGallery != null) {
            iGallery.galleryItemSelect(json, listJson);
        }
    }

    /**
     * Callback for grid taps; it receives the tapped entry and the full list it belongs to.
     */
    public static interface IGallery {
        void galleryItemSelect(OTJson json, OTJson listJson);
    }

    class ItemHolder {
        public ImageView imageView;
        public TextView nameText;
    }

    class MyAdapter extends BaseAdapter {
        OTJson list;

        public MyAdapter(OTJson list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.count();
        }

        @Override
        public Object getItem(int position) {
            return list.getJsonForIndex(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id argument of onItemClick carries no information;
            // position identifies the cell.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder = null;
            // A new cell is inflated only when no recycled view is offered; a recycled one already
            // carries its ItemHolder as its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_gallery_grid_item, null);
                if (convertView != null) {
                    holder = new ItemHolder();
                    holder.imageView = (ImageView) convertView.findViewById(R.id.photoImage);
                    holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
                    convertView.setTag(holder);
                }
            }
            else {
                holder = (ItemHolder) convertView.getTag();
            }

            OTJson json = (OTJson) getItem(position);
            // Entries flagged "upload" show the add-photo icon instead of loading a cover; the
            // name is set in both cases.
            if (json.getBoolForKey("upload")) {
                holder.imageView.setImageResource(R.drawable.global_button_photo_add);
            }
            else {
                String url = json.getStringForKey("cover");
                ImageLoader.getInstance().displayImage(ThumbnailUrl.logoUrl(url), holder.imageView);
            }
            holder.nameText.setText(json.getStringForKey("name"));
            return convertView;
        }
    }

}
