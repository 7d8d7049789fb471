/*
 * Looks up entries that match the text the user types and hands the chosen one back to a delegate.
 * When the typed change reaches two characters, any running lookup is cancelled and a
 * CallListaAutocompleteVia task starts. That task POSTs the form-encoded term to the server root
 * stored in LOGINDATA and parses a JSON array of id, label and value rows. On the UI thread those
 * rows replace listaVia, which a SimpleAdapter shows. Tapping a row, or the add button that echoes
 * the typed text with an empty id, calls the delegate and pops the fragment off the back stack.
 */
package com.symenex.icup.android.activity.login;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class AutoCompleteInsertProfilo extends SherlockListFragment implements DialogNetworkDown.DialogNetworkDownDelegate {

	/**
	 * Static, so the request type set by the latest getInstance call applies to every later lookup
	 * until the next call.
	 */
	static String type = "";
	public static EditText edFiltro = null;
	private static AutoCompleteInsertProfilo instance = null;
	ListAdapter adapter;
	private DialogNetworkDown networkFailure;

	private AutoCompleteInsertProfiloDelegate mDelegate;
	public void setDelegate(AutoCompleteInsertProfiloDelegate delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * Returns the single shared fragment, creating it on first use. The request type is updated on
	 * every call.
	 */
	public static AutoCompleteInsertProfilo getInstance(String tipoRichiesta) {
		if (instance == null) {
			instance = new AutoCompleteInsertProfilo();
		}
		// The static field still refers to the field from the previous use, so stale text is
		// cleared first. The resulting text change has start and count of 0, which hides the add
		// button.
		if(edFiltro != null && edFiltro.length() > 0) edFiltro.setText("");
		type = tipoRichiesta;
		return instance;
	}

	public final ArrayList<HashMap<String, String>> listaVia = new ArrayList<HashMap<String, String>>();
	public String urlParameters = "";
    
	/**
	 * The SimpleAdapter binds each row's "label" value to the R.id.desc view.
	 */
	String[] from = { "label" };
	int[] to = { R.id.desc };
	Button btnAdd = null;
	Button btnDelVia = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(
				R.layout.registrazione_autocomplete_insert, container, false);
		edFiltro = (EditText) rootView.findViewById(R.id.edFiltra);
		btnAdd = (Button) rootView.findViewById(R.id.btnAddVia);
		btnDelVia = (Button) rootView.findViewById(R.id.btnDelVia);
		
		String htmlTitle = "<b><font font-size='10px'; padding-left:10px; color='#FFFFFF'>" +"Ricerca Indirizzo" + "</font></b>";
		((SherlockFragmentActivity)getActivity()).getSupportActionBar().setTitle(Html.fromHtml(htmlTitle));
		
		btnDelVia.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This resets the screen to its empty state. The adapter is dropped before
				// listaVia is cleared, so the list never shows rows that are no longer backed.
				btnAdd.setVisibility(View.GONE);
				edFiltro.setText("");
				setAdapter(null);
				listaVia.clear();
			}
		});
		
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no delegate set, the click does nothing and the fragment stays on screen.
				if (mDelegate != null) {
					mDelegate.onItemClick("", edFiltro.getText().toString());					
					 getFragmentManager().popBackStack();
				}
			}
		});
		
		btnAdd.setText("");
		btnAdd.setVisibility(View.GONE);
		
		edFiltro.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// start + count is the end of the changed region. Typing "ab" gives start 1 and
				// count 1, which makes 2 and starts a lookup. Typing the first character gives 0 +
				// 1, which only hides the button. Deleting the last character of "abc" gives 2 +
				// 0, so that also searches.
				if(start + count >= 2 ){
					btnAdd.setVisibility(View.VISIBLE);
					btnAdd.setText(edFiltro.getText().toString());
					// Only spaces are encoded before the term goes into the request body. Every
					// other character is sent as typed.
					String texttofind = s.toString().replace(" ", "%20");
					
					// A cancelled task never runs onPostExecute, so an older response cannot
					// overwrite the rows of the newer query.
					if(getListaVie != null) getListaVie.cancel(true);
					loadListaAC(type, texttofind);
				} else {
					btnAdd.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		return rootView;
	}

	/**
	 * The item listener reads listaVia by position, so the adapter must be built on that same
	 * list.
	 */
	public void setAdapter(ListAdapter adapter) {
		setListAdapter(adapter);

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				HashMap<String, String> dettagli = listaVia
						.get(position);

				if (mDelegate != null) {
					mDelegate.onItemClick(dettagli.get("id"), dettagli.get("label"));					
					 getFragmentManager().popBackStack();
				}

			}
		});
	}

	public JSONArray result = null;
	CallListaAutocompleteVia getListaVie = null;
	Boolean bLoading = false;
	
	public interface AutoCompleteInsertProfiloDelegate {
		void onItemClick(String id, String description);
	}
	
	public void loadListaAC(String type, String term) {

		// When the network is down, a DialogNetworkDown is shown instead of sending a request.
		if(!((MainActivity) getActivity()).bNetworkActive){
			// creo l istanza
			networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
			networkFailure.setDelegate(this);
			networkFailure.onLoad();
			
		} else {

			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Activity.MODE_PRIVATE);
			String codEnte = preferenze_ente.getString("codcup", "");
			
			String codComDomic = ((MainActivity) getActivity()).modificaProfilo.getCodcomuneDomicilio();
			// In demo mode the entity code from preferences is replaced with "100".
			if(((MainActivity) getActivity()).getBdemo()) codEnte = "100";
			
			// Parameters are built only for "CVIA". For any other type, urlParameters keeps its
			// previous value, or "" if none was ever set.
			if(type.contentEquals("CVIA")) urlParameters = "cupr=DOMICILIO&task=getind&cusl=" + codEnte + "&term=" + term + "&com=" + codComDomic;
						
			getListaVie = new CallListaAutocompleteVia(getSherlockActivity(), urlParameters);
			getListaVie.execute();
		}
	}

	/**
	 * Network and parsing run in doInBackground. The adapter is updated in onPostExecute.
	 */
	public class CallListaAutocompleteVia extends AsyncTask<String, String, Void> {

		private ProgressDialog dialog;
		public String URL = "";
		private Activity frag_activity;
		private String query;
		// The rows of this response, copied into listaVia on the UI thread in onPostExecute.
		private final ArrayList<HashMap<String, String>> nuovaLista = new ArrayList<HashMap<String, String>>();

		public CallListaAutocompleteVia(Activity act, String queryRequest){

			// The endpoint is the "root" preference followed by "/cupauto.pgm". With an empty
			// root, the URL has no host.
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Activity.MODE_PRIVATE);
			String root = preferenze_ente.getString("root", "");
			URL = root + "/cupauto.pgm";
			
			frag_activity = act;
			query = queryRequest;
		}

		@Override
		protected Void doInBackground(String... params) {
			// This resets the outer result field, so a request that fails or throws leaves it
			// null. onPostExecute reads a null result as "no results".
			result = null;

			try {

				if(!isCancelled()){

					HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL).openConnection();
					httpscon.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
					httpscon.setRequestProperty("Content-Language", "en-US");
					httpscon.setDoOutput(true);
					httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					httpscon.setRequestProperty("Accept", "application/json");

					httpscon.setRequestMethod("POST");
					httpscon.connect();
					OutputStream os = httpscon.getOutputStream();
					os.write(query.getBytes("UTF-8"));
					os.flush();
					os.close();

					InputStream in = new BufferedInputStream(httpscon.getInputStream());
					StringBuilder sb = new StringBuilder();
			        String line;
			        BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
			        line = r.readLine();
			        while (line != null)
			        {
			            sb.append(line);
			            line = r.readLine();
			        }

			        // Response lines are joined without separators and must form one JSON array.
			        // Any other body throws, and the outer catch leaves result null.
			        result = new JSONArray(sb.toString());

					// looping through All items
					String id = "";
					String label = "";
					String value = "";

					in.close();

					// A row that lacks "id", "label" or "value" throws here and ends the loop.
					// Rows added before it are kept.
					try {

						for(int i = 0; i < result.length(); i++){

							JSONObject c = result.getJSONObject(i);

							id = c.getString("id");
							label = c.getString("label");
							value = c.getString("value");

							HashMap<String, String> map = new HashMap<String, String>();

							map.put("id", id);
							map.put("label", label);
							map.put("value", value);

							nuovaLista.add(map);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					bLoading = false;
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			} catch (Exception e) {e.printStackTrace();}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bLoading = true;

			// The progress dialog is built on the UI thread before the request starts, and it is
			// dismissed in onPostExecute.
			dialog = new ProgressDialog(getActivity());
			SpannableString ss2=  new SpannableString("Ricerca in corso");
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
			ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
			dialog.setMessage(ss2);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {

			// Only rows from this response are shown: a cancelled lookup never gets here.
			listaVia.clear();
			listaVia.addAll(nuovaLista);
			// The adapter wraps listaVia itself, not nuovaLista.
			adapter = new SimpleAdapter(frag_activity, listaVia,
					R.layout.registrazione_rec_actv, from,
					to);
			setAdapter(adapter);

			// An empty label on the first row is treated like an empty response, and the whole
			// list is hidden.
			if(AutoCompleteInsertProfilo.this.result == null || listaVia.isEmpty() || listaVia.get(0).get("label").length() == 0){
				setAdapter(null);
				listaVia.clear();
			}
			
			bLoading = false;
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	@Override
	public void onCloseDialogRetry() {
		// Retry only detaches this fragment from the network dialog. No new lookup starts until
		// the text changes again.
		networkFailure.setDelegate(null);
	}
	
}
