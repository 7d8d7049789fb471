/*
 * Shows a paged, filterable list of bookable services fetched from a server, and opens a detail
 * screen for the tapped row. A filter press or the keyboard Done action loads page 1, and the more
 * button loads the next page. Each load posts a form-encoded query over HTTPS through the inner
 * AsyncTask, whose background step turns the JSON rows into string maps. On the UI thread, page 1
 * replaces prestazioniPrenotabili and later pages are appended, then setAdapter rebinds the list
 * while keeping its scroll position. currentPage, ultimePrestCaricate and the row list are shared
 * by the listeners, the task and onScroll, which together decide when the more button shows.
 */
package com.symenex.icup.android.activity.prime_disponibilita;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.ContextHelp;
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

/**
 * Serves as its own list scroll listener and as delegate for the network-down dialog, whose retry
 * callback only detaches the delegate.
 */
public class PrestazioniPrenotabiliActivity extends  SherlockListFragment  implements AbsListView.OnScrollListener, ContextHelp.ContextHelpCloseDelegate,DialogNetworkDown.DialogNetworkDownDelegate {

	/**
	 * Single shared instance handed out by getInstance, created lazily on first call; setAdapter
	 * registers this instance, not necessarily the displayed one, as the scroll listener.
	 */
	private static PrestazioniPrenotabiliActivity instance = null;

	private ListView lv;
	
	public static String URLdetailParams = "";
	
	private DialogNetworkDown networkFailure;
	
	// Ricordiamo sempre su quale pagina siamo per fare in modo che quando si ritorna dal dettaglio la pagina visualizzata sia sempre la
	// stessa.
		
	private int currentPage=1;
	
	public Button btnMore = null;
	
	/**
	 * Row count of the most recently received page, written by the background task; 0 means no
	 * page has arrived yet or the last one was empty, and onScroll then keeps the more button
	 * hidden.
	 */
	int ultimePrestCaricate=0;
	
	public EditText edFiltroPresta=null;
	public Button btnFiltra = null;
	
	/**
	 * First visible row captured just before an adapter swap and restored right after it, so
	 * appending a page does not jump the list back to the top.
	 */
	public int lvPosition=0;
	
	
	Fragment detailsDispo = null;
	
	public static PrestazioniPrenotabiliActivity getInstance()
	{
	    if (instance == null)
	    {
	        instance = new PrestazioniPrenotabiliActivity();
	    }
	    
	    return instance;
	}

	/**
	 * Set by each CallPrimeDisponibilita constructor to the stored "root" preference plus
	 * "/visPrDisp.pgm", so it always reflects the latest preference.
	 */
	public String URL = "";
	public String urlRicerca1 = "";
	public String urlRicerca2 = "";
	public String urlParameters = "";


	/**
	 * Stays null until the first successful reply; a page-1 reply replaces it with a new list, and
	 * any later page is appended to it.
	 */
	public ArrayList<HashMap<String, String>> prestazioniPrenotabili = null;

	/**
	 * Matched by position with the view ids in "to". The three flag keys carry drawable ids as
	 * decimal strings, the form SimpleAdapter resolves into images.
	 */
	String[] from = {"Prestazione", "icup", "sportello", "tel"};

	int[] to = { R.id.descrizione, R.id.icup, R.id.sportello, R.id.telefonica};
	
