/*
 * Loads a list of first-available appointment slots from a server and shows them in a list. It
 * uses an HTTPS POST to the "root" address saved in the "LOGINDATA" preferences. Each time the
 * fragment resumes, loadPrestazioniSSN either opens a network-down dialog or starts
 * CallInviaDatiSSN. That task's constructor sets the shared URL field, doInBackground parses each
 * JSON row into a string map in a private list, and onPostExecute swaps those rows into
 * prestazioni_ssn and builds a new SSNListAdapter from the from/to arrays. CallPrenotaPrimaDispSSN
 * sends the same request but appends plain rows. prenotaPrimaDispoSSN pushes a summary fragment
 * onto the back stack.
 */
package com.symenex.icup.android.activity.ricetta_rossa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.adapters.SSNListAdapter;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaSSN_Activity extends SherlockListFragment implements DialogNetworkDown.DialogNetworkDownDelegate{

	/**
	 * Written by the constructor of both task classes, each time with the same root +
	 * "/dispope.pgm" value, and read later by their doInBackground.
	 */
	public String URL = "";
	private DialogNetworkDown networkFailure;			/*finestra di riprova */
	private ListView               lv;

	// Istanza unica del fragment
	private static ListaSSN_Activity instance = null;
	/**
	 * Creates the fragment on the first call and returns that same object afterwards. Both tasks
	 * pass this static instance to SSNListAdapter.
	 */
	public static ListaSSN_Activity getInstance(){
		if (instance == null) {

			instance = new ListaSSN_Activity();
		}

		return instance;
	}
	
	/**
	 * Indexed by month number minus one, so a month part of "03" parses to 3 and selects index 2,
	 * "MAR". Only months 1 to 12 fall inside the array.
	 */
	String[] monthName = { "GEN", "FEB",
            "MAR", "APR", "MAG", "GIU", "LUG",
            "AGO", "SET", "OTT", "NOV",
            "DIC"};

	Button btnBack;										/*button precedente*/

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	TextView listEmpty;									/*label mostrata quando non ci sono dati*/

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.ricetta_rossa_details_ssn_dispo, container, false);

		listEmpty = (TextView) v.findViewById(R.id.empty_list_view);

		btnBack = (Button) v.findViewById(R.id.btnPrenotaSSN3);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FragmentManager fm = ListaSSN_Activity.this.getActivity().getSupportFragmentManager();
				fm.popBackStack();

				
			}
		});

		lv = (ListView) v.findViewById(android.R.id.list);

		// Kept hidden until onPostExecute decides from the response whether the list is empty.
		listEmpty.setVisibility(View.GONE);

		// Click event for single list row
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				HashMap<String, String> map = prestazioni_ssn
						.get(position);
			}
		});

		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);


	}

	public void onResume(){
		super.onResume();
		// Reloads on every resume, including a return through Back from the summary screen.
		// CallInviaDatiSSN clears the list first, so the rows are not doubled.
		loadPrestazioniSSN();
	}

	public void setAdapter( ListAdapter adapter){
		setListAdapter(adapter);

	}

	public void loadPrestazioniSSN(){

		// check connessione di rete
		if(!((MainActivity) getActivity()).bNetworkActive){

			// No request is made in this branch. The dialog reports back to this fragment through
			// the DialogNetworkDownDelegate callback.
			networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
			networkFailure.setDelegate(this);
			networkFailure.onLoad();

		} else {
			/* Preferenze */
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);

			// Chiama servizio di disponibilita
			String URLdetailParams = "&isjson=S&smurfid=" + preferenze_ente.getString("SMURFID", "");

			// The POST body is built as "&isjson=S&smurfid=" plus the saved SMURFID. For example,
			// SMURFID 42 gives "&isjson=S&smurfid=42".
			CallInviaDatiSSN richiediDispo= new CallInviaDatiSSN(getActivity(), URLdetailParams);
			richiediDispo.execute();
		}



	}

	// Funzione di prenotazione prima disponibilita
	public void prenotaPrimaDispoSSN(String URLdetailParams){

		// The replace below is added to the back stack, so Back pops the summary and onResume runs
		// loadPrestazioniSSN again.
		SherlockFragment riepilogoSSNFragment = RiepilogoPrenotazione.getInstance(URLdetailParams);

		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		ft.setCustomAnimations(R.anim.slide_left,R.anim.slide_right);
		ft.replace(R.id.content_frame, riepilogoSSNFragment, "RIEPDISPOSSN");
		ft.commit();
	}

	public class CallInviaDatiSSN extends AsyncTask<String, String, Void> {


		/**
		 * data stays null when the request or parsing fails before "data" is read. onPostExecute
		 * treats that null as "no result".
		 */
		public JSONObject result = null;
		public JSONObject table = null;
		public JSONArray data = null;
		private Activity frag_activity;
		private String query;
		/**
		 * Created in the constructor, shown in onPreExecute and dismissed in onPostExecute on both
		 * of its branches.
		 */
		private ProgressDialog dialog;
		/** The rows this request read, moved into prestazioni_ssn by onPostExecute. */
		private final ArrayList<HashMap<String, String>> nuovaLista = new ArrayList<HashMap<String, String>>();

		/**
		 * Runs on the calling thread. It rewrites the outer URL field from the "root" preference.
		 * The shared list is emptied by onPostExecute, so a reload does not append duplicates.
		 */
		public CallInviaDatiSSN(Activity act, String queryRequest){

			/* Preferenze */
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);

			// URL del servizio di disponibilita
			URL = preferenze_ente.getString("root", "") + "/dispope.pgm";
			frag_activity = act;
			query = queryRequest;

			dialog = new ProgressDialog(act);

		}

		@Override
		protected Void doInBackground(String... params) {
		    try {

				// Reads the outer URL field, not a copy, so it uses whatever the most recent task
				// constructor stored there.
				URL url = new URL(URL);
				HttpsURLConnection httpscon = (HttpsURLConnection)url.openConnection();
				httpscon.setRequestProperty("Content-Length", ""+ Integer.toString(query.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );
				httpscon.setRequestProperty("Accept", "application/json");
				httpscon.setRequestMethod("POST");

				Log.i("URL2", URL);

				// The connection is opened before the body is written. The query goes out as UTF-8
				// form data.
				httpscon.connect();
		        OutputStream os = httpscon.getOutputStream();
		        os.write(query.getBytes("UTF-8"));
		        os.flush();
		        os.close();

		        InputStream in = new BufferedInputStream(httpscon.getInputStream());

		        StringBuilder sb = new StringBuilder();
		        // Lines are joined with no separator. The JSON parser does not need the dropped
		        // line breaks.
		        BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
				String line = r.readLine();
		        while(line != null){
		            sb.append(line);
		        	line = r.readLine();
		        }
		        // A body that is not a JSON object throws here. The outer catch takes it, leaving
		        // data null and the list empty.
		        result = new JSONObject(sb.toString());
		        
		        in.close();

				try {
			        
			        // A missing "table" or "data" key throws a JSONException to the middle catch.
			        // data stays null unless getJSONArray succeeded.
			        table 	= result.getJSONObject("table");
			        data 	= table.getJSONArray("data");
			        
			        try{

				        	// A row missing any of the seven keys throws a JSONException and ends
				        	// the loop. Rows already added stay in nuovaLista, so a partial list
				        	// is still shown.
				        	for (int i = 0; i < data.length(); i++) {
				        		JSONObject row = data.getJSONObject(i);

				        		String ambulatorio = row.getString(TAG_AMBULATORIO);
				        		String presidio =row.getString(TAG_PRESIDIO);
				        		String ubicazione = row.getString(TAG_UBICAZIONE);
				        		String primadispo = row.getString(TAG_PRIMADISPO);
				        		String lnkprenotaPrestazione = row.getString(TAG_SELEZIONA);
				        		String lnkcambiaDataData = row.getString(TAG_CAMBIODATADATE);
				        		String lnkcambiaDataOre = row.getString(TAG_CAMBIODATAORE);


				        		// Creiamo una HashMap per PrestazioniSSN
				        		HashMap<String, String> mapDetails = new HashMap<String, String>();

								// Riduce a un solo spazio le interruzioni di riga del campo ambulatorio
								Pattern pattern = Pattern.compile("\\s+");
								Matcher matcher = pattern.matcher (ambulatorio);

								// Runs of whitespace, including line breaks, become one space. For
								// example, "Amb.\n  2" becomes "Amb. 2".
								String amb = matcher.replaceAll(" ");

				        		// Aggiungiamo  per il dettaglio

								mapDetails.put(TAG_AMBULATORIO, amb);
				        		mapDetails.put(TAG_PRESIDIO, presidio);
				        		mapDetails.put(TAG_UBICAZIONE, ubicazione);
				        		mapDetails.put(TAG_PRIMADISPO, primadispo);

				        		mapDetails.put(TAG_SELEZIONA, lnkprenotaPrestazione);

				        		mapDetails.put(TAG_CAMBIODATADATE, lnkcambiaDataData);
				        		mapDetails.put(TAG_CAMBIODATAORE, lnkcambiaDataOre);

								// Scompone la data di prima disponibilita in giorno, data e ora
								String[] dataPrimaDispo = primadispo.split(" ");
								// The value is split on single spaces. Token 0 is the weekday,
								// token 1 is day/month/year and token 4 is the time. Fewer than
								// five tokens throw ArrayIndexOutOfBoundsException, which the
								// outer catch takes, ending the loop.
								String[] giornomeseanno = dataPrimaDispo[1].split("/");



								mapDetails.put(TAG_GIORNOSETTIMANA, dataPrimaDispo[0]);
				        		mapDetails.put(TAG_DATAMESE, giornomeseanno[0]);

								// The month part goes through monthName and the year is appended.
								// For example, month "03" and year part Y give "MAR Y".
								mapDetails.put(TAG_MESEANNO, monthName[Integer.parseInt(giornomeseanno[1])-1] + " " + giornomeseanno[2]);

				        		mapDetails.put(TAG_ORE,"Ore " + dataPrimaDispo[4]);


				        		// Rows collect in the task's own list so that prestazioni_ssn
				        		// changes only on the UI thread, in onPostExecute.
				        		nuovaLista.add(mapDetails);

				        	}

			        } catch (JSONException e) {
			            // caso errore json
			            e.printStackTrace();
			        }

			    } catch (JSONException e) {
			        // caso errore json
			        e.printStackTrace();
			    }

		    } catch (Exception e){
		    	// Network, parsing and number-format failures all end here. Rows added before the
		    	// failure are kept.
		    	e.printStackTrace();
		    }

		    // Always null. The outcome is carried by data and nuovaLista.
		    return null;    

		    
		}
		
		/**
		 * Runs on the UI thread before the request. The dialog cannot be closed by tapping outside
		 * it, and its message is drawn 1.2 times larger, bold and green.
		 */
		protected void onPreExecute() {

		    super.onPreExecute();
			dialog.setCanceledOnTouchOutside(false);

			SpannableString ss2= new SpannableString("Ricerco le disponibilità");
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
			ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
			dialog.setMessage(ss2);

		    dialog.show();
		}
		
		protected void onPostExecute(Void result) {

			// The adapter takes MainActivity's static activityPrincipale and its fragment manager,
			// while the rows are inflated with the activity given to the constructor.
			Activity mainActivity = MainActivity.activityPrincipale;

			// Replaces the contents in place, keeping the same list object that adapters hold.
			prestazioni_ssn.clear();
			prestazioni_ssn.addAll(nuovaLista);

		    ListAdapter adapter = new SSNListAdapter(frag_activity, prestazioni_ssn,
		            R.layout.ricetta_rossa_rec_details_ssn, from,
		            to,mainActivity, ((MainActivity)mainActivity).getSupportFragmentManager(),instance);

		    setAdapter(adapter);
		    
		    // The empty label depends on data, not on the list. A failure before "data" or an
		    // empty array shows the label, while a partly parsed non-empty array hides it.
		    if(data == null){
		    	if (dialog.isShowing()) {
			        dialog.dismiss();
			        
			     }
		    	listEmpty.setVisibility(View.VISIBLE);
		    } else {
		    
			    if(data.length() == 0){
			    	listEmpty.setVisibility(View.VISIBLE);
			    } else {
			    	listEmpty.setVisibility(View.GONE);
			    }
			    //Dismiss the progressdialog
			    
			     if (dialog.isShowing()) {
			        dialog.dismiss();
			        
			     }
			}
		 }
	}

	// Mappatura
    String[] from = { TAG_AMBULATORIO, TAG_PRESIDIO, TAG_GIORNOSETTIMANA, TAG_DATAMESE, TAG_MESEANNO, TAG_ORE};

    // ids of xml
    int[] to = { R.id.val1, R.id.val2, R.id.txtGiorno, R.id.txtgiornoNum, R.id.txtMeseAnno, R.id.txtOre};

    // Prestazioni per SSN
    public ArrayList<HashMap<String, String>> prestazioni_ssn = new ArrayList<HashMap<String, String>>();

	/**
	 * The first seven keys name JSON fields and also serve as map keys. The last four are only map
	 * keys, derived from the first-availability string.
	 */
	private static final String TAG_AMBULATORIO 			= "Ambulatorio";
	private static final String TAG_PRESIDIO				= "Presidio";
	private static final String TAG_UBICAZIONE				= "Ubicazione";
	private static final String TAG_PRIMADISPO 				= "Prima disponibilita'";
	private static final String TAG_SELEZIONA 				= "Seleziona";
	private static final String TAG_CAMBIODATADATE 			= "CambioDataDate";
	private static final String TAG_CAMBIODATAORE 			= "CambioDataOre";
	private static final String TAG_GIORNOSETTIMANA 		= "giornoSettimana";
	private static final String TAG_DATAMESE 				= "dataMese";
	private static final String TAG_MESEANNO 				= "meseAnno";
	private static final String TAG_ORE						= "ore";

	// callback da DialogNetworkDown
	public void onCloseDialogRetry() {
		// Only detaches this fragment from the dialog. Loading starts again from the next
		// onResume.
		networkFailure.setDelegate(null);
	}

	// Classe per la prenotazione della prima disponibitlita SSN
	public class CallPrenotaPrimaDispSSN extends AsyncTask<String, String, Void> {


		/**
		 * These fields and nuovaLista belong to this task alone. data stays null when the request
		 * fails before "data" is read.
		 */
		public JSONObject result = null;
		public JSONObject table = null;
		public JSONArray data = null;
		private Activity frag_activity;
		private String query;
		/** The rows this request read, added to prestazioni_ssn by onPostExecute. */
		private final ArrayList<HashMap<String, String>> nuovaLista = new ArrayList<HashMap<String, String>>();

		/**
		 * Sends the same POST as CallInviaDatiSSN, with no progress dialog. Its rows keep the raw
		 * values and lack the weekday, date, month and time keys that the from array expects.
		 */
		public CallPrenotaPrimaDispSSN(Activity act, String queryRequest){

			/* Preferenze */
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);

			// URL del servizio di disponibilita
			URL = preferenze_ente.getString("root", "") + "/dispope.pgm";
			frag_activity = act;
			query = queryRequest;

		}

		@Override
		protected Void doInBackground(String... params) {
		    try {

				// Uses the same shared URL field as CallInviaDatiSSN, set a moment earlier by this
				// constructor.
				URL url = new URL(URL);
				HttpsURLConnection httpscon = (HttpsURLConnection)url.openConnection();
				httpscon.setRequestProperty("Content-Length", ""+ Integer.toString(query.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );
				httpscon.setRequestProperty("Accept", "application/json");
				httpscon.setRequestMethod("POST");

				Log.i("URL2", URL);

				httpscon.connect();
		        OutputStream os = httpscon.getOutputStream();
		        os.write(query.getBytes("UTF-8"));
		        os.flush();
		        os.close();

		        InputStream in = new BufferedInputStream(httpscon.getInputStream());

		        StringBuilder sb = new StringBuilder();
		        BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
				String line = r.readLine();
		        while(line != null){
		            sb.append(line);
		        	line = r.readLine();
		        }
		        result = new JSONObject(sb.toString());
		        
		        in.close();

				try {
			        
			        table 	= result.getJSONObject("table");
			        data 	= table.getJSONArray("data");
			        
			        try{

				        	// A row missing a key ends the loop through the inner catch. Earlier
				        	// rows remain in nuovaLista.
				        	for (int i = 0; i < data.length(); i++) {
				        		JSONObject row = data.getJSONObject(i);

				        		String ambulatorio = row.getString(TAG_AMBULATORIO);
				        		String presidio =row.getString(TAG_PRESIDIO);
				        		String ubicazione = row.getString(TAG_UBICAZIONE);
				        		String primadispo = row.getString(TAG_PRIMADISPO);
				        		String lnkprenotaPrestazione = row.getString(TAG_SELEZIONA);
				        		String lnkcambiaDataData = row.getString(TAG_CAMBIODATADATE);
				        		String lnkcambiaDataOre = row.getString(TAG_CAMBIODATAORE);


				        		// Creiamo una HashMap per PrestazioniSSN
				        		HashMap<String, String> mapDetails = new HashMap<String, String>();

				        		// Aggiungiamo  per il dettaglio

				        		mapDetails.put(TAG_AMBULATORIO, ambulatorio);
				        		mapDetails.put(TAG_PRESIDIO, presidio);
				        		mapDetails.put(TAG_UBICAZIONE, ubicazione);
				        		mapDetails.put(TAG_PRIMADISPO, primadispo);

				        		mapDetails.put(TAG_SELEZIONA, lnkprenotaPrestazione);

				        		mapDetails.put(TAG_CAMBIODATADATE, lnkcambiaDataData);
				        		mapDetails.put(TAG_CAMBIODATAORE, lnkcambiaDataOre);

				        		nuovaLista.add(mapDetails);

				        	}

			        } catch (JSONException e) {
			            // caso errore json
			            e.printStackTrace();
			        }

			    } catch (JSONException e) {
			        // caso errore json
			        e.printStackTrace();
			    }

		    } catch (Exception e){
		    	e.printStackTrace();
		    }

		    // Always null. The outcome is carried by data and nuovaLista.
		    return null;


		}

		protected void onPreExecute() {

		    super.onPreExecute();

		}

		protected void onPostExecute(Void result) {

			// Uses the fragment's current activity, which must be a MainActivity for the cast in
			// the adapter call.
			Activity activity = ListaSSN_Activity.this.getActivity();
			// Appends to the rows already listed instead of replacing them. With no new rows the
			// list is unchanged, but the adapter is still rebuilt.
			prestazioni_ssn.addAll(nuovaLista);
		    ListAdapter adapter = new SSNListAdapter(frag_activity, prestazioni_ssn,
		            R.layout.ricetta_rossa_rec_details_ssn, from, to, activity,((MainActivity)activity).getSupportFragmentManager(),instance);

		    setAdapter(adapter);

		 }
	}


}
