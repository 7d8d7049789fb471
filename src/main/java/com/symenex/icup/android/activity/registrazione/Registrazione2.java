/*
 * Drives the second of three registration steps: it shows citizenship and street-type spinners
 * plus residence, domicile, phone, street and house-number fields, and writes the user's choices
 * into the shared registra object held by MainActivity. Two AsyncTasks fill the spinners by
 * POSTing to the server and appending labels and id maps to parallel lists on MainActivity, so one
 * spinner position indexes both lists. Focusing residence, domicile or street replaces this
 * fragment with an autocomplete fragment, whose pick comes back through onItemClick into registra,
 * and onResume then refills the fields from registra. Whether the user is registered in the
 * registry decides whether the fields are editable or locked to NON MODIFICABILE.
 */
package com.symenex.icup.android.activity.registrazione;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;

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
 * Acts as delegate for both autocomplete fragments; a single onItemClick serves them all, so
 * tipoAutoComplete records which field opened the current one.
 */
public class Registrazione2 extends SherlockFragment implements AutoCompleteReg.AutoCompleteRegDelegate , AutoCompleteInsertReg.AutoCompleteInsertRegDelegate {

	Spinner cboCittadinanza;
	EditText edCResidenza;
	EditText edCDomicilio;
	EditText edTelefono;
	Spinner cboTopo;
	EditText edVia;
	EditText edCivico;		
	Button btnRegistra1 ;
	Button btnRegistra3 ;
	
	/**
	 * Last autocomplete fragments opened, kept so onItemClick can detach this fragment as their
	 * delegate.
	 */
	public SherlockListFragment autocomplete = null;
	public SherlockListFragment autocompleteVia = null;

	/**
	 * Next step, obtained from Registrazione3.getInstance() only when the form passes
	 * verificaCompilazione2.
	 */
	public SherlockFragment registra3 = null;

	/**
	 * Shared object returned by getInstance and passed to the autocompletes with setDelegate;
	 * because the same object is reused, its fields, including the two loader tasks, outlive each
	 * inflated view.
	 */
	private static Registrazione2 instance=null;
	
	/**
	 * One of CRESIDENZA, CDOMICILIO or CVIA, set just before an autocomplete opens; while it is
	 * still empty, onItemClick writes nothing to registra.
	 */
	String tipoAutoComplete = "";
	
	/**
	 * Non-null once a load has been started; onCreateView then rebuilds the spinners from the
	 * lists already on MainActivity instead of calling the server again.
	 */
	CallLoadSpinnerCittadinanza loadCittad = null;
	CallLoadSpinnerToponomastica loadTopo = null;
	
	View rootView = null;
	
	/**
	 * A new transaction is begun for each navigation and committed at once; none is reused.
	 */
	FragmentTransaction ft = null;

	// pseudo singleton: l'istanza viene passata come delegate
	// agli autocomplete per la gestione dei callback
	public static Registrazione2 getInstance() {
		// Created on the first call only; later calls return the same fragment, so any state set
		// on it persists across navigations.
		if (instance == null) {
			instance = new Registrazione2();
		}
		return (instance);
	}
		
