package com.drarador.emotion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns smiley codes ("[name]") and emoji codes in text into images. Unknown codes stay text.
 */
public class SpannableStringUtil {
	/**
	 * Matches a bracketed name with no brackets inside, e.g. "[abc]" gives group 1 "abc".
	 */
	private static final Pattern SMILE = Pattern.compile("\\[([^\\[\\]]+)\\]");

	/**
	 * The view's text with its codes drawn as images at its line height; the view is not changed.
	 */
	public static CharSequence showSpannableText(EditText view) {
		return getSpannableText(view.getContext(), view.getText(), view.getLineHeight());
	}

	/**
	 * A copy of text (spans kept) with every known code covered by an image of size pixels.
	 */
	public static SpannableString getSpannableText(Context context, CharSequence text, int size) {
		// Spans already in text are kept. New spans cover exactly the code's range.
		SpannableString s = new SpannableString(text);
		String str = text.toString();
		List<String> names = Arrays.asList(SmileArray.getSmile(context));
		int[] ids = SmileArray.getDrawableIds();
		Matcher m = SMILE.matcher(str);
		while (m.find()) {
			int i = names.indexOf(m.group(1));
			// Names past the drawable list stay text.
			if (i >= 0 && i < ids.length) {
				setImage(context, s, ids[i], m.start(), m.end(), size);
			}
		}
		String[] codes = EmojiDrawableUtil.getCodeList(context);
		ids = EmojiDrawableUtil.getDrawableIds(context);
		// Only indexes present in both arrays are drawn.
		for (int i = 0; i < codes.length && i < ids.length; i++) {
			String code = codes[i];
			// The search resumes after each match, so "xx" is found once in "xxx".
			for (int at = str.indexOf(code); at >= 0; at = str.indexOf(code, at + code.length())) {
				setImage(context, s, ids[i], at, at + code.length(), size);
			}
		}
		return s;
	}

	private static void setImage(Context context, SpannableString s, int drawableId, int start,
			int end, int size) {
		Drawable d = context.getResources().getDrawable(drawableId);
		// Square image of size pixels, aligned to the bottom of the line.
		d.setBounds(0, 0, size, size);
		s.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
