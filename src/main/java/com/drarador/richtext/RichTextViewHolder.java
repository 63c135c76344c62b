package com.drarador.richtext;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.drarador.emotion.SpannableStringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rich text of a server field: plain text, or a JSON array of segments
 * {"text": "...", "url": "..."} (url optional, makes the segment a link). Smiley and emoji codes
 * in the text are drawn as images.
 */
public class RichTextViewHolder {
	private final CharSequence mText;

	private RichTextViewHolder(CharSequence text) {
		mText = text;
	}

	/**
	 * Anything that is not an array of segment objects (e.g. "[smile]") is taken as plain text;
	 * null as "".
	 */
	public static RichTextViewHolder createFromJSONString(String json) {
		if (json == null) {
			return new RichTextViewHolder("");
		}
		// Only text that looks like an array is tried as segments; everything else skips JSON
		// parsing.
		if (json.trim().startsWith("[")) {
			try {
				JSONArray segments = new JSONArray(json);
				SpannableStringBuilder text = new SpannableStringBuilder();
				for (int i = 0; i < segments.length(); i++) {
					// A non-object element throws JSONException, and the whole string then shows
					// as plain text.
					JSONObject segment = segments.getJSONObject(i);
					int start = text.length();
					// A segment without "text" adds "", optString's default.
					text.append(segment.optString("text"));
					String url = segment.optString("url");
					// A missing or empty url leaves the segment plain; EXCLUSIVE_EXCLUSIVE keeps
					// later text out of the link.
					if (url.length() > 0) {
						text.setSpan(new URLSpan(url), start, text.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				return new RichTextViewHolder(text);
			} catch (JSONException e) {
				// plain text that starts with "["
			}
		}
		return new RichTextViewHolder(json);
	}

	/**
	 * Sets the text on view; links, if any, become tappable.
	 */
	public void renderTextView(TextView view) {
		SpannableString text = SpannableStringUtil.getSpannableText(view.getContext(), mText,
				view.getLineHeight());
		view.setText(text);
		// Set only when links exist; otherwise the view keeps its movement method.
		if (text.getSpans(0, text.length(), URLSpan.class).length > 0) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
