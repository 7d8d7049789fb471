package com.symenex.icup.android.activity.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.multi.R;

/**
 * The drawer rows: one per index of the three arrays. A null title or subtitle shows as empty and
 * icon 0 shows no image. The row whose title is MainActivity's current menu entry
 * (getDescVocemenuPrincipale) is highlighted, so notifyDataSetChanged follows the screen shown.
 */
public class MenuListAdapter extends BaseAdapter {

	private String[] mtitle;
	private String[] msubtitle;
	private int[] micon;
	private MainActivity mainActivity;
	private LayoutInflater inflater;

	public MenuListAdapter(Context context, String[] title, String[] subtitle, int[] icon, MainActivity act) {
		this.mtitle = title;
		this.msubtitle = subtitle;
		this.micon = icon;
		this.mainActivity = act;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mtitle.length;
	}

	@Override
	public Object getItem(int position) {
		return mtitle[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null)
			itemView = inflater.inflate(R.layout.menu_list_item, parent, false);

		TextView txtTitle = (TextView) itemView.findViewById(R.id.menuTitle);
		TextView txtSubTitle = (TextView) itemView.findViewById(R.id.menuSubtitle);
		ImageView imgIcon = (ImageView) itemView.findViewById(R.id.menuIcon);

		txtTitle.setText(mtitle[position]);
		txtSubTitle.setText(msubtitle[position]);
		imgIcon.setImageResource(micon[position]);

		String current = mainActivity.getDescVocemenuPrincipale();
		if (mtitle[position] != null && current != null && mtitle[position].contentEquals(current))
			itemView.setBackgroundColor(Color.parseColor("#C8E6D2"));
		else
			itemView.setBackgroundColor(Color.TRANSPARENT);

		return itemView;
	}
}