	@Override
	public void onPause() {
		super.onPause();
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Each call inflates a new view, so every widget field is rebound and every listener
		// attached again; the spinner adapters are restored further down.
		rootView = inflater.inflate(R.layout.registrazione_step2, container,
				false);

		cboCittadinanza  = (Spinner) rootView.findViewById(R.id.cbocittadinanza);
		edCResidenza  = (EditText) rootView.findViewById(R.id.edCResidenza );
		edCDomicilio  = (EditText) rootView.findViewById(R.id.edCDomicilio);		
		edTelefono  = (EditText) rootView.findViewById(R.id.edTelefono);		
		cboTopo  = (Spinner) rootView.findViewById(R.id.cbotopo);		
		edVia  = (EditText) rootView.findViewById(R.id.edVia);		
		edCivico  = (EditText) rootView.findViewById(R.id.edCivico);		
		btnRegistra1 = (Button) rootView.findViewById(R.id.btnRegistra1);
		btnRegistra3 = (Button) rootView.findViewById(R.id.btnRegistra3);		

		// Copies the chosen citizenship into registra. Position i addresses both listCittad, which
		// feeds the adapter, and the map list read by get_Item_ListaC, because the loader appends
		// to both in the same order.
		cboCittadinanza.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i,
					long l) {
				
				// Example: the fourth item shown is position 3, which returns the fourth map,
				// whose label matches the text on screen.
				int index = cboCittadinanza.getSelectedItemPosition();
				String descCitt  = ((MainActivity)getActivity()).get_Item_ListaC(index).get("label");
				String codCitt  = ((MainActivity)getActivity()).get_Item_ListaC(index).get("id");
				// solo se non registrato in anagrafe si riempie l'oggetto REGISTRA
				if(!((MainActivity)getActivity()).registra.isRegistratoAnagrafe()){
					((MainActivity)getActivity()).registra.setCittadinanza(descCitt); 
					((MainActivity)getActivity()).registra.setCodcittadinanza(codCitt);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			} 
		}); 
				
		
		// Same pattern as the citizenship listener, but only the street-type id is stored; its
		// label is not kept.
		cboTopo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i,
					long l) {
				
				int index = cboTopo.getSelectedItemPosition();
				String codTopon  = ((MainActivity)getActivity()).get_Item_ListaT(index).get("id");
				// solo se non registrato in anagrafe si riempie l'oggetto REGISTRA
				if(!((MainActivity)getActivity()).registra.isRegistratoAnagrafe()) {
					((MainActivity)getActivity()).registra.setTopon(codTopon);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			} 
		});


		// Opens the municipality autocomplete for residence. Phone and house number are saved into
		// registra first, because replacing this fragment drops its view and onResume later
		// refills those fields from registra.
		edCResidenza.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {	
				// SOLO SE abilitato e hasfocus
				if (edCResidenza.isEnabled() && hasFocus) {
					((MainActivity)getActivity()).registra.setTelefono(edTelefono.getText().toString());
					((MainActivity)getActivity()).registra.setCivico(edCivico.getText().toString());		
					// Must be set before the transaction, so onItemClick routes the picked
					// municipality to the residence fields of registra.
					tipoAutoComplete = "CRESIDENZA";
					autocomplete = AutoCompleteReg.getInstance("CRESIDENZA");
					((AutoCompleteReg) autocomplete).setDelegate(instance);
					// The replace is added to the back stack, so going back from the autocomplete
					// rebuilds this step through onCreateView and onResume.
					ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
					ft.replace(R.id.content_frame, autocomplete,"ACTVNASCITA");
					ft.addToBackStack("ACTVNASCITA");	
					ft.commit();
				}
			}
		});



		// Same flow as residence, but marked CDOMICILIO so the result lands in the domicile
		// fields.
		edCDomicilio.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {	
				// SOLO SE abilitato e hasfocus
				if (edCDomicilio.isEnabled() && hasFocus) {
				((MainActivity)getActivity()).registra.setTelefono(edTelefono.getText().toString());
				((MainActivity)getActivity()).registra.setCivico(edCivico.getText().toString());
				tipoAutoComplete = "CDOMICILIO";
				autocomplete = AutoCompleteReg.getInstance("CDOMICILIO");
				((AutoCompleteReg) autocomplete).setDelegate(instance);
				ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
				ft.replace(R.id.content_frame, autocomplete);
				ft.addToBackStack("ACTVNASCITA");	
				ft.commit();
				}
			}
		});
		
		edVia.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {	
				// SOLO SE abilitato e hasfocus
				if (edVia.isEnabled() && hasFocus) {
				// The street lookup needs a domicile municipality code, which this class sets only
				// in onItemClick after a domicile pick.
				String codComuneDomicilio = ((MainActivity)getActivity()).registra.getCodcomuneDomicilio();
				((MainActivity)getActivity()).registra.setTelefono(edTelefono.getText().toString());
				((MainActivity)getActivity()).registra.setCivico(edCivico.getText().toString());
				// Null means no domicile has been chosen yet; for example, a user who taps the
				// street field first gets the toast and stays on this step.
				if (codComuneDomicilio==null) {
					Toast.makeText(getActivity(),"Inserire il comune di domicilio",Toast.LENGTH_LONG).show();
					// Moves focus off edVia, so tapping it again raises a new focus change and
					// repeats the check.
					edCivico.requestFocus();
				}
				else {	
					// Uses the insert-capable autocomplete; on return only the street text is
					// stored, with no code.
					tipoAutoComplete = "CVIA";
					autocompleteVia = AutoCompleteInsertReg.getInstance("CVIA");
					((AutoCompleteInsertReg) autocompleteVia).setDelegate(instance);
					ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);					
					ft.replace(R.id.content_frame, autocompleteVia, "ACTVVIA");
					ft.addToBackStack("ACTVVIA");
					ft.commit();	
				}
				}
			}
		});

		// Returns to step one by popping this step's back-stack entry.
		btnRegistra1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			} 
		});

		btnRegistra3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Stops at the first empty field, which shows its own toast, and returns false.
				boolean blnConferma = verificaCompilazione2();
				
				if (blnConferma) {
					// For a registered user these fields hold NON MODIFICABILE, so they are not
					// copied; the phone stays editable and is always stored.
					if(!((MainActivity)getActivity()).registra.isRegistratoAnagrafe()) {
						((MainActivity)getActivity()).registra.setVia(edVia.getText().toString());
						((MainActivity)getActivity()).registra.setCivico(edCivico.getText().toString());
					}
					
					((MainActivity)getActivity()).registra.setTelefono(edTelefono.getText().toString());	
                    // Step three is pushed with tag REGISTER3 on the back stack, so the back key
                    // returns here.
                    registra3 = Registrazione3.getInstance();
                    ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
                    ft.replace(R.id.content_frame, registra3, "REGISTER3");
                    ft.addToBackStack("REGISTER3");
                    ft.commit();
	
				}
			} 
		});

		// caricamento degli items per lo spinner cittadinanza
		
		if (loadCittad == null){
			// First view: start the download; its adapter and default selection are set in
			// onPostExecute.
			loadCittad = new CallLoadSpinnerCittadinanza();
			loadCittad.execute();
		}
		else {
			// Create an ArrayAdapter using the string array and a default spinner layout
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, ((MainActivity)getActivity()).listCittad);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        cboCittadinanza.setAdapter(dataAdapter);	 
	        // seleziona "ITALIA" se presente
	        int index = ((MainActivity)getActivity()).listCittad.indexOf("ITALIA");
		    // ITALIA is the default; its label and id are also written straight into registra, so
		    // the model matches the preset selection. If the label is absent, index is -1 and the
		    // spinner keeps its first item.
		    if (index != -1)
		    	{
		    	cboCittadinanza.setSelection(index);
 		    	String descCitt  = ((MainActivity)getActivity()).get_Item_ListaC(index).get("label");
				String codCitt  = ((MainActivity)getActivity()).get_Item_ListaC(index).get("id");
				// solo se non registrato in anagrafe si riempie l'oggetto REGISTRA
 				if(!((MainActivity)getActivity()).registra.isRegistratoAnagrafe()) {
					((MainActivity)getActivity()).registra.setCittadinanza(descCitt);	
					((MainActivity)getActivity()).registra.setCodcittadinanza(codCitt);
				}
		    }
		}

		// Same pattern for street types, with VIA as the default.
		if (loadTopo == null){
			loadTopo = new CallLoadSpinnerToponomastica();
			loadTopo.execute();
		}
		else {
			// Create an ArrayAdapter using the string array and a default spinner layout
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, ((MainActivity)getActivity()).listTopo);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        // Apply the adapter to the spinner
	        cboTopo.setAdapter(dataAdapter);
 	        
	        // seleziona "VIA" se presente
	        int index = ((MainActivity)getActivity()).listTopo.indexOf("VIA");
		    if (index != -1)
		    { cboTopo.setSelection(index);
 		    	String codTopon  = ((MainActivity)getActivity()).get_Item_ListaT(index).get("id");
				if(!((MainActivity)getActivity()).registra.isRegistratoAnagrafe()) {
				   	((MainActivity)getActivity()).registra.setTopon(codTopon);
				}
		    }
		}
		
		return rootView;
	}

	/**
	 * Runs on every return to this step, including after an autocomplete, so this is where values
	 * stored in registra reach the fields.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// set il titolo alla navigation bar
		String htmlTitle = "<b><font font-size='10px'; padding-left:10px; color='#FFFFFF'>"
					+ "Registrazione 2/3" + "</font></b>";
		((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(htmlTitle));
		// Hides any soft keyboard still open for this window.
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

		final Activity mainActivity = getActivity();
		
		// Editable case: the fields are refilled from registra, so a value picked in an
		// autocomplete appears here after the return.
		if (!((MainActivity)getActivity()).registra.isRegistratoAnagrafe()) {
			edCResidenza.setText(((MainActivity)mainActivity).registra.getComuneResidenza());
			edCResidenza.setEnabled(true);
			edCDomicilio.setText(((MainActivity)mainActivity).registra.getComuneDomicilio());
			edCDomicilio.setEnabled(true);
			edTelefono.setText(((MainActivity)mainActivity).registra.getTelefono());		
			edVia.setText(((MainActivity)mainActivity).registra.getVia());
			edVia.setEnabled(true);
			edCivico.setText(((MainActivity)mainActivity).registra.getCivico());
			edCivico.setEnabled(true);
			cboCittadinanza.setEnabled(true);
			cboTopo.setEnabled(true);
			
	
		}
		else {
			// registrato in anagrafe: i campi non sono modificabili
			loadDialog("ATTENZIONE",((MainActivity)mainActivity).registra.getTestoMsg(),false);
			edTelefono.setText(((MainActivity)mainActivity).registra.getTelefono());		
			// The placeholder text keeps these fields non-empty, so verificaCompilazione2 passes
			// them and only the phone can fail; disabling them also stops their focus listeners,
			// which check isEnabled, from opening an autocomplete.
			edCResidenza.setText("NON MODIFICABILE");
			edCResidenza.setEnabled(false);			
			edCDomicilio.setText("NON MODIFICABILE");
			edCDomicilio.setEnabled(false);			
			edVia.setText("NON MODIFICABILE");
			edVia.setEnabled(false);
			edCivico.setText("NON MODIFICABILE");
			edCivico.setEnabled(false);
			cboCittadinanza.setEnabled(false);
			cboTopo.setEnabled(false);
			

		}
	}

	/**
	 * negBtn is a boxed Boolean unboxed by the if, so it must not be null. Either button closes
	 * the dialog, the positive one through AlertDialog's default dismissal, since its listener is
	 * empty.
	 */
	public void loadDialog(String title,String msg,Boolean negBtn)
	{
	    // create an AlertDialog.Builder and set the message, and click listeners
	    // for the positive and negative buttons on the dialog
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(title);
	    builder.setMessage(msg);
	    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int which) {
	        }
	    });
	    if (negBtn) {
	    	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
	    		}
	    	});
	    }
	    builder.show();
	}	

	
	/**
	 * Checks the fields in on-screen order and toasts only for the first empty one. Only emptiness
	 * is checked, not content.
	 */
	public boolean verificaCompilazione2() {
		// Stays false unless all five checks pass. Example: residence and domicile filled, phone
		// empty: the phone toast shows, false is returned, and street and house number are not
		// checked.
		boolean valid = false;

		if (edCResidenza.length() == 0) {
			Toast.makeText(this.getSherlockActivity(),
					"Inserire il comune di residenza", Toast.LENGTH_LONG).show();
			
		}
		else
		{
			if (edCDomicilio.length() == 0) {
				Toast.makeText(this.getSherlockActivity(),
						"Inserire il comune di domicilio", Toast.LENGTH_LONG).show();
			}
			else {
			if (edTelefono.length() == 0) {
				
				Toast.makeText(this.getSherlockActivity(),
						"Inserire il numero di telefono", Toast.LENGTH_LONG).show();
			}
			else {

				if (edVia.length() == 0) {
					Toast.makeText(this.getSherlockActivity(),
							"Inserire l'indirizzo", Toast.LENGTH_LONG).show();
				}
				else {
				if (edCivico.length() == 0) {
					Toast.makeText(this.getSherlockActivity(),
							"Inserire il numero civico", Toast.LENGTH_LONG).show();
				}
				else  {
					valid = true;
				}
				}
				
				}
			}
		}
		return valid;
	}

	/**
	 * Downloads the citizenship list. The constructor runs on the calling thread and needs the
	 * fragment attached, because it calls getActivity().
	 */
	public class CallLoadSpinnerCittadinanza extends AsyncTask<String, String, Void> {
		private ProgressDialog dialog;
		public String URL = "";
		String querycittad = "";
		public JSONArray result = null;

		/**
		 * Builds the endpoint from the saved root and the request from the saved code, then
		 * empties both citizenship lists, so the download appends to fresh ones.
		 */
		public CallLoadSpinnerCittadinanza(){
		SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA",Context.MODE_PRIVATE);
		String cusl = preferenze_ente.getString("codcup", "");
		// In demo mode the code is forced to 100, whatever was saved.
		if (((MainActivity)getActivity()).getBdemo()) {
					cusl = "100";
		}
		// The cast in doInBackground requires an https root; any other root throws there, the
		// exception is caught, and the lists stay empty.
		URL = preferenze_ente.getString("root", "")
					+ "/register.pgm";
		// Sent as a form-encoded body, for example task=lst_cittad&isJson=S&cusl=100 in demo mode.
		querycittad = "task=lst_cittad&isJson=S&cusl="+ cusl ;
				((MainActivity)getActivity()).clear_Lista_C();
				((MainActivity)getActivity()).clear_Lista_Cittad();
		}

		@Override
		protected Void doInBackground(String... params) {

			try {

				URL obj = new URL(URL);

				HttpsURLConnection httpscon = (HttpsURLConnection) obj.openConnection();
				httpscon.setRequestProperty( "Content-Length", ""+ Integer.toString(querycittad.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				// setDoOutput must come before connect, so the POST body can be written.
				httpscon.setDoOutput( true );
		        httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        httpscon.setRequestProperty("Accept", "application/json");
		        httpscon.setRequestMethod("POST");
		        httpscon.connect();

		        OutputStream os = httpscon.getOutputStream();
		        byte[] outputBytes = querycittad.getBytes("UTF-8");
		        os.write(outputBytes);
		        os.flush();
		        os.close();
				
		        InputStream in = new BufferedInputStream(httpscon.getInputStream());
			     
				StringBuilder sb = new StringBuilder();
			    String line = null;
			    
			    // Lines are joined with no separator; JSON treats the dropped newlines between
			    // tokens as whitespace, so parsing is unaffected.
			    BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));

			    line = r.readLine();
			    while(line!= null){
			        sb.append(line);
			        line = r.readLine();
			    }

			    // The response must be a JSON array; anything else throws JSONException, which the
			    // outer catch handles, leaving the lists empty.
			    result= new JSONArray(sb.toString());

			    in.close();
			    String id;
	        	String label;
	        	String value; 
	        	// Each element needs id, label and value; a missing key throws, and elements
	        	// parsed before it stay in the lists.
	        	try {
	                for(int i=0;i<result.length();i++){
	                	JSONObject c = result.getJSONObject(i);

	        	         id = c.getString("id");
	        	         label = c.getString("label");
	        	         value = c.getString("value");

	        	        // The label and the map are appended in the same order, keeping index i
	        	        // aligned in both lists for the spinner listener.
	        	        HashMap<String, String> map = new HashMap<String, String>();

	        	        map.put("id", id);
	        	        map.put("label", label);
	        	        map.put("value", value);

	        	        // adding HashList to ArrayList
	        	        
	        	        ((MainActivity)getActivity()).add_Item_ListaCittad(label);

	        	        ((MainActivity)getActivity()).add_Item_ListaC(map);
	        	}
	                   
	        	} catch (JSONException e) {
	        	e.printStackTrace();
	        	}
			    
			} catch (Exception e) {

				// Network and parsing failures are only logged; onPostExecute still runs and shows
				// whatever was loaded, possibly nothing.
				e.printStackTrace();
			}
			return (null);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shown while loading; touches outside do not close it, and onPostExecute dismisses
			// it.
			dialog = new ProgressDialog(getActivity());
			dialog.setCanceledOnTouchOutside(false);
			// Message styled over its full length: 1.2 times larger, bold, and in the sysCupGreen
			// color.
			SpannableString ss2 = new SpannableString("Attendere prego");  
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),0,ss2.length(),0);
			ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
			dialog.setMessage(ss2);
			dialog.show();
  
			return;
		}

		/**
		 * Runs on the UI thread after the download, whether it succeeded or not.
		 */
		@Override
		protected void onPostExecute(Void result) {
			// The step may have been left (back key) while the list was loading.
			if (getActivity() == null) return;

			// se registrato in anagrafe lo spinner contiene
			// solo la voce "NON MODIFICABILE" con id 0
			if(((MainActivity)getActivity()).registra.isRegistratoAnagrafe()) {			
				((MainActivity)getActivity()).clear_Lista_C();
				((MainActivity)getActivity()).clear_Lista_Cittad();
				
				// For a registered user the downloaded data are discarded and replaced by a single
				// entry with id 0 and value 0, so the locked spinner shows only NON MODIFICABILE.
				HashMap<String, String> mapEmpty = new HashMap<String, String>();
				mapEmpty.put("id","0");
				mapEmpty.put("label","NON MODIFICABILE");
				mapEmpty.put("value","0");    	 
				
				((MainActivity)getActivity()).add_Item_ListaCittad("NON MODIFICABILE");
				
				((MainActivity)getActivity()).add_Item_ListaC(mapEmpty);	
			
			}
					
			// The adapter is bound to listCittad itself.
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
	                android.R.layout.simple_spinner_item, ((MainActivity)getActivity()).listCittad);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        cboCittadinanza.setAdapter(dataAdapter);	
		          
	        // seleziona "ITALIA" se presente
		    int index = ((MainActivity)getActivity()).listCittad.indexOf("ITALIA");
		    // When registered, the list holds only NON MODIFICABILE, so index is -1 and nothing is
		    // written to registra.
		    if (index != -1)
		    {	cboCittadinanza.setSelection(index);
 		    	String descCitt  = ((MainActivity)getActivity()).get_Item_ListaC(index).get("label");
				String codCitt  = ((MainActivity)getActivity()).get_Item_ListaC(index).get("id");
				// solo se non registrato in anagrafe si riempie l'oggetto REGISTRA
 				if(!((MainActivity)getActivity()).registra.isRegistratoAnagrafe()) {
					((MainActivity)getActivity()).registra.setCittadinanza(descCitt);	
					((MainActivity)getActivity()).registra.setCodcittadinanza(codCitt);
				}
		    }
			
			// Dismissed last, once the adapter and selection are in place.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			return;
		}
	} 	
	
	
	/**
	 * Same request and flow as the citizenship loader, for street types with task lst_topon;
	 * labels go straight into listTopo instead of through an add method.
	 */
	public class CallLoadSpinnerToponomastica extends AsyncTask<String, String, Void> {
		private ProgressDialog dialog;
		public String URL = "";
		String querytopon = "";
		public JSONArray result = null;

		public CallLoadSpinnerToponomastica(){
		SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA",Context.MODE_PRIVATE);
		String cusl = preferenze_ente.getString("codcup", "");
		if (((MainActivity)getActivity()).getBdemo()) {
					cusl = "100";
		}
		URL = preferenze_ente.getString("root", "")
					+ "/register.pgm";
		// Example in demo mode: task=lst_topon&isJson=S&cusl=100.
		querytopon = "task=lst_topon&isJson=S&cusl="+ cusl ;
				((MainActivity)getActivity()).clear_Lista_T();
				((MainActivity)getActivity()).clear_Lista_Topo();
		}

		@Override
		protected Void doInBackground(String... params) {

			try {

				URL obj = new URL(URL);

				HttpsURLConnection httpscon = (HttpsURLConnection) obj.openConnection();
				httpscon.setRequestProperty( "Content-Length", ""+ Integer.toString(querytopon.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput( true );
		        httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        httpscon.setRequestProperty("Accept", "application/json");
		        httpscon.setRequestMethod("POST");
		        httpscon.connect();

		        OutputStream os = httpscon.getOutputStream();
		        byte[] outputBytes = querytopon.getBytes("UTF-8");
		        os.write(outputBytes);
		        os.flush();

		        os.close();
				
		        InputStream in = new BufferedInputStream(httpscon.getInputStream());
			     
				StringBuilder sb = new StringBuilder();
			    String line = null;
			    
			    BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));

			    line = r.readLine();
			    while(line!= null){
			        sb.append(line);
			        line = r.readLine();
			    }

			    result= new JSONArray(sb.toString());

			    in.close();
			    String id;
	        	String label;
	        	String value; 
	        	try {
	                for(int i=0;i<result.length();i++){
	                	JSONObject c = result.getJSONObject(i);

	        	         id = c.getString("id");
	        	         label = c.getString("label");
	        	         value = c.getString("value");

	        	        // Same parallel append as the citizenship loader, here feeding listTopo
	        	        // and the maps read by get_Item_ListaT.
	        	        HashMap<String, String> map = new HashMap<String, String>();

	        	        map.put("id", id);
	        	        map.put("label", label);
	        	        map.put("value", value);

	        	        // adding HashList to ArrayList
	        	        
	        	        ((MainActivity)getActivity()).listTopo.add(label);

	        	        ((MainActivity)getActivity()).add_Item_ListaT(map);
	        	}
	                   
	        	} catch (JSONException e) {
	        	   e.printStackTrace();
	        	}
			    
			} catch (Exception e) {

				e.printStackTrace();
			}
			return (null);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(getActivity());
			dialog.setCanceledOnTouchOutside(false);
			SpannableString ss2 = new SpannableString("Attendere prego");  
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),0,ss2.length(),0);
			ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
			dialog.setMessage(ss2);
			dialog.show();
  
			return;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The step may have been left (back key) while the list was loading.
			if (getActivity() == null) return;
			
			// se registrato in anagrafe lo spinner contiene
			// solo la voce "NON MODIFICABILE" con id 0
			if(((MainActivity)getActivity()).registra.isRegistratoAnagrafe()) {			
				((MainActivity)getActivity()).clear_Lista_T();
				((MainActivity)getActivity()).clear_Lista_Topo();
				
				// The locked case mirrors citizenship: one NON MODIFICABILE entry with id 0.
				HashMap<String, String> mapEmpty = new HashMap<String, String>();
				mapEmpty.put("id","0");
				mapEmpty.put("label","NON MODIFICABILE");
				mapEmpty.put("value","0");    	 
				
				((MainActivity)getActivity()).listTopo.add("NON MODIFICABILE");
				
				((MainActivity)getActivity()).add_Item_ListaT(mapEmpty);	
			
			}
			// Create an ArrayAdapter using the string array and a default spinner layout
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
	                android.R.layout.simple_spinner_item, ((MainActivity)getActivity()).listTopo);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        // Apply the adapter to the spinner
	        cboTopo.setAdapter(dataAdapter);	
		          
	        // seleziona "VIA" se presente
	        int index = ((MainActivity)getActivity()).listTopo.indexOf("VIA");
		    // VIA is the default; its id, not its label, is passed to setTopon.
		    if (index != -1)
		    {	cboTopo.setSelection(index);
 		    	String codTopon  = ((MainActivity)getActivity()).get_Item_ListaT(index).get("id");
 		    	// solo se non registrato in anagrafe si riempie l'oggetto REGISTRA
				if(!((MainActivity)getActivity()).registra.isRegistratoAnagrafe()) {
				   	((MainActivity)getActivity()).registra.setTopon(codTopon);
				}
		    }
			
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			return;
		}
	} 	
	
	
	
	/**
	 * Callback from both autocomplete fragments with the picked code and description. It only
	 * updates registra; the fields show the result when onResume runs after the return.
	 */
	@Override
	public void onItemClick(String cod,String desc) {

		// Case-insensitive match on the mode set by the focus listener; CVIA stores only the
		// description and ignores cod.
		if (tipoAutoComplete.equalsIgnoreCase("CDOMICILIO" )) {
			((MainActivity)getActivity()).registra.setComuneDomicilio(desc);
			((MainActivity)getActivity()).registra.setCodcomuneDomicilio(cod);
		}
		else if (tipoAutoComplete.equalsIgnoreCase("CRESIDENZA" )) {
			((MainActivity)getActivity()).registra.setComuneResidenza(desc);
			((MainActivity)getActivity()).registra.setCodcomuneResidenza(cod);
		}
		else if (tipoAutoComplete.equalsIgnoreCase("CVIA")) {
			((MainActivity)getActivity()).registra.setVia(desc);
		}
	
		// rimuove il delegate dagli autocomplete dopo la chiamata ritornata
		if (autocomplete!=null)	{
		   ((AutoCompleteReg) autocomplete).setDelegate(null);
		}
		// Both delegates are cleared after any pick, whichever autocomplete sent it; the focus
		// listeners set the delegate again before each new opening.
		if (autocompleteVia!=null) {
		   ((AutoCompleteInsertReg) autocompleteVia).setDelegate(null);
		}
		return;
	}
	
}
