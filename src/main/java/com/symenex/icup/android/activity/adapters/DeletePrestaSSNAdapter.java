package com.symenex.icup.android.activity.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.multi.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The services chosen for a red prescription. data must be MainActivity.elencoPrestazioni_SSN
 * and act the MainActivity: the row's delete button removes the service from that list by its
 * "id", rebuilds the list of branche from the services left, and redraws.
 */
public class DeletePrestaSSNAdapter extends SimpleAdapter
{

	private Activity activity;

	public DeletePrestaSSNAdapter(Context context, List<? extends Map<String, ?>> data,int resource, String[] from, int[] to,Activity act) {
		super(context, data, resource, from, to);

		activity = act;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Object obj = getItem(position);

		Button delete = (Button)view.findViewById(R.id.dltPrestaz);
		delete.setTag(((HashMap<String, String>) obj).get("id"));

		delete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity mainActivity = (MainActivity)activity;
				mainActivity.deleteItem_Lista_Prestazione_SSN((String)v.getTag());
				mainActivity.clearBrancaSSN();
				for (int i = 0; i < mainActivity.countItem_Lista_Prestazione_SSN(); i++) {
					mainActivity.addBrancaSSN(mainActivity.get_Item_Lista_Prestazione_SSN(i).get("branca"));
				}
				notifyDataSetChanged();
			}
		});

		return view;
	}
}
