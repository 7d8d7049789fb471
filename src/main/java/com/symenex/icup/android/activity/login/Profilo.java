/*
 * Shows the logged-in user's profile in a fragment, loads it from the server by HTTPS POST, and
 * sends edits or a password change back. Each view creation starts a profile-load task, plus tasks
 * that fill the citizenship and street-type spinners unless this instance already ran them. The
 * load task copies server fields into the activity's shared modificaProfilo object only on a first
 * visit, then refills the form from that object and unlocks the address fields only when the
 * server allows edits. Municipality and street fields open autocomplete fragments that report back
 * through onItemClick. Saving needs the url returned by the load, and the password popup checks
 * its input before a task posts it.
 */
package com.symenex.icup.android.activity.login;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.registrazione.AutoCompleteReg;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as delegate for both autocomplete fragment types, so a picked entry comes back through
 * onItemClick with tipoAutoComplete telling which field it belongs to.
 */
public class Profilo extends SherlockFragment implements AutoCompleteReg.AutoCompleteRegDelegate,
AutoCompleteInsertProfilo.AutoCompleteInsertProfiloDelegate {
	
	/**
	 * Reads the profile from profilo.pgm. The constructor reads preferences and the activity, so
	 * it must run on the main thread while the fragment is attached.
	 */
	public class CallLoadProfilo extends AsyncTask<String, String, Void> {
		
		private ProgressDialog dialog;
		
		/**
		 * Filled by the constructor as the preference "root" plus "/profilo.pgm". If root is
		 * missing the URL is just "/profilo.pgm", new URL throws in the background, and the catch
		 * reports a communication error.
		 */
		public String URL = "";
		String URLdetailParams = "";
		
		/**
		 * Parsed response. It stays null when the request or the parse fails, and the catch uses
		 * that to choose between the server's own error text and the generic message.
		 */
		public JSONObject result = null;
		// testo dell'errore se il profilo non è stato letto, altrimenti null
		String errore = null;
		
		
		/**
		 * Missing preference keys become empty strings. When getBdemo() is true the ente code is
		 * replaced by a fixed value before it is encoded.
		 */
		public CallLoadProfilo() {
			
			SharedPreferences login_data_prefs = getSherlockActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			
			String smurfid = login_data_prefs.getString("SMURFID", "");
			String codEnte = login_data_prefs.getString("codcup","");
			/*
			 * Occorre cablare codice ente e pwd che verranno inseriti 
			 * nelle preferenze dopo la registrazione da parte del comune
			 */
			if (((MainActivity)getActivity()).getBdemo()) { codEnte = "100"; }
			
			URL = login_data_prefs.getString("root", "") + "/" + "profilo.pgm";
			
			// Every value goes through Utils.encodeParam. Unlike the other requests, this body
			// carries no task parameter and begins with '&'.
			URLdetailParams = "&smurfid=" + Utils.encodeParam(smurfid) +
					 		  "&isJson=S" +
					 		  "&cusl=" + Utils.encodeParam(codEnte);
			
		}

		/**
		 * Posts the body, reads the whole reply, and parses it as one JSON object. Outcomes are
		 * left in result, errore and the fragment fields for onPostExecute to read.
		 */
		@Override
		protected Void doInBackground(String... params) {		
			HttpsURLConnection httpscon;
			InputStream in = null;
			
			try {
				
				httpscon = (HttpsURLConnection) (new URL(URL)).openConnection();
		        // Headers must be set before connect(), so the length is taken from the body
		        // string up front.
		        httpscon.setRequestProperty("Content-Length", "" + Integer.toString(URLdetailParams.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				// Without setDoOutput(true), getOutputStream() below would not be allowed, and the
				// form body could not be written.
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json"); 		
				httpscon.setRequestMethod("POST");
		        httpscon.connect();
		        
		        OutputStream os = httpscon.getOutputStream();
		        os.write(URLdetailParams.getBytes("UTF-8"));
		        os.flush();
		        os.close();		
		        
		        in = new BufferedInputStream(httpscon.getInputStream());
		        StringBuilder sb = new StringBuilder();
		        // readLine drops line breaks, so a reply spread over several lines is joined into
		        // one string. JSON whitespace outside strings does not matter, so parsing still
		        // works.
		        BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
		        String line = r.readLine();
		        while (line != null) {
		            sb.append(line);
		            line = r.readLine();
		        }
			    
		        //try parse the string to a JSON object
		        result = new JSONObject(sb.toString());
				// The stream is closed only on this success path. After a failure the catch runs
				// without closing it.
				in.close();
				
				// leggo i dati solo la prima volta che accedo a questa schermata
				if (((MainActivity)getActivity()).modificaProfilo.getCodFiscale()==null
						&& autocomplete==null
						&& autocompleteVia==null) {
						
						((MainActivity)getActivity()).modificaProfilo.setCodFiscale(result.getString("CF"));
						((MainActivity)getActivity()).modificaProfilo.setNome(result.getString("Nome"));
						((MainActivity)getActivity()).modificaProfilo.setCognome(result.getString("Cognome"));
						((MainActivity)getActivity()).modificaProfilo.setSesso(result.getString("sesso"));
						((MainActivity)getActivity()).modificaProfilo.setDataNascita(result.getString("DataNascita"));
						((MainActivity)getActivity()).modificaProfilo.setEmail(result.getString("MAIL"));
						((MainActivity)getActivity()).modificaProfilo.setTelefono(result.getString("telefono"));
						((MainActivity)getActivity()).modificaProfilo.setCittadinanza(result.getString("descCitta"));					
						((MainActivity)getActivity()).modificaProfilo.setCodcittadinanza(result.getString("Cittadinanza"));
						((MainActivity)getActivity()).modificaProfilo.setComuneNascita(result.getString("descomna"));
						((MainActivity)getActivity()).modificaProfilo.setCodcomuneNascita(result.getString("comnasci"));
						((MainActivity)getActivity()).modificaProfilo.setComuneResidenza(result.getString("descResi"));
						((MainActivity)getActivity()).modificaProfilo.setCodcomuneResidenza(result.getString("residenza"));
						((MainActivity)getActivity()).modificaProfilo.setComuneDomicilio(result.getString("descDomi"));					
						((MainActivity)getActivity()).modificaProfilo.setCodcomuneDomicilio(result.getString("domicilio"));
						((MainActivity)getActivity()).modificaProfilo.setTopon(result.getString("topon"));
						((MainActivity)getActivity()).modificaProfilo.setVia(result.getString("descInd"));
						((MainActivity)getActivity()).modificaProfilo.setCivico(result.getString("civico"));
						((MainActivity)getActivity()).modificaProfilo.setTestoMsg(result.getString("testoAgg"));
						((MainActivity)getActivity()).modificaProfilo.setConfermaEmail(result.getString("MAIL"));
		                   
						// Any case of "SI" marks the user as not registered in the registry, which
						// makes the address fields editable. Any other value locks them. If a key
						// is missing, getString throws partway through, and the setters before it
						// have already changed the profile.
						if (result.getString("modificaCampi").equalsIgnoreCase("SI")) {
							((MainActivity)getActivity()).modificaProfilo.setRegistratoAnagrafe(false);
						} else {
							((MainActivity)getActivity()).modificaProfilo.setRegistratoAnagrafe(true);
						}
				}
				// Both values are read on every load, even when the first-visit guard skipped the
				// copy. urlChgProfilo is what the save button needs. If either key is missing,
				// urlChgProfilo keeps its earlier value.
				msgDialog = result.getString("testoAgg");
				urlChgProfilo = result.getString("url");
			} catch (Exception e) {
				// Any failure lands here, including missing keys. Example: a reply of
				// {"errore":"Sessione scaduta"} parses, then the first getString throws, result is
				// not null and has "errore", so that text becomes errore.
				e.printStackTrace();
				// il server può rispondere con il testo dell'errore (es. sessione scaduta)
				errore = (result != null && result.has("errore")) ? result.optString("errore") : "Errore di comunicazione con il server, riprovare";
			}		
			
			return null;
		}
		
		/**
		 * Runs on the main thread before the request. The progress dialog ignores taps outside it,
		 * and the spans cover the whole message, making it larger, bold and in the app's green.
		 */
		@Override
		protected void onPreExecute() {		
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setCanceledOnTouchOutside(false);
	        SpannableString ss2=  new SpannableString("Verifica in corso");
	        ss2.setSpan(new RelativeSizeSpan(1.2f), 0,ss2.length(), 0);
	        ss2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ss2.length(), 0);
	        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
	        dialog.setMessage(ss2);
	        dialog.show();
		}

		
		/**
		 * On error it only dismisses the progress dialog and shows the text. The form stays empty
		 * and all fields keep their layout state.
		 */
		@Override
		protected void onPostExecute(Void result) {	
			
			if (errore != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
		        }
				loadDialog("Attenzione", errore, false);
				return;
			}
			
			// Values come from modificaProfilo, not from result, so autocomplete picks and
			// focus-saved email or phone made before this view was recreated are kept.
			edNome.setText(((MainActivity)getActivity()).modificaProfilo.getNome());
			// Name, surname, sex and birth date are always locked after a successful load. Email
			// and phone are always editable.
			edNome.setEnabled(false);
			
			edCognome.setText(((MainActivity)getActivity()).modificaProfilo.getCognome());
			edCognome.setEnabled(false);
			
			rbSesso.setEnabled(false);
			edDataNascita.setEnabled(false);
			rbmaschio.setEnabled(false);
			rbfemmina.setEnabled(false);
			
			edEmail.setEnabled(true);
			edTelefono.setEnabled(true);		
			
			// A null sex leaves both buttons unchecked. Any value other than "M", in any case,
			// checks the female button.
			if (((MainActivity)getActivity()).modificaProfilo.getSesso() != null) {
				if (((MainActivity)getActivity()).modificaProfilo.getSesso().equalsIgnoreCase("M")) {
					rbmaschio.setChecked(true);
				} else {
					rbfemmina.setChecked(true);
				}
			}
			String dataNascita = ((MainActivity)getActivity()).modificaProfilo.getDataNascita();
			// Turns a yyyymmdd value into dd/mm/yyyy. For example "19800215" becomes "15/02/1980".
			// The stored value needs at least 8 characters, or substring throws.
			edDataNascita.setText(dataNascita.substring(6, 8) + "/" + dataNascita.substring(4, 6) + "/" + dataNascita.substring(0, 4));
			edEmail.setText(((MainActivity)getActivity()).modificaProfilo.getEmail());
			edTelefono.setText(((MainActivity)getActivity()).modificaProfilo.getTelefono());
			
			edCNascita.setText(((MainActivity)getActivity()).modificaProfilo.getComuneNascita());
			edCResidenza.setText(((MainActivity)getActivity()).modificaProfilo.getComuneResidenza());
			edCDomicilio.setText(((MainActivity)getActivity()).modificaProfilo.getComuneDomicilio());
			edVia.setText(((MainActivity)getActivity()).modificaProfilo.getVia());
			edCivico.setText(((MainActivity)getActivity()).modificaProfilo.getCivico());	
					
			
			// attivare i pulsanti / textbox in base all'esito della verifica 
			if (!((MainActivity)getActivity()).modificaProfilo.isRegistratoAnagrafe()) {
				// Editable branch. msgDialog is cleared so no server message is shown.
				campiModificabili = true;
				cboCittadinanza.setEnabled(true);				
				edCNascita.setEnabled(true);
				edCResidenza.setEnabled(true);
				edCDomicilio.setEnabled(true);
				cboTopo.setEnabled(true);
				edVia.setEnabled(true);
				edCivico.setEnabled(true);	
				msgDialog = "";
			} else {
				// Locked branch. The field is set to false and the server's testoAgg text is shown
				// in an alert.
				campiModificabili = false;
				cboCittadinanza.setEnabled(false);				
				edCNascita.setEnabled(false);
				edCResidenza.setEnabled(false);
				edCDomicilio.setEnabled(false);
				cboTopo.setEnabled(false);
				edVia.setEnabled(false);
				edCivico.setEnabled(false);
				
				// il contribuente è già inserito in anagrafe: visualizzare
				// dei messaggi relativi
				loadDialog("Attenzione", msgDialog, false);			
			}				
			
			// The progress dialog is dismissed last, after the form is filled and any alert has
			// been queued.
			if (dialog.isShowing()) {
				dialog.dismiss();				
	        }			
		}

	}

	/**
	 * Fetches the citizenship list from register.pgm with task lst_cittad. The constructor clears
	 * both activity lists first, so each run starts from empty instead of adding to old entries.
	 */
	public class CallLoadSpinnerCittadinanza extends AsyncTask<String, String, Void> {
		
		private ProgressDialog dialog;
		
		public String URL = "";
		String querycittad = "";
		
		/**
		 * Raw array from the server. The entries also end up in the activity lists, which outlive
		 * this task.
		 */
		public JSONArray result = null;
		
		
		public CallLoadSpinnerCittadinanza() {		
			
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			String cusl = preferenze_ente.getString("codcup", "");
			
			/*
			 * Occorre cablare codice ente e pwd che verranno inseriti 
			 * nelle preferenze dopo la registrazione da parte del comune
			 */
			if (((MainActivity)getActivity()).getBdemo()) {
				cusl = "100";
			}
			
			URL = preferenze_ente.getString("root", "") + "/" + "register.pgm";
			// Form-encoded body with the task name, the JSON flag and the encoded ente code.
			querycittad = "task=lst_cittad" +
						  "&isJson=S" +
						  "&cusl=" + Utils.encodeParam(cusl);
			
			((MainActivity)getActivity()).clear_Lista_C();	
			((MainActivity)getActivity()).clear_Lista_Cittad();
		}

		/**
		 * Each array element must have id, label and value strings. A missing key throws, which
		 * stops the loop and leaves the entries added so far. Errors are only printed, so the
		 * spinner then shows whatever was collected.
		 */
		@Override
		protected Void doInBackground(String... params) {		
			HttpsURLConnection httpscon;
			InputStream in = null;
			JSONObject c;
			
			try {
				
				httpscon = (HttpsURLConnection) (new URL(URL)).openConnection();
		        httpscon.setRequestProperty("Content-Length", "" + Integer.toString(querycittad.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json"); 		
				httpscon.setRequestMethod("POST");
		        httpscon.connect();
		        
		        OutputStream os = httpscon.getOutputStream();
		        os.write(querycittad.getBytes("UTF-8"));
		        os.flush();
		        os.close();		
		        
		        in = new BufferedInputStream(httpscon.getInputStream());
		        StringBuilder sb = new StringBuilder();
		        BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
		        String line = r.readLine();
		        while (line != null) {
		            sb.append(line);
		            line = r.readLine();
		        }
			    
		        //try parse the string to a JSON array
				result = new JSONArray(sb.toString());
				in.close();

				for (int i=0; i<result.length(); i++) {
					c = result.getJSONObject(i);
					String id,label,value;

					id = c.getString("id");
					label = c.getString("label");
					value = c.getString("value");
	                   
					// One map and one label are added per element in the same loop. The position
					// lookups in this class rely on index i of listCittad and get_Item_ListaC(i)
					// describing the same entry.
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", id);
					map.put("label", label);
					map.put("value", value);

					((MainActivity)getActivity()).add_Item_ListaCittad(label);
					
					((MainActivity)getActivity()).add_Item_ListaC(map);
				   
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}		
				
			return null;
		}
		
		@Override
		protected void onPreExecute() {		
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setCanceledOnTouchOutside(false);
	        SpannableString ss2=  new SpannableString("Attendere prego");
	        ss2.setSpan(new RelativeSizeSpan(1.2f), 0,ss2.length(), 0);
	        ss2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ss2.length(), 0);
	        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
	        dialog.setMessage(ss2);
	        dialog.show();
		}

		
		/**
		 * Binds the spinner to the activity's label list, then selects the entry whose label
		 * equals the stored citizenship description.
		 */
		@Override
		protected void onPostExecute(Void result) {	
			
			ArrayAdapter<String> dataAdapter;
			dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ((MainActivity)getActivity()).listCittad);

			// Drop down layout style - list view with radio button
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// attaching data adapter to spinner			
			cboCittadinanza.setAdapter(dataAdapter);
						
			// For example, if the stored description is found at position 3, the spinner selects 3
			// and the profile's code becomes the id of element 3. If it is not found (-1), nothing
			// is written here, but the spinner's own initial selection still reaches the listener
			// set in onCreateView.
			int index = ((MainActivity)getActivity()).listCittad.indexOf(((MainActivity)getActivity()).modificaProfilo.getCittadinanza());
			if (index != -1) {
				cboCittadinanza.setSelection(index);
				String descCitt = ((MainActivity)getActivity()).get_Item_ListaC(index).get("label");
				String codCitt = ((MainActivity)getActivity()).get_Item_ListaC(index).get("id");			
				
				((MainActivity)getActivity()).modificaProfilo.setCittadinanza(descCitt);
				((MainActivity)getActivity()).modificaProfilo.setCodcittadinanza(codCitt);
				
			}
			
			if (dialog.isShowing()) {
				dialog.dismiss();				
	        }
		}

	}

	/**
	 * Same pattern as the citizenship task, using task lst_topon. The difference is that the
	 * spinner shows each entry's "value" while the profile stores its "id".
	 */
	public class CallLoadSpinnerToponomastica extends AsyncTask<String, String, Void> {
		
		private ProgressDialog dialog;
		
		public String URL = "";
		String querycittad = "";
		
		public JSONArray result = null;
		
		
		public CallLoadSpinnerToponomastica() {		
			
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			String cusl = preferenze_ente.getString("codcup", "");
			
			/*
			 * Occorre cablare codice ente e pwd che verranno inseriti 
			 * nelle preferenze dopo la registrazione da parte del comune
			 */
			if (((MainActivity)getActivity()).getBdemo()) {
				cusl = "100";
			}
			
			// Uses the same program as the citizenship list and differs only in the task name.
			URL = preferenze_ente.getString("root", "") + "/" + "register.pgm";
			querycittad = "task=lst_topon" +
						  "&isJson=S" +
						  "&cusl=" + Utils.encodeParam(cusl);
			
			((MainActivity)getActivity()).clear_Lista_T();	
			((MainActivity)getActivity()).clear_Lista_Topo();
		}

		@Override
		protected Void doInBackground(String... params) {		
			HttpsURLConnection httpscon;
			InputStream in = null;
			JSONObject c;
			
			try {
				
				httpscon = (HttpsURLConnection) (new URL(URL)).openConnection();
		        httpscon.setRequestProperty("Content-Length", "" + Integer.toString(querycittad.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json"); 		
				httpscon.setRequestMethod("POST");
		        httpscon.connect();
		        
		        OutputStream os = httpscon.getOutputStream();
		        os.write(querycittad.getBytes("UTF-8"));
		        os.flush();
		        os.close();		
		        
		        in = new BufferedInputStream(httpscon.getInputStream());
		        StringBuilder sb = new StringBuilder();
		        BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
		        String line = r.readLine();
		        while (line != null) {
		            sb.append(line);
		            line = r.readLine();
		        }
			    
		        //try parse the string to a JSON array
				result = new JSONArray(sb.toString());
				in.close();

				for (int i=0; i<result.length(); i++) {
					c = result.getJSONObject(i);
					String id,label,value;

					id = c.getString("id");
					label = c.getString("label");
					value = c.getString("value");
	                   
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", id);
					map.put("label", label);
					map.put("value", value);
					
					((MainActivity)getActivity()).listTopo.add(value);
				    ((MainActivity)getActivity()).add_Item_ListaT(map);
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}		
				
			return null;
		}
		
		@Override
		protected void onPreExecute() {		
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setCanceledOnTouchOutside(false);
	        SpannableString ss2=  new SpannableString("Attendere prego");
	        ss2.setSpan(new RelativeSizeSpan(1.2f), 0,ss2.length(), 0);
	        ss2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ss2.length(), 0);
	        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
	        dialog.setMessage(ss2);
	        dialog.show();
		}

		
		/**
		 * Matches the stored topon against the displayed values, then replaces it with the id at
		 * that position. For example, a stored "VIA" found at position 5 becomes the id of element
		 * 5.
		 */
		@Override
		protected void onPostExecute(Void result) {	
			
			ArrayAdapter<String> dataAdapter;
			dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ((MainActivity)getActivity()).listTopo);

			// Drop down layout style - list view with radio button
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// attaching data adapter to spinner			
			cboTopo.setAdapter(dataAdapter);
						
			// After that replacement the stored topon is an id. A later rebuild then matches only
			// if that id is also one of the displayed values.
			int index = ((MainActivity)getActivity()).listTopo.indexOf(((MainActivity)getActivity()).modificaProfilo.getTopon());
			if (index != -1) {
				cboTopo.setSelection(index);
				String descTopon = ((MainActivity)getActivity()).get_Item_ListaT(index).get("id");		
				((MainActivity)getActivity()).modificaProfilo.setTopon(descTopon);				
			}
			
			if (dialog.isShowing()) {
				dialog.dismiss();				
	        }
		}

	}

	
	/**
	 * Saves the form to the program and query named in urlChgProfilo. The constructor reads
	 * widgets and the profile, so create it on the main thread after a successful load.
	 */
	public class CallModificaProfilo extends AsyncTask<String, String, Void> {
		
		private ProgressDialog dialog;
		
		public String URL = "";
		String queryCambiaProfilo = "";
		
		public JSONArray result = null;
		
		/**
		 * Number of error entries in the reply. Zero after doInBackground means the update
		 * succeeded.
		 */
		int iNumErrori = 0;
		String listError = "";
		String[] urlCambiaProfilo;
		String urlPgm;
		
		/**
		 * Builds the full request body up front, so doInBackground only sends it.
		 */
		public CallModificaProfilo() {		
			
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			
			String cusl = preferenze_ente.getString("codcup", "");
			if (((MainActivity)getActivity()).getBdemo()) {
				cusl = "100";
			}
			
			String smurfid = Utils.encodeParam(preferenze_ente.getString("SMURFID", ""));
			// The saved password is sent twice, as pw and cpw, along with the profile fields.
			String pwd = Utils.encodeParam(preferenze_ente.getString("PWD", ""));
			
			URL = preferenze_ente.getString("root", "") + "/";
			String pwd2 = pwd;
			
			// cambio profilo
			urlCambiaProfilo = urlChgProfilo.split("\\?");
			urlPgm = urlCambiaProfilo[0];
			
			URL = URL + urlPgm;
			
			queryCambiaProfilo = urlCambiaProfilo[1];
			
			
			String email,email2,telefono;
			String x1codfisca, cognome, nome, sesso, datanascita;
			String gg, mm, aa;
			String comnas, comres, comdom, via, civico, topon, cittadinanza,privacy;
					
			// Email and phone come straight from the text fields, so text typed without leaving
			// the field is still sent. The email is also sent as its own confirmation.
			email = Utils.encodeParam(edEmail.getText().toString());
			email2 = email;
			via = Utils.encodeParam(edVia.getText().toString());
			civico = Utils.encodeParam(edCivico.getText().toString());
			telefono = Utils.encodeParam(edTelefono.getText().toString());
			
			x1codfisca = Utils.encodeParam(((MainActivity)getActivity()).modificaProfilo.getCodFiscale());
			cognome = Utils.encodeParam(((MainActivity)getActivity()).modificaProfilo.getCognome());
			nome = Utils.encodeParam(((MainActivity)getActivity()).modificaProfilo.getNome());
			sesso = Utils.encodeParam(((MainActivity)getActivity()).modificaProfilo.getSesso());
			
			// The birth date is read as yyyymmdd and split. For example "19800215" gives gg "15",
			// mm "02" and aa "1980".
			datanascita = ((MainActivity)getActivity()).modificaProfilo.getDataNascita();
			gg = Utils.encodeParam(datanascita.substring(6, 8));
			mm = Utils.encodeParam(datanascita.substring(4, 6));
			aa = Utils.encodeParam(datanascita.substring(0, 4));
			
			comnas = Utils.encodeParam(((MainActivity)getActivity()).modificaProfilo.getCodcomuneNascita());
			comres = Utils.encodeParam(((MainActivity)getActivity()).modificaProfilo.getCodcomuneResidenza());
			comdom = Utils.encodeParam(((MainActivity)getActivity()).modificaProfilo.getCodcomuneDomicilio());
			
			privacy = ((MainActivity)getActivity()).modificaProfilo.getPrivacy();
			
			// verificare se bisogna modificare anche il topo e la via e la cittadinanza
			if (((MainActivity)getActivity()).modificaProfilo.isRegistratoAnagrafe()) {				
				
				// in questo caso non modifichiamo nè cittadinanza nè toponomastica
				// vengono lasciate quelle che già ci sono salvate
				topon = Utils.encodeParam(((MainActivity)getActivity()).modificaProfilo.getTopon());
				// For registry users, street type, citizenship, street and number come from the
				// stored profile. This replaces the street and number already read from the
				// widgets, so those fields cannot change what is sent.
				cittadinanza = ((MainActivity)getActivity()).modificaProfilo.getCodcittadinanza();		
				
				cittadinanza = Utils.encodeParam(cittadinanza);
				via = Utils.encodeParam(((MainActivity)getActivity()).modificaProfilo.getVia());
				civico = Utils.encodeParam(((MainActivity)getActivity()).modificaProfilo.getCivico());	
				// Appended to the query taken from urlChgProfilo. Both branches send the same keys
				// in the same order.
				queryCambiaProfilo = queryCambiaProfilo +  "&smurfid=" + smurfid +
						  								   "&isJson=S" +
						  								   "&X1CODFISCA=" + x1codfisca +
						  								   "&cognome=" + cognome +
						  								   "&nome=" +nome +
						  								   "&sesso=" + sesso +
						  								   "&codcitta=" + cittadinanza +
						  								   "&COMNAS=" + comnas +
						  								   "&comres=" + comres +
						  								   "&comdom=" + comdom +		
						  								   "&X1DESSTRAD=" + via +
						  								   "&X1TOPONOMA=" + topon +
						  								   "&X1CIVICO=" + civico +
						  								   "&telefono=" + telefono +
						  								   "&privacy=SI" +
						  								   "&X1EMAIL=" + email +
						  								   "&CX1EMAIL=" + email2 +
						  								   "&pw=" + pwd +
						  								   "&cpw=" + pwd2 + 
						  								   "&datangg=" + gg +
						  								   "&datanmm=" + mm +
						  								   "&datanaa=" + aa +
						  								   "&cusl=" + cusl ;
			} else {
				
				// Editable branch. Street type and citizenship code go in as stored in the
				// profile, while street and number come from the text fields read above.
				topon = ((MainActivity)getActivity()).modificaProfilo.getTopon();
				cittadinanza = ((MainActivity)getActivity()).modificaProfilo.getCodcittadinanza();	
				
				queryCambiaProfilo = queryCambiaProfilo +  "&smurfid=" + smurfid +
						  								   "&isJson=S" +
						  								   "&X1CODFISCA=" + x1codfisca +
						  								   "&cognome=" + cognome +
						  								   "&nome=" +nome +
						  								   "&sesso=" + sesso +
						  								   "&codcitta=" + cittadinanza +
						  								   "&COMNAS=" + comnas +
						  								   "&comres=" + comres +
						  								   "&comdom=" + comdom +		
						  								   "&X1DESSTRAD=" + via +
						  								   "&X1TOPONOMA=" + topon +
						  								   "&X1CIVICO=" + civico +
						  								   "&telefono=" + telefono +
						  								   "&privacy=SI" +
						  								   "&X1EMAIL=" + email +
						  								   "&CX1EMAIL=" + email2 +
						  								   "&pw=" + pwd +
						  								   "&cpw=" + pwd2 + 
						  								   "&datangg=" + gg +
						  								   "&datanmm=" + mm +
						  								   "&datanaa=" + aa +
						  								   "&cusl=" + Utils.encodeParam(cusl) ;
			}
		}

		/**
		 * The reply is a JSON array whose elements are errors, so an empty array means success.
		 * For example [{"classe":"A<br>"},{"classe":"B"}] gives "ERRORE:   A\n  B" and a count of
		 * 2.
		 */
		@Override
		protected Void doInBackground(String... params) {		
			HttpsURLConnection httpscon;
			InputStream in = null;
			
			try {
				
				httpscon = (HttpsURLConnection) (new URL(URL)).openConnection();
		        httpscon.setRequestProperty("Content-Length", "" + Integer.toString(queryCambiaProfilo.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json"); 		
				httpscon.setRequestMethod("POST");
		        httpscon.connect();
		        
		        OutputStream os = httpscon.getOutputStream();
		        os.write(queryCambiaProfilo.getBytes("UTF-8"));
		        os.flush();
		        os.close();		
		        
		        in = new BufferedInputStream(httpscon.getInputStream());
		        StringBuilder sb = new StringBuilder();
		        BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
		        String line = r.readLine();
		        while (line != null) {
		            sb.append(line);
		            line = r.readLine();
		        }
			    
		        //try parse the string to a JSON array
				result = new JSONArray(sb.toString());
				in.close();

				String tmp = "ERRORE: ";
				
				try {
					// ogni elemento restituito è un errore
					for (iNumErrori=0; iNumErrori<result.length(); iNumErrori++) {
						JSONObject c = result.getJSONObject(iNumErrori);						
						
						tmp = tmp + "  " + c.getString("classe");
						listError = tmp.replace("<br>", "\n");
						
					}
				} catch (JSONException e) {
							e.printStackTrace();
							iNumErrori++;
							listError = "Errore di comunicazione con il server, riprovare";
				}
			} catch (Exception e) {
				e.printStackTrace();
				iNumErrori++;
				listError = "Errore di comunicazione con il server, riprovare";
			}		
			
			return null;
		}
		
		/**
		 * Resets the counter on the main thread before the background work begins.
		 */
		@Override
		protected void onPreExecute() {		
			super.onPreExecute();
			
			iNumErrori = 0;
			
			dialog = new ProgressDialog(getActivity());
			dialog.setCanceledOnTouchOutside(false);
	        SpannableString ss2=  new SpannableString("Attendere prego");
	        ss2.setSpan(new RelativeSizeSpan(1.2f), 0,ss2.length(), 0);
	        ss2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ss2.length(), 0);
	        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
	        dialog.setMessage(ss2);
	        dialog.show();
		}

		
		/**
		 * The progress dialog is closed before either alert. On success, the confirmation alert is
		 * shown and the activity is asked to go to the home page.
		 */
		@Override
		protected void onPostExecute(Void result) {
			
			if (dialog.isShowing()) {	
				dialog.dismiss();
	        }
	        
			if (iNumErrori > 0) {
				loadDialog("Aggiornamento profilo NON eseguito", listError, false);
			} else {											
				
				loadDialog("Aggiornamento profilo", "Il profilo è stato aggiornato con successo.", false);				
				((MainActivity)getSherlockActivity()).gotoHomePage(true);
			}
		}

	}

	/**
	 * Changes the password through profilo.pgm with task chgpass1. vecchiaPwd, nuovaPwd and
	 * nuovaPwd2 must be set by the popup before this constructor runs.
	 */
	public class CallCambiaPassword extends AsyncTask<String, String, Void> {
		
		private ProgressDialog dialog;
		
		public String URLPWD = "";
		String queryCambiaPassword = "";
		
		public JSONArray result = null;
		
		int iNumErrori = 0;
		String listError = "";
		String[] urlCambiaPassword;
		
		public CallCambiaPassword() {		
			
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			
			String cusl = preferenze_ente.getString("codcup", "");
			if (((MainActivity)getActivity()).getBdemo()) {
				cusl = "100";
			}
			
			String smurfid = preferenze_ente.getString("SMURFID", "");
			
			URLPWD = preferenze_ente.getString("root", "") + "/";
			
			// cambio password
			urlCambiaPassword = urlChgProfilo.split("\\?");
			URLPWD = URLPWD + "profilo.pgm";
										
			// Old password, new password and its repeat are each encoded separately. A fixed
			// submit value is added last.
			queryCambiaPassword = "task=chgpass1" +
								  "&smurfid=" + Utils.encodeParam(smurfid) +
								  "&isJson=S" +
								  "&oldpsw=" + Utils.encodeParam(vecchiaPwd) +
								  "&newpsw=" + Utils.encodeParam(nuovaPwd) +
								  "&newpsw1=" + Utils.encodeParam(nuovaPwd2) +
								  "&cusl=" + Utils.encodeParam(cusl) +								  
								  "&submit=Modifica";			
			
		}

		@Override
		protected Void doInBackground(String... params) {		
			HttpsURLConnection httpscon;
			InputStream in = null;
			
			try {
				
				httpscon = (HttpsURLConnection) (new URL(URLPWD)).openConnection();
		        // Same sending steps as the other tasks, but the target is URLPWD, which always
		        // ends in profilo.pgm.
		        httpscon.setRequestProperty("Content-Length", "" + Integer.toString(queryCambiaPassword.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json"); 		
				httpscon.setRequestMethod("POST");
		        httpscon.connect();
		        
		        OutputStream os = httpscon.getOutputStream();
		        os.write(queryCambiaPassword.getBytes("UTF-8"));
		        os.flush();
		        os.close();		
		        
		        in = new BufferedInputStream(httpscon.getInputStream());
		        StringBuilder sb = new StringBuilder();
		        BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
		        String line = r.readLine();
		        while (line != null) {
		            sb.append(line);
		            line = r.readLine();
		        }
			    
		        //try parse the string to a JSON array
				result = new JSONArray(sb.toString());
				in.close();

				// Same error-list handling as the profile save, except listError is cleared first.
				String tmp = "ERRORE: ";
				
				try {
					listError = "";
					// ogni elemento restituito è un errore
					for (iNumErrori=0; iNumErrori<result.length(); iNumErrori++) {
						JSONObject c = result.getJSONObject(iNumErrori);						
						
						tmp = tmp + "  " + c.getString("classe");
						listError = tmp.replace("<br>", "\n");
						
					}
				} catch (JSONException e) {
							e.printStackTrace();
							iNumErrori++;
							listError = "Errore di comunicazione con il server, riprovare";
				}
			} catch (Exception e) {
				e.printStackTrace();
				iNumErrori++;
				listError = "Errore di comunicazione con il server, riprovare";
			}		
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {		
			super.onPreExecute();
			
			iNumErrori = 0;
			
			dialog = new ProgressDialog(getActivity());
			dialog.setCanceledOnTouchOutside(false);
	        SpannableString ss2=  new SpannableString("Attendere prego");
	        ss2.setSpan(new RelativeSizeSpan(1.2f), 0,ss2.length(), 0);
	        ss2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ss2.length(), 0);
	        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
	        dialog.setMessage(ss2);
	        dialog.show();
		}

		
		/**
		 * The popup is dismissed whatever the outcome, so after an error the user has to reopen it
		 * to try again.
		 */
		@Override
		protected void onPostExecute(Void result) {	
			
			helpDialog.dismiss();
			
			if (dialog.isShowing()) {				
				dialog.dismiss();
	        }
	        
			if (iNumErrori > 0) {
				loadDialog("Attenzione", listError, false);
			} else {
				// cambio password ok
				loadDialog("Cambio password", "La password è stata modificata con successo.", false);
				// The new password is stored as PWD. The next profile save sends it, and the next
				// popup checks against it. commit() writes synchronously on the main thread.
				getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE).edit().putString("PWD", nuovaPwd).commit();

				((MainActivity)getSherlockActivity()).gotoHomePage(true);
			}
		}

	}
	
	/**
	 * Builds the picked date as dd/mm/yyyy. monthOfYear counts from 0, hence +1. Example: (1970,
	 * 0, 5) gives "05/01/1970", and dataquery becomes "05011970".
	 */
	private DatePickerDialog.OnDateSetListener myDateSetListener = 
			new DatePickerDialog.OnDateSetListener(){
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					String gg, mm, aa;
					
					if (String.valueOf(dayOfMonth).length() == 1) { gg = "0" + String.valueOf(dayOfMonth); }	
					else { gg = "" + String.valueOf(dayOfMonth); } 
					
					if (String.valueOf(monthOfYear+1).length() == 1) { mm = "0" + String.valueOf(monthOfYear+1); }	 
					else { mm = "" + String.valueOf(monthOfYear+1); }
					
					aa = String.valueOf(year); 
					dataquery = gg+mm+aa;
					
					String data = gg + "/" + mm + "/" + aa;
					
		        	edDataNascita.setText(data);
			        
		        	((MainActivity)getActivity()).modificaProfilo.setDataNascita(gg + "/" + mm + "/" + aa);
				}
			};
			
	/**
	 * Widgets are bound in onCreateView and filled by the tasks' onPostExecute, so the tasks need
	 * the view created first.
	 */
	EditText edNome;
	EditText edCognome;
	EditText edDataNascita;
	EditText edCNascita;
	EditText edCResidenza;
	EditText edCDomicilio;
	EditText edVia;
	EditText edCivico;
	EditText edEmail; 
	EditText edTelefono;
	Button idModificaProfilo;
	Button idCambiaPwd;
	RadioGroup rbSesso;
	RadioButton rbmaschio;
	RadioButton rbfemmina;
	Spinner cboCittadinanza;
	Spinner cboTopo;
	
	/**
	 * Dialog id that onCreateDialog turns into a date picker.
	 */
	static final int ID_DATEPICKER = 0;
	
	/**
	 * Start date for the picker. The birth-date focus listener resets it to 1 January 1970 each
	 * time.
	 */
	private int myDay;
	private int myMonth;
	private int myYear;
	
	/**
	 * Task started on every view creation. Nothing in this class cancels it.
	 */
	CallLoadProfilo profilo = null;
	
	/**
	 * Copy of the stored password taken when the popup opens. The typed old password is compared
	 * against it.
	 */
	String pwdSalvata ="";
	String dataquery = "";
	/**
	 * Set by CallLoadProfilo from the registry flag. It mirrors whether the address fields were
	 * enabled.
	 */
	Boolean campiModificabili = false;
	/**
	 * Empty until a load succeeds. The save button refuses to run while it is empty.
	 */
	String urlChgProfilo = "";
	
	/**
	 * Server text shown in the locked branch. The editable branch clears it.
	 */
	String msgDialog = "";
	
	/**
	 * Written by getInstance but not read in this class.
	 */
	private static Profilo instance = null;
	View rootView;
	
	/**
	 * Saved state from onCreate. It is passed to getLayoutInflater when the popup is inflated.
	 */
	public Bundle svInstance;
	
	/**
	 * Always creates a new fragment and overwrites the static field. It never returns an earlier
	 * instance.
	 */
	public static Profilo getInstance() {		
		instance = new Profilo();		
		return instance;		
	}
	
	/**
	 * Password popup. The change task dismisses it when it finishes.
	 */
	AlertDialog helpDialog;
	/**
	 * Copied from the popup at submit. CallCambiaPassword reads them in its constructor and
	 * onPostExecute.
	 */
	String vecchiaPwd, nuovaPwd, nuovaPwd2;
	EditText oldPwd;
	EditText newPwd;
	EditText newPwd2;
	TextView msgCambio;
	
	@Override
    public void onPause() {
        super.onPause();
    }
                 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the bundle for the popup's inflater. It may be null on a first creation.
        super.onCreate(savedInstanceState);        
        svInstance = savedInstanceState;
        
    }
    
	/**
	 * Recreated each time the user comes back from an autocomplete fragment, because those replace
	 * this one in content_frame. Each pass rebinds widgets, starts a new profile load and reuses
	 * the spinner lists when they were already fetched.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		/* L'Oggetto rootView è il layout del fragment */
		rootView = inflater.inflate(R.layout.login_profilo, container, false);
		
		edNome = (EditText) rootView.findViewById(R.id.edNome);		
		edCognome = (EditText) rootView.findViewById(R.id.edCognome);		
		rbmaschio = (RadioButton) rootView.findViewById(R.id.rbmaschio);
		rbfemmina = (RadioButton) rootView.findViewById(R.id.rbfemmina);
		edDataNascita = (EditText) rootView.findViewById(R.id.edDataNascita);
		edEmail = (EditText) rootView.findViewById(R.id.edEmail);
		edTelefono = (EditText) rootView.findViewById(R.id.edTelefono);	
		
		cboCittadinanza = (Spinner) rootView.findViewById(R.id.cbocittadinanza);
		edCNascita = (EditText) rootView.findViewById(R.id.edCNascita);
		edCResidenza = (EditText) rootView.findViewById(R.id.edCResidenza);
		edCDomicilio = (EditText) rootView.findViewById(R.id.edCDomicilio);		
		cboTopo = (Spinner) rootView.findViewById(R.id.cbotopo);
		edVia = (EditText) rootView.findViewById(R.id.edVia);
		edCivico = (EditText) rootView.findViewById(R.id.edCivico);
		
		idModificaProfilo = (Button) rootView.findViewById(R.id.idModificaProfilo);
		idCambiaPwd = (Button) rootView.findViewById(R.id.idCambiaPwd);	

		rbSesso = (RadioGroup) rootView.findViewById(R.id.rbSex);
	    
		// Email and phone are saved to the profile on focus loss. Coming back from an autocomplete
		// recreates this view, and CallLoadProfilo refills the fields from the profile.
		edEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (!hasFocus) { 
		        	// has lost focus
        			((MainActivity)getActivity()).modificaProfilo.setEmail(edEmail.getText().toString());
		        }
		    }
		});
		
		edTelefono.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (!hasFocus) { 
		        	// has lost focus
        			((MainActivity)getActivity()).modificaProfilo.setTelefono(edTelefono.getText().toString());
		        }
		    }
		});
		
		// Copies the label and id at the selected position into the profile. This also runs for
		// the spinner's initial selection after setAdapter.
		cboCittadinanza.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				int index = cboCittadinanza.getSelectedItemPosition();		
				String descCitt, codCitt;
				
				descCitt = ((MainActivity)getActivity()).get_Item_ListaC(index).get("label");
				codCitt = ((MainActivity)getActivity()).get_Item_ListaC(index).get("id");				
				
				((MainActivity)getActivity()).modificaProfilo.setCittadinanza(descCitt);				
				((MainActivity)getActivity()).modificaProfilo.setCodcittadinanza(codCitt);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		} );
		
		// Stores the id at the selected position. The displayed text is the entry's value.
		cboTopo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				int index = cboTopo.getSelectedItemPosition();		
				String codTopon;
				
				codTopon = ((MainActivity)getActivity()).get_Item_ListaT(index).get("id");				
			
				((MainActivity)getActivity()).modificaProfilo.setTopon(codTopon);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		} );
		
		
		// Works only while enabled, and on focus gain only. tipoAutoComplete must be set before
		// the fragment opens so onItemClick writes the right fields. The replace is added to the
		// back stack, so Back returns to this profile.
		edCNascita.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {		    	
		        if (edCNascita.isEnabled()) {
		        	if (hasFocus) {
		        		tipoAutoComplete = "CNASCITA";
			        	autocomplete = AutoCompleteReg.getInstance("CNASCITA");			        	
			        							
						((AutoCompleteReg) autocomplete).setDelegate(Profilo.this);
		        		
						//prendo il riferimento alla transazione
						ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();									
						ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
						
						//aggiungo il fragment alla transazione
						ft.replace(R.id.content_frame, autocomplete, "ACTVNASCITA");
						
						//aggiungo il fragment activity di ricerca dei comuni in BACK STACK
						ft.addToBackStack("ACTVNASCITA");
						
						//eseguo la transazione
						ft.commit();
			        }
		       
		        }
		        
		    }
		});
		
		// Same flow as the birth municipality, for residence. It reuses the same transaction tag
		// and back-stack name.
		edCResidenza.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {		    	
		        if(edCResidenza.isEnabled()) {
			        if(hasFocus) {
			        	tipoAutoComplete = "CRESIDENZA";
			        	autocomplete = AutoCompleteReg.getInstance("CRESIDENZA");
			        	
						((AutoCompleteReg) autocomplete).setDelegate(Profilo.this);
		        		
						//prendo il riferimento alla transazione
						ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();									
						ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
						
						//aggiungo il fragment alla transazione
						ft.replace(R.id.content_frame, autocomplete, "ACTVNASCITA");
						
						//aggiungo il fragment activity di ricerca dei comuni in BACK STACK
						ft.addToBackStack("ACTVNASCITA");
						
						//eseguo la transazione
						ft.commit();
			        
			        }
		        }
		       
		    }
		});
		
		// Same flow again, for domicile. The chosen code is what the street field later requires.
		edCDomicilio.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(edCDomicilio.isEnabled()) {

			        if(hasFocus) {
			        	tipoAutoComplete = "CDOMICILIO";
			        	autocomplete = AutoCompleteReg.getInstance("CDOMICILIO");
			        	
						((AutoCompleteReg) autocomplete).setDelegate(Profilo.this);
		        		
						//prendo il riferimento alla transazione
						ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();									
						ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
						
						//aggiungo il fragment alla transazione
						ft.replace(R.id.content_frame, autocomplete, "ACTVNASCITA");
						
						//aggiungo il fragment activity di ricerca dei comuni in BACK STACK
						ft.addToBackStack("ACTVNASCITA");
						
						//eseguo la transazione
						ft.commit();
			        }
		        }
		       
		    }
		});
		
		// A street can be looked up only after a domicile municipality code exists. Otherwise a
		// toast is shown and focus moves to the house number, so tapping the street field again
		// gains focus anew.
		edVia.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(edVia.isEnabled()) {

			        if(hasFocus) {
			    		String codComuneDomicilio = ((MainActivity)getActivity()).modificaProfilo.getCodcomuneDomicilio();
			    		
				    	if (codComuneDomicilio == null) {
				    		Toast.makeText(getActivity(), "Inserire il comune di domicilio", Toast.LENGTH_LONG).show();
				    		edCivico.requestFocus();
				    	} else {
				    		tipoAutoComplete = "CVIA";
				    		autocompleteVia = AutoCompleteInsertProfilo.getInstance("CVIA");
				        	
							((AutoCompleteInsertProfilo) autocompleteVia).setDelegate(Profilo.this);
			        		
							//prendo il riferimento alla transazione
							ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();									
							ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
							
							//aggiungo il fragment alla transazione
							ft.replace(R.id.content_frame, autocompleteVia, "ACTVVIA");
							
							//aggiungo il fragment activity di ricerca delle vie in BACK STACK
							ft.addToBackStack("ACTVVIA");
							
							//eseguo la transazione
							ft.commit();
				    		
				    	}
			        }   
		        }		        
		    }
		});

		
		idModificaProfilo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				
				// senza profilo letto manca l'indirizzo della modifica
				if (urlChgProfilo.length() == 0) {
					// urlChgProfilo is empty when no load has succeeded, and CallModificaProfilo
					// needs its program and query.
					loadDialog("Attenzione", "Profilo non caricato, riaprire la pagina e riprovare", false);
					return;
				}
				// A new task on each click, because an AsyncTask can run only once.
				CallModificaProfilo cambiaProfilo = new CallModificaProfilo();
				cambiaProfilo.execute();				
			}
		});
		
		idCambiaPwd.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Validation happens inside the popup. The request is sent only if every check
				// passes.
				showPopUpCambioPwd();
			}
		});		
		
		// Runs on every view creation. The first-visit guard inside it keeps earlier edits from
		// being overwritten.
		profilo = new CallLoadProfilo();
		profilo.execute();

		ArrayAdapter<String> dataAdapter;
		
		// The lists are fetched once per fragment instance. Later view creations rebuild the
		// adapter from the lists kept in the activity and repeat the same selection and write-back
		// as the task's onPostExecute.
		if (loadCittad==null) {
			loadCittad = new CallLoadSpinnerCittadinanza();
			loadCittad.execute();
		} else {
			
			dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ((MainActivity)getActivity()).listCittad);

			// Drop down layout style - list view with radio button
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// attaching data adapter to spinner			
			cboCittadinanza.setAdapter(dataAdapter);
						
			int index = ((MainActivity)getActivity()).listCittad.indexOf(((MainActivity)getActivity()).modificaProfilo.getCittadinanza());
			if (index != -1 ) {
				cboCittadinanza.setSelection(index);
				
				String descCitt = ((MainActivity)getActivity()).get_Item_ListaC(index).get("label");
				String codCitt = ((MainActivity)getActivity()).get_Item_ListaC(index).get("id");				
				
				((MainActivity)getActivity()).modificaProfilo.setCittadinanza(descCitt);				
				((MainActivity)getActivity()).modificaProfilo.setCodcittadinanza(codCitt);				
			}			
		}
		
		
		// Same reuse logic for street types, matching the stored topon against the displayed
		// values.
		if (loadTopo==null) {
			loadTopo = new CallLoadSpinnerToponomastica();
			loadTopo.execute();
		} else {
			dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ((MainActivity)getActivity()).listTopo);

			// Drop down layout style - list view with radio button
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// attaching data adapter to spinner			
			cboTopo.setAdapter(dataAdapter);
						
			int index = ((MainActivity)getActivity()).listTopo.indexOf(((MainActivity)getActivity()).modificaProfilo.getTopon());
			if (index != -1) {
				cboTopo.setSelection(index);
				
				String descTopon = ((MainActivity)getActivity()).get_Item_ListaT(index).get("id");						
			
				((MainActivity)getActivity()).modificaProfilo.setTopon(descTopon);
			}
		}
		
		// Opens a picker starting at 1 January 1970 (month 0 is January) whenever the field gains
		// focus. After a successful load the field is disabled.
		edDataNascita.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus) {
		        	
		        	myYear = 1970;
		        	myMonth = 0;
		        	myDay = 1;
		        	
		        	DatePickerDialog DPD = new DatePickerDialog(getSherlockActivity(), 
		        			myDateSetListener, myYear, myMonth, myDay);
		        	DPD.show();
		        }
		    }
		});

		return rootView;
	}
	
	
	@Override
	public void onResume() {			
		
		// Html.fromHtml applies only the tags it supports, so the title shows as bold white text.
		String htmlTitle = "<b><font font-size='10px'; padding-left:10px; color='#FFFFFF'>Profilo</font></b>";
		((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(htmlTitle));
		
		super.onResume();					
	}
	
	/**
	 * One of CNASCITA, CRESIDENZA, CDOMICILIO or CVIA. It is set just before an autocomplete
	 * opens.
	 */
	String tipoAutoComplete="";
	/**
	 * Once either reference is non-null, CallLoadProfilo skips copying server data into the
	 * profile, so picks made through the autocompletes are kept.
	 */
	public SherlockListFragment autocomplete = null;
	public SherlockListFragment autocompleteVia = null;
	
	CallLoadSpinnerCittadinanza loadCittad = null;
	CallLoadSpinnerToponomastica loadTopo = null;
	/**
	 * Last transaction used to open an autocomplete fragment.
	 */
	FragmentTransaction ft = null;
	
	/**
	 * Called by an autocomplete delegate. It stores the picked description, and the code too
	 * except for the street, into the profile fields named by tipoAutoComplete. An unknown value
	 * changes nothing.
	 */
	@Override
	public void onItemClick(String cod, String desc) {
		
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
				 Context.INPUT_METHOD_SERVICE); 
		 
		// Toggles the keyboard rather than hiding it, so the result depends on whether it was
		// showing.
		inputManager.toggleSoftInput(0, 0);   
		
		if (tipoAutoComplete.equalsIgnoreCase("CDOMICILIO")) {
			((MainActivity)getActivity()).modificaProfilo.setComuneDomicilio(desc);
			((MainActivity)getActivity()).modificaProfilo.setCodcomuneDomicilio(cod);			
		} else if (tipoAutoComplete.equalsIgnoreCase("CRESIDENZA")) {
			((MainActivity)getActivity()).modificaProfilo.setComuneResidenza(desc);
			((MainActivity)getActivity()).modificaProfilo.setCodcomuneResidenza(cod);
		} else if (tipoAutoComplete.equalsIgnoreCase("CVIA")) {
			((MainActivity)getActivity()).modificaProfilo.setVia(desc);
		} else if (tipoAutoComplete.equalsIgnoreCase("CNASCITA")) {
			((MainActivity)getActivity()).modificaProfilo.setComuneNascita(desc);
			((MainActivity)getActivity()).modificaProfilo.setCodcomuneNascita(cod);
			
		} 
				
		
		// rimuovo i riferimenti nei due autocomplete...
		if (autocomplete != null) {
			((AutoCompleteReg) autocomplete).setDelegate(null);
		}
		
		// Both delegates are cleared so the fragments stop calling back into this one.
		if (autocompleteVia != null) {
		((AutoCompleteInsertProfilo) autocompleteVia).setDelegate(null);
		}
	}
	
	/**
	 * AlertDialog buttons dismiss the dialog on click, so the empty OK listener closes it too.
	 * negBtn adds a Cancel button.
	 */
	public void loadDialog(String title, String msg, Boolean negBtn) {
       		       	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		
		builder.setTitle(title); 
		builder.setMessage(msg);	
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
        });	
		
		if (negBtn) {
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} 
		
		builder.show();
	}
	
	/**
	 * Returns a picker for ID_DATEPICKER using the stored start date, and null for any other id.
	 */
	protected Dialog onCreateDialog(int id) {
		 
		  Dialog dialog = null;

		  switch (id) {
		  case ID_DATEPICKER:		 
			  dialog = new DatePickerDialog(getActivity(),
					  myDateSetListener,
					  myYear, myMonth, myDay);
		   break;
		  }

		  return dialog;
		 }
	
	/**
	 * Builds and shows the password popup, then binds its views and button handlers. The stored
	 * password is read fresh on each opening.
	 */
	public void showPopUpCambioPwd() {
		
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(getSherlockActivity(), R.style.AlertDialogCustom));
	
		helpBuilder.setTitle("Cambio password");
		
		SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			
		pwdSalvata = preferenze_ente.getString("PWD", "");
		
		// The layout is inflated with a null parent, so it gets no layout params from a container.
		View popupLayout = getLayoutInflater(svInstance).inflate(R.layout.login_profilo_cambiopwd, null);
		
		helpBuilder.setView(popupLayout);
		
				
		helpDialog = helpBuilder.create();
		helpDialog.show();		
				
		Button cambia = (Button) popupLayout.findViewById(R.id.idCambia);
		Button annulla = (Button) popupLayout.findViewById(R.id.idAnnulla);
		
		oldPwd = (EditText) popupLayout.findViewById(R.id.edvecchiaPwd);
		newPwd = (EditText) popupLayout.findViewById(R.id.ednuovaPwd);
		newPwd2 = (EditText) popupLayout.findViewById(R.id.ednuovaPwd2);
		msgCambio = (TextView) popupLayout.findViewById(R.id.msgCambio);
		msgCambio.setText("");
		
		cambia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in a fixed order, and the first failure is shown in msgCambio. The
				// order is: every field filled, old password matches, the two new ones match, the
				// new one differs from the old, and the new one has at least 8 characters.
				if (oldPwd.length() == 0 ||
					newPwd.length() == 0 ||
					newPwd2.length() == 0	) {
					msgCambio.setText("Inserire tutti i campi richiesti");
				} else {
					// Exact, case-sensitive comparison with the password stored when the popup
					// opened.
					if (!oldPwd.getText().toString().contentEquals(pwdSalvata)) {				
						msgCambio.setText("La password attuale NON è corretta");
					} else {
						if (!newPwd.getText().toString().contentEquals(newPwd2.getText().toString())) {
							msgCambio.setText("Le due nuove password non coincidono");
						} else {
							if (oldPwd.getText().toString().contentEquals(newPwd.getText().toString())) {
								msgCambio.setText("La nuova password deve essere diversa da quella attuale");
							} else {
								// Example: "abc1234" has 7 characters and is rejected, while
								// "abc12345" passes.
								if (newPwd.length() < 8 || newPwd2.length() < 8) {
									msgCambio.setText("Inserire una password di almeno 8 caratteri");
								} else {									
									// Copied into fields before the task is built, because its
									// constructor reads them.
									vecchiaPwd = oldPwd.getText().toString();
									nuovaPwd = newPwd.getText().toString();
									nuovaPwd2 = newPwd2.getText().toString();
									
									CallCambiaPassword chgPwd = new CallCambiaPassword();
									chgPwd.execute();	
								}
							}
						}
					}
				}
			}
		});	
		
		annulla.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the popup without sending anything. The stored password is not changed.
				helpDialog.dismiss();
			}
		});	
	}
}
