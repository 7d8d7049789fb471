/*
 * Shows a list of availability rows fetched from the backend each time the fragment resumes.
 * onResume calls loadPrestazioniSSNBianca, which either opens a network-down dialog or runs
 * CallInviaDatiSSNBianca. That task posts a form body over HTTPS and parses the JSON rows in the
 * background, then on the UI thread swaps them into prestazioni_ssn_bianca and binds a new
 * SSNListAdapter. The public URL field is shared state: each task's constructor overwrites it, and
 * doInBackground reads it. A second task, CallPrenotaPrimaDispSSN, queries another endpoint and
 * adds rows to the same list, while prenotaPrimaDispoSSN swaps in a summary fragment.
 */
package com.symenex.icup.android.activity.ricetta_bianca;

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
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.adapters.SSNListAdapter;
import com.symenex.icup.android.activity.ricetta_rossa.RiepilogoPrenotazione;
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

/**
 * Acts as its own network-down delegate, so the dialog's retry callback reaches
 * onCloseDialogRetry.
 */
public class ListaSSNBianca_Activity extends SherlockListFragment implements DialogNetworkDown.DialogNetworkDownDelegate {

	// Loader dei dettagli della prenotazione SSN
	private static ListaSSNBianca_Activity instance = null;
	
	
	/**
	 * Hidden in onCreateView and made visible by onPostExecute only when the server returns an
	 * empty data array.
	 */
	TextView listEmpty;
	/**
	 * A click pops the back stack, undoing the transaction that added this fragment.
	 */
	Button btnBack;
	
	public ListaSSNBianca_Activity() {
		
	}
	
	/**
	 * Lazily creates one shared fragment. The static instance is set only here, not by the
	 * constructor, and it is the value later handed to each SSNListAdapter.
	 */
	public static ListaSSNBianca_Activity getInstance() {

		if (instance == null)
			instance = new ListaSSNBianca_Activity();

		return instance;

	}
	
	private ListView lv;
	/**
	 * Kept so onCloseDialogRetry can detach itself; it is assigned only when loading starts
	 * without network.
	 */
	private DialogNetworkDown networkFailure;

	/**
	 * Endpoint of the next request. Each task's constructor overwrites it from the LOGINDATA root,
	 * and doInBackground reads it when the task runs.
	 */
	public String URL = "";
	/**
	 * Indexed by month number minus one, so a month field of "03" parses to 3 and selects index 2,
	 * "MAR".
	 */
	String monthName[] = {
	        "GEN", "FEB", "MAR", "APR", "MAG", "GIU",
	        "LUG", "AGO", "SET", "OTT", "NOV", "DIC"
	    };

	/**
	 * Index-aligned with to, six entries each. Both go to SSNListAdapter, and these keys match the
	 * ones CallInviaDatiSSNBianca writes into each row.
	 */
	String[] from = { "ambulatorio", "presidio", "giornoSettimana", "dataMese", "meseAnno", "ore" };
	int[] to = { R.id.val1, R.id.val2, R.id.txtGiorno, R.id.txtgiornoNum, R.id.txtMeseAnno, R.id.txtOre };

