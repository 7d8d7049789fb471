/*
 * Lets the user search a municipality of birth, residence or domicile while typing, and returns
 * the chosen row to a delegate. Each qualifying edit cancels the running search and starts a
 * CallListaAutocomplete. That task posts a form body over HTTPS and parses the JSON array reply
 * into rows on a background thread. onPostExecute copies the rows into listaAC and binds them
 * through setAdapter; a row click hands its id and label to the delegate and pops the fragment off
 * the back stack. The static type set by getInstance picks both the request body and the action
 * bar title.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

public class AutoCompleteReg extends SherlockListFragment implements DialogNetworkDown.DialogNetworkDownDelegate {
	
	/**
	 * Request kind from getInstance. "CNASCITA", "CRESIDENZA" and "CDOMICILIO" each map to a
	 * search; any other value reuses the previous urlParameters.
	 */
	static String type = "";
	public static EditText edFiltro = null;
	private static AutoCompleteReg instance = null;
	private AutoCompleteRegDelegate mDelegate;
    private DialogNetworkDown networkFailure;
	
	public void setDelegate( AutoCompleteRegDelegate delegate) {
		mDelegate = delegate;
	}
	/**
	 * Returns the one shared fragment and always clears old filter text; the clearing starts no
	 * search because start plus count is 0.
	 */
	public static  AutoCompleteReg getInstance(String tipoRichiesta){
		if( instance == null )
		{
			instance = new AutoCompleteReg();
		}
		if( edFiltro != null )
			edFiltro.setText("");
		
		type = tipoRichiesta;
		return instance;
	}

    /**
     * Rows behind the shown list. The click listener indexes them by position, so they must match
     * the bound adapter row for row.
     */
    public final ArrayList<HashMap<String, String>> listaAC = new ArrayList<HashMap<String, String>>();
    public String urlParameters = "";
    String[] from = {"label"};
    int[] to = { R.id.desc};
    Boolean bLoading = false;
    Button btnDelVia = null;
	
	public interface AutoCompleteRegDelegate {
		public void onItemClick(String id, String label);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
              R.layout.registrazione_autocomplete, container, false);
       
      btnDelVia = (Button)rootView.findViewById(R.id.btnDelVia);

	    // Empties the field, the list and the adapter; the emptied text starts no new search.
	    btnDelVia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AutoCompleteReg.edFiltro.setText("");
				setAdapter(null);
				listaAC.clear();
				}
			}
	    );

      edFiltro = (EditText)rootView.findViewById(R.id.edFiltra);

      edFiltro.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// start plus count is where the edit ends. Typing "m" then "mi" gives 1 then 2, so
				// the search starts from the second character.
				if( (start+count) >= 2 )
				{
					String texttofind = s.toString().replace(" ", "%20"); 
					
					// A cancelled task never reaches onPostExecute, so only the newest search can
					// fill the list.
					if( getLista != null )
						getLista.cancel(true);
					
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
	 * Binds the adapter, or none when null, and installs a click listener that reads listaAC at
	 * the clicked position.
	 */
	public void setAdapter( ListAdapter adapter ){
		
		 setListAdapter(adapter);
		 ListView lv = getListView();
		 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int idx, long id)
				{
					HashMap<String, String> dettagli = listaAC.get(idx);
					// Every row is forwarded, even one with an empty label, unlike the address
					// picker in AutoCompleteInsertReg.
					if (mDelegate != null )
						{
							mDelegate.onItemClick(dettagli.get("id"), dettagli.get("label"));
							getFragmentManager().popBackStack();
						}	
				}	
		});
	}
	
	CallListaAutocomplete getLista = null;
	
	/**
	 * While the network is marked inactive, only the network-down dialog is shown. Otherwise the
	 * title and body follow the request kind: "CRESIDENZA" with entity 42 and term "mi" posts
	 * cupr=RESIDENZA&task=f_comuni&cusl=42&term=mi.
	 */
	public void loadListaAC( String type,String term)
	{
		 if( !((MainActivity)getActivity()).bNetworkActive )
		 		{
			   	    networkFailure = new DialogNetworkDown(getActivity(),R.layout.network_down);
			   	    networkFailure.setDelegate(this);
			   	    networkFailure.onLoad();
		 		}
		 else{
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			String codEnte = preferenze_ente.getString("codcup", "");
			
			// Demo mode searches entity "100" instead of the stored code.
			if( ((MainActivity)getActivity()).getBdemo() ) codEnte = "100";
			
			if( type.contentEquals("CNASCITA") )
	    	{	
				String TitleFormat = "<b>"+
						"<font font-size='10px'; padding-left:10px; color='#FFFFFF'>"+
							"Ricerca com. nascita"+
						"</font>"+
					"</b>";
				
				((SherlockFragmentActivity)getActivity()).getSupportActionBar().setTitle(Html.fromHtml(TitleFormat));
				
				urlParameters= "cupr=NASCITA&task=f_comuni&cusl="+codEnte+"&term="+term;
				
	    	}else if( type.contentEquals("CRESIDENZA") )
	    	{
				String TitleFormat = "<b>"+
						"<font font-size='10px'; padding-left:10px; color='#FFFFFF'>"+
							"Ricerca com. residenza"+
						"</font>"+
					"</b>";
				
				((SherlockFragmentActivity)getActivity()).getSupportActionBar().setTitle(Html.fromHtml(TitleFormat));
				
				urlParameters= "cupr=RESIDENZA&task=f_comuni&cusl="+codEnte+"&term="+term;
	    	}else if( type.contentEquals("CDOMICILIO") )
	    	{	
				String TitleFormat = "<b>"+
						"<font font-size='10px'; padding-left:10px; color='#FFFFFF'>"+
							"Ricerca com. domicilio"+
						"</font>"+
					"</b>";
				
				((SherlockFragmentActivity)getActivity()).getSupportActionBar().setTitle(Html.fromHtml(TitleFormat));
				
				urlParameters= "cupr=DOMICILIO&task=f_comuni&cusl="+codEnte+"&term="+term;
				
	    	}
			
			getLista = new CallListaAutocomplete(getSherlockActivity(),urlParameters);
            getLista.execute();	
		 }	
	}
	
	public class CallListaAutocomplete extends AsyncTask<String, String, Void> {

		private ProgressDialog dialog;
		public String URL = "";
		public JSONArray result = null;
		/** The rows of this reply, moved into listaAC by onPostExecute on the UI thread. */
		ArrayList<HashMap<String, String>> nuovaLista = new ArrayList<HashMap<String, String>>();
		private Activity frag_activity;
		private String query;
		
		/**
		 * The endpoint is the stored root preference with "/cupauto.pgm" appended; act becomes the
		 * context of the list adapter.
		 */
		public CallListaAutocomplete(Activity act,String queryRequest)
		{
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			URL = new StringBuilder(preferenze_ente.getString("root", "")).append("/cupauto.pgm").toString();
	    	frag_activity = act;
		    query = queryRequest;
		}
		
		@Override
		protected Void doInBackground(String... params) 
		{
	    	try {
	    		// Cancellation is checked only once, before the request is sent.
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
				    
				    // A reply that is not a JSON array throws to the outer catch and leaves
				    // no rows.
				    result = new JSONArray(sb.toString());

	                in.close();
	    	
		    	// Each object needs id, label, prov and value. A missing key stops the loop but
		    	// keeps the earlier rows, e.g. two rows when the third object lacks prov.
		    	try {
		    		        for (int i = 0; i < result.length(); i++) {
				            JSONObject c = result.getJSONObject(i);
				
				            // Storing each json item in variable
				            String id = c.getString("id");
				            String label = c.getString("label");
				            String prov = c.getString("prov");
				            String value = c.getString("value");
				            
				            // creating new HashMap
				            HashMap<String, String> map = new HashMap<String, String>();
				
				            // adding each child node to HashMap key => value
				            map.put("id", id);   
				            map.put("label", label);
				            map.put("prov", prov);
				            map.put("value", value);
				            
				            nuovaLista.add(map);
				        }
			        } catch (JSONException e) {
			            e.printStackTrace();
			        }
			    	
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
			    return null;
		}	
		/**
		 * Runs on the UI thread: it marks loading and shows a bold green "Ricerca in corso"
		 * progress dialog that onPostExecute dismisses.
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
			dialog.show();
		} 
		@Override
		protected void onPostExecute(Void result) {
			// A row picked while this search ran has closed the list; the reply is dropped.
			if (getActivity() == null) return;
			// The shown rows change only here, on the UI thread, with the new adapter.
			listaAC.clear();
			listaAC.addAll(nuovaLista);
			
			ListAdapter adapter = new SimpleAdapter(
	            	frag_activity, listaAC,
	                    R.layout.registrazione_rec_actv, from,
	                    to);
			
			// Rebinding also reinstalls the click listener over the new listaAC contents.
			setAdapter(adapter);
			bLoading = false;
			
			if(dialog.isShowing()) dialog.dismiss();
		}

	}
	
	/**
	 * Detaches this fragment from the closed network-down dialog and clears the filter, so the
	 * user must type again to search.
	 */
	@Override
	public void onCloseDialogRetry() {
		networkFailure.setDelegate(null);
		edFiltro.setText("");
	}
	
	
}
