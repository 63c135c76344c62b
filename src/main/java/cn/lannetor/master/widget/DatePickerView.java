package cn.lannetor.master.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import java.util.Calendar;

import cn.lannetor.master.R;

/**
 * A date panel, hidden until show(). It keeps one Calendar of its own: confirming writes the
 * picked day into it and hands that same object to the listener.
 */
public class DatePickerView extends FrameLayout implements View.OnClickListener {

	private DatePicker datePicker;
	/**
	 * Starts at now and is reused across shows, so the panel reopens on the last confirmed day.
	 * The listener gets this same object, so changing it moves the next opening day.
	 */
	private Calendar calendar = Calendar.getInstance();
	private Calendar minCalendar;
	private Calendar maxCalendar;
	private IDatePicker listener;

	public DatePickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_date_picker, this);
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		findViewById(R.id.cancelText).setOnClickListener(this);
		findViewById(R.id.confirmText).setOnClickListener(this);
		setVisibility(GONE);
	}

	public void setMinCalendar(Calendar c) {
		minCalendar = c;
	}

	public void setMaxCalendar(Calendar c) {
		maxCalendar = c;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	/** Shows the panel on the current calendar day; a confirm reports to listener. */
	public void show(IDatePicker listener) {
		this.listener = listener;
		if (minCalendar != null) {
			// Limits are applied on each show, so a limit set later takes effect at the next show.
			datePicker.setMinDate(minCalendar.getTimeInMillis());
		}
		if (maxCalendar != null) {
			datePicker.setMaxDate(maxCalendar.getTimeInMillis());
		}
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		setVisibility(VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Both buttons hide the panel. Cancel leaves the calendar unchanged and does not tell the
		// listener.
		setVisibility(GONE);
		if (v.getId() == R.id.confirmText) {
			// Only the date changes; the time of day stays from the earlier value.
			calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
			if (listener != null) {
				listener.onDateChanged(calendar);
			}
		}
	}

	public interface IDatePicker {
		void onDateChanged(Calendar c);
	}
}
