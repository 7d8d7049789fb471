/*
 * Lists the health organisations (enti) returned by a fixed endpoint and hands the chosen one to
 * MainActivity. onCreateView builds a single SimpleAdapter over listaEnti and makes the empty
 * placeholder start a new request when clicked. onActivityCreated reads the list view and starts
 * CallEnti. That task posts "task=getazie", turns each array item into a map of codcup, desc, root
 * and web, plus a logo resource id for four known codes. onPostExecute then refills listaEnti and
 * calls setAdapter, which needs lv and listEmpty already set. A tap calls pushNotificationLogout
 * and then passes the row's map to salvapreferenzeEnte.
 */
package com.symenex.icup.android.activity.lista_enti;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntiActivity extends SherlockListFragment {

	ListView lv;

	// variabile class
	// instance
	private static EntiActivity instance = null;

	/**
	 * Creates the fragment on the first call and returns that same object on every later call, so
	 * listaEnti persists with it.
	 */
	public static EntiActivity getInstance() {

		if (instance == null) {
			instance = new EntiActivity();

		}
		return instance;
	}

	/**
	 * instance pattern
	 */
	public EntiActivity() {
	}

	// elenco aziende
	public final ArrayList<HashMap<String, String>> listaEnti = new ArrayList<HashMap<String, String>>();
	// parametri mapping ListView
	String[] from = { "codcup","desc", "pathimg", "web" };
	int[] to = { R.id.codcup,R.id.desc, R.id.pathimg, R.id.web };
	FrameLayout listEmpty;
	ImageView imgLogo;

	ListAdapter adapter;
	ImageView btnRefresh;

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflator.inflate(R.layout.lista_enti_activity_enti, container,
				false);


		listEmpty = (FrameLayout) v.findViewById(R.id.empty_list_view);

		// The adapter wraps listaEnti itself, so refilling that list and attaching the adapter
		// again shows the new rows. "root" is kept in each map but not displayed.
		adapter = new SimpleAdapter(getSherlockActivity(), listaEnti,
				R.layout.lista_enti_element, new String[] { "codcup", "desc",
						"pathimg", "web" }, new int[] {
						R.id.codcup, R.id.desc,
						R.id.pathimg, R.id.web });


		// Each click on the empty placeholder starts a new task, which shows its own progress
		// dialog.
		listEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				CallEnti getEnti = new CallEnti(getSherlockActivity(), "");
				getEnti.execute();

			}
		});

		return v;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// lv is read here, after onCreateView, because getListView needs the inflated view;
		// setAdapter depends on it.
		lv = getListView();

		CallEnti getEnti = new CallEnti(getSherlockActivity(), "");

		getEnti.execute();

	}

	@Override
	public void onResume() {
		super.onResume();

		getSherlockActivity()
				.getSupportActionBar()
				.setTitle(
						Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Benvenuto</font></b>"));

	}


	public void setAdapter(ListAdapter adapter) {
		setListAdapter(adapter);

		// While listaEnti is empty, the ListView shows listEmpty in place of rows.
		lv.setEmptyView(listEmpty);

		// selected item
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// disattiva la notifica push dell'ente precedente
                ((MainActivity) getActivity()).pushNotificationLogout();

				// recupero ente scelto
				HashMap<String, String> ente = listaEnti.get(position);

				// inserimento dei dati relativi l'ente nelle shared preferenze
                ((MainActivity) getActivity()).salvapreferenzeEnte(ente);

			}
		});

	}
	

	public class CallEnti extends AsyncTask<String, String, Void> {

		/**
		 * Read once from the "icup.enti.url" system property, falling back to the built-in address
		 * when the property is not set.
		 */
		public static final String URL = System.getProperty("icup.enti.url", "https://portal.example/cupweb/servApp.pgm");
		public String urlParameters = "task=getazie";
		public JSONArray result = null;
		private Activity frag_activity;
		private String query;
		private ProgressDialog dialog;
		private final ArrayList<HashMap<String, String>> nuovaLista = new ArrayList<HashMap<String, String>>();

		public CallEnti(Activity act, String queryRequest) {
			frag_activity = act;
			query = queryRequest;
			dialog = new ProgressDialog(act);
		}// end of method

		@Override
		protected Void doInBackground(String... params) {

			try {

				URL url = new URL(URL);

				HttpsURLConnection httpscon = (HttpsURLConnection) url
						.openConnection();
				// passare lunghezza query
				httpscon.setRequestProperty("Content-Length",
						"" + Integer.toString(urlParameters.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				// Send request
				httpscon.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json");

				httpscon.setRequestMethod("POST");
				// Connecting is limited to 5000 ms; a timeout ends in the SocketTimeoutException
				// catch below.
				httpscon.setConnectTimeout(5000);
				// Connect URL
				httpscon.connect();
				// Output Stream - invia il contenuto della richiesta alla
				// connessione

				OutputStream os = httpscon.getOutputStream();
				os.write(urlParameters.getBytes("UTF-8"));
				os.flush();
				os.close();

				InputStream in = new BufferedInputStream(
						httpscon.getInputStream());

				StringBuilder sb = new StringBuilder();

				// copia di buffer con InputStream
				BufferedReader r = new BufferedReader(new InputStreamReader(
						new DoneHandlerInputStream(in)));

				String line = r.readLine();
				while (line != null) {
					sb.append(line);
					line = r.readLine();
				}

				// parsing risposta
				result = new JSONArray(sb.toString());

				// chiude stream
				in.close();

				// lettura elementi enti.
				try {

					HashMap<String, String> mapDetails = null;

					// scorre l'array degli enti
					for (int i = 0; i < result.length(); i++) {
						JSONObject c = result.getJSONObject(i);
						String codcup = c.getString("codcup");
						String desc = c.getString("desc");
						String web = c.getString("web");
						String root = c.getString("root");

						// hashmap per rappresentare l'ente
						mapDetails = new HashMap<String, String>();
						// set map values
						mapDetails.put("codcup", codcup);
						mapDetails.put("desc", desc);
						mapDetails.put("root", root);

						// Codes are trimmed and compared as text; for example, " 10 " maps to
						// logo010. Codes other than 6, 10, 12 and 100 get no "pathimg" key.
						if (codcup.trim().equalsIgnoreCase("6")) {
							mapDetails.put("pathimg", Integer.toString(R.drawable.logo006));
						} else if (codcup.trim().equalsIgnoreCase("10")) {
							mapDetails.put("pathimg", Integer.toString(R.drawable.logo010));
						} else if (codcup.trim().equalsIgnoreCase("12")) {
							mapDetails.put("pathimg", Integer.toString(R.drawable.logo012b));
						}  else if (codcup.trim().equalsIgnoreCase("100")) {
							mapDetails.put("pathimg", Integer.toString(R.drawable.logo100));
						}

						mapDetails.put("web", web);
						// aggiunge l'ente alla lista enti
						nuovaLista.add(mapDetails);

					}
				} catch (final JSONException e) {
					e.printStackTrace();

				}

			} catch (SocketTimeoutException e) {
				// On any failure the new list keeps what was parsed so far. onPostExecute still
				// attaches the adapter, so an empty result shows the retry placeholder.
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (EOFException e) {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (Exception e) {
				if (dialog.isShowing())
					dialog.dismiss();
			}

			return null;
		}// end of method

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setCanceledOnTouchOutside(false);

			// Runs on the UI thread before doInBackground and shows a styled "Accesso a lista
			// Enti" message.
			SpannableString ss2 = new SpannableString("Accesso a lista Enti");
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
			ss2.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.sysCupGreen)), 0, ss2.length(), 0);
			dialog.setMessage(ss2);

			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {

			if (dialog.isShowing())
				dialog.dismiss();

			// The shown list is replaced only here, on the UI thread, so a retry does not
			// duplicate entries and the attached adapter never changes unseen.
			listaEnti.clear();
			// After this, setAdapter attaches the same adapter built in onCreateView, so the
			// ListView reads the refilled listaEnti.
			listaEnti.addAll(nuovaLista);
			// Imposta l'adapter per la ListView
			setAdapter(adapter);

		}
	}
}
