/*
 * This fragment is the third and last step of a registration form. It collects a password and an
 * email, each with a confirmation, and a privacy checkbox, and keeps them in the activity's
 * registra object. Ticking the box downloads a privacy PDF through CallLoadPdf, whose
 * onFinishedDownload callback either opens the file and marks privacy as read or resets the box.
 * The Fine button first runs verificaCompilazione3 and then requires the box to be ticked before
 * it starts CallVerificaStep3. That task posts all of registra to the server, counts the error
 * objects in the JSON reply, and then shows either a toast or the account activation dialog.
 */
package com.symenex.icup.android.activity.registrazione;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.CallLoadPdf;
import com.symenex.icup.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Registrazione3 extends SherlockFragment implements CallLoadPdf.CallLoadPdfDelegate  {

	View rootView;
	Button btnRegistra2;
	Button btnFine;
	EditText edPassword;
	EditText edConfPassword;
	EditText edEmail;
	EditText edConfEmail;
	TextView tvPrivacy;
	CheckBox ckPrivacy;
	/**
	 * Created on the first getInstance call and reused after that; DownloadFile hands this object,
	 * not this, to CallLoadPdf as its delegate.
	 */
	private static Registrazione3 instance = null;
	/**
	 * The running privacy download; onFinishedDownload clears its delegate once the result has
	 * been handled.
	 */
	public static CallLoadPdf loadingPrivacy;
	/**
	 * Shown by DownloadFile while the PDF downloads, and dismissed in onFinishedDownload.
	 */
	ProgressDialog dialogPdf;
    public static Registrazione3 getInstance() {
        if (instance == null) {
            instance = new Registrazione3();
        }
        return instance;
    }

    FragmentTransaction ft = null;
	String dataquery="";

    /**
     * Number of error objects in the last server reply, or 1 when the call failed. It is written
     * by doInBackground and read by onPostExecute, and zero means the registration was accepted.
     */
    int iNumErrori = 0;

	 @Override
	  public void onPause() {
		 super.onPause();
	 }

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container ,	Bundle savedInstanceState) {
		// attachToRoot is false because the FragmentManager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.registrazione_step3, container,false);
		
	    Activity mainActivity = getActivity();
		btnRegistra2 = (Button) rootView.findViewById(R.id.btnRegistra2);
		btnFine = (Button) rootView.findViewById(R.id.btnFine);
		
		edPassword = (EditText) rootView.findViewById(R.id.edPassword);
		edConfPassword = (EditText) rootView.findViewById(R.id.edConfPassword);
		edEmail = (EditText) rootView.findViewById(R.id.edEmail);
		edConfEmail = (EditText) rootView.findViewById(R.id.edConfEmail);
		tvPrivacy = (TextView) rootView.findViewById(R.id.tvPrivacy);
		
		// Refills the fields when the user comes back to this step; a stored password or email
		// fills both the field and its confirmation.
		if (((MainActivity) mainActivity).registra.getPassword() != null) {
				  edPassword.setText(((MainActivity) mainActivity).registra.getPassword());
				  edConfPassword.setText(((MainActivity) mainActivity).registra.getPassword());
		}

		if (((MainActivity) mainActivity).registra.getEmail() != null) {
				  edEmail.setText(((MainActivity) mainActivity).registra.getEmail());
				  edConfEmail.setText(((MainActivity) mainActivity).registra.getEmail());
		}


        ckPrivacy = (CheckBox) rootView.findViewById(R.id.chkPrivacy);
		// Privacy holds "", "NO" or "SI"; the first two leave the box unticked, and any other
		// value keeps the layout's default state. getPrivacy must not return null here, or
		// contentEquals throws.
		if (((MainActivity) getActivity()).registra.getPrivacy().contentEquals(""))
		{
        ckPrivacy.setChecked(false);
        tvPrivacy.setText("Leggi le norme sulla privacy");
		}
		else {
			if (((MainActivity) getActivity()).registra.getPrivacy().contentEquals("NO"))	 {
                ckPrivacy.setChecked(false);
                tvPrivacy.setText("Leggi le norme sulla privacy");
            }
			else {
				if (((MainActivity) mainActivity).registra.getPrivacy().contentEquals("SI")) {
				  ckPrivacy.setChecked(true);
				  tvPrivacy.setText("Ho letto le norme sulla privacy");
				}
		}
		}
        // The typed fields are saved into registra first, so they survive leaving the app for the
        // PDF viewer and coming back through onResume.
        ckPrivacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
			  ((MainActivity) getActivity()).registra.setEmail(edEmail.getText().toString());
			  ((MainActivity) getActivity()).registra.setConfermaEmail(edConfEmail.getText().toString());
			  ((MainActivity) getActivity()).registra.setPassword(edPassword.getText().toString());
			  ((MainActivity) getActivity()).registra.setConfermaPassword(edConfPassword.getText().toString());

			  if (ckPrivacy.isChecked())
              {
				  SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA",Context.MODE_PRIVATE);

				  String URLDwnload = preferenze_ente.getString("root", "");
                  String codEnte = preferenze_ente.getString("codcup","");
                  DownloadFile((URLDwnload +"/ecup/cup_"+codEnte+"/documenti/privacy.pdf"),"privacy.pdf");
               }
                else
              {
                // Unticking always withdraws consent, so a later Fine click is blocked until the
                // document is opened again.
                ckPrivacy.setChecked(false);
				  ((MainActivity) getActivity()).registra.setPrivacy("NO");
				  tvPrivacy.setText("Leggi le norme sulla privacy");
             }
            }

          });

		

		// The back button saves the typed values into registra and pops to the previous step, so
		// they can be restored when the user returns.
		btnRegistra2.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			  ((MainActivity) getActivity()).registra.setPassword(edPassword.getText().toString());
			  ((MainActivity) getActivity()).registra.setConfermaPassword(edConfPassword.getText().toString());
			  ((MainActivity) getActivity()).registra.setEmail(edEmail.getText().toString());
			  ((MainActivity) getActivity()).registra.setConfermaEmail(edConfEmail.getText().toString());
			  getFragmentManager().popBackStack();
			}
		});



		btnFine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Field checks come before the privacy check, so missing or mismatched data is
				// reported first.
				if (verificaCompilazione3()) {
					if (!ckPrivacy.isChecked())
					{
						loadDialogPrivacy("ATTENZIONE", "Per completare la registrazione è necessario prendere visione del documento sulla privacy");
					}
					else {
						CallVerificaStep3 verifica3 = new CallVerificaStep3();
						verifica3.execute();
					}
				}
			}
		});


		return rootView;
	}
	


	
	@Override
	public void onResume(){
		super.onResume();
		// The title is passed through Html.fromHtml, so only the tags that method supports take
		// effect.
		String htmlTitle="<b><font font-size='10px'; padding-left:10px; color='#FFFFFF'>Registrazione 3/3</font></b>";
	 	((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(htmlTitle));
		
	    Activity mainActivity = getActivity();
	    // Unlike onCreateView, the confirmation fields are restored from their own stored values,
	    // so a mismatch the user typed is kept.
	    edPassword.setText(((MainActivity) mainActivity).registra.getPassword());
	    edEmail.setText(((MainActivity) mainActivity).registra.getEmail());
	    edConfPassword.setText(((MainActivity) mainActivity).registra.getConfermaPassword());
	    edConfEmail.setText(((MainActivity) mainActivity).registra.getConfermaEmail());
	  }


	
	/**
	 * A positive button is always added and closes the dialog with no further action; negBtn adds
	 * a Cancel button that dismisses it too.
	 */
	public void loadDialog(String title, String msg, Boolean negBtn)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        
        if (negBtn)
        {
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
        }
        builder.show();
	}


    /**
     * Shown after a successful registration. Both buttons pop the fragment back stack three times;
     * the email button first opens a chooser of email apps.
     */
    public void dialogAttivaAccount(String title, String msg )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("Vai alla Email", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_APP_EMAIL);
                startActivity(Intent.createChooser(intent, "Scegli il client di posta"));
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
                fm.popBackStack();
                fm.popBackStack();

            }
        });

        builder.setNegativeButton("Torna al Login", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				  dialog.dismiss();
				  FragmentManager fm = getActivity().getSupportFragmentManager();
				  fm.popBackStack();
				  fm.popBackStack();
				  fm.popBackStack();
			}
		});
       builder.show();
	}


	/**
	 * A single-button warning, used when Fine is pressed before privacy has been accepted.
	 */
	public void loadDialogPrivacy(String title, String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        builder.show();
	}




	/**
	 * Checks run in a fixed order, and the first failure shows its own toast and returns false.
	 * For example, password "a" with confirmation "b" and both emails filled stops at the password
	 * mismatch. Both comparisons are exact and case-sensitive.
	 */
	public boolean verificaCompilazione3()
	{
		 boolean bok = false;
		   if (edPassword.length()==0)
			 {
				Toast.makeText(getSherlockActivity(), "Inserire la password", Toast.LENGTH_LONG).show();
		  	 } else
		  		 {
		  		 	if (edConfPassword.length()==0)
		  		 	{
		  		 		Toast.makeText(getSherlockActivity(), "Inserire la password di conferma", Toast.LENGTH_LONG).show();
				 	} else
				 		{
				 			if (edEmail.length()==0)
				  		 	{
				  		 		Toast.makeText(getSherlockActivity(), "Inserire l'indirizzo email", Toast.LENGTH_LONG).show();
						 	}
				 			else
				 			 {
				 				if (edConfEmail.length()==0)
					  		 	{
					  		 		Toast.makeText(getSherlockActivity(), "Inserire la conferma dell'indirizzo email", Toast.LENGTH_LONG).show();
							 	} else
							 	  {
							 		if (!edPassword.getText().toString().equals(edConfPassword.getText().toString()) )
							 		{
							 			Toast.makeText(getSherlockActivity(), "Confermare le password, non coincidono", Toast.LENGTH_LONG).show();
							 		}
							 		else
							 		{
							 			if (!edEmail.getText().toString().equals(edConfEmail.getText().toString()) )
								 		{
								 			Toast.makeText(getSherlockActivity(), "Confermare gli indirizzi email, non coincidono", Toast.LENGTH_LONG).show();
								 		}
							 			else 
							 			{
							 				bok=true;
							 			}
							 		}
							 	}
				 			}
					    }
		  		   }
		return bok;
	}


	public void showPdf(String name)
	{
        // Opens <external storage>/icup/<name> with the app that handles PDFs. Starting the viewer
        // counts as reading the document, so privacy is set to "SI" right after startActivity.
        File file = new File(Environment.getExternalStorageDirectory()+"/icup/"+name);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, "application/pdf");
        startActivity(intent);

        ckPrivacy.setChecked(true);
        ((MainActivity) getActivity()).registra.setPrivacy("SI");
        tvPrivacy.setText("Ho letto le norme sulla privacy");

	}

    /**
     * Checks first that some app can view PDFs, since showPdf needs one. Only then does it show
     * the progress dialog and start the download, whose result arrives in onFinishedDownload.
     */
    public void DownloadFile(String fileURL, String name) {

        PackageManager packageManager = getActivity().getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);

       // With no viewer found, only the dialog is shown; the checkbox and registra's privacy value
       // are left as they are.
       if (list.size()==0)
        {
            Utils.dialogDownloadPDFReader("ATTENZIONE","Non è stata trovata alcuna applicazione che possa aprire documenti PDF", (MainActivity)getActivity());
        }

         else {
            dialogPdf = new ProgressDialog(getActivity());
            dialogPdf.setMessage("Download PDF in corso ...");
            dialogPdf.setCanceledOnTouchOutside(false);
            dialogPdf.show();

            loadingPrivacy = new CallLoadPdf(fileURL, name,getActivity());
            loadingPrivacy.setDelegate(instance);
            loadingPrivacy.execute();

        }
		}


    /**
     * Returns at once if the fragment is no longer attached. Otherwise a good download opens the
     * PDF and an error resets consent to "NO". After that the progress dialog is closed and the
     * delegate is detached from the task.
     */
    @Override
    public void onFinishedDownload(String name, Boolean bError) {
        if (getActivity() == null) return;
        if (bError==false)
        {
            showPdf(name);
        }
        else {
            Toast.makeText(getActivity(), "ERRORE durante il download del file PDF, riprovare", Toast.LENGTH_LONG).show();
            ckPrivacy.setChecked(false);
            ((MainActivity) getActivity()).registra.setPrivacy("NO");
            tvPrivacy.setText("Leggi le norme sulla privacy");
        }
        if (dialogPdf.isShowing()) {
        dialogPdf.dismiss();
        }
        loadingPrivacy.setDelegate(null);
    }




	
	 //Sends the registration data to the server - Click on Fine button
	  public class CallVerificaStep3 extends AsyncTask< String, String, Void > 
	   {

		   /**
		    * Set in the constructor to the root from LOGINDATA followed by "/register.pgm".
		    */
		   public String URL="";
		   /**
		    * Collects every error's idshow code, each preceded by two spaces, e.g. "
		    * errormsg_X1EMAIL_1  errormsg_gen". onPostExecute searches it with contains.
		    */
		   String listError="";
            /**
             * Holds the classe of the last error read, or the message text when the call itself
             * fails.
             */
            String classeErrore ="";
		   String URLdetailParams="";
		   /**
		    * The parsed reply; each element is treated as one error.
		    */
		   public JSONArray result = null;
			
		   private ProgressDialog dialog;

		   
		//Constructor - Called before openning the async task	 
	   public CallVerificaStep3 ( )
	   {
		   	// The constructor runs on the UI thread, before execute, so it can still read the
		   	// views and the activity.
		   	SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA",Context.MODE_PRIVATE);
		   	String smurfid = preferenze_ente.getString("SMURFID", "");
			String cusl = preferenze_ente.getString("codcup","");


			// In demo mode the cusl code sent to the server is fixed to "100", whatever codcup
			// holds.
			if (((MainActivity) getActivity()).getBdemo())
			{
				cusl="100";
			}

		   	
		   	URL = preferenze_ente.getString("root", "") + "/register.pgm";

			String x1codfisca = ((MainActivity) getActivity()).registra.getCodFiscale();
			String cognome = ((MainActivity) getActivity()).registra.getCognome();
			String nome = ((MainActivity) getActivity()).registra.getNome();
			String sesso = ((MainActivity) getActivity()).registra.getSesso();
			String comnas = ((MainActivity) getActivity()).registra.getCodcomuneNascita();
			String toponom = ((MainActivity) getActivity()).registra.getTopon();
			String comres = ((MainActivity) getActivity()).registra.getCodcomuneResidenza();
			String comdom = ((MainActivity) getActivity()).registra.getCodcomuneDomicilio();
			String codcitta = ((MainActivity) getActivity()).registra.getCodcittadinanza();
			String via = ((MainActivity) getActivity()).registra.getVia();
			String civico = ((MainActivity) getActivity()).registra.getCivico();
			String telefono = ((MainActivity) getActivity()).registra.getTelefono();
            String privacy = ((MainActivity) getActivity()).registra.getPrivacy();
            String email = edEmail.getText().toString();
            String email2 = edConfEmail.getText().toString();
            String pwd = edPassword.getText().toString();
            String pwd2 = edConfPassword.getText().toString();
            String datanascita = ((MainActivity) getActivity()).registra.getDataNascita();
            // The birth date must have day, month and year at offsets 0, 3 and 6, e.g.
            // "07/03/1985" gives "07", "03" and "1985". A shorter string throws
            // StringIndexOutOfBoundsException here, before the task starts.
            String gg = datanascita.substring(0,2);
            String mm = datanascita.substring(3,5);
            String aa = datanascita.substring(6,10);

			((MainActivity) getActivity()).registra.setEmail(email);
			((MainActivity) getActivity()).registra.setConfermaEmail(email2);
			((MainActivity) getActivity()).registra.setPassword(pwd);
			((MainActivity) getActivity()).registra.setConfermaPassword(pwd2);


			// This is the form-urlencoded POST body. The values typed by the user are encoded
			// here, after registra has kept them as typed; the codes go as held in registra.
			x1codfisca = Utils.encodeParam(x1codfisca);
			cognome = Utils.encodeParam(cognome);
			nome = Utils.encodeParam(nome);
			via = Utils.encodeParam(via);
			civico = Utils.encodeParam(civico);
			telefono = Utils.encodeParam(telefono);
			email = Utils.encodeParam(email);
			email2 = Utils.encodeParam(email2);
			pwd = Utils.encodeParam(pwd);
			pwd2 = Utils.encodeParam(pwd2);
			URLdetailParams = "task=register"+"&smurfid="+smurfid+"&isJson=S"+
                    "&X1CODFISCA="+x1codfisca+ "&cognome="+ cognome + "&nome="+nome + "&sesso="+sesso+"&codcitta="+codcitta+
                    "&COMNAS="+comnas+"&COMRES="+comres+ "&COMDOM="+comdom+"&X1DESSTRAD=" +via+"&X1TOPONOMA="+toponom+
                    "&X1CIVICO="+civico+"&telefono="+telefono+"&privacy="+privacy+
                    "&X1EMAIL="+email+ "&CX1EMAIL=" + email2 + "&PW="+pwd+"&CPW="+pwd2+
                    "&datangg="+gg+"&datanmm="+mm +"&datanaa="+aa+"&cusl="+cusl;

	  	  }
	
	   
		@Override
		protected void onPreExecute() {
		super.onPreExecute();
		 // The dialog is built here, on the UI thread, and closed in onPostExecute; touches
		 // outside it do not dismiss it.
		 dialog = new ProgressDialog(getActivity());
         dialog.setCanceledOnTouchOutside(false);

         SpannableString ss2=  new SpannableString("Registrazione in corso");
         // Each span covers the whole text, from 0 to its length, and uses no flags.
         ss2.setSpan(new RelativeSizeSpan(1.2f), 0,ss2.length(), 0); // set size
         ss2.setSpan(new StyleSpan(Typeface.BOLD), 0,ss2.length(), 0);
         ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0,ss2.length(), 0);
        dialog.setMessage(ss2);


         dialog.show();
		}
		

		@Override
		protected Void doInBackground(String... params) {
			try {
				  // The cast means the root must be an HTTPS address. Any other scheme throws
				  // ClassCastException, which the outer catch turns into a generic error.
				  URL url = new URL(URL);
				  HttpsURLConnection httpscon = (HttpsURLConnection) url.openConnection();
				  // The length header is set from the body before it is written, because the
				  // request properties must be set before connect.
				  httpscon.setRequestProperty("Content-Length", "" +Integer.toString(URLdetailParams.getBytes().length));
				  httpscon.setRequestProperty("Content-Language", "en-US");  
				  httpscon.setDoOutput(true);
				  httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				  httpscon.setRequestProperty("Accept", "application/json");
				  httpscon.setRequestMethod("POST");
				  httpscon.connect(); 
			      OutputStream os = httpscon.getOutputStream();  
		 		  os.write( URLdetailParams.getBytes("UTF-8") );      
		 		  os.flush();
		 		  os.close();

				  //Get Server Answers
	              InputStream in = new BufferedInputStream(httpscon.getInputStream());
	              StringBuilder sb = new StringBuilder();
	              // Lines are joined without separators, which is harmless for a JSON reply.
	              BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
	              String line = r.readLine();
	              while(line != null) {
	                    sb.append(line);
	                    line = r.readLine();
	              }
				  //Fill up the answers received as a JSON Array
	              result = new JSONArray(sb.toString());

	              in.close();
	              
					//Try to parse all server errors, if any. 
					//If any are found, registration wasn't successful!	
				  try {
					  // Every array element counts as one error, so an empty array "[]" leaves the
					  // count at 0 and means success. A JSONException stops the loop and keeps the
					  // count reached so far.
					  iNumErrori = 0;
						// loop through server errors
				        while (iNumErrori < result.length()) {
						JSONObject c = result.getJSONObject(iNumErrori);
						listError = listError +"  "+ c.getString("idshow");
						classeErrore = c.getString("classe");
						iNumErrori ++;
				        }
					  
			        } catch (JSONException e) {
			            e.printStackTrace();
			        }
				}catch (Exception e) {
				      e.printStackTrace();
				      // A failed call or an unreadable reply is an error too, shown as a generic one
				      // with this text.
				      iNumErrori = 1;
				      // This marker makes onPostExecute show classeErrore as the toast text.
				      listError = "errormsg_gen";
				      classeErrore = "Errore di comunicazione con il server, riprovare";
				    }
				    return null;
		
		}
	  		
	  			@Override
	  			protected void onPostExecute(final Void result) {
	  				// Skips everything if the fragment has been detached while the request ran.
	  				if (getActivity() == null) return;
	  				if (iNumErrori > 0)
	  				{
                        // Only one toast is shown, in this order: bad email, tax code already
                        // registered, generic error with its classe text, and otherwise a request
                        // to check the data.
                        if (listError.contains("errormsg_X1EMAIL_1"))
                        {
                            Toast.makeText(getActivity(), "Indirizzo email non corretto", Toast.LENGTH_LONG).show();
                        }
                        else {
                            if (listError.contains("errormsg_X1CODFISCA_1"))
                            {
                                Toast.makeText(getActivity(), "Codice fiscale già registrato", Toast.LENGTH_LONG).show();
                            }
                            else {
                                if (listError.contains("errormsg_gen")) {
                                    Toast.makeText(getActivity(),classeErrore, Toast.LENGTH_LONG).show();

                                }
                                else
                                {
                                    Toast.makeText(getActivity(), "Attenzione - Verificare i dati inseriti", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
	  				}	
	  			    else {
                        // On success the email and name are saved in LOGINDATA, and commit writes
                        // them at once, before the activation dialog appears.
                        SharedPreferences login_data_prefs = getSherlockActivity().getSharedPreferences("LOGINDATA",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = login_data_prefs.edit();

                        prefsEditor.putString("EMAIL", ((MainActivity) getActivity()).registra.getEmail());

                        prefsEditor.putString("nome", ((MainActivity) getActivity()).registra.getNome());
                        prefsEditor.commit();

	  			    	dialogAttivaAccount( "Complimenti " + ((MainActivity) getActivity()).registra.getNome(), "Registrazione completata con successo - Verrà inviata una email di conferma all'indirizzo configurato" );
	  					}
	  				// Closes the progress dialog opened in onPreExecute once the reply has been
	  				// handled.
	  				if (dialog.isShowing()) {
	  				      dialog.dismiss();
	  				    }
	  			}
		}


}
