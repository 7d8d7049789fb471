package com.symenex.icup.android.activity.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symenex.icup.android.multi.R;

/**
 * The rows of the home page's central menu: icon, title and subtitle of one entry per index.
 * A null subtitle shows as empty.
 */
public class MenuCentraleListAdapter extends BaseAdapter {

	private String[] mtitle;
	private String[] msubtitle;
	private int[] micon;
	private LayoutInflater inflater;

	public MenuCentraleListAdapter(Activity activity, String[] title, String[] subtitle, int[] icon) {
		this.mtitle = title;
		this.msubtitle = subtitle;
		this.micon = icon;
		inflater = LayoutInflater.from(activity);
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
			itemView = inflater.inflate(R.layout.menu_centrale_list_item, parent, false);

		((TextView) itemView.findViewById(R.id.menuCentraleTitle)).setText(mtitle[position]);
		((TextView) itemView.findViewById(R.id.menuCentraleSubtitle)).setText(msubtitle[position]);
		((ImageView) itemView.findViewById(R.id.menuCentraleIcon)).setImageResource(micon[position]);

		return itemView;
	}
}