	/**
	 * When this object already holds rows from an earlier use (it can be reused through
	 * getInstance), paging restarts at 1 and the old rows are dropped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("EVENT-onCreate", "FORM RICERCA REINIZIALIZZATO:EVENT-onCreate");
		
		if(prestazioniPrenotabili !=null)
		{	
			currentPage = 1;		
			prestazioniPrenotabili.clear();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {		
		super.onHiddenChanged(hidden);
		
	  	// Reloads the current page when the fragment is shown again, but only while MainActivity's
	  	// menu tag is "PRIMEDISPO"; onPostExecute changes that tag after a non-empty result.
	  	if(!hidden && ((MainActivity)getActivity()).getMenuScelto().contentEquals("PRIMEDISPO"))	
	  	{	
	  		loadPageDisponibilita(currentPage);
	  	}
	}
	

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		
			View v = inflater.inflate(R.layout.ricetta_rossa_prestazioni, container, false);
			
			btnFiltra = (Button)v.findViewById(R.id.btnSearch);
			edFiltroPresta = (EditText)v.findViewById(R.id.edFiltraPresta);
			edFiltroPresta.setText("");
			edFiltroPresta.setHint("Inserire la prestazione");
			
			// The filter is emptied and focused, and the soft keyboard is forced open so typing
			// can start at once.
			edFiltroPresta.requestFocus();
			InputMethodManager  inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			
	        edFiltroPresta.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                boolean handled = false;
	                // Only the Done action runs the search, by toggling the keyboard and reusing
	                // the filter button's click handler, so both paths share one code path.
	                if (actionId == EditorInfo.IME_ACTION_DONE) {
	                	InputMethodManager  inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	                    inputManager.toggleSoftInput(0, 0);
	                	btnFiltra.performClick();
	                    handled = true;
	                }
	                return handled;
	            }
	        });
			
	        btnFiltra.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		    		// A new filter always restarts at page 1, whose reply replaces the whole list
		    		// in onPostExecute.
		    		currentPage = 1;
		    		loadPageDisponibilita(currentPage);
		    		
		    		InputMethodManager  inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    		// Sganciamo la tastiera quando si clicca sul bottone
		            inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				}
			});
			
			btnMore = (Button)v.findViewById(R.id.btnLoadDisponib);
			btnMore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The page is advanced before the request; if that request fails,
					// onPostExecute steps it back so the next press asks for the same page again.
					currentPage++;		
					loadPageDisponibilita(currentPage);
					
				}
			});
			
			
	    edFiltroPresta.setOnFocusChangeListener(new View.OnFocusChangeListener(){
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	        }

	    });
	    
	    edFiltroPresta.addTextChangedListener(new TextWatcher(){
	        public void afterTextChanged(Editable s) {
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	            
	        }
	        
	        public void onTextChanged(CharSequence s, int start,int before, int count) {
	           
	        }
	    }); 
	    
	    return v;	
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {		

		Activity mainActivity=getActivity();
		
		// The row click listener sets this flag false before opening the detail, so coming back
		// from the detail takes the else branch below.
		Boolean  bComingfromMenu = ((MainActivity)mainActivity).isbSceltaMenuPrincipale(); 
		
		Log.d("EVENT-onResume", "VENGO DA MENU PRINCIPALE: " + bComingfromMenu);
		

		// Coming from the main menu resets the page, the filter and the rows without loading.
		// Otherwise (e.g. back from a detail) the rows already loaded, up to the current page, are
		// shown again without asking for that page a second time.
		if(prestazioniPrenotabili !=null && bComingfromMenu)
		{
			currentPage = 1;		
		
			edFiltroPresta.setText("");
			edFiltroPresta.setHint("Inserire la prestazione");
			prestazioniPrenotabili.clear();
			
		}
		else
		{
			if(prestazioniPrenotabili !=null)
				setAdapter(new SimpleAdapter(getSherlockActivity(), prestazioniPrenotabili, R.layout.ricetta_rossa_rec_prest_prenotabili, from, to));
			
		}
		
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	 /**
	  * Rebinds the list with a new adapter and reattaches the scroll and row click listeners on
	  * each call, keeping the first visible row across the swap.
	  */
	 public void setAdapter(ListAdapter adapter) {
		 
          ListView lv = getListView();
          
          lvPosition = lv.getFirstVisiblePosition();
         
          setListAdapter(adapter);
          
          lv.setOnScrollListener(PrestazioniPrenotabiliActivity.getInstance());
 
          // Andiamo al punto di visualizzazione in cui si trovava la lista dentro all'activity
          
          lv.setSelection(lvPosition);
          

          lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	public void onItemClick(AdapterView<?> list, View view, int position, long id)
  			{
        		Activity mainActivity=getActivity();
        		  
        		((MainActivity)mainActivity).setbSceltaMenuPrincipale(false);
        		
  	        	Log.d("EVENT-setOnItemClickListener", "Click per vedere DETTAGLI");
  	        	        	       		
        		// The position indexes prestazioniPrenotabili directly, which holds because the
        		// adapter is always built from this same list.
        		HashMap<String,String> prestaz = prestazioniPrenotabili.get(position);
  	        	
        		
        		((MainActivity)mainActivity).setCodicePrimeDispo(prestaz.get("CODPRE"));
        		// "&nbsp;" is replaced here too, so the detail gets plain spaces.
        		String tmp = prestaz.get("Prestazione").replace("&nbsp;", " ");
        		((MainActivity)mainActivity).setDescPrimeDispo(tmp);

        		((MainActivity)mainActivity).setPrenIcup(prestaz.get("icup"));
        		((MainActivity)mainActivity).setPrenSportello(prestaz.get("sportello"));
        		((MainActivity)mainActivity).setPrenTelefonica(prestaz.get("tel"));
  	        	
        		// The detail is added to the back stack under "PRIMEDISPO", so Back returns here,
        		// and onResume then rebuilds the adapter from the rows already held.
        		detailsDispo = DetailsPrimeDispoActivity.getInstance();
        		
        		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
    			
    			ft.addToBackStack("PRIMEDISPO");
    			ft.replace(R.id.content_frame, detailsDispo, "DETAILS");
    			ft.commit();

  			}
       });     
        
	 }


	/**
	 * A short last page means the server has no more rows. Example: with ultimePrestCaricate 12
	 * the button hides at once. With 20, it shows only when the last row is on screen, e.g. 40
	 * items, first visible 30 and 10 visible gives 30 + 10 = 40.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		

		if(ultimePrestCaricate!=0 && ultimePrestCaricate<20)
		{
			// Nascondo il pulsante di caricamento delle altre prestazioni
			btnMore.setVisibility(View.GONE);
			return;
		}


		if(totalItemCount == (firstVisibleItem + visibleItemCount) && ultimePrestCaricate!=0)
		{		
				btnMore.setVisibility(View.VISIBLE);
		}
		else
		{
			// Nascondo il pulsante di caricamento delle altre prestazioni
			btnMore.setVisibility(View.GONE);				
		}
	}


	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	 /**
	  * With no network, only the network-down dialog is shown and no request is made. Otherwise
	  * the query is built from the filter text, the facility code and the page number.
	  */
	 public void loadPageDisponibilita(int page)
	{	
		if(!((MainActivity)this.getActivity()).bNetworkActive)
		{
			networkFailure = new  DialogNetworkDown(getActivity(),R.layout.network_down);				
			networkFailure.setDelegate(this);
			networkFailure.onLoad();

		}
		else
		{	
	 
			// The filter is read through the activity's view lookup rather than edFiltroPresta;
			// both point at R.id.edFiltraPresta.
			EditText ed_filter = (EditText)getActivity().findViewById(R.id.edFiltraPresta);
			String searchText = ed_filter.getText().toString();

			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
						
			// Only spaces are encoded; any other character goes into the body as typed. Example:
			// "rx torace" becomes "rx%20torace".
			String texttofind = searchText.replace(" ", "%20");
			
			urlRicerca1 = "&ww_fpresta="+texttofind;
	
			// Demo mode sends the fixed code 100; otherwise the stored "codcup" preference is
			// used, or an empty value when it is absent.
			if ( ((MainActivity) getActivity()).getBdemo() )
				urlRicerca2 ="&cusl=100";
			else
				urlRicerca2 ="&cusl="	+ preferenze_ente.getString("codcup","");
		
			
			// Example: filter "rx torace", page 2, stored code C gives
			// "isJson=S&ww_fpresta=rx%20torace&cusl=C&ww_pagea=2". The page must stay last,
			// because onPostExecute tests the suffix "&ww_pagea=1".
			urlParameters = "isJson=S"+ urlRicerca1 + urlRicerca2 + "&ww_pagea="+page;
			
			CallPrimeDisponibilita getListaPrestaDisponibili = new CallPrimeDisponibilita(getSherlockActivity(),urlParameters);			         
			getListaPrestaDisponibili.execute();
			
		} 
	}
	
	/**
	 * A fresh task is built for every load, since an AsyncTask runs only once. onPreExecute shows
	 * the progress dialog, doInBackground fetches and parses off the UI thread, and onPostExecute
	 * updates the list.
	 */
	public class CallPrimeDisponibilita extends AsyncTask<String, String, Void>
	{

		private Activity frag_activity;

		private String query;

		public JSONObject result  = null;
		/**
		 * Parsed "table" object and its "data" array; data stays null if the reply was not parsed
		 * that far, and onPostExecute reads its length.
		 */
		public JSONObject table= null;

		public JSONArray data=null;

		/**
		 * Nested "Prenotabilita" object of the row being parsed, holding the three booking-channel
		 * flags.
		 */
		public JSONObject prenotabilita = null;

		private ProgressDialog dialog;

		// Filled in the background; onPostExecute moves its rows into prestazioniPrenotabili.
		private ArrayList<HashMap<String, String>> nuovaLista = new ArrayList<HashMap<String, String>>();

		// Set when the request or its reply fails; onPostExecute then shows it and keeps the rows.
		private String errore = null;

		public CallPrimeDisponibilita(Activity act,String queryRequest) {

			// Writes the outer URL field, so the address is fixed when the task is built, not when
			// it runs.
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			URL = preferenze_ente.getString("root", "") + "/visPrDisp.pgm";
			
			frag_activity = act;
			query = queryRequest;

			// The progress dialog is bound to the activity passed in, which is also the context
			// for the adapter in onPostExecute.
			dialog = new ProgressDialog(act);
			
		}

				
	
		@Override
		protected Void doInBackground(String... params) {

	
			try {
				
		        Log.d("EVENT-CallPrimeDisponibilita(doInBackground)","CHIAMATA POST"+query);
				
				// In new URL(URL) the type is java.net.URL and the argument is the outer String
				// field. A root that is not https makes this cast throw, which the outer catch
				// reports as a communication error.
				HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL).openConnection();
				
				  httpscon.setRequestProperty("Content-Length", ""+Integer.toString(query.getBytes().length));                          

	            httpscon.setRequestProperty("Content-Language", "en-US");                           

	            httpscon.setDoOutput(true);
                httpscon.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
	            httpscon.setRequestProperty("Accept","application/json");
	            httpscon.setRequestMethod("POST");
	            
	            Log.i("URL1", URL);
                Log.i("query1", query);
	            
				httpscon.connect(); 
				// Send request
				OutputStream os = httpscon.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.flush();
				os.close();
				
				InputStream in = new BufferedInputStream(
						httpscon.getInputStream());				

				// Lines are joined without separators, which leaves JSON meaning unchanged.
				StringBuilder sb = new StringBuilder();

				BufferedReader r = new BufferedReader(new InputStreamReader(
						new DoneHandlerInputStream(in)));

				for (String line = r.readLine(); line != null; line = r
						.readLine()) {
					sb.append(line);
				}

				// A body that is not a JSON object throws here, outside the inner try, so the
				// outer catch sets errore.
				result = new JSONObject(sb.toString());
				
				in.close();

				try {

					// A reply without "table" or "data" sets errore, so onPostExecute keeps the
					// current rows.
					table = result.getJSONObject("table");	
					data = table.getJSONArray("data");															
					
					try {
						// Counted before parsing, so rows that fail to parse are still counted;
						// onScroll reads this value on the UI thread.
						ultimePrestCaricate = data.length();
						for (int i = 0; i < data.length(); i++) {
						
							JSONObject row = data.getJSONObject(i);

							// Storing each json item in variable
							
						//	Pulisco le prestazioni mettendo in caps lock

						    String codpre = row.getString("CODPRE");
						    String descrizione = row.getString("Prestazione");
						    // HTML non-breaking spaces become plain spaces before the text is
						    // shown.
						    String tmp = descrizione.replace("&nbsp;", " ");
						    
						    String link = row.getString("link");
							
							
							// A row missing any expected key throws, which ends this loop. The
							// rows parsed before it are kept and no error is reported.
							prenotabilita = row.getJSONObject("Prenotabilita");														
															
							String icup = prenotabilita.getString("icup");
							String sportello = prenotabilita.getString("sportello");
							String telefonica = prenotabilita.getString("tel");
							
							
						
							// creating new HashMap
							HashMap<String, String> mapDisponibilita = new HashMap<String, String>();

							// adding each child node to HashMap key => value
							mapDisponibilita.put("CODPRE", codpre);
							// The Unicode replacement character becomes the character with code
							// 176, and the text is upper-cased. The map stores this cleaned form.
							tmp = tmp.replace('\uFFFD', (char) 176).toUpperCase();
							
							mapDisponibilita.put("Prestazione", tmp);
							
							// Flags are compared trimmed and ignoring case, so " si " shows the
							// icon; any other value, including an empty one, gets the empty
							// drawable.
							if(icup.trim().equalsIgnoreCase("SI"))
							{
								// Icona ICup
								mapDisponibilita.put("icup",  Integer.toString(R.drawable.ic_action_hardware_keyboard));					
							}
							else
							{
								// Icona EMPTY
								mapDisponibilita.put("icup",  Integer.toString(R.drawable.empty));
							}
							if(sportello.trim().equalsIgnoreCase("SI"))
							{
								// Icona Sportello
								mapDisponibilita.put("sportello",  Integer.toString(R.drawable.ic_action_hardware_headset));					
							}
							else
							{
								// Icona EMPTY
								mapDisponibilita.put("sportello",  Integer.toString(R.drawable.empty));
							}
							
							if(telefonica.trim().equalsIgnoreCase("SI"))
							{
								// Icona Telefonica
								mapDisponibilita.put("tel",  Integer.toString(R.drawable.ic_action_device_access_ring_volume));					
							}
							else
							{
								// Icona EMPTY
								mapDisponibilita.put("tel",  Integer.toString(R.drawable.empty));
							}
							
							// Link alla prestazione
							
							mapDisponibilita.put("link",  link);

							// Rows collect in the task's own list and only reach the shared list
							// on the UI thread, so the adapter's data is never changed from the
							// background.
							nuovaLista.add(mapDisponibilita);						
							
						}
					} 

					catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
					errore = "Errore di comunicazione con il server, riprovare";
				}		
			}
			catch (Exception e) {
				e.printStackTrace();
				errore = "Errore di comunicazione con il server, riprovare";
			} 

			return null;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			dialog.setCanceledOnTouchOutside(false);
			
			SpannableString message=  new SpannableString("Ricerca prestazioni");
	        message.setSpan(new RelativeSizeSpan(1.2f), 0,message.length(), 0); // set size;
	        message.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(), 0);
	        message.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, message.length(), 0);
	        
			dialog.setMessage(message);
			
			dialog.show();

		}

		@Override
		protected void onPostExecute(Void result) { 
 
			// The user may have left the screen while the request ran.
			if (getActivity() == null)
				return;
			
			// On failure only the page counter, a toast and the dialog are handled, and the list
			// and adapter stay untouched.
			if (errore != null)
			{
				// The rows shown stay; a failed next page is asked for again by the next press.
				if(!query.endsWith("&ww_pagea=1"))
					currentPage--;
				Toast.makeText(getSherlockActivity(), errore, Toast.LENGTH_LONG).show();
				if(dialog.isShowing()){ dialog.dismiss();}
				return;
			}
			
			// Alla prima pagina si riparte da una lista nuova, altrimenti siamo uno scroll
			
			if(query.endsWith("&ww_pagea=1"))
			{
				// Only a request for page 1 (the query ends with it) starts a fresh list. Any other
				// page keeps the existing list, and its rows are appended to it.
				prestazioniPrenotabili = new ArrayList<HashMap<String, String>>();
			}
			else
			{
				Log.d("EVENT-CallPrimeDisponibilita()", "PAG SUCCESSIVE");
			}
			// nuovaLista holds only this reply's rows, so each page is added exactly once per
			// successful request.
			prestazioniPrenotabili.addAll(nuovaLista);
			
			String btnTextDesc="";

			// A new adapter over the merged list is built each time; setAdapter restores the
			// scroll position, so appended rows appear below where the user was.
			ListAdapter adapter = new SimpleAdapter(
					frag_activity,
					prestazioniPrenotabili, R.layout.ricetta_rossa_rec_prest_prenotabili, from, to);

			setAdapter(adapter);
			
			
			// Visualizzazione del pulsante btnMore
			
			if(prestazioniPrenotabili.size() == 0)
			{
				btnTextDesc="";
			}
			else
			{
				btnTextDesc="Visualizza altre prestazioni ... ";
			}
			
			btnMore.setText(btnTextDesc);
			
			//data.length()<20 significa che sono rimaste meno di venti prestazioni da mostrare e quindi tolgo la possibilità di fare altri load ...
			
			if(data == null || data.length() == 0)
			{
				// Nascondo il pulsante di caricamento delle altre prestazioni
				btnMore.setVisibility(View.GONE);	
			}
			else if(data.length() > 0 && data.length()<20)
			{
				// Nascondo il pulsante di caricamento delle altre prestazioni
				btnMore.setVisibility(View.GONE);	
			}
			else
			{
				btnMore.setVisibility(View.VISIBLE);	
			}
				
			// An empty total list, for example after a page-1 search with no match, shows a toast
			// and keeps the button hidden whatever the checks above chose.
			if (prestazioniPrenotabili.isEmpty())
			{										
				
				Toast.makeText(getSherlockActivity(),
						"Non sono state trovate prestazioni con il criterio richiesto", Toast.LENGTH_LONG)
							.show();
				
				btnMore.setVisibility(View.GONE);
				
			}
			else
			{			
				// Mi ricordo da dove sono arrivato
				
				((MainActivity)getActivity()).setMenuScelto("HELP_PRONTA_DISPO");
			}
			
			// The dialog is dismissed last, after the list and button reflect the new rows.
			if(dialog.isShowing()){ dialog.dismiss();}
			
		}	
	}

	@Override
	public void onCloseDialog() {
		
	}

	@Override
	public void onCloseDialogRetry() {
		// Only the delegate is detached; a retry does not start a new request here, so the user
		// must press filter or more again.
		networkFailure.setDelegate(null);
		
	}
	
	
	
}
