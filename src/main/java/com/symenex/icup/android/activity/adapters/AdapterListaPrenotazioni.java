/*
 * Binds each booking row of a SimpleAdapter list and styles it from a parallel list of
 * GestionePrenotazione objects. The row whose date equals today's date gets a red border. A row
 * with a non-empty stato is greyed out and its details button is hidden. Every view in a row is
 * tagged with the row's indiceriga value, so the details button and the row layout both report
 * that value to a delegate set through setDelegate; with no delegate set, clicks do nothing.
 */
package com.symenex.icup.android.activity.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.symenex.icup.android.activity.gestione_prenotazioni.GestionePrenotazione;
import com.symenex.icup.android.multi.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class AdapterListaPrenotazioni extends SimpleAdapter{

	private Activity activity;
	private AdapterListaPrenotazioniDelegate mDelegate;
	private static final String HASHMAP_ID = "_id";
	private Context ctx;
	private ArrayList<GestionePrenotazione> listaPren;
	
	/**
	 * listaPrenotazioni is read by the same position as data, so it must hold at least as many
	 * entries as data and in the same order, or getView throws or styles a row from the wrong
	 * booking.
	 */
	public AdapterListaPrenotazioni(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, ArrayList<GestionePrenotazione> listaPrenotazioni) {
		
		super(context, data, resource, from, to);
		ctx = context;
		listaPren = listaPrenotazioni;
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// super.getView binds the from/to columns and may reuse convertView, so each style below
		// is set on both branches to undo what an earlier row left on a recycled view.
		View view = super.getView(position, convertView, parent);

		Object objItem = getItem(position);
		// The row map must be a HashMap with String values; its indiceriga value becomes the tag
		// of the row and of all its children.
		setViewTag(view, ((HashMap<String, String>)objItem).get("indiceriga"));
		
    	Button details = (Button)view.findViewById(R.id.details);
    	TextView testo1=(TextView)view.findViewById(R.id.numPrenotazione);
    	TextView testo2=(TextView)view.findViewById(R.id.numPrenotazione2);
    	TextView riga1=(TextView)view.findViewById(R.id.riga1);
    	TextView riga3=(TextView)view.findViewById(R.id.riga3);
    	LinearLayout ll=(LinearLayout)view.findViewById(R.id.layout_prenotaz);        
    	
    	Calendar c = Calendar.getInstance(); 
    	int myYear = c.get(Calendar.YEAR);
    	// Calendar.MONTH counts from zero, so one is added to get the month as it is written in a
    	// date.
    	int myMonth = c.get(Calendar.MONTH)+1;	
    	int myDay = c.get(Calendar.DAY_OF_MONTH);
    	String gg;
    	String mm;
    	// Day and month are padded to two digits so today reads as dd/MM/yyyy; day 5 of month 3
    	// gives "05" and "03".
    	if(String.valueOf(myDay).length()==1){
    		 gg = "0"+String.valueOf(myDay);
    	}else{
    		gg = ""+String.valueOf(myDay);
    	}
    	if(String.valueOf(myMonth).length()==1){
   		 mm = "0"+String.valueOf(myMonth);
   	}else{
   		mm = ""+String.valueOf(myMonth);
   	}
    	String dataOggi = ""+gg+"/"+mm+"/"+myYear;
    	
    	// contentEquals is an exact text match, so the booking date must use the same padded
    	// dd/MM/yyyy form; "5/3/..." would not count as today.
    	if(listaPren.get(position).getData().contentEquals(dataOggi)){
    		ll.setBackgroundResource(R.drawable.button_gray_border_red);
    	}else{
    		ll.setBackgroundResource(R.drawable.button_gray_border_dark);        	
    	}

    	//Hide the details button and restyle the row when the Prenotazione has a stato
		if (listaPren.get(position).getStato().isEmpty())
		{
			// A booking of today keeps the red background set above.
			if (!listaPren.get(position).getData().contentEquals(dataOggi))
				ll.setBackgroundResource(R.drawable.button_gray_border_dark);
			details.setVisibility(View.VISIBLE);
			testo1.setTextColor(Color.parseColor("#536150"));
			riga3.setTextColor(Color.parseColor("#174301"));
			testo2.setTextColor(Color.parseColor("#536150"));			
			riga1.setTextSize(12);
			
		}
		else {
			details.setVisibility(View.INVISIBLE);
			// A booking with a stato gets the black border even when it falls on today, overriding
			// the red border set above.
			ll.setBackgroundResource(R.drawable.button_gray_border_black);
			testo1.setTextColor(Color.parseColor("#dcdcdc"));
			testo2.setTextColor(Color.parseColor("#dcdcdc"));
			riga3.setTextColor(Color.parseColor("#a20000"));
			riga1.setTextSize(15);
		}
		
		// Listeners are reassigned on every getView because a recycled view still holds the
		// listener of the row it showed before; the tag, not the captured position, decides which
		// index is sent.
		details.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				if (mDelegate != null)
				{
					// Integer.parseInt needs the tag to be a decimal integer string and throws
					// NumberFormatException otherwise.
					mDelegate.onItemDetailsClick(Integer.parseInt(v.getTag().toString()));
				}
			}
		});
		
		// Tapping anywhere on the row layout fires the same callback as the details button,
		// including on rows where that button is hidden.
		ll.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				if (mDelegate != null)
				{
					mDelegate.onItemDetailsClick(Integer.parseInt(v.getTag().toString()));
				}	
			}
			
		});
		

		
		return view;
	}
	
	public void setDelegate (AdapterListaPrenotazioniDelegate delegate)
	{
		this.mDelegate = delegate;
	}
	
	public interface AdapterListaPrenotazioniDelegate
	{
		public void onItemDetailsClick (int position); 
	}
		
	/**
	 * Tags the view and, recursively, every descendant, so whichever child receives a click
	 * carries the row's tag.
	 */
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
