/*
 * Shows a form for sending a support report, fills it from the LOGINDATA preferences and posts it
 * over HTTPS. onCreateView builds the view. Depending on the LOGGED preference it shows or hides
 * the email and codicefiscale fields, and the button checks the fields that state requires before
 * starting a CallSendRequest. That task copies the field values into a form body on the UI thread,
 * posts it in the background and reads back a JSON array whose rows carry an error text. On error
 * a toast appears and the form is kept; on success a thank-you dialog opens, the form is reset and
 * the main activity goes home.
 */
package com.symenex.icup.android.activity.registrazione;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Segnalazione extends SherlockFragment{
	
	/**
	 * Static, so getInstance hands back the same fragment object for the life of the process; its
	 * view fields are replaced each time onCreateView runs.
	 */
	private static Segnalazione instance=null;
	
	View rootView;
	/**
	 * Set in onCreateView and read by the click handler, the CallSendRequest constructor and
	 * onPostExecute, so a task may only be built after the view exists.
	 */
	EditText edMail,codicefiscale,descRichiesta;
	Spinner 	spinner;
	FragmentTransaction ft=null;
	
	public static Segnalazione  getInstance(){
	   	if (instance==null) instance=new Segnalazione();
	   	return instance;
	   }
	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.segnalazione, container,false);
		Activity mainActivity=this.getActivity();
		
		// Keys read in this class are USER, EMAIL, LOGGED, root and SMURFID; a missing key yields
		// "".
		SharedPreferences login_data_prefs = getSherlockActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
		String codfisc=login_data_prefs.getString("USER", "");
		String email=login_data_prefs.getString("EMAIL", "");
		Button btnSegnala = (Button) rootView.findViewById(R.id.btnSegnala);
		
		((MainActivity) mainActivity).getSupportActionBar().setTitle(Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Invia segnalazione</font></b>"));
		
		codicefiscale=(EditText) rootView.findViewById(R.id.edCodFiscale);
		codicefiscale.setText(codfisc);
		descRichiesta=(EditText) rootView.findViewById(R.id.edDescrizione);
		descRichiesta.setText("");
		edMail=(EditText) rootView.findViewById(R.id.edEmail);
		
		//precompila l'email salvata nelle preferenze
		if (!email.isEmpty())
			edMail.setText(email);
		
		TextView txtEmail=(TextView) rootView.findViewById(R.id.tvEmail);
		TextView txtCfisc=(TextView) rootView.findViewById(R.id.tvCfisc);
		
		// "LOGIN" shows the email and codicefiscale fields with their labels and "LOGGED" hides
		// them. Any other value, including the "" default, leaves the visibility the layout sets.
		String stato = login_data_prefs.getString("LOGGED", "");
		
		if (stato.contentEquals("LOGIN")){
			edMail.setVisibility(View.VISIBLE);
			codicefiscale.setVisibility(View.VISIBLE);
			txtEmail.setVisibility(View.VISIBLE);
			txtCfisc.setVisibility(View.VISIBLE);
		}
		else if (stato.contentEquals("LOGGED")){
			edMail.setVisibility(View.GONE);
			codicefiscale.setVisibility(View.GONE);
			txtEmail.setVisibility(View.GONE);
			txtCfisc.setVisibility(View.GONE);
		}
		
		spinner = (Spinner) rootView.findViewById(R.id.cboTipo);
		// Position 0 is the placeholder the click checks reject. The position, not the text, is
		// sent as tipS, so choosing "Segnalazione" sends "2".
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSherlockActivity(),android.R.layout.simple_spinner_item,new String[] {"...","Malfunzionamento","Segnalazione","Altro"});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Both callbacks do nothing; the choice is read later through getSelectedItemPosition.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	         public void onItemSelected(AdapterView<?> adapter, View view, int pos,long id) {
	         }
	         public void onNothingSelected(AdapterView<?> arg0) {
	         }
	      });
						
		btnSegnala.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
						SharedPreferences login_data_prefs = getSherlockActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
						// The email is stored before any check, so even an empty or rejected
						// address replaces the saved one. commit writes synchronously.
						SharedPreferences.Editor prefsEditor=login_data_prefs.edit();
						prefsEditor.putString("EMAIL", edMail.getText().toString());
						prefsEditor.commit();
						String stato = login_data_prefs.getString("LOGGED", "");
						
						// For LOGIN the checks run in order (email, type, codicefiscale,
						// description) and the first failure shows a toast and stops. LOGGED
						// checks only type and description; any other state sends without checks.
						if (stato.contentEquals("LOGIN")){
							if (edMail.getText().length()==0){
								Toast.makeText(getSherlockActivity(), "Inserire un indirizzo email", Toast.LENGTH_LONG).show();
								return;
							}
							
							if (spinner.getSelectedItemPosition()==0){
								Toast.makeText(getSherlockActivity(), "Specificare il tipo di richiesta", Toast.LENGTH_LONG).show();
								return;
							}
							
							if (codicefiscale.getText().length()==0){
								Toast.makeText(getSherlockActivity(), "Inserire il codice fiscale", Toast.LENGTH_LONG).show();
								return;
							}
							
							if (descRichiesta.getText().length()==0){
								Toast.makeText(getSherlockActivity(), "Inserire una descrizione del problema", Toast.LENGTH_LONG).show();
								return;
							}
						}
						else if (stato.contentEquals("LOGGED")){
							if (spinner.getSelectedItemPosition()==0){
								Toast.makeText(getSherlockActivity(), "Specificare il tipo di richiesta", Toast.LENGTH_LONG).show();
								return;
							}
							
							if (descRichiesta.getText().length()==0){
								Toast.makeText(getSherlockActivity(), "Inserire una descrizione del problema", Toast.LENGTH_LONG).show();
								return;
							}
						}
						
						
						
						// An AsyncTask runs only once, so each click builds a new one; its
						// constructor reads the views here, on the UI thread.
						CallSendRequest send = new CallSendRequest();
						send.execute();
						
				}
		});	
					
				
		return rootView;
	}	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * The constructor builds URL and URLdetailParams, doInBackground posts them and sets result
	 * and errore, and onPostExecute acts on errore.
	 */
	public class CallSendRequest extends AsyncTask<String,String,Void>{
	   
		private ProgressDialog dialog;
	   	public String URL="";
	   	String URLdetailParams="";
	   	public JSONArray result=null; 
	   	String errore=null;
	   		
	   	/**
	   	 * Gathers every input while still on the UI thread; doInBackground then uses only URL and
	   	 * URLdetailParams.
	   	 */
	   	public CallSendRequest(){
	   		SharedPreferences login_data_prefs = getSherlockActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
	   		String loggedState = login_data_prefs.getString("LOGGED", "");
    		// An empty "root" preference gives the URL "/". new URL then throws inside
    		// doInBackground, and onPostExecute shows the communication error.
    		String URL_init = login_data_prefs.getString("root","") + "/";
			String tipS = spinner.getSelectedItemPosition() + "";
			String codfiS = codicefiscale.getText().toString();
			String mailS = edMail.getText().toString();
			String txtS = descRichiesta.getText().toString();
			String pgmS = "ANDROID " + Build.VERSION.RELEASE;
			String smurfid = login_data_prefs.getString("SMURFID", "");
			// Height and width are in pixels of the default display, read through the hosting
			// activity at construction time.
			String deviceInfo = 
				    Build.BRAND + " - " + 
				    Build.MODEL + 
				    " H:" + getHeight(getActivity()) + " W:" + getWidth(getActivity());

			// Only a LOGGED state, matched ignoring case, uses segnal.pgm; LOGIN and any other
			// value use segnal2.pgm.
			if (loggedState.equalsIgnoreCase("LOGGED"))
				URL = URL_init + "segnal.pgm";
			else
				URL = URL_init + "segnal2.pgm";
			
			// Spaces in the device string become %20 because it is pasted straight into the form
			// body. For example "Brand - Model H:1920 W:1080" becomes
			// "Brand%20-%20Model%20H:1920%20W:1080". The typed fields are form-encoded below.
			deviceInfo = deviceInfo.replace(" ", "%20");
			codfiS = Utils.encodeParam(codfiS);
			mailS = Utils.encodeParam(mailS);
			txtS = Utils.encodeParam(txtS);
  
			// The device text is appended after " - Telefono: " inside the txtS value, so it
			// reaches the server as part of the description. tipS, pgmS and smurfid go in as read.
			URLdetailParams = "tipS=" + tipS + "&mailS=" + mailS + "&codfiS=" + codfiS
					+ "&txtS=" + txtS + " - Telefono: " + deviceInfo + "&pgmS=" + pgmS + "&smurfid=" + smurfid +"&isJson=S";
		}
		
	   		
		@Override
		protected Void doInBackground(String... params) {
        	HttpsURLConnection httpscon;
    		try {
    			// In new URL(URL) the first name resolves to the java.net.URL type and the second
    			// to this task's String field.
    			URL sUrl = new URL(URL);
    			
    			httpscon = (HttpsURLConnection) sUrl.openConnection();
    			
    			httpscon.setRequestProperty("Content-Length", "" + Integer.toString(URLdetailParams.getBytes().length));
    			httpscon.setRequestProperty("Content-Language", "en-US");
    			httpscon.setDoOutput(true);
    			httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    			httpscon.setRequestProperty("Accept", "application/json");
    			httpscon.setRequestMethod("POST");
    			httpscon.connect();
    			// The body is written once and the stream closed before the response is read.
    			OutputStream os = httpscon.getOutputStream();
    			os.write(URLdetailParams.getBytes("UTF-8"));  			
                os.flush();
                os.close();
                
                // An HTTP error status makes getInputStream throw, which lands in the outer catch.
                InputStream in = new BufferedInputStream(httpscon.getInputStream());
                StringBuilder sb= new StringBuilder();
				BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream( in ) ));
	            // Lines are joined without separators, which leaves JSON content unchanged.
	            String line = r.readLine();
	            while(line != null) {
	        	    sb.append(line);
	        	    line = r.readLine();
	            }
	            // A body that is not a JSON array throws into the outer catch. An empty array
	            // leaves errore null, which onPostExecute treats as success.
	            result = new JSONArray(sb.toString());
	            in.close();
	            try {
					// Each row overwrites errore, so with several rows the last classe wins. A row
					// lacking idshow or classe throws into the inner catch, keeping whatever
					// earlier rows set.
					for (int iNumErrori=0;iNumErrori<result.length();iNumErrori++){
						JSONObject elemResult = result.getJSONObject(iNumErrori);
						String sError = elemResult.getString("idshow");
						// An error row: its text is shown instead of the thanks.
						errore = elemResult.getString("classe");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			
    		}catch (Exception e) {
    			e.printStackTrace();
    			// Any failure in connecting, writing, reading or parsing replaces errore with this
    			// text, even one already set by a row.
    			errore = "Errore di comunicazione con il server, riprovare";
    		}   
			return null;
		}
    		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground; the dialog is kept in a field so
			// onPostExecute can dismiss it.
			dialog = new ProgressDialog(getActivity());
			dialog.setCanceledOnTouchOutside(false);
			SpannableString ss2 =  new SpannableString("Verifica in corso");
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0,ss2.length(), 0);
			ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
			// All three spans cover the whole message: 1.2 times the size, bold, and the colour
			// from resources.
			ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
			dialog.setMessage(ss2);				
			dialog.show();
		}
			
		@Override
		protected void onPostExecute(Void result) {
			// If the fragment is no longer attached, nothing further is done.
			if (getActivity() == null) return;
			// A report the server did not take keeps the form as it is, so it can be sent again.
			if (errore != null) {
				if(dialog.isShowing()){dialog.dismiss();}
				Toast.makeText(getActivity(), errore, Toast.LENGTH_LONG).show();
				return;
			}
			// The first argument becomes the dialog title and the second its message.
			loadDialog("La Sua richiesta sarà presa in carico al più presto","Grazie per la segnalazione",false);
			if(dialog.isShowing()){dialog.dismiss();}	
			// Only the description and type are reset; email and codicefiscale keep their values.
			descRichiesta.setText("");
			spinner.setSelection(0);
			((MainActivity) getActivity()).gotoHomePage(true);
		}
			
	 }

	/**
	 * OK pops one back stack entry, only while this screen is still attached (gotoHomePage has
	 * usually removed it already) and one exists. negBtn is unboxed here, so null
	 * throws.
	 */
	public void loadDialog(String title, String msg, Boolean negBtn){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title); 
		builder.setMessage(msg);
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		    	if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
					getFragmentManager().popBackStack();
				}
		    }
		});
		if (negBtn){
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			    }
			});
		}
		builder.show();
	 }
	
	@SuppressLint("NewApi")
	public static int getHeight(Context mContext){
	    int height=0;
	    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();

	    // Display.getSize exists from API 13 on, the level just above HONEYCOMB_MR1; older devices
	    // use the deprecated getHeight.
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
	    	Point size = new Point();
		    display.getSize(size);
		    height = size.y;
	    }  
	    else
	    	height = display.getHeight();
	    
	    return height;
	  }

	@SuppressLint("NewApi")
	public static int getWidth(Context mContext){
	    int width=0;
	    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();

	    // Same version split as getHeight, taking the x size instead.
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
	    	Point size = new Point();
		    display.getSize(size);
		    width = size.x;
	    }  
	    else
	    	width = display.getWidth();
	    
	    return width;
	  }
}
