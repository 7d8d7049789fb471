/*
 * Binds rows of prestazioni and wires each row's delete button to the owning fragment. Every view
 * in a row is tagged with its indiceriga value. A delete click parses that tag, asks the fragment
 * for the matching link with getLnkDelete, passes the link to loadDelete, then asks the list to
 * redraw.
 */
package com.symenex.icup.android.activity.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.symenex.icup.android.activity.libera_professione.ModificaPrestazioniPrenotazione;
import com.symenex.icup.android.multi.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class DeletePrestaLPAdapter extends SimpleAdapter
{
	
	private static final String HASHMAP_ID = "_id";

	private SherlockFragment fragment;
	
	/**
	 * frag must be a ModificaPrestazioniPrenotazione, because the delete click casts it and would
	 * throw ClassCastException otherwise.
	 */
	public DeletePrestaLPAdapter(Context context, List<? extends Map<String, ?>> data,int resource, String[] from, int[] to,SherlockFragment frag) {
		super(context, data, resource, from, to);

		fragment = frag;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Object obj = getItem(position);
		// The row map must hold String values; indiceriga becomes the tag that the delete click
		// parses as an int, which throws NumberFormatException if it is not numeric.
		setViewTag(view, ((HashMap<String, String>) obj).get("indiceriga"));
		
		Button delete = (Button)view.findViewById(R.id.dltPrestaz);

		delete.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				String indexSelected = ""+v.getTag();
				// The index comes from the tag rather than from position, so it follows the
				// indiceriga value of the row map.
				String urlQuery = ((ModificaPrestazioniPrenotazione)fragment).getLnkDelete(Integer.parseInt(indexSelected));
				((ModificaPrestazioniPrenotazione)fragment).loadDelete(urlQuery);
				notifyDataSetChanged();
			}
		});
		
		return view;
	}
	
	private void setViewTag(View view, Object tag) {
	    view.setTag(tag);
	    if (view instanceof ViewGroup) {
	        for(int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
	            View child = ((ViewGroup) view).getChildAt(i);
	            setViewTag(child, tag);
	        }
	    }
	}
}
