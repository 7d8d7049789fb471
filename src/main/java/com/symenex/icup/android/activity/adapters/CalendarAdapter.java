package com.symenex.icup.android.activity.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.multi.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The month grid of the hour-choice screen, seven columns from Monday. The cells before the 1st
 * are blank (date text ""), so position % 7 is the weekday. A day whose "dd/mm/yyyy" is in items
 * is marked as available, and the day MainActivity holds as chosen (getGgmmaaCalendar) is
 * highlighted. month is the caller's own Calendar: after moving it, the caller calls refreshDays.
 */
public class CalendarAdapter extends BaseAdapter {

	private Context mContext;
	private Calendar month;
	private ArrayList<String> items = new ArrayList<String>();
	private String[] days;

	public CalendarAdapter(Context c, Calendar monthCalendar) {
		mContext = c;
		month = monthCalendar;
		refreshDays();
	}

	public void setItems(ArrayList<String> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return days.length;
	}

	@Override
	public Object getItem(int position) {
		return days[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(mContext).inflate(R.layout.calendar_day_item, parent, false);
		TextView dayView = (TextView) v.findViewById(R.id.date);
		View marker = v.findViewById(R.id.dateMarker);
		dayView.setText(days[position]);

		String ggmmaa = "";
		if (!days[position].equals("")) {
			String gg = days[position].length() == 1 ? "0" + days[position] : days[position];
			String mm = String.valueOf(month.get(Calendar.MONTH) + 1);
			if (mm.length() == 1)
				mm = "0" + mm;
			ggmmaa = gg + "/" + mm + "/" + month.get(Calendar.YEAR);
		}
		marker.setVisibility(items.contains(ggmmaa) ? View.VISIBLE : View.INVISIBLE);
		if (ggmmaa.contentEquals(((MainActivity) mContext).getGgmmaaCalendar()))
			v.setBackgroundColor(Color.parseColor("#1A935B"));
		else
			v.setBackgroundColor(Color.TRANSPARENT);
		return v;
	}

	/**
	 * Rebuilds the cells for the year and month that month holds now.
	 */
	public void refreshDays() {
		Calendar first = (Calendar) month.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Calendar counts SUNDAY=1 .. SATURDAY=7; the grid counts Monday=0 .. Sunday=6.
		int blanks = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		days = new String[blanks + lastDay];
		for (int i = 0; i < blanks; i++)
			days[i] = "";
		for (int d = 1; d <= lastDay; d++)
			days[blanks + d - 1] = String.valueOf(d);
	}
}
