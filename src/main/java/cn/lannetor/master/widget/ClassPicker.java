package cn.lannetor.master.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannetor.master.R;
import cn.lannetor.master.datamodel.UserData;

import com.drarador.base.OTJson;

/**
 * Row for choosing the target class among the user's classes; shows the chosen class name and
 * keeps its class_id.
 */
public class ClassPicker extends LinearLayout {

	private TextView className, sendToText;
	private ImageView itemArrow;
	/**
	 * class_id of the chosen class; 0 while none is chosen.
	 */
	private int selectClassId;

	public ClassPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_class_holder, this);
		className = (TextView) findViewById(R.id.className);
		sendToText = (TextView) findViewById(R.id.sendToText);
		itemArrow = (ImageView) findViewById(R.id.itemArrow);
	}

	public void setSendToText(int resId) {
		sendToText.setText(resId);
	}

	public ImageView getItemArrow() {
		return itemArrow;
	}

	public void setClass(OTJson classJson) {
		className.setText(classJson.getStringForKey("name"));
		// class_id is read as an int; getSelectClassId returns it to the sender.
		selectClassId = classJson.getIntForKey("class_id");
	}

	public int getSelectClassId() {
		return selectClassId;
	}

	/**
	 * Lists UserData.getClassList() by name; a choice becomes the selected class.
	 */
	public void show() {
		final OTJson classList = UserData.getClassList();
		// An empty class list gives a dialog with no items.
		String[] names = new String[classList.count()];
		for (int i = 0; i < names.length; i++) {
			names[i] = classList.getJsonForIndex(i).getStringForKey("name");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.class_picker_name);
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the same classList the names came from at show time.
				setClass(classList.getJsonForIndex(which));
				dialog.dismiss();
			}
		});
		// A tap outside closes the dialog and keeps the earlier choice.
		builder.show().setCanceledOnTouchOutside(true);
	}
}
