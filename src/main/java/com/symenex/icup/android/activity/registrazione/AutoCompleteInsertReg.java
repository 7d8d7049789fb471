/*
 * Lets the user search addresses in the home municipality while typing, then either pick a
 * returned row or insert the typed text as a new address. Each qualifying edit in the filter field
 * cancels the running search and starts a CallListaAutocompleteVia. That task posts a form body
 * over HTTPS and parses the JSON array reply into rows on a background thread. onPostExecute
 * copies the rows into listaVia, binds them through setAdapter, and shows the insert button when
 * nothing usable came back. getInstance must run first, because the static type it sets selects
 * the request body.
 */
package com.symenex.icup.android.activity.registrazione;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.DialogNetworkDown;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoCompleteInsertReg extends SherlockListFragment implements DialogNetworkDown.DialogNetworkDownDelegate{
	
	/**
	 * Request kind set by getInstance and read by loadListaAC. Because it is static, every
	 * instance shares it; only "CVIA" builds a request body.
	 */
	static String type = "";  
	/**
	 * Static handle to the filter field, replaced by each onCreateView, so getInstance and the
	 * listeners reach the view inflated last.
	 */
	public static EditText edFiltro = null;
	/**
	 * Single shared fragment: getInstance creates it once and returns the same object on every
	 * later call.
	 */
	private static AutoCompleteInsertReg instance = null;
	private AutoCompleteInsertRegDelegate mDelegate;
    private DialogNetworkDown networkFailure;

	public void setDelegate( AutoCompleteInsertRegDelegate delegate) {
		mDelegate = delegate;
	}
	/**
	 * Clears any leftover filter text before storing the request kind. The clearing fires
	 * onTextChanged with start 0 and count 0, which stays below the two-character threshold, so no
	 * search starts.
	 */
	public static  AutoCompleteInsertReg getInstance(String tipoRichiesta){
		if( instance == null )
		{
			instance = new AutoCompleteInsertReg();
		}
		if( edFiltro != null )
			if( edFiltro.length() > 0 )
				edFiltro.setText("");
		
		type = tipoRichiesta;
		return instance;
	}

    /**
     * Rows behind the shown list. The click listener indexes this list by row position, so it must
     * match the bound adapter row for row.
     */
    public final ArrayList<HashMap<String, String>> listaVia = new ArrayList<HashMap<String, String>>();
    /**
     * Form body of the last search; it keeps its previous value when the request kind is not
     * "CVIA".
     */
    public String urlParameters = "";
    String[] from = {"label"};
    int[] to = { R.id.desc};
    Boolean bLoading = false;
    /**
     * Reply of the last search, set to null at the start of each background run, so it stays null
     * when the request or parse fails; onPostExecute reads it to decide on the insert button.
     */
    public JSONArray result = null;
    Button btnAdd = null;
    Button btnDelVia = null;
    ImageView rotateImg;
	
	public interface AutoCompleteInsertRegDelegate {
		public void onItemClick(String id, String label);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
              R.layout.registrazione_autocomplete_insert, container, false);
        
        edFiltro = (EditText)rootView.findViewById(R.id.edFiltra);
        btnAdd = (Button)rootView.findViewById(R.id.btnAddVia);
    	btnAdd.setVisibility(View.GONE);
	    btnDelVia = (Button)rootView.findViewById(R.id.btnDelVia); 
	    rotateImg = (ImageView) rootView.findViewById(R.id.imageRotate);
        
		String TitleFormat = "<b>"+
				"<font font-size='10px'; padding-left:10px; color='#FFFFFF'>"+
					"Ricerca Indirizzo"+
				"</font>"+
			"</b>";
		
		((SherlockFragmentActivity)getActivity()).getSupportActionBar().setTitle(Html.fromHtml(TitleFormat));

		// Clears the field, the list and the adapter and hides the insert button; the emptied text
		// starts no search.
		btnDelVia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnAdd.setVisibility(View.GONE);
				AutoCompleteInsertReg.edFiltro.setText("");
				setAdapter(null);
				listaVia.clear();
				}
			}
	    );
		// Sends the typed text as a new address: for "via roma" the delegate gets id "" and label
		// "VIA ROMA", then the fragment closes. Nothing happens without a delegate or with an
		// empty field.
		btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( mDelegate != null )
						if( edFiltro.getText().toString().length() > 0 )
							{
								mDelegate.onItemClick("", edFiltro.getText().toString().toUpperCase());
							    getFragmentManager().popBackStack();
							}	
           		    }
    		}
        );
		btnAdd.setText("");
		btnAdd.setVisibility(View.GONE);
      
	    edFiltro.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// start plus count is where the edit ends, not the field length. Typing "r" gives
				// 0+1 and no search, and "ro" gives 1+1 = 2 and searches. Deleting the last char
				// of "rom" gives 2+0 and also searches.
				if( (start+count) >= 2 )
				{
					btnAdd.setText("INSERISCI: '"+edFiltro.getText().toString()+"'");
					
					// Only spaces are escaped, so "via roma" is sent as term=via%20roma.
					String texttofind = s.toString().replace(" ", "%20"); 
					// AsyncTask skips onPostExecute for a cancelled task, so an older, slower
					// reply cannot overwrite the list.
					if( getListaVie != null )
						getListaVie.cancel(true);
					
					loadListaAC(type,texttofind);
					
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	    
	    return rootView;
    }  
	
	/**
	 * Binds the adapter, or none when null, and reinstalls the row click listener; getListView
	 * needs the fragment's view, so this runs only after onCreateView.
	 */
	public void setAdapter( ListAdapter adapter ){
		
	     setListAdapter(adapter);
		 ListView lv = getListView();
		 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int idx, long id)
				{
					HashMap<String, String> dettagli = listaVia.get(idx);
					if (mDelegate != null )
						{
							// Rows with an empty label are ignored and the fragment stays open.
							if( dettagli.get("label").toString().length() > 0 )
							{
							mDelegate.onItemClick(dettagli.get("id"), dettagli.get("label"));
							getFragmentManager().popBackStack();
							}
						}	
				}	
		});
	}
	
	CallListaAutocompleteVia getListaVie = null;
	
	public void loadListaAC( String type,String term)
	{
		
		if( !((MainActivity)getActivity()).bNetworkActive )
		{
			networkFailure = new DialogNetworkDown(getActivity(),R.layout.network_down);
			networkFailure.setDelegate(this);
       		networkFailure.onLoad();
       		
		}
		else{
		
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA",Context.MODE_PRIVATE);
			String codEnte = preferenze_ente.getString("codcup", "");
			
			// Demo mode searches entity "100" instead of the stored code.
			if( ((MainActivity)getActivity()).getBdemo() ) codEnte = "100";
			String codComDomic = ((MainActivity)getActivity()).registra.getCodcomuneDomicilio();
			if( type.contentEquals("CVIA") )
	    	{	
				urlParameters= "cupr=DOMICILIO&task=getind&cusl="+codEnte+"&term="+term+"&com="+codComDomic;
				
	    	}
			
			getListaVie = new CallListaAutocompleteVia(getSherlockActivity(),urlParameters);
            getListaVie.execute();	
		}
	}
	
	public class CallListaAutocompleteVia extends AsyncTask<String, String, Void> {

		private ProgressDialog dialog;
		public String URL = "";
		private Activity frag_activity;
		private String query;
		/** The rows of this reply, moved into listaVia by onPostExecute on the UI thread. */
		ArrayList<HashMap<String, String>> nuovaLista = new ArrayList<HashMap<String, String>>();
		
		public CallListaAutocompleteVia(Activity act,String queryRequest)
		{
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			URL = new StringBuilder(preferenze_ente.getString("root", "")).append("/cupauto.pgm").toString();
	    	frag_activity = act;
		    query = queryRequest;
		}
		
		@Override
		protected Void doInBackground(String... params) 
		{
			 
			result = null;
	    	try {
	    		// Cancellation is checked only here, before the request; a task cancelled later
	    		// still runs, but its onPostExecute is skipped.
	    		if( !this.isCancelled() )
	    		{
                    URL url = new URL(URL);
                    HttpsURLConnection httpscon = 
                              (HttpsURLConnection) url.openConnection();
                    httpscon.setRequestProperty("Content-Length", "" 
      			             + Integer.toString((query).getBytes().length));
                    httpscon.setRequestProperty("Content-Language", "en-US");  
                    
                    //Enable the request body
                    httpscon.setDoOutput(true);
                    
                    //Create an HTTP request header requesting JSON format.                   
                    httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httpscon.setRequestProperty("Accept", "application/json");
                    httpscon.setRequestMethod("POST");
                    
                    //Open the connection.
                    httpscon.connect();
                    
                    //Then use an OutputStream to write the body of the message.
                    OutputStream os = httpscon.getOutputStream();
                    os.write((query).getBytes("UTF-8"));
                    os.flush();
                    os.close();
                                                
                    
                    InputStream in = new BufferedInputStream(httpscon.getInputStream());
                    StringBuilder sb = new StringBuilder();
				    BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
				    
				    String line = r.readLine();
				    while (line != null) {
				        sb.append(line);
				        line = r.readLine();
				    }
				    
				    result = new JSONArray(sb.toString());
	                in.close();
	    	
		    	// Each object needs id, label and value. A missing key ends the loop but keeps the
		    	// rows parsed before it, e.g. two rows when the third object lacks value.
		    	try {
		    		        for (int i = 0; i < result.length(); i++) {
				            JSONObject c = result.getJSONObject(i);
				
				            // Storing each json item in variable
				            String id = c.getString("id");
				            String label = c.getString("label");
				            String value = c.getString("value");
				            

				            // creating new HashMap
				            HashMap<String, String> map = new HashMap<String, String>();
				
				            // adding each child node to HashMap key => value
				            map.put("id", id);   
				            map.put("label", label);
				            map.put("value", value);

				            
				            nuovaLista.add(map);
				        }
			        } catch (JSONException e) {
			            e.printStackTrace();
			        }
			    	
			    	
	
                    }else
                    {	
                    	// A task cancelled before its request clears the loading flag and
                    	// dismisses the dialog here.
                    	bLoading = false;
        	        	 if(dialog.isShowing()) dialog.dismiss();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
			    // Always returns null. The outcome is carried by result and nuovaLista.
			    return null;
		}	
		/**
		 * Runs on the UI thread before the request. It marks loading, prepares a styled progress
		 * dialog, and spins rotateImg around its centre, one turn every 700 ms, with no end.
		 */
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			bLoading = true;
			dialog = new ProgressDialog(getActivity());    
			
			SpannableString ss2 =  new SpannableString("Ricerca in corso");
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
			ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
			
			dialog.setMessage(ss2);
			RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, 
					Animation.RELATIVE_TO_SELF, 0.5f, 
					Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setInterpolator(new LinearInterpolator());
					anim.setRepeatCount(Animation.INFINITE);
					anim.setDuration(700);
					rotateImg.startAnimation(anim);
		} 
		@Override
		protected void onPostExecute(Void result) {
			// A row picked while this search ran has closed the list; the reply is dropped.
			if (getActivity() == null) return;
			// The shown rows change only here, on the UI thread, with the new adapter.
			listaVia.clear();
			listaVia.addAll(nuovaLista);
			
			ListAdapter adapter = new SimpleAdapter(
	            	frag_activity, listaVia,
	                    R.layout.registrazione_rec_actv, from,
	                    to);
			
			setAdapter(adapter);
			rotateImg.setAnimation(null);
			
			// The insert button appears when the search gave nothing usable: a failed request
			// (result null), an empty array, or a first row with an empty label. In those cases
			// the list is emptied, so a reply of [] hides the list and offers the typed text.
			if( (AutoCompleteInsertReg.this.result != null) && !listaVia.isEmpty() && (listaVia.get(0).get("label").length() != 0))
				btnAdd.setVisibility(View.GONE);
			else
			{	
				setAdapter(null);
				listaVia.clear();
				btnAdd.setVisibility(View.VISIBLE);
			}
			bLoading = false;
			if(dialog.isShowing()) dialog.dismiss();
		}

	}
	/**
	 * Called when the network-down dialog closes; it only detaches this fragment as the dialog's
	 * delegate.
	 */
	@Override
	public void onCloseDialogRetry() {
		networkFailure.setDelegate(null);
	}
	
}
