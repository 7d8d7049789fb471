/*
 * A password-recovery screen: it shows a form with the tax code last saved in the "LOGINDATA"
 * preferences, and sending it (by the button or the keyboard's Done on the email field) starts a
 * background task that POSTs form-encoded fields over HTTPS to the stored root plus
 * "/register.pgm". The reply is read as a JSON array, where an empty array means success and
 * offers to open an email app, while any row or failure shows an alert. The task reads the form in
 * its constructor on the UI thread, and doInBackground only sets errore, which onPostExecute then
 * reads.
 */
package com.symenex.icup.android.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class RicordaPwd extends SherlockFragment{
	
	FragmentTransaction ft = null;
    private static RicordaPwd instance = null;
	
	/**
	 * Creates the fragment on the first call and hands back that same object on every later call.
	 */
	public static RicordaPwd getInstance() {
		if (instance == null) {
			instance = new RicordaPwd();
		}
		return instance;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	EditText edCodFiscale,edEmail;
	Button btnSend;
	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {				
		
		rootView = inflater.inflate(R.layout.login_ricordapwd, container,false);
		
		//carico codice fiscale dell'ultimo utente loggato
		SharedPreferences LoginData = getSherlockActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
		// Falls back to an empty string when nothing was saved, so the field starts blank.
		final String CodFi =  LoginData.getString("codice_fiscale", "");
		
		edCodFiscale = (EditText)rootView.findViewById(R.id.edCodFiscale);
		edEmail = (EditText) rootView.findViewById(R.id.edEmail);
		btnSend = (Button)rootView.findViewById(R.id.btnRicorda);
		
		edEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only Done is consumed, and other actions return false so the default handling
				// still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager inputManager = (InputMethodManager)
							getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Toggling with no flags closes the keyboard, which is open when Done is
					// pressed, before the request starts.
					inputManager.toggleSoftInput(0, 0);
					// Going through performClick makes Done and the button start exactly the same
					// task.
					btnSend.performClick();
					return true;
				}
				return false;
			}
		});
		
		edCodFiscale.setText(CodFi);

		btnSend.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// A new task is built on each click because an AsyncTask can be executed only
				// once.
				CallRicordaPassword send = new CallRicordaPassword();
				send.execute();
			}
		});
		
		return rootView;
	}

	/**
	 * Runs one recovery request, with the constructor, onPreExecute and onPostExecute on the UI
	 * thread and only doInBackground off it, so view access stays out of the background step.
	 */
	public class CallRicordaPassword extends AsyncTask<String, String, Void>{

		private ProgressDialog dialog;
		public String URL = "";
		String URLdetailParams = "";
		public JSONArray result = null;
		// The text shown when the request fails or the server refuses it; null when it went through.
		String errore = null;

		public CallRicordaPassword(){

			SharedPreferences LoginData = getSherlockActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			String codEnte = LoginData.getString("codcup", "");
			// In demo mode the stored code is replaced by "100" before the body is built.
			if(((MainActivity)getActivity()).getBdemo()){
				codEnte = "100";
			}
					
			String codFisca = edCodFiscale.getText().toString();
			String eMail = edEmail.getText().toString();
			// i valori inseriti dall'utente vanno codificati per il corpo form-urlencoded
			codFisca = Utils.encodeParam(codFisca);
			eMail = Utils.encodeParam(eMail);
			
			String root =  LoginData.getString("root", "");
			String apiRicordaPwd = "/register.pgm";
			this.URL = root + apiRicordaPwd;

			String remote_task = "recPwd";
			String issJson = "S";
			// Only the two typed values are encoded, while codEnte goes in as read, so in demo
			// mode the body ends with "&cusl=100".
			this.URLdetailParams = "task="+remote_task+"&"+
					"CODFISCA="+ codFisca +"&"+
					"isJson="+ issJson +"&"+
					"EMAIL="+eMail+"&"+
					"cusl="+ codEnte ;	
		}

		@Override
		protected Void doInBackground(String... params) {

			try
			{
				URL url = new URL(this.URL);
				// Casting to HttpsURLConnection throws if root is a plain http address; the outer
				// catch takes it as an error and no request is made.
				HttpsURLConnection httpscon = (HttpsURLConnection) url.openConnection();
				httpscon.setRequestProperty("Content-Length",
						"" + Integer.toString(this.URLdetailParams.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json");
				httpscon.setRequestMethod("POST");
				// The connection is opened before the body is written, and the request line and
				// headers set above go out first.
				httpscon.connect();

				OutputStream os = httpscon.getOutputStream();
				os.write(this.URLdetailParams.getBytes("UTF-8"));
				os.flush();
				os.close();

				InputStream in = new BufferedInputStream(
						httpscon.getInputStream());

				StringBuilder sb = new StringBuilder();

				BufferedReader r = new BufferedReader(new InputStreamReader(
						new DoneHandlerInputStream(in))
						);

				// Lines are joined with no separator, which leaves the JSON text intact.
				String line = r.readLine();
				while (line != null) {
					sb.append(line);
					line = r.readLine();
				}
				// The reply must be a JSON array; anything else throws and the outer catch takes it
				// as an error.
				result = new JSONArray(sb.toString());
				in.close();

				try {
					// Each row is an error and its "classe" is the text shown; a missing one throws
					// and the inner catch takes the reply as an error.
					for(int iNumErrori = 0; iNumErrori < result.length();iNumErrori++){
						JSONObject jsonRow = result.getJSONObject(iNumErrori);		
						// Each new row adds a line break before its text, so rows with "classe"
						// "A" and "B" give "A\nB", and an empty array leaves errore null.
						errore = (errore == null ? "" : errore + "\n") + jsonRow.getString("classe");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// This replaces any text gathered from the earlier rows with the generic
					// message.
					errore = "Errore di comunicazione con il server, riprovare";
				}


			}catch (Exception e1) {
				e1.printStackTrace();
				errore = "Errore di comunicazione con il server, riprovare";
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Built on the UI thread before the request, and a touch outside does not close it.
			dialog = new ProgressDialog(RicordaPwd.this.getActivity());
			dialog.setCanceledOnTouchOutside(false);
			SpannableString ss2 = new SpannableString("Recupero password in corso");
			// All three spans cover the whole text, making it 1.2 times the size, bold and green.
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
			ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
			dialog.setMessage(ss2);
			dialog.show();			
		}

		@Override
		protected void onPostExecute(Void result) {

			// An error row or a failed request shows its text and leaves the form as it is.
			if (errore != null) {
				new AlertDialog.Builder(getActivity()).setTitle("Richiesta password NON eseguita").setMessage(errore)
						.setPositiveButton(android.R.string.ok, null).show();
			} else {
				loadDialog("Richiesta password OK", "Verifica la tua email",true);
			}
			
			// Closed after the result dialog has been shown, and only if it is still up.
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		}
	}

	/**
	 * Shows the success choices, where every button pops the back stack to leave this screen, and
	 * when negBtn is false only the email button is offered.
	 */
	public void loadDialog(String title, String msg, Boolean negBtn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("Verifica email",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ACTION_MAIN with CATEGORY_APP_EMAIL opens an email app's main screen rather than
				// a new message, and the chooser lets the user pick one.
				Intent emailIntent = new Intent(
						Intent.ACTION_MAIN);
				emailIntent .addCategory(Intent.CATEGORY_APP_EMAIL);
				startActivity(Intent.createChooser(emailIntent,"Scegli il client di posta"));
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// The pop happens right after the chooser starts, so this form is gone when the
				// user comes back.
				fm.popBackStack();
			}
		});
		if(negBtn){
			builder.setNegativeButton("Torna al menu",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					FragmentManager fm = getActivity().getSupportFragmentManager();
					fm.popBackStack();
				}
			});
		}
		builder.show();
	}
}
