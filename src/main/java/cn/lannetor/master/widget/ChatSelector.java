package cn.lannetor.master.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.base.BaseFragment;
import cn.lannetor.master.fragment.AtKidsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Row for choosing the kids a message or photo goes to: a tap opens AtKidsFragment with the
 * current choice, and the row shows how many kids are chosen.
 */
public class ChatSelector extends LinearLayout implements View.OnClickListener,
		AtKidsFragment.OnKidsSelectHandler {

	/**
	 * Screen that hosts the row; AtKidsFragment is pushed through it.
	 */
	public BaseFragment chatCreateFragment;
	/**
	 * kid_id of every chosen kid.
	 */
	public List<String> atKidIDList = new ArrayList<String>();

	private TextView nameText;
	private TextView numText;

	public ChatSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_chat_create_kids_selector, this);
		nameText = (TextView) findViewById(R.id.chat_create_contact_text);
		numText = (TextView) findViewById(R.id.atNumText);
		setOnClickListener(this);
	}

	public void setName(String name) {
		nameText.setText(name);
	}

	@Override
	public void onClick(View v) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("listener", this);
		// This is the list itself, not a copy.
		data.put("at_kids", atKidIDList);
		// chatCreateFragment must be set before the first tap.
		chatCreateFragment.pushFragmentToPushStack(AtKidsFragment.class, data, true);
	}

	@Override
	public void kidsSelectFinish(List<String> kids) {
		// The given list replaces the old one. No kids shows a blank count, not 0.
		atKidIDList = kids;
		numText.setText(kids.size() > 0 ? String.valueOf(kids.size()) : "");
	}
}
