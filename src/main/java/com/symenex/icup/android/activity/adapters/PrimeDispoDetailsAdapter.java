/*
 * Binds rows of first available slots and shows, per row, a preparations button and a booking
 * button according to the row's ipreparazione and prenotabile values. Every view in a row is
 * tagged with its indiceriga value. Each button click parses that tag and passes the index to the
 * matching delegate method; with no delegate set through setDelegate, clicks do nothing.
 */
package com.symenex.icup.android.activity.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.multi.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class PrimeDispoDetailsAdapter extends SimpleAdapter
{

	private Context activity;
	private static final String HASHMAP_ID = "_id";
	private PrimeDispoDetailsAdapterDelegate mDelegate;
	SherlockListFragment instance;
	
	
	public PrimeDispoDetailsAdapter(Context context, List<? extends Map<String, ?>> data,int resource, String[] from, int[] to,SherlockListFragment inst) 
	{
		super(context, data, resource, from, to);

		activity = context;
		instance=inst;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		Object obj = getItem(position);
		setViewTag(view, ((HashMap<String, String>)obj).get("indiceriga"));
		Button preparazioni = (Button)view.findViewById(R.id.iPreparazioni);
		Button prenota = (Button)view.findViewById(R.id.iPrenota);
		
		// Both values must be present in the row map, since equalsIgnoreCase on a missing key
		// throws NullPointerException. Only "NO", in any case, hides a button; any other text,
		// including an empty one, shows it.
		String prepVisible = ((HashMap<String, String>)obj).get("ipreparazione");
		String prenVisible = ((HashMap<String, String>)obj).get("prenotabile");
		
		if(prepVisible.equalsIgnoreCase("NO")){
			// INVISIBLE keeps the button's space, so the row layout stays the same whether or not
			// the button shows.
			preparazioni.setVisibility(View.INVISIBLE);
		}else{
			preparazioni.setVisibility(View.VISIBLE);
			preparazioni.setText("PREPARAZ.");
		}
		
		if(prenVisible.equalsIgnoreCase("NO")){
			prenota.setVisibility(View.INVISIBLE);
		}else{
			prenota.setVisibility(View.VISIBLE);
			prenota.setText("PRENOTA");
		}
		
		// Listeners are set anew on each getView because convertView may be recycled from another
		// row; the index sent is the parsed tag, which throws NumberFormatException if it is not
		// numeric.
		preparazioni.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				if (mDelegate != null)
				{
					mDelegate.onImgPreparazioneClick(Integer.parseInt(v.getTag().toString()));
				}
			}
		});		
		
		prenota.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (mDelegate != null)
				{
					mDelegate.onImgPrenotaClick(Integer.parseInt(v.getTag().toString()));
				}
			}	
		});
	
		
		
		return view;
	}
	
	public void setDelegate (PrimeDispoDetailsAdapterDelegate delegate)
	{
		this.mDelegate = delegate;
	}
	
	public interface PrimeDispoDetailsAdapterDelegate
	{
		public void onImgPreparazioneClick (int position);
		public void onImgPrenotaClick (int position);
	}
	
	private void setViewTag(View view, Object tag) 
	{
	    view.setTag(tag);
	    if (view instanceof ViewGroup) 
	    {
	        for(int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) 
	        {
	            View child = ((ViewGroup) view).getChildAt(i);
	            setViewTag(child, tag);
	        }
	    }
	}

}
