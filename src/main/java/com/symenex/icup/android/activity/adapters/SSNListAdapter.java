/*
 * Renders each row of a booking list from a map of strings and wires up two buttons on it, a book
 * button and a change-date button. MainActivity.menuScelto, read both when a row is bound and
 * again when it is clicked, selects one of three modes: PRENOTASSN, PRENOTALP or
 * PRENOTASSN_BIANCA. The mode decides which map keys fill the row's TagOrari and which hosting
 * fragment type ssnInst is cast to. Clicks copy the tagged links into MainActivity before calling
 * that fragment. A change-date click instead parses the month, day and year from the hours link in
 * getOrari and pushes the OrariActivity screen onto the back stack. The host activity must be a
 * MainActivity, and ssnInst must match the active mode, or the casts throw ClassCastException.
 */
package com.symenex.icup.android.activity.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.libera_professione.Medico;
import com.symenex.icup.android.activity.ricetta_bianca.ListaSSNBianca_Activity;
import com.symenex.icup.android.activity.ricetta_rossa.ListaSSN_Activity;
import com.symenex.icup.android.activity.ricetta_rossa.OrariActivity;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.DialogNetworkDown;
import com.symenex.icup.android.utils.TagOrari;
import com.symenex.icup.android.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the delegate of the offline dialog so that the dialog can call back into
 * onCloseDialogRetry.
 */