	/**
	 * Backs the adapter; only the tasks' onPostExecute methods change it, and they run on the UI
	 * thread.
	 */
	public ArrayList<HashMap<String, String>> prestazioni_ssn_bianca = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ricetta_bianca_details_ssn_dispo, container, false);

		listEmpty = (TextView) v.findViewById(R.id.empty_list_view);
		btnBack = (Button) v.findViewById(R.id.btnPrenotaSSN3);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
			
			    fm.popBackStack();
			}
		});
		
		// android.R.id.list is the id a list fragment expects for its ListView.
		lv = (ListView) v.findViewById(android.R.id.list);
		
		listEmpty.setVisibility(View.GONE);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes prestazioni_ssn_bianca directly, which matches the
				// displayed rows because the adapter is built on this same list.
				HashMap<String, String> map = prestazioni_ssn_bianca.get(position);
			}

		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from the summary fragment or from the background
		// fetches the list again, and onPostExecute replaces the old rows.
		loadPrestazioniSSNBianca();
	}

	public void setAdapter(ListAdapter adapter) {
		setListAdapter(adapter);
	}

	/***
	 * Chiamata del backend che ritorna il JSON dei dettagli della prenotazione richieste
	 */
	
	public void loadPrestazioniSSNBianca() {
		// Viene eseguita la chiamata al server con l'aiuto della Async Task
		// sottostante

		if (!((MainActivity) getActivity()).bNetworkActive) {
			// Without network no request is made; the dialog is shown instead, and the list keeps
			// whatever rows it already holds.
			networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);

			networkFailure.setDelegate(this);
			networkFailure.onLoad();
		}

		else {

			// The link is passed whole; the task's constructor drops its first 12 characters to
			// form the POST body.
			String URLdetailParams = ((MainActivity) getActivity()).getLinkRicettaBianca();

			CallInviaDatiSSNBianca richiediDispoBianca = new CallInviaDatiSSNBianca(getActivity(), URLdetailParams);
			// execute gets no parameters, because the task takes its query from the constructor
			// and its endpoint from the URL field.
			richiediDispoBianca.execute();
		}
	}

	public void prenotaPrimaDispoSSN(String URLdetailParams) {
		// Mostra il riepilogo della prenotazione

        SherlockFragment riepilogoSSNFragment = RiepilogoPrenotazione.getInstance(URLdetailParams);
        
    	// The summary replaces this fragment in content_frame under the tag RIEPDISPOSSN.
    	// addToBackStack lets back navigation bring this list back, which triggers onResume and a
    	// reload.
    	FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		
    	ft.addToBackStack(null);
		
		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		
        ft.replace(R.id.content_frame, riepilogoSSNFragment, "RIEPDISPOSSN");
        ft.commit();
	}

	/***
	 * Funzione del Fragment che riceve il segnale di Try Again nel popup di
	 * assenza di rete
	 */

	@Override
	public void onCloseDialogRetry() {

		// Only detaches the delegate and starts no new load, so the list reloads only when
		// onResume runs again.
		networkFailure.setDelegate(null);

	}

	/***
	 * Sotto-classe Async-Thread che prende i dati dal server e li inserisce
	 * nella lista
	 */

	public class CallInviaDatiSSNBianca extends AsyncTask<String, String, Void> {

		/**
		 * result, table and data stay null if the request or parsing fails before each is
		 * assigned, and onPostExecute treats a null data as a communication error.
		 */
		public JSONObject result = null;
		public JSONObject table = null;
		public JSONArray data = null;
		private String query;
		/**
		 * Built in the constructor with the given activity, shown in onPreExecute and dismissed in
		 * onPostExecute.
		 */
		private ProgressDialog dialog;
		private Activity frag_activity;
		// Filled in the background; onPostExecute moves its rows into prestazioni_ssn_bianca.
		private ArrayList<HashMap<String, String>> nuovaLista = new ArrayList<HashMap<String, String>>();

		public CallInviaDatiSSNBianca(Activity act, String queryRequest) {

			// Uses the fragment's host activity, not act, so the task must be built while the
			// fragment is attached. With no stored root the URL is a bare path, which new URL
			// rejects in doInBackground, leaving data null and showing the error toast.
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			URL = preferenze_ente.getString("root", "") + "/SSNDEMA.pgm";
			this.frag_activity = act;
			// Skips the first 12 characters of the link. A shorter link throws here, in the
			// constructor, on the calling thread.
			query = queryRequest.substring(12);
			dialog = new ProgressDialog(act);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(String... params) {
			try {
				HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL).openConnection();
				httpscon.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json");
				httpscon.setRequestMethod("POST");
				Log.i("URL2", URL);
				Log.i("query2", query);
				// Headers and method must be set before connect; the body is written only
				// afterwards.
				httpscon.connect();

				OutputStream os = httpscon.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.flush();
				os.close();

				InputStream in = new BufferedInputStream(httpscon.getInputStream());

				StringBuilder sb = new StringBuilder();
				String line;

				// readLine strips line terminators, so the body is joined with no separators
				// before it is parsed.
				BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));

				while ((line = r.readLine()) != null) {
					sb.append(line);
				}

				result = new JSONObject(sb.toString());

				in.close();

				// A missing table or data key leaves data null. A failure inside the loop leaves
				// data set and keeps the rows parsed before it.
				try {
					table = result.getJSONObject("table");
					data = table.getJSONArray("data");

					try {
						for (int i = 0; i < data.length(); i++) {
							JSONObject c = data.getJSONObject(i);

							String ambulatorio = c.getString("ambulatorio");
							String presidio = c.getString("presidio");
							String ubicazione = c.getString("ubicazione");
							String primadispo = c.getString("prima");
							String lnkprenotaPrestazione = c.getString("lnkSel");
							String lnkcambiaDataData = c.getString("lnkdate");
							String lnkcambiaDataOre = c.getString("lnkdataora");

							HashMap<String, String> mapDetails = new HashMap<String, String>();
							
							// Collapses each run of whitespace to a single space, so "A  B\tC"
							// becomes "A B C".
							Pattern pt = Pattern.compile("\\s+");
							
							Matcher mtr = pt.matcher(ambulatorio);
							
							String amb = mtr.replaceAll(" ");

							mapDetails.put("ambulatorio", amb);
							mapDetails.put("presidio", presidio);
							mapDetails.put("ubicazione", ubicazione);
							mapDetails.put("prima", primadispo);
							mapDetails.put("lnkSel", lnkprenotaPrestazione);
							mapDetails.put("lnkdate", lnkcambiaDataData);
							mapDetails.put("lnkdataora", lnkcambiaDataOre);
							
							// Expects at least five space-separated tokens: a weekday, a
							// day/month/year date, and the hour as the fifth. For tokens "D",
							// "12/03/yyyy", x, y, "10:30" the row gets giornoSettimana "D",
							// dataMese "12", meseAnno "MAR yyyy" and ore "Ore 10:30".
							String[] dataPrimaDispo = primadispo.split(" ");
							String[] giornomeseanno = dataPrimaDispo[1].split("/");
	
							mapDetails.put("giornoSettimana", dataPrimaDispo[0]);
							mapDetails.put("dataMese", giornomeseanno[0]);
							// Fewer tokens or a non-numeric month throw exceptions that the inner
							// JSONException catch does not take. The outer catch then ends the
							// loop, keeping the earlier rows, and data stays non-null.
							mapDetails.put("meseAnno", monthName[Integer.parseInt(giornomeseanno[1]) - 1] + " " + giornomeseanno[2]);
							mapDetails.put("ore","Ore " + dataPrimaDispo[4]);
							
							nuovaLista.add(mapDetails);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				// Any other failure, including network and I/O errors, is only logged, and
				// onPostExecute still runs.
				e.printStackTrace();
			}

			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// A touch outside the dialog does not close it; onPostExecute dismisses it.
			dialog.setCanceledOnTouchOutside(false);
			
			// Imposto un Dialog col messaggio di attesa
			
			SpannableString ss2 =  new SpannableString("Ricerco le disponibilit\u00e0");
			// Each span covers the whole message, giving it 1.2x size, bold style and the
			// sysCupGreen color.
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
			ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
			
			
			
			dialog.setMessage(ss2);
			
			dialog.show();
		}

		/**
		 * Dopo che il background task ha completato il processo, mostra la
		 * lista
		 */
		@Override
		protected void onPostExecute(Void result) {
			// The list is emptied and refilled here, on the UI thread, so each reload starts from no
			// rows.
			prestazioni_ssn_bianca.clear();
			prestazioni_ssn_bianca.addAll(nuovaLista);
			// Takes the static MainActivity.activityPrincipale, which must be a MainActivity
			// because it is cast for its fragment manager.
			Activity mainActivity = MainActivity.activityPrincipale;
			ListAdapter adapter = new SSNListAdapter(frag_activity, prestazioni_ssn_bianca,
					R.layout.ricetta_rossa_rec_details_ssn, from, to, mainActivity, ((MainActivity) mainActivity)
							.getSupportFragmentManager(), instance);
			setAdapter(adapter);

			// If data is null, the request or parsing failed. The error is shown instead of the empty
			// message, and the dialog is dismissed in both branches.
			if (data == null) {

				if (dialog.isShowing())
					dialog.dismiss();

				Toast.makeText(frag_activity, "Errore di comunicazione con il server, riprovare", Toast.LENGTH_LONG).show();
			}

			else {

				// An empty array shows the empty message; the adapter has still been set, with no
				// rows.
				if (data.length() == 0)
					listEmpty.setVisibility(View.VISIBLE);
				else
					listEmpty.setVisibility(View.GONE);

				if (dialog.isShowing())
					dialog.dismiss();
			}

		}
	}

	/***
	 * Sotto-classe Async-Thread che prende i dati dal server Prima Disponibilit\u00e0
	 */

	public class CallPrenotaPrimaDispSSN extends AsyncTask<String, String, Void> {

		/**
		 * Like CallInviaDatiSSNBianca, but posts the query unchanged to another endpoint, reads
		 * capitalised keys, shows no progress dialog and shows no error message.
		 */
		public JSONObject result = null;
		public JSONObject table = null;
		public JSONArray data = null;
		private String query;
		private Activity frag_activity;
		// Filled in the background; onPostExecute appends its rows to prestazioni_ssn_bianca.
		private ArrayList<HashMap<String, String>> nuovaLista = new ArrayList<HashMap<String, String>>();

		public CallPrenotaPrimaDispSSN(Activity act, String queryRequest) {

			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			// Overwrites the shared URL field with this endpoint; the query is kept whole, unlike
			// in the other task.
			URL = preferenze_ente.getString("root", "") + "/dispope.pgm";
			this.frag_activity = act;
			this.query = queryRequest;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(String... params) {
			try {
				HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL).openConnection();
				httpscon.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json");
				httpscon.setRequestMethod("POST");
				Log.i("URL2", URL);
				Log.i("query2", query);
				httpscon.connect();

				OutputStream os = httpscon.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.flush();
				os.close();

				InputStream in = new BufferedInputStream(httpscon.getInputStream());

				StringBuilder sb = new StringBuilder();
				String line;

				BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));

				while ((line = r.readLine()) != null) {
					sb.append(line);
				}

				result = new JSONObject(sb.toString());

				in.close();

				try {
					table = result.getJSONObject("table");
					data = table.getJSONArray("data");

					// This task never clears prestazioni_ssn_bianca, so onPostExecute appends its rows
					// to whatever the list already holds. Its keys also differ from those in from.
					try {
						for (int i = 0; i < data.length(); i++) {
							JSONObject c = data.getJSONObject(i);

							// No whitespace collapsing or date splitting here: values are stored
							// under the server's own keys.
							String ambulatorio = c.getString("Ambulatorio");
							String presidio = c.getString("Presidio");
							String ubicazione = c.getString("Ubicazione");
							String primadispo = c.getString("Prima disponibilita'");
							String lnkprenotaPrestazione = c.getString("Seleziona");
							String lnkcambiaDataData = c.getString("CambioDataDate");
							String lnkcambiaDataOre = c.getString("CambioDataOre");

							HashMap<String, String> mapDetails = new HashMap<String, String>();

							mapDetails.put("Ambulatorio", ambulatorio);
							mapDetails.put("Presidio", presidio);
							mapDetails.put("Ubicazione", ubicazione);
							mapDetails.put("Prima disponibilita'", primadispo);
							mapDetails.put("Seleziona", lnkprenotaPrestazione);
							mapDetails.put("CambioDataDate", lnkcambiaDataData);
							mapDetails.put("CambioDataOre", lnkcambiaDataOre);

							nuovaLista.add(mapDetails);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Dopo che il background task ha completato il processo, mostra la
		 * lista
		 */
		@Override
		protected void onPostExecute(Void result) {
			prestazioni_ssn_bianca.addAll(nuovaLista);
			Activity mainActivity = getActivity();
			// Rebuilds the adapter on each run, passing the fragment's host activity instead of
			// activityPrincipale.
			ListAdapter adapter = new SSNListAdapter(frag_activity, prestazioni_ssn_bianca,
					R.layout.ricetta_rossa_rec_details_ssn, from, to, mainActivity, ((MainActivity) mainActivity)
							.getSupportFragmentManager(), instance);
			setAdapter(adapter);

		}

	}

}
