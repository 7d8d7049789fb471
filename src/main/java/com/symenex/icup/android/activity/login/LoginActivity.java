/*
 * Implements the login screen. It prefills the fiscal code from the "LOGINDATA" preferences, and
 * prefills the password only when the stored state is "LOGGED". It then posts the credentials to
 * the server on a background task. Pressing the login button or the keyboard's Done action checks
 * the network and chooses either the demo path or the normal path. It then starts CallLogin, which
 * posts a form to the stored root plus "/servApp.pgm" and hands the "LOGES" outcome to
 * saveLoginData. saveLoginData persists the result and, on success, asks MainActivity for the menu
 * and shows the welcome page. The click handler, the task and onResume share the fields user,
 * password, urlParameters and mapLogin.
 */
package com.symenex.icup.android.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.InputType;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.WelcomePage;
import com.symenex.icup.android.activity.registrazione.Registrazione1;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.DialogNetworkDown;
import com.symenex.icup.android.utils.DialogTimeout;
import com.symenex.icup.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SherlockFragment implements DialogNetworkDown.DialogNetworkDownDelegate{
	
	/**
	 * Lazily creates one shared instance, so every transaction reuses the same fragment object and
	 * its fields keep their values between displays.
	 */
	public static LoginActivity getInstance() {
        
        if (instance == null) {
            instance = new LoginActivity();
        }
        return instance;
    }
 	private static LoginActivity instance=null;
	
	/**
	 * Filled only when the register or recover-password links are clicked, each from that screen's
	 * own getInstance.
	 */
	Fragment registra1=null;
	Fragment ricorda = null;
	
	Boolean errTimeout = false;
	Boolean errConnection = false;

    /**
     * Form body built by the login click. CallLogin also reads it to compute the Content-Length
     * header.
     */
    public String urlParameters = "";
	public String menuParameters="";

	
	/**
	 * Filled by CallLogin and passed to saveLoginData. The map is never cleared, so entries from
	 * an earlier attempt stay until they are overwritten.
	 */
	HashMap<String, String> mapLogin = new HashMap<String, String>();
	
	/**
	 * Start as the stored values from preferences. user and password are replaced with the typed
	 * text on every login click, and onResume and onPostExecute read them afterwards.
	 */
	String user=null,
	   	   password=null,
	   	   codente=null,
	   	   smurfid=null,
	   	   stato=null;
	
	Button btnLogin;
	FragmentTransaction ft;
	
	EditText pwdEdit;
	
	public ImageView imgLogo;
	public TextView msg = null;
	public TextView descEnteLogin = null;
	public CheckBox chkPwdVisible;
	
	DialogTimeout retry;
	private DialogNetworkDown networkFailure;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	 
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.login, container, false);
		
		msg = (TextView) v.findViewById(R.id.msgLogin);
		msg.setText("");
		
				
		SharedPreferences preferenze_ente=getSherlockActivity().getSharedPreferences("LOGINDATA",Context.MODE_PRIVATE);
		// Empty when no entity code is stored. In that case no logo branch below matches and the
		// request carries an empty "cusl" value.
		codente = preferenze_ente.getString("codcup", "");		
		
		final EditText cfisc = (EditText) v.findViewById(R.id.edCodFiscale);    	
		
		chkPwdVisible = (CheckBox)v.findViewById(R.id.chkPwdVisible);
		
    	user = preferenze_ente.getString("USER", "");
    	cfisc.setText(user.toUpperCase()); 
    	
    	
    	pwdEdit= (EditText) v.findViewById(R.id.edPasswd);
    	
    	password = preferenze_ente.getString("PWD","");
    	stato = preferenze_ente.getString("LOGGED","");
    	
    	// "LOGGED" and "LOGIN" are written by saveLoginData after a successful or a rejected
    	// login. Only a successful one restores the saved password; a rejected one, or a missing
    	// value, leaves the field blank.
    	if (stato.contentEquals("LOGGED")) {
    		pwdEdit.setText(password);
    	} else if (stato.contentEquals("LOGIN")) {
    		pwdEdit.setText("");
    	} else {
    		pwdEdit.setText("");
    	}		
    	
    	chkPwdVisible.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (chkPwdVisible.isChecked()) {
					// Plain TYPE_CLASS_TEXT shows the characters, and adding
					// TYPE_TEXT_VARIATION_PASSWORD masks them again.
					pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

				}
				
			}
		});
    	
		smurfid = preferenze_ente.getString("SMURFID","");		
		
    	descEnteLogin = (TextView) v.findViewById(R.id.descEnte);
    	descEnteLogin.setText(preferenze_ente.getString("desc",""));
		
		Editor prefsEditor=preferenze_ente.edit();				
		prefsEditor.commit();		
		
		
    	
		imgLogo = (ImageView) v.findViewById(R.id.pathimg);
        // Picks a logo from the entity code. Codes not listed keep the image set by the layout,
        // and equalsIgnoreCase on digits behaves like equals.
        if(codente.equalsIgnoreCase("6")){
			imgLogo.setBackgroundResource(R.drawable.logo006);
		} else if(codente.equalsIgnoreCase("10")){
			imgLogo.setBackgroundResource(R.drawable.logo010);
		} else if(codente.equalsIgnoreCase("12")){
			imgLogo.setBackgroundResource(R.drawable.logo012b);
		} else if(codente.equalsIgnoreCase("100")){
			imgLogo.setBackgroundResource(R.drawable.logo100);
		}
        

    	btnLogin = (Button)v.findViewById(R.id.idLogin);
    	
    	// switch su imeoptions login
    	pwdEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // On Done, toggles the soft keyboard out of the way and runs the same path as
                // tapping the button. Other actions return false, so the system handles them as
                // usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	
                	InputMethodManager inputManager = (InputMethodManager)
                            getActivity().
                               getSystemService(Context.INPUT_METHOD_SERVICE); 
                       inputManager.toggleSoftInput(0, 0);                	
                	
                	btnLogin.performClick();
                	handled = true;
                }
                return handled;
            }
        });
    	
    	// gestione LOGIN
    	btnLogin.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				
					// Reads the fiscal code through the activity's view hierarchy, so the
					// fragment's view must be attached when the button is clicked.
					TextView cfisc=(TextView) getActivity().findViewById(R.id.edCodFiscale);
					user = cfisc.getText().toString();
					password = pwdEdit.getText().toString();
											
					// controllo se ho la connessione
					if (!((MainActivity) getActivity()).bNetworkActive) {
						// With no network, only the network-down dialog is shown and no request is
						// sent. Its delegate is MainActivity, not this fragment.
						networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
						networkFailure.setDelegate(((MainActivity) getActivity()));
						networkFailure.onLoad();
					} else if (user.toUpperCase().contentEquals("TSRTXC25L02T853Z") && password.toUpperCase().contentEquals("DEMO")) {
						((MainActivity) getActivity()).setBdemo(true);
						// The demo pair is compared after uppercasing both values. "root" must be
						// committed before CallLogin is constructed, because its constructor reads
						// "root" to build the URL.
						SharedPreferences preferenze_ente=getSherlockActivity().getSharedPreferences("LOGINDATA",Context.MODE_PRIVATE);
						Editor prefsEditor=preferenze_ente.edit();
						prefsEditor.putString("root", System.getProperty("icup.demo.root", "https://service.example/cupweb"));
						prefsEditor.commit();
						// Example: user "abc" and password "x" give
						// "username=ABC&cusl=100&task=login&password=" followed by the encoded
						// "x". The entity code is fixed at 100 in demo mode.
						urlParameters = "username=" + user.toUpperCase() + "&cusl=" + 100 +
								"&task=login&password=" + Utils.encodeParam(password);
						// This branch always uses execute(), which on Honeycomb and later runs on
						// AsyncTask's serial executor, unlike the normal path below.
						CallLogin getLogin = new CallLogin(getSherlockActivity(), urlParameters);
						getLogin.execute();						
									
					} else {
						((MainActivity) getActivity()).setBdemo(false);
						// Same body as the demo case, but with the stored entity code as "cusl".
						// Example: code "6" gives "...&cusl=6&task=login...".
						urlParameters = "username=" + user.toUpperCase() + "&cusl=" + codente +
								"&task=login&password=" + Utils.encodeParam(password);
											
						CallLogin getLogin = new CallLogin(getSherlockActivity(), urlParameters);
	
						// i task vengono lanciati in parallelo se la versione del dispositivo utilizzato è superiore
						// alla honeycomb (3.0) altrimenti eseguite sequenziali
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							getLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[])null);
						} else
						{
							getLogin.execute();
						}
					}
				}
		});    	
    	
		v.findViewById(R.id.idRegistra).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Registrazione</font></b>"));
				// Resets every field of MainActivity's shared registration object: text fields
				// blank, sex "F" and privacy "NO". The wizard therefore never shows data from an
				// earlier attempt.
				registra1 = Registrazione1.getInstance();
				
				((MainActivity) getActivity()).registra.setCodFiscale("");
				((MainActivity) getActivity()).registra.setNome("");
				((MainActivity) getActivity()).registra.setCognome("");
				((MainActivity) getActivity()).registra.setSesso("F");
				((MainActivity) getActivity()).registra.setDataNascita("");
				((MainActivity) getActivity()).registra.setCodcomuneNascita("");
				((MainActivity) getActivity()).registra.setComuneNascita("");
				((MainActivity) getActivity()).registra.setCodcittadinanza("");
				((MainActivity) getActivity()).registra.setCittadinanza("");
				((MainActivity) getActivity()).registra.setCodcomuneResidenza("");
				((MainActivity) getActivity()).registra.setComuneResidenza("");
				((MainActivity) getActivity()).registra.setCodcomuneDomicilio("");
				((MainActivity) getActivity()).registra.setComuneDomicilio("");
				((MainActivity) getActivity()).registra.setTelefono("");
				((MainActivity) getActivity()).registra.setCodvia("");
				((MainActivity) getActivity()).registra.setVia("");			
				((MainActivity) getActivity()).registra.setTopon("");			
				((MainActivity) getActivity()).registra.setCivico("");
				((MainActivity) getActivity()).registra.setConfermaEmail("");
				((MainActivity) getActivity()).registra.setConfermaPassword("");
				((MainActivity) getActivity()).registra.setEmail("");
				((MainActivity) getActivity()).registra.setPassword("");
				((MainActivity) getActivity()).registra.setPrivacy("NO");
				((MainActivity) getActivity()).bSceltaMenuPrincipale=true;

				// Replaces the content frame with slide animations. The back-stack entry lets Back
				// return to this login screen.
				ft = getActivity().getSupportFragmentManager().beginTransaction();
	    		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
	            ft.replace(R.id.content_frame, registra1, "REGISTER1");
	            ft.addToBackStack("REGISTER1");
	            ft.commit();
			}
		});
		
		v.findViewById(R.id.idRicorda).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Recupera password</font></b>"));
				// Same navigation pattern as registration, with the tag "RICORDAPWD".
				ricorda = RicordaPwd.getInstance();
				ft = getActivity().getSupportFragmentManager().beginTransaction();
	    		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
	            ft.replace(R.id.content_frame, ricorda, "RICORDAPWD");
	            ft.addToBackStack("RICORDAPWD");				
				ft.commit();
			}
		});				
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
				
		
		SharedPreferences login_prefs=getSherlockActivity().getSharedPreferences("LOGINDATA",Context.MODE_PRIVATE);
		
		// Re-reads the stored state but restores the in-memory password field rather than "PWD"
		// from preferences.
		stato = login_prefs.getString("LOGGED","");
		
		if (stato.contentEquals("LOGGED")) {
    		pwdEdit.setText(password);
    	} else if (stato.contentEquals("LOGIN")) {
    		pwdEdit.setText("");
    	} else {
    		pwdEdit.setText("");
    	}
		
		
		// Reapplies masking to match the checkbox, because the checkbox listener runs only on
		// clicks.
		if (chkPwdVisible.isChecked()) {
			pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		} else {
			pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

		}
		
				
		((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Login</font></b>"));
		// Logs in automatically only on the first resume after app start, and only if the password
		// field is non-empty. The flag is then cleared, so later resumes never log in by
		// themselves.
		if (((MainActivity) getActivity()).getbAvvioApp() && password.length()>0) {
			btnLogin.performClick();
		}
		((MainActivity) getActivity()).setbAvvioApp(false);
	}
	
	
	/**
	 * Writes SMURFID, USER, PWD, codice_fiscale and LOGGED to "LOGINDATA" with a single commit at
	 * the end. The map must contain "LOGGED", because it is read without a null check; both
	 * callers in CallLogin always put it. In demo mode the menu request uses "100" instead of the
	 * stored entity code.
	 */
	public void saveLoginData(HashMap<String, String> map) {
		
		SharedPreferences login_data_prefs=getSherlockActivity().getSharedPreferences("LOGINDATA",Context.MODE_PRIVATE);
		String codEnte=login_data_prefs.getString("codcup", "");
		
		Editor prefsEditor=login_data_prefs.edit();
		
		if (((MainActivity) getActivity()).getBdemo()) {
			codEnte="100";
		}
		
		prefsEditor.putString("SMURFID",map.get("SMURFID"));
		prefsEditor.putString("USER", map.get("USER"));
		prefsEditor.putString("PWD", map.get("PWD"));
		prefsEditor.putString("codice_fiscale", map.get("codice_fiscale"));
		
		
		if (map.get("LOGGED").equalsIgnoreCase("LOGGED")) {
            getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
            getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            final Activity mainActivity = getActivity();
            // Example: smurfid "S1" with code "6" gives "task=getmenu&smurfid=S1&cusl=6".
            menuParameters = "task=getmenu&smurfid="+map.get("SMURFID")+"&cusl="+codEnte;
            ((MainActivity) mainActivity).lanciaMenu(menuParameters);
            ((MainActivity) mainActivity).setIconMenu(null);
            

            final Fragment welcome = WelcomePage.getInstance();
            FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
            ft.replace(R.id.content_frame, welcome, "WELCOME");
            ft.addToBackStack("WELCOME");
            ft.commit();                        
        }
		prefsEditor.putString("LOGGED",map.get("LOGGED"));
		prefsEditor.commit();
		
	}
	
	
	
	/**
	 * Declared as an inner class so the task can read and write the fragment's user, password,
	 * mapLogin and msg directly.
	 */
	public class CallLogin extends AsyncTask<String, String, Void>{
		
		public String URL="";		
		private ProgressDialog dialog;
		private Activity frag_activity;
		private String query;
		
		public JSONObject result=null;	
		
		String esito_login="";
		String desc_errore="";
		String smurfid="";
		
		public CallLogin(Activity act, String queryRequest){
			
			final SharedPreferences preferenze_ente=getActivity().getSharedPreferences("LOGINDATA",Context.MODE_PRIVATE);		
			
			// An empty stored root makes the URL "/servApp.pgm". new URL rejects that, the general
			// catch below takes the exception, and the screen shows the communication error.
			this.URL= preferenze_ente.getString("root", "")+"/servApp.pgm";
			
			this.frag_activity = act;
			this.query=queryRequest;
			// Created here, on the thread that builds the task, which is the UI thread when it
			// comes from the click handler.
			dialog = new ProgressDialog(act);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			try {
				// POSTs an urlencoded form asking for JSON, with 3-second connect and read
				// timeouts.
				URL url = new URL(URL);  
			    HttpsURLConnection httpscon = (HttpsURLConnection) url.openConnection();  
			    httpscon.setRequestProperty("Content-Length", ""+ Integer.toString(urlParameters.getBytes().length));
			    httpscon.setRequestProperty("Content-Language", "en-US");  
			    httpscon.setDoOutput(true);			    
			    httpscon.setRequestProperty("Content-Type","application/x-www-form-urlencoded"); 
			    httpscon.setRequestProperty("Accept", "application/json");
			    httpscon.setRequestMethod("POST"); 
			    httpscon.setReadTimeout(3000); 
			    httpscon.setConnectTimeout(3000);
			    
			    //open
                httpscon.connect();
			     
			    //setup send
			    OutputStream os = httpscon.getOutputStream();
			    // The query is sent as UTF-8 bytes.
			    os.write(query.getBytes("UTF-8"));
			    os.flush();
			    os.close();
			    
			    InputStream in = new BufferedInputStream(httpscon.getInputStream());
			    final StringBuilder sb = new StringBuilder();
			    final BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream (in)));
                // Joins the lines without separators, which the JSON parser does not need.
                for (String line = r.readLine(); line != null;line = r.readLine()) {
                    sb.append(line);
                }
                
                result = new JSONObject(sb.toString());
		
	            
	            in.close();	            
	            				            
	            // A missing key throws at that key, and the fields already read keep their values.
	            // For example, if SMURFID is absent, esito_login and desc_errore are set, smurfid
	            // stays "", and the map puts are skipped.
	            try {

	            	esito_login = result.getString("LOGES");
                    desc_errore = result.getString("desc");
                    smurfid = result.getString("SMURFID");

                    mapLogin.put("LOGES", esito_login);
                    mapLogin.put("desc", desc_errore);
				
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
	            
	            	            			
			} catch  (EOFException | SocketTimeoutException ex) {
				// EOF and socket timeouts set errTimeout. Other failures set errConnection only
				// when the message mentions host resolution, and String.valueOf turns a null
				// message into "null" instead of throwing. In every failure esito_login stays "",
				// so onPostExecute shows the generic error.
				errTimeout=true;
			} catch (Exception ee) {				

				if (String.valueOf(ee.getMessage()).contains("Unable to resolve host")) {
					errConnection=true;
				}
			}		
				
			return null;
		}

	    @Override
	    protected void onPreExecute() {
	       super.onPreExecute();
	        
	        dialog.setCanceledOnTouchOutside(false);
		    // Styles the whole message at 1.2 times the size, in bold and in the app's green
		    // color.
		    SpannableString ss2=  new SpannableString("Verifica credenziali");
		    ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
	    	ss2.setSpan(new StyleSpan(Typeface.BOLD),  0, ss2.length(), 0);
	    	ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)),  0, ss2.length(), 0);
	    	dialog.setMessage(ss2);
	        dialog.show();
	     }
	    
	    @Override
	    protected void onPostExecute(final Void result) {
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
	        
	        // "SI" is the success code, compared without regard to case.
	        if (esito_login.equalsIgnoreCase("SI")) {
	        	// Login corretto. Devo registrare user e password nelle preference

	        	msg.setText("");

                mapLogin.put("USER", user);
                mapLogin.put("PWD", password);
                mapLogin.put("LOGGED", "LOGGED");
                mapLogin.put("SMURFID", smurfid);
                // Stores the username exactly as typed, not uppercased as in the request body.
                mapLogin.put("codice_fiscale", user);


                saveLoginData(mapLogin);
				
	        }
	        else if (esito_login.equalsIgnoreCase("NO")) {
	        	
	        	// On rejection, the saved password and SMURFID are cleared and the state becomes
	        	// "LOGIN", so the next onCreateView leaves the password field empty.
	        	msg.setText("");
	        	msg.setText(desc_errore);
                mapLogin.put("USER", user);
                mapLogin.put("PWD", "");
                mapLogin.put("LOGGED", "LOGIN");
                mapLogin.put("SMURFID", "");
				
	        	saveLoginData(mapLogin);

	        	// Detects an account that is not yet activated by a substring of the server's
	        	// description text.
	        	if (desc_errore.contains("non ancora attivato")) {
	        		dialogAttivaAccount("Attenzione",desc_errore);	        		
	        	}
	        	
	        }
	        else {
	        	// nessun esito: timeout, host non raggiungibile o risposta non valida
	        	msg.setText("Errore di comunicazione con il server, riprovare");
	        }	        
	        
	    }
	}	
	
	/**
	 * "Attiva" opens a chooser of email apps through ACTION_MAIN with CATEGORY_APP_EMAIL, without
	 * composing a message. "Annulla" just closes the dialog.
	 */
	public void dialogAttivaAccount(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(title);

          builder.setMessage(msg);
         
          	// Add the buttons
		  	builder.setPositiveButton("Attiva",new DialogInterface.OnClickListener() {               
		  		public void onClick(DialogInterface dialog, int id) {
		  			
		  			
		  			Intent intent = new Intent(Intent.ACTION_MAIN);
		  			intent.addCategory(Intent.CATEGORY_APP_EMAIL);
		  			
		  			startActivity(Intent.createChooser(intent, "Scegli il client di posta"));
		  			
		  		}
		  	});
		  	
		  	builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
		  		public void onClick(DialogInterface dialog, int id) {
		  			dialog.dismiss();
		  		}
		  	});

		  	builder.show();
	}
		
	/**
	 * Retry repeats the whole login click, which checks the network again, and then clears the
	 * network dialog's delegate.
	 */
	@Override
	public void onCloseDialogRetry() {
		btnLogin.performClick();
		networkFailure.setDelegate(null);
	}
	

}