public class SSNListAdapter extends SimpleAdapter implements
		DialogNetworkDown.DialogNetworkDownDelegate {
	private Activity activity;
	private FragmentManager mFragmentManager;
	/**
	 * The hosting list fragment. Click handlers cast it to ListaSSN_Activity, Medico or
	 * ListaSSNBianca_Activity depending on the mode, and getOrari passes it on to OrariActivity.
	 */
	private SherlockListFragment ssnInst;
    private final static String HASHMAP_ID = "_id";
    /**
     * Null until the first change-date click made while offline; it then holds the latest dialog
     * so that onCloseDialogRetry can detach from it.
     */
    private  DialogNetworkDown  networkFailure;
   
	
	public SSNListAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to, Activity act,
			FragmentManager fm, SherlockListFragment inst) {
		super(context, data, resource, from, to);
		activity = act;
		this.mFragmentManager = fm;
		this.ssnInst = inst;
	}

	  @Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
	    // The superclass fills the mapped views from the row's map and may reuse convertView, so a
	    // reused row has its tag rebuilt below on every call.
	    View row = super.getView(position, convertView, parent);


	    // Stays null when menuScelto matches none of the three modes, and in that case the row and
	    // all its children are tagged with null.
	    TagOrari tagArgs = null;
	
	    Object item = this.getItem(position);
	  

	    
	    if(((MainActivity)activity).menuScelto.contentEquals("PRENOTASSN"))
	    {
	    	// In SSN mode the row index is an empty string, because only the PRENOTALP handlers
	    	// read it.
	    	tagArgs = new TagOrari(
	  	      (String)((HashMap)item).get("CambioDataDate"),
	  	      (String)((HashMap)item).get("CambioDataOre"), 
	  	      (String)((HashMap)item).get("Prima disponibilita'"),
	  	      (String)((HashMap)item).get("Seleziona"),
	  	      "");
	    }
	    else 
	    if(((MainActivity)activity).menuScelto.contentEquals("PRENOTALP"))
	    {
	    	// Only this mode carries indiceriga, which the click handlers later parse as an
	    	// integer row index.
	    	tagArgs = new TagOrari(
	  	      (String)((HashMap)item).get("CambioDataDate"),
	  	      (String)((HashMap)item).get("CambioDataOre"), 
	  	      (String)((HashMap)item).get("Prima disponibilita'"),
	  	      (String)((HashMap)item).get("Seleziona"),
	  	      (String)((HashMap)item).get("indiceriga"));
	    }
	    else if(((MainActivity)activity).menuScelto.contentEquals("PRENOTASSN_BIANCA"))
	    {	    	
	      	
	    	// These rows use different key names (lnkdate, lnkdataora, prima, lnkSel) for the same
	    	// four roles as the other two modes.
	    	tagArgs = new TagOrari(
	  	      (String)((HashMap)item).get("lnkdate"),
	  	      (String)((HashMap)item).get("lnkdataora"), 
	  	      (String)((HashMap)item).get("prima"),
	  	      (String)((HashMap)item).get("lnkSel"),
	  	      "");
	    }


	   
	    // The same tag is set on every descendant, so v.getTag() returns it whichever child view
	    // receives the click.
	    setViewTag(row, tagArgs);
	    

	    

	    
	    LinearLayout orario = (LinearLayout) row.findViewById(R.id.layout_btnprenota);
	    orario.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	  
	    	  if(((MainActivity)activity).menuScelto.contentEquals("PRENOTASSN")){
		    	  
		    	  ((MainActivity) activity).setLnkPrenotazioneSSN(((TagOrari)v.getTag()).getLnkPrenotazione());
		  
		    	  
		    	 ((ListaSSN_Activity)ssnInst).prenotaPrimaDispoSSN(((TagOrari)v.getTag()).getLnkPrenotazione());
	    	  
	    	  }else if(((MainActivity)activity).menuScelto.contentEquals("PRENOTALP")){
	    		  
	    		  // Integer.parseInt below needs indiceriga to be a decimal integer string, or it
	    		  // throws NumberFormatException.
	    		  String indexSelected = ((TagOrari)v.getTag()).getRowIndex();
	    		  
	    		  ((MainActivity) activity).setRowMedicoLP(indexSelected);
	    		 
	    		  ((MainActivity) activity).setLnkRiepilogoModificaLP(((TagOrari)v.getTag()).getLnkPrenotazione());
	    		  
	    		  ((Medico)ssnInst).showPopupPrestazioniLP(Integer.parseInt(indexSelected));
	    		  

			}else if(((MainActivity)activity).menuScelto.contentEquals("PRENOTASSN_BIANCA")){
	    	  
		    	  ((MainActivity) activity).setLnkPrenotazioneSSN(((TagOrari)v.getTag()).getLnkPrenotazione());
		  
		    	  
		    	 ((ListaSSNBianca_Activity)ssnInst).prenotaPrimaDispoSSN(((TagOrari)v.getTag()).getLnkPrenotazione());
	    	  
	    	  }
	    	  
	    	
	      }
	    });
	    
	
	    

	    LinearLayout cambiaData = (LinearLayout) row.findViewById(R.id.layout_btnCambiaData);
	  
	    
	   cambiaData.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	  
	    	  
	    	  // When offline, the dialog is shown with this adapter as its delegate, and none of
	    	  // the mode handling below runs for this click.
	    	  if(!((MainActivity)activity).bNetworkActive){
					  
				  networkFailure = new DialogNetworkDown(activity,R.layout.network_down);
					networkFailure.setDelegate(SSNListAdapter.this);
					networkFailure.onLoad();
					
					
				}else{      
		   	     
		   	      // For every mode, the date link, the hours link and the first-availability date
		   	      // are stored in MainActivity before getOrari opens the hours screen.
		   	      if(((MainActivity)activity).menuScelto.contentEquals("PRENOTASSN")){
	
		   	    	  
		   	    	((MainActivity) activity).setLnkCambioDataSSN(((TagOrari)v.getTag()).getLnkdataData());
		   			  
		   	    	((MainActivity) activity).setLnkCambioOraSSN(((TagOrari)v.getTag()).getLnkdataOre());
		   	    	
		   	    	((MainActivity) activity).setDataPrimaDisponibilitaSSN(((TagOrari)v.getTag()).getDataPrimaDispo());
		   	    	
		   		  
		   		    getOrari(((TagOrari)v.getTag()).getLnkdataOre());
		   		  
		   	      }else if(((MainActivity)activity).menuScelto.contentEquals("PRENOTALP")){
		   	    	 
		   	    	  
		   	    	((MainActivity) activity).setLnkCambioDataSSN(((TagOrari)v.getTag()).getLnkdataData());
		   			  
		   	    	((MainActivity) activity).setLnkCambioOraSSN(((TagOrari)v.getTag()).getLnkdataOre());
		   	    	
		   	    	((MainActivity) activity).setDataPrimaDisponibilitaSSN(((TagOrari)v.getTag()).getDataPrimaDispo());
		   	    	
		   	    	String indexSelected = ((TagOrari)v.getTag()).getRowIndex();
		    		  
		   	    	((MainActivity) activity).setRowMedicoLP(indexSelected);
		    		   		  
		    		  
		   		    getOrari(((TagOrari)v.getTag()).getLnkdataOre());
		    		  
	
				}else if(((MainActivity)activity).menuScelto.contentEquals("PRENOTASSN_BIANCA")){
					
			    	((MainActivity) activity).setLnkCambioDataSSN(((TagOrari)v.getTag()).getLnkdataData());
					  
			    	((MainActivity) activity).setLnkCambioOraSSN(((TagOrari)v.getTag()).getLnkdataOre());		 
			    	
			    	((MainActivity) activity).setDataPrimaDisponibilitaSSN(((TagOrari)v.getTag()).getDataPrimaDispo());
			    			    	  		  		   		  
			   		getOrari(((TagOrari)v.getTag()).getLnkdataOre());
			    		  
				}
				
				
		   	     
					
					
				}
		   	   	
	    	 
	      }
	    });

	    
	    return row;
	  }
	  
	  /**
	   * Only detaches this adapter from the dialog; the click that was interrupted is not repeated
	   * here.
	   */
	  public void onCloseDialogRetry() {

	  		
	  		networkFailure.setDelegate(null);
	  	
	  	
	  }
	  
	 /**
	  * Walks the view tree depth first and gives the same tag object to the view and to each of
	  * its descendants.
	  */
	 private void setViewTag(View view, Object tag) {
	    view.setTag(tag);
	    if(view instanceof ViewGroup) {
	      for(int i=0;i<((ViewGroup)view).getChildCount();i++) {
	        setViewTag(((ViewGroup)view).getChildAt(i), tag);
	      }
	    }
	  }

	/**
	 * Reads the query parameters of link. For example, a link whose query has mese=3 and
	 * giornoarr=12, outside the BIANCA mode, gives mm=3 and gg=12. Any key that is missing leaves
	 * its value at 0, and a value that is not numeric makes parseInt throw.
	 */
	private void getOrari(String link) {
 		
 		  int mm = 0, gg = 0, aa = 0;

 			Map<String, String> map=Utils.getQueryMap(link);
 			
 		    Set<String> keys=map.keySet();
 		    for (String key: keys){
 		    		
 		    	if(key.contentEquals("mese"))
 		    		mm = Integer.parseInt(map.get(key));
 		    	
 		    	// BIANCA links name the day "giorno", while the other modes use "giornoarr"; the
 		    	// key not meant for the current mode is ignored.
 		    	if(((MainActivity)activity).menuScelto.contentEquals("PRENOTASSN_BIANCA")){
 		    		if(key.contentEquals("giorno"))
 	 		    		gg = Integer.parseInt(map.get(key));
 		    	}else{
 		    		if(key.contentEquals("giornoarr"))
	 		    		gg = Integer.parseInt(map.get(key));
 		    	}
 		    	
 		       	if(key.contentEquals("anno"))
		    		aa = Integer.parseInt(map.get(key));
 		    	
 		        Log.d("PARSING-STRINGA:NOME","Name="+key);
 		        Log.d("PARSING-STRINGA:NOME","Value="+map.get(key));
 		    }
 		

 		    // Replaces content_frame with the hours fragment under the tag ORARI and adds the
 		    // change to the back stack, so Back returns to the list.
 		    FragmentTransaction ft = mFragmentManager.beginTransaction();
		    Fragment orari = OrariActivity.getInstance(aa, mm, gg, ssnInst);
		    ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		    ft.replace(R.id.content_frame, orari, "ORARI");
		    ft.addToBackStack("ORARI");
		    ft.commit();
 		
 	}


}
