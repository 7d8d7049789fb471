package com.symenex.icup.android.activity.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import com.symenex.icup.android.activity.MainActivity;

import java.util.List;
import java.util.Map;

/**
 * The services of a private visit with a check box each. The selection lives in MainActivity
 * (act): it is emptied when the adapter is made, each check box click toggles its row position,
 * and "Procedi" reads the positions back through getSelectedIds().
 */
public class CheckedLPAdapter extends SimpleAdapter
{

	private Activity activity;

	public CheckedLPAdapter(Context context, List<? extends Map<String, ?>> data,int resource, String[] from, int[] to,Activity act) {
		super(context, data, resource, from, to);

		activity = act;
		((MainActivity)activity).removeSelection();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		CheckBox check = (CheckBox)view.findViewById(android.R.id.checkbox);
		check.setChecked(((MainActivity)activity).getSelectedIds().get(position));
		check.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity)activity).toggleSelection(position);
			}
		});

		return view;
	}
}
