/*
 * Builds a smiley picker whose two kinds are split into EmotionGridView pages of at most 20 cells
 * plus a delete key, all held in one ViewPager filled in the constructor. mEmojiFirstPage divides
 * the pages between the kinds; it drives the tab highlight and the page dots, and it sets the page
 * each tab jumps to. A grid tap is mapped from its cell position back to an index within its kind
 * and is passed to the handler set by setOnclickSmileListener.
 */
package com.drarador.emotion.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import cn.lannetor.master.R;

import com.drarador.emotion.EmojiDrawableUtil;
import com.drarador.emotion.SmileArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Smiley picker (layout emotion_smiley_panel): pages of EmotionGridViews, the built-in smileys
 * first, then the emoji, with page dots and a tab for each kind. Taps go to the handler.
 */
public class EmotionPanelView extends LinearLayout {
	/**
	 * Receives a tap: the kind, the index within that kind (SmileArray.getSmile or
	 * EmojiDrawableUtil.getCodeList) and its name or code; EmotionType.delete for the delete key.
	 */
	public interface OnEmotionClickHandler {
		public void onClickSmile(EmotionGridView.EmotionType type, int pos, String name);
	}

	/**
	 * Items per page, not counting the delete key: 45 smileys give pages of 20, 20 and 5.
	 */
	private static final int PAGE_SIZE = 20;

	private OnEmotionClickHandler mHandler;
	private final List<View> mPages = new ArrayList<View>();
	/**
	 * Equals the number of smiley pages; with no emoji it equals mPages.size(), so every page
	 * counts as a smiley page.
	 */
	private final int mEmojiFirstPage;
	private final LinearLayout mDots;
	private final View mDefButton, mEmojiButton;

	private final AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			EmotionGridView grid = (EmotionGridView) parent;
			// Taps are ignored until a handler is set.
			if (mHandler == null) {
				return;
			}
			// Cells below count are items; the one after them is the delete key. On a page
			// starting at 20, position 3 maps to index 23.
			if (position < grid.count) {
				int index = grid.start + position;
				mHandler.onClickSmile(grid.type, index, grid.names[index]);
			} else {
				mHandler.onClickSmile(EmotionGridView.EmotionType.delete, -1, null);
			}
		}
	};

	public EmotionPanelView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		inflate(context, R.layout.emotion_smiley_panel, this);
		final ViewPager pager = (ViewPager) findViewById(R.id.smile_page);
		addPages(pager, EmotionGridView.EmotionType.system, SmileArray.getDrawableIds(),
				SmileArray.getSmile(context));
		// Read between the two addPages calls, so it marks where the emoji pages begin.
		mEmojiFirstPage = mPages.size();
		addPages(pager, EmotionGridView.EmotionType.emoji,
				EmojiDrawableUtil.getDrawableIds(context), EmojiDrawableUtil.getCodeList(context));
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mPages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Pages live in mPages for the panel's lifetime, so instantiateItem re-adds the
				// same view and destroyItem only detaches it.
				container.addView(mPages.get(position));
				return mPages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		mDots = (LinearLayout) findViewById(R.id.smiley_panel_dot);
		mDefButton = findViewById(R.id.smiley_panel_def_btn);
		mEmojiButton = findViewById(R.id.smiley_panel_emoji_btn);
		OnClickListener tabClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps without animation; the page change calls showPage through the listener.
				pager.setCurrentItem(v == mEmojiButton ? mEmojiFirstPage : 0, false);
			}
		};
		mDefButton.setOnClickListener(tabClick);
		mEmojiButton.setOnClickListener(tabClick);
		// Called directly because the listener does not fire for the initial page.
		showPage(0);
	}

	public void setOnclickSmileListener(OnEmotionClickHandler handler) {
		mHandler = handler;
	}

	private void addPages(ViewPager pager, EmotionGridView.EmotionType type, int[] drawables,
			String[] names) {
		// Only indices present in both arrays become cells: 8 drawables with 10 names give 8.
		int total = Math.min(drawables.length, names.length);
		for (int start = 0; start < total; start += PAGE_SIZE) {
			EmotionGridView grid = (EmotionGridView) LayoutInflater.from(getContext()).inflate(
					R.layout.emotion_smiley_grid, pager, false);
			grid.setUp(type, drawables, names, start, Math.min(PAGE_SIZE, total - start));
			grid.setOnItemClickListener(mItemClick);
			mPages.add(grid);
		}
	}

	/**
	 * Marks the tab of the page's kind and draws one dot per page of that kind.
	 */
	private void showPage(int page) {
		boolean emoji = page >= mEmojiFirstPage;
		mDefButton.setSelected(!emoji);
		mEmojiButton.setSelected(emoji);
		int first = emoji ? mEmojiFirstPage : 0;
		// Dots cover only the pages of the current kind, so each tab shows its own page count.
		int last = emoji ? mPages.size() : mEmojiFirstPage;
		// 6 dp in pixels, rounded; at density 2 this is 12 px, with 6 px margins on each side.
		int size = (int) (6 * getResources().getDisplayMetrics().density + 0.5f);
		mDots.removeAllViews();
		for (int i = first; i < last; i++) {
			View dot = new View(getContext());
			dot.setBackgroundColor(getResources().getColor(
					i == page ? R.color.global_color_gray : R.color.global_color_light_gray));
			LayoutParams lp = new LayoutParams(size, size);
			lp.setMargins(size / 2, 0, size / 2, 0);
			mDots.addView(dot, lp);
		}
	}
}
