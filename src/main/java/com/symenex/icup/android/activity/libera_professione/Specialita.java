/*
 * Shows the list of medical specialities read from the server and, on a tap, opens the doctors
 * screen for the chosen one. onActivityCreated calls loadSpecialita. If MainActivity reports no
 * network, it opens DialogNetworkDown, and the retry callback runs the load again. Otherwise
 * CallListaSpecialita sends a POST in the background. onPostExecute then refills listaSpecialita
 * and calls setAdapter, which installs the click listener. A tap stores the row's "desc" in
 * MainActivity and swaps in the fragment from Medico.getInstance, built from the row's "link".
 */
package com.symenex.icup.android.activity.libera_professione;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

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

public class Specialita extends SherlockListFragment implements
		DialogNetworkDown.DialogNetworkDownDelegate {

	/**
	 * Shared by every caller of getInstance, so listaSpecialita and URL carry over between uses of
	 * that object.
	 */
	private static Specialita instance = null;

	public String URL = "";

	private ListView lv;

	private DialogNetworkDown networkFailure;

	/**
	 * Creates the fragment on the first call and returns that same object on every later call.
	 */
	public static Specialita getInstance() {
		if (instance == null) {
			instance = new Specialita();
		}
		return instance;
	}

	public Specialita(){
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.libera_professione_branca,
				container, false);

		((SherlockFragmentActivity) getActivity()).getSupportActionBar()
				.setTitle(
						Html.fromHtml("<b><font padding-left:5px; color='#FFFFFF'>Prenota visita privata</font></b>"));
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here and not in onCreate because the task needs the host activity, and setAdapter
		// later needs the list view that onCreateView has inflated.
		loadSpecialita();
	}

	@Override
	public void onResume() {
		super.onResume();

	}


	// lista specialità
	public ArrayList<HashMap<String, String>> listaSpecialita = new ArrayList<HashMap<String, String>>();
	// parametri mapping ListView
	String[] from = { "desc" };
	/**
	 * Binds each row's "desc" value to the view descBranca; from and to pair up by index.
	 */
	int[] to = { R.id.descBranca };

	public void setAdapter(ListAdapter adapter) {
		setListAdapter(adapter);

		// selected item
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Activity mainActivity = getActivity();


				// The position is used directly as an index into listaSpecialita, because the
				// shown adapter is built on that same list.
				HashMap<String,String> row = listaSpecialita.get(position);

				String lnk 		 = row.get("link");
				((MainActivity) mainActivity).setSpecialitaScelta(row.get("desc"));

				showMediciSSN(lnk);

			}

		});
	}

	public void loadSpecialita() {
		// With no active network, no request is made until the dialog's retry calls back into
		// onCloseDialogRetry.
		if (((MainActivity) getActivity()).bNetworkActive == false) {
			networkFailure = new DialogNetworkDown(getActivity(),
					R.layout.network_down);
			networkFailure.setDelegate(this);
			networkFailure.onLoad();
		} else {
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"LOGINDATA", Context.MODE_PRIVATE);
			// A missing SMURFID gives an empty value, so the body becomes "smurfid=&isJson=S".
			String smurf = prefs.getString("SMURFID", "");

			// The stored id is joined into the form body as is, with no URL encoding.
			String URLdetailParams = "smurfid=" + smurf + "&isJson=S";
			CallListaSpecialita getSpecialita = new CallListaSpecialita(
					getSherlockActivity(), URLdetailParams);
			getSpecialita.execute();
		}
	}

	public void showMediciSSN(String linkBranca) {
		SherlockListFragment mediciLPFragment = Medico.getInstance(linkBranca);
		// trasnazione con animazione, replace, aggiunta alla BackStack
		FragmentManager manager = getSherlockActivity()
				.getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		// Adding to the back stack lets Back bring this list back after the replace.
		ft.addToBackStack(null);
		// The animations are set before replace so that they apply to it.
		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		ft.replace(R.id.content_frame, mediciLPFragment, "MEDICI");
		ft.commit();
	}

	/**
	 * Callback for retry network call in case of no network connection
	 */
	public void onCloseDialogRetry() {
		// The delegate is cleared first; if the network is still down, loadSpecialita builds a new
		// dialog with its own delegate.
		networkFailure.setDelegate(null);
		loadSpecialita();
	}

	/*
	 * CLASSE AsyncTask elenco specialita'
	 */
	public class CallListaSpecialita extends AsyncTask<String, String, Void> {

		/**
		 * result keeps the whole parsed response, and data keeps its "specia" array.
		 */
		public JSONObject result = null;
		public JSONArray data = null;
		private Activity frag_activity;
		private String query;
		private ProgressDialog dialog;
		// The rows read in the background, shown by onPostExecute.
		private ArrayList<HashMap<String, String>> nuovaListaSpecialita = new ArrayList<HashMap<String, String>>();
		private String errore;

		public CallListaSpecialita(Activity act, String queryRequest) {
			SharedPreferences preferenze_ente = getActivity()
					.getSharedPreferences("LOGINDATA",
							Context.MODE_PRIVATE);
			URL = preferenze_ente.getString("root", "") + "/lib.pgm";
			frag_activity = act;
			query = queryRequest;
			dialog = new ProgressDialog(act);
		}// end of method

		@Override
		protected Void doInBackground(String... params) {

			// A failed request sets errore, which onPostExecute shows instead of the list. A
			// malformed item stops the parsing, and the rows read before it are shown.
			try {

				// The cast requires an https address; an http root makes the cast throw, and the
				// outer catch sets errore.
				URL url = new URL(URL);
				HttpsURLConnection httpscon = (HttpsURLConnection) url
						.openConnection();
				// passare lunghezza query
				httpscon.setRequestProperty("Content-Length",
						"" + Integer.toString(query.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				// Send request
				httpscon.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json");

				httpscon.setRequestMethod("POST");
				Log.i("URL2", URL);
				// Connect URL
				httpscon.connect();
				// Output Stream - invia il contenuto della richiesta alla
				// connessione

				OutputStream os = httpscon.getOutputStream();
				// The body is written only after connect(), and the stream is closed before the
				// response is read.
				os.write(query.getBytes("UTF-8"));
				os.flush();
				os.close();

				InputStream in = new BufferedInputStream(
						httpscon.getInputStream());

				StringBuilder sb = new StringBuilder();
				// legge la risposta alla request
				// copia di buffer con InputStream
				BufferedReader r = new BufferedReader(new InputStreamReader(
						new DoneHandlerInputStream(in)));

				// Lines are joined without separators, which does not change the meaning of the
				// JSON text.
				String line = r.readLine();
				while (line != null) {
					sb.append(line);
					line = r.readLine();
				}

				// parsing risposta
				result = new JSONObject(sb.toString());

				// chiude stream
				in.close();

				// recupera l'array con lista specialita'
				try {
					// A reply that is not a JSON object fails above and reaches the outer catch,
					// which sets errore. A reply with no "specia" key ends up here instead: errore
					// stays null and an empty list is shown.
					data = result.getJSONArray("specia");

					try {
						HashMap<String, String> mapDetails = null;
						// scorre l'array delle specialita'
						for (int i = 0; i < data.length(); i++) {
							// getJSONObject or getString throws JSONException on a missing key,
							// which ends the loop in the catch below.
							JSONObject c = data.getJSONObject(i);
							String codiceSpecialita = c.getString("codice");
							String descSpecialita = c.getString("desc");
							String linkSpecialita = c.getString("link");

							// Makes the first letter upper case and the rest lower case; for
							// example, "CARDIOLOGIA" becomes "Cardiologia". An empty "desc" makes
							// substring throw an exception that is not a JSONException, so the
							// outer catch sets errore.
							descSpecialita = descSpecialita.substring(0, 1)
									.toUpperCase()
									+ descSpecialita.toLowerCase()
									.substring(1);
							// hashmap per rappresentare la specialita'
							mapDetails = new HashMap<String, String>();
							// set map values
							mapDetails.put("codice", codiceSpecialita);
							mapDetails.put("desc", descSpecialita);
							mapDetails.put("link", linkSpecialita);
							// aggiunge la specialita' alla lista
							nuovaListaSpecialita.add(mapDetails);

						}
					} catch (final JSONException e) {
						e.printStackTrace();

					}
				} catch (JSONException e) {

					e.printStackTrace();
				}

			} catch (Exception e) {

				e.printStackTrace();
				errore = "Errore di comunicazione con il server, riprovare";
			}

			// The task returns nothing; the rows and errore reach onPostExecute through fields.
			return null;
		}// end of method

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground and shows a green, bold, 1.2× "Attendere
			// prego" message.
			SpannableString ss2 = new SpannableString("Attendere prego");
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
			ss2.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.sysCupGreen)), 0, ss2.length(), 0);
			dialog.setMessage(ss2);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {

			// The dialog is dismissed before the view check, so it closes even when the user has
			// left.
			if (dialog.isShowing())
				dialog.dismiss();
			// The user may have left this screen while the list was loading: its list view is gone.
			if (getView() == null)
				return;
			if (errore != null) {
				Toast.makeText(frag_activity, errore, Toast.LENGTH_LONG).show();
				return;
			}

			// Runs on the UI thread after the list is read: the new rows replace the shown ones.
			// The "desc" value of each row is bound to descBranca.
			listaSpecialita.clear();
			listaSpecialita.addAll(nuovaListaSpecialita);
			ListAdapter adapter = new SimpleAdapter(frag_activity,
					listaSpecialita,

					R.layout.libera_professione_branca_details, from, to);

			// setAdapter registers a new click listener on every load, replacing the previous one.
			setAdapter(adapter);

		}
	}

}
