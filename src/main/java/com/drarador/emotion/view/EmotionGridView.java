package com.drarador.emotion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.lannetor.master.R;

/**
 * One page of the emotion panel (layout emotion_smiley_grid): a run of emotions of one type
 * followed by the delete key.
 */
public class EmotionGridView extends GridView {
	/**
	 * What a cell of the panel stands for.
	 */
	public static enum EmotionType {
		system, emoji, delete
	}

	/**
	 * Kept for the panel's click listener, which maps a position back to an index into names.
	 */
	EmotionType type;
	String[] names;
	int start;
	int count;

	public EmotionGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows drawables[start] .. drawables[start + count - 1], then the delete key.
	 */
	void setUp(EmotionType type, final int[] drawables, String[] names, final int start,
			final int count) {
		this.type = type;
		this.names = names;
		this.start = start;
		this.count = count;
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// One extra cell for the delete key.
				return count + 1;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = (ImageView) convertView;
				if (view == null) {
					view = (ImageView) LayoutInflater.from(getContext()).inflate(
							R.layout.emotion_smiley_grid_item_s, parent, false);
				}
				// Cells from count on show the delete key. Others are offset by start, e.g. start
				// 20, position 3 shows drawables[23].
				view.setImageResource(position < count ? drawables[start + position]
						: R.drawable.global_input_face_delete_default);
				return view;
			}
		});
	}
}
