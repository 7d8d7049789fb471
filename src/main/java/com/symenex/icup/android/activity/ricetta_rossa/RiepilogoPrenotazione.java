/*
 * Shows a booking summary fetched from the server, lets the user confirm it, and then offers
 * follow-up actions on the confirmed booking. On entry, loadRiepilogo posts the query part of the
 * static urlQuery through CallRiepilogo, which fills the string fields and the two row lists;
 * onPostExecute binds them to the views. Confirming posts the query part of lnkConferma through
 * FinePrenotazione, which stores numPrenotazione and lnkPdf and opens a popup with four actions:
 * PDF download (DownloadFile, CallLoadPdf, onFinishedDownload, showPdf), booking lookup
 * (CallConsolePrenotazioni, LoadListaPrenotazioni), home and calendar. Every request builds its
 * address from the "root" value in the "LOGINDATA" preferences, and each network action first
 * checks the activity's bNetworkActive flag.
 */
package com.symenex.icup.android.activity.ricetta_rossa;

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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.gestione_prenotazioni.GestionePrenotazione;
import com.symenex.icup.android.activity.gestione_prenotazioni.ListaPrenotazioniDetails;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.CallLoadPdf;
import com.symenex.icup.android.utils.DialogNetworkDown;
import com.symenex.icup.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiepilogoPrenotazione extends SherlockFragment implements CallLoadPdf.CallLoadPdfDelegate, DialogNetworkDown.DialogNetworkDownDelegate {

	/**
	 * Filled by CallRiepilogo.doInBackground from the reply's "Appuntamento" object; lnkConferma
	 * and lnkIndietro are links whose part after '?' is posted later as a request body.
	 */
	String sede, presso, ambulatorio, data, codicePrestazione, descrizionePrestazione, costoPrestazione, totaliDesc, totaliCosto, lnkConferma, lnkIndietro, ora;
	TextView tv_sede, tv_presso, tv_ambulatorio, tv_data, tv_ora;
	Button btnPrenota, btnIndietro;
	View v;
	/**
	 * Relative path from the confirmation reply ("lnkpdf"); the download address is root + "/" +
	 * lnkPdf. FinePrenotazione resets it to empty when constructed.
	 */
	public String lnkPdf = "";
	GestionePrenotazione objPrenota = null;
	/**
	 * Rebuilt by each CallConsolePrenotazioni: one GestionePrenotazione per booking in the reply,
	 * in reply order, parallel to listViewPrenotazioni.
	 */
	public ArrayList<GestionePrenotazione> dettagliPrenota = null;
	/**
	 * One map per booking found by CallConsolePrenotazioni, with the same index as
	 * dettagliPrenota; cleared in that task's constructor.
	 */
	public final ArrayList<HashMap<String, String>> listViewPrenotazioni = new ArrayList<HashMap<String, String>>();
	/**
	 * Static, so it is shared by every instance and overwritten by each getInstance call;
	 * loadRiepilogo reads it on every view creation.
	 */
	public static String urlQuery;
	/**
	 * Empty means the summary loaded; CallRiepilogo sets it to the server's "errore" text or to a
	 * fixed communication message.
	 */
	String errore = "";
	/**
	 * Rows keyed "codice", "desc" and "costo", built by CallRiepilogo; also read by the calendar
	 * button.
	 */
	public ArrayList<HashMap<String, String>> riepilogoPrestazioni = new ArrayList<HashMap<String, String>>();
	public ArrayList<HashMap<String, String>> riepilogoTotali = new ArrayList<HashMap<String, String>>();
	/**
	 * fromPrestazioni[i] is bound to toPrestazioni[i] by SimpleAdapter: "desc" to the description
	 * view, "costo" to the cost view.
	 */
	String[] fromPrestazioni = new String[] { "desc", "costo" };
	int[] toPrestazioni = new int[] { R.id.descPrestaPrenotata, R.id.costoPrestaPrenotata };
	public Bundle svInstance;
	/**
	 * Same key-to-view pairing for the totals rows.
	 */
	String[] fromTotali = new String[] { "desc", "costo" };
	int[] toTotali = new int[] { R.id.descTotali, R.id.costoTotali };
	private ListView lv1, lv2;
	/**
	 * Set from "Nump" in the confirmation reply; used for the PDF file name, the calendar title
	 * and the booking lookup.
	 */
	public String numPrenotazione;
	AlertDialog helpDialog;
	ProgressDialog dialogPdf;
	/**
	 * Static, so onFinishedDownload reaches the task that notified it through this field.
	 */
	public static CallLoadPdf loadingPdf;
	private DialogNetworkDown networkFailure;
	/**
	 * True from onCreateView until a button is pressed; onCloseDialogRetry reloads the summary
	 * only while it is true.
	 */
	private Boolean bInitfragment = false;
	
	private static RiepilogoPrenotazione instance = null;
	 
	/**
	 * Returns one shared instance, creating it on the first call only, and stores request in
	 * urlQuery on every call, reuse included. Example: getInstance("dispope.pgm?a=1") makes the
	 * next loadRiepilogo post "a=1".
	 */
	public static RiepilogoPrenotazione getInstance(String request) 
	{
		if (instance == null) 
		{
			instance = new RiepilogoPrenotazione();
		}
		urlQuery = request;
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept so showDlgMenuPdfPaga can pass it to getLayoutInflater.
		svInstance = savedInstanceState;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The menu key "PRENOTASSN_BIANCA" picks the layout here; the same key later picks the
		// endpoint and the row layouts.
		if (((MainActivity) getActivity()).menuScelto.contentEquals("PRENOTASSN_BIANCA"))
			v = inflater.inflate(R.layout.ricetta_bianca_riepilogo_prenotazione, container, false);
		else
			v = inflater.inflate(R.layout.ricetta_rossa_riepilogo_prenotazione, container, false);
		tv_sede = (TextView) v.findViewById(R.id.sede);
		tv_presso = (TextView) v.findViewById(R.id.presso);
		tv_ambulatorio = (TextView) v.findViewById(R.id.ambulatorio);
		tv_data = (TextView) v.findViewById(R.id.data);
		tv_ora = (TextView) v.findViewById(R.id.ora);

		lv1 = (ListView) v.findViewById(R.id.listViewPrestazioni);
		lv2 = (ListView) v.findViewById(R.id.listViewTotali);

		
		btnPrenota = (Button) v.findViewById(R.id.btnEndPrenota);
		btnPrenota.setOnClickListener(new View.OnClickListener() {
          public void onClick(View mv) 
          {
        	  // Cleared so a retry from the network dialog does not reload the summary in place of
        	  // the confirmation.
        	  bInitfragment = false;
        	  if (!((MainActivity)getActivity()).bNetworkActive)
        	  {
        		  networkFailure =  new DialogNetworkDown(getActivity(),R.layout.network_down);
        		  networkFailure.setDelegate(RiepilogoPrenotazione.this);
        		  networkFailure.onLoad();
        	  }
        	  else
        	  {
	        	  // The confirmation request starts only after the user presses OK in this dialog.
	        	  dialogTerminaPrenotazione("ATTENZIONE", "OK per terminare la prenotazione");
        	  }
          }
		});
			btnIndietro = (Button) v.findViewById(R.id.btnBackPrenota);
			btnIndietro.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View mv) 
	          {
	        	  // Cleared for the same reason as for the confirm button.
	        	  bInitfragment = false;
	        	  dialogBackPrenotazione("ATTENZIONE", "Sei sicuro di tornare indietro?");
	          }
			});

		// Set before loading so a network dialog opened by loadRiepilogo can retry the load.
		bInitfragment = true;
		// Runs on every view creation, including a return from the back stack, so the summary is
		// fetched again each time.
		loadRiepilogo();
		
		return v;
	}
	
	 @Override public void onActivityCreated(Bundle savedInstanceState) 
		{
			super.onActivityCreated(savedInstanceState);
		}

	@Override
	public void onResume()
		{
		 super.onResume();
		}

	public RiepilogoPrenotazione() { 
	} 

	/**
	 * Binds both lists; only the services list has its height recomputed by Utils after binding.
	 */
	public void setAdapter(ListAdapter adapterPrestaz, ListAdapter adapterTotali)
	{
		lv1.setAdapter(adapterPrestaz);
		Utils.setListViewHeightPrestazioni(lv1, getActivity());
        lv2.setAdapter(adapterTotali);
	}
	
	public void loadRiepilogo()
	{
		// With no network the request is not sent; the dialog's retry comes back through
		// onCloseDialogRetry.
		if (!((MainActivity)getActivity()).bNetworkActive)
		{
		  networkFailure =  new DialogNetworkDown(getActivity(),R.layout.network_down);
		  networkFailure.setDelegate(this);
		  networkFailure.onLoad();
		}
		else
		{
			// Posts only the text after the first '?', so urlQuery must contain one with text
			// after it. Example: "x.pgm?task=r&n=2" sends "task=r&n=2"; the endpoint itself is
			// chosen inside CallRiepilogo.
			String urlParametersRiepilogo = urlQuery.split("\\?")[1];
			CallRiepilogo getRiepilogo = new CallRiepilogo(getSherlockActivity(), urlParametersRiepilogo);
			getRiepilogo.execute();
		}
	}

	// Metodo per confermare la prenotazione (lnkConferma)
	public void dialogTerminaPrenotazione(String titolo, String messaggio)
	{
		// OK sends the confirmation through showFineSSN; cancel only closes the dialog.
		AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
		builder.setTitle(titolo);
		builder.setMessage(messaggio);
		builder.setPositiveButton(android.R.string.ok, 
			  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
		    	   showFineSSN();
				}
		    });
		builder.setNegativeButton(android.R.string.cancel, 
				  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
			    	   dialog.dismiss();
					}		    	   
			    });
		builder.show();
	}
	
	// Torna indietro di due schermate
	public void dialogBackError(String titolo, String messaggio)
	{
		// The two pops remove this summary and the screen under it from the back stack.
		AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
		builder.setTitle(titolo);
		builder.setMessage(messaggio);
		// Only OK closes it: the summary behind it has no link to confirm.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, 
			  new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) 
			 {
			       FragmentManager fm = getActivity().getSupportFragmentManager();
			       fm.popBackStack();
			       fm.popBackStack();
				}
		    });
		builder.show();
	}	

	// Metodo per tornare indietro
	public void dialogBackPrenotazione(String titolo, String messaggio)
	{
		AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
		builder.setTitle(titolo);
		builder.setMessage(messaggio);
		builder.setPositiveButton(android.R.string.ok, 
			  new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) 
			 {
			       FragmentManager fm = getActivity().getSupportFragmentManager();
			       // contains() is true for both "PRENOTASSN" and "PRENOTASSN_BIANCA", which pop
			       // one entry; any other menu toggles the keyboard and pops two.
			       if (((MainActivity) getActivity()).getMenuScelto().contains("PRENOTASSN"))
			    	   fm.popBackStack();
			       else
			       {
			    	   // Nasconde la tastiera
				       InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				       // toggleSoftInput flips the keyboard state; it is called only when the
				       // input manager reports active.
				       if (mgr.isActive())
				          mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

			    	   fm.popBackStack();
			           fm.popBackStack();
			       }
				}
		    });
		    builder.setNegativeButton(android.R.string.cancel, 
		    		  new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) 
		    			{
		  		    	   dialog.dismiss();
		    			}		    	   
		  		    });
		builder.show();
	}
	
	
	// Popup del menu
	public void showDlgMenuPdfPaga(String sigla1, String sigla2, String menu1, String menu2, String menu3, String menu4)
	{
		// The title greets the stored "nome", or nothing if the key is absent.
		SharedPreferences prefs = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.AlertDialogCustom));
		helpBuilder.setTitle("COMPLIMENTI " + prefs.getString("nome", ""));
	  
		View popupLayout = getLayoutInflater(this.svInstance).inflate(R.layout.activity_popup_end_prenotazione, null);
		helpBuilder.setView(popupLayout);
		// Not cancelable, so the popup closes only through one of its buttons.
		helpBuilder.setCancelable(false);
		
		// The popup is shown before its buttons are looked up; the lookups work because they
		// search popupLayout, inflated above.
		helpDialog = helpBuilder.create();
		helpDialog.show();
	  
		Button btn1 = (Button) popupLayout.findViewById(R.id.idBtn1);
		Button btn2 = (Button) popupLayout.findViewById(R.id.idBtn2);
		Button btn3 = (Button) popupLayout.findViewById(R.id.idBtn3);			
		Button btn4 = (Button) popupLayout.findViewById(R.id.idBtn4);	
		TextView titolo1 = (TextView) popupLayout.findViewById(R.id.text1);	
		TextView titolo2 = (TextView) popupLayout.findViewById(R.id.text2);	
		titolo1.setText(sigla1);
		titolo2.setText(sigla2);
		btn1.setText(menu1);
		btn2.setText(menu2);
		btn3.setText(menu3);
		btn4.setText(menu4);
		
		// Downloads root + "/" + lnkPdf as "riep" + numPrenotazione + ".pdf", e.g. number "123"
		// gives "riep123.pdf"; the popup stays open.
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				if (!((MainActivity)getActivity()).bNetworkActive)
				{
				  networkFailure =  new DialogNetworkDown(getActivity(),R.layout.network_down);
				  networkFailure.setDelegate(RiepilogoPrenotazione.this);
				  networkFailure.onLoad();
				}
				else
				{
				  SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
				  String URLDownload = preferenze_ente.getString("root", "") + "/";
				  DownloadFile(URLDownload + lnkPdf, "riep" + numPrenotazione + ".pdf");
				}
			}
		});
		
		// Closes the popup, then looks up the booking just confirmed.
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				if (!((MainActivity)getActivity()).bNetworkActive)
				{
				  networkFailure =  new DialogNetworkDown(getActivity(),R.layout.network_down);
				  networkFailure.setDelegate(RiepilogoPrenotazione.this);
				  networkFailure.onLoad();
				}
				else
				{
					helpDialog.cancel();
					LoadPrenotazione(numPrenotazione);
				}
			}
		});
		
		btn3.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) 
		{
			helpDialog.cancel();
			((MainActivity)getActivity()).gotoHomePage(true);
		}
		});
		
		// Adds the booking to the calendar with the site as place and every service with its cost
		// as notes.
		btn4.setOnClickListener(new View.OnClickListener() {
			  
			  public void onClick(View v) 
			  {
			       String title = "Prenotazione num. " + numPrenotazione;
			       String addInfo = "";
			       // Splits data on spaces: two parts keep the second ("A B" gives "B"), otherwise
			       // the first is kept. The result overwrites the data field, so a second press
			       // works on the reduced value.
			       String[] data1 = data.split(" "); 
			       if (data1.length == 2)
			    	   data = data1[1];
			       else
			    	   data = data1[0];
			       String place = sede; 
			       for (int i=0; i < riepilogoPrestazioni.size(); i++)
			       {
			    	   // Each service becomes its description padded to 35 characters, a line with
			    	   // the cost right-aligned in 9 characters and a euro sign, then a blank
			    	   // line.
			    	   addInfo = addInfo + String.format("%-35s\nCosto: %9s \u20AC\n\n", riepilogoPrestazioni.get(i).get("desc"),
			    			   riepilogoPrestazioni.get(i).get("costo"));
			       }
			        
			       MainActivity.pushAppointmentsToCalender(title, addInfo, place, data, ora);
			  }
			 });		
		}
	
	// Visualizza il file Pdf
	public void showPdf(String nomefile)
	{
		// Opens the file under external storage "/icup/" with the name given to DownloadFile,
		// through any viewer for "application/pdf".
		File file    = new File(Environment.getExternalStorageDirectory() + "/icup/" + nomefile);
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "application/pdf");
		startActivity(intent);
	}
		
	// Download file Pdf	
	public void DownloadFile(String fileURL, String nomefile)
	{
		// Downloads only if some activity can view "application/pdf"; otherwise a Utils dialog is
		// shown and nothing is fetched.
		final PackageManager packageManager = getActivity().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("application/pdf");
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (list.size() == 0) 
		{
			Utils.dialogDownloadPDFReader("ATTENZIONE", "Non è stata trovata alcuna applicazione che possa aprire documenti PDF", (MainActivity)getActivity());
		}
		else
		{
		 dialogPdf = new ProgressDialog(getActivity());
		 dialogPdf.setMessage("Download PDF in corso ...");
		 dialogPdf.setCanceledOnTouchOutside(false);
         dialogPdf.show();
  	  	 loadingPdf = new CallLoadPdf(fileURL, nomefile, getActivity());
		 // The delegate is the shared instance from getInstance, not necessarily this object.
		 loadingPdf.setDelegate(instance);
		 loadingPdf.execute();
		}
	}
	
	// Listener del caricamento pdf
	@Override
	public void onFinishedDownload(String nomefile, Boolean obError) 
	{
		// obError true means the download failed. Only a successful download opens the viewer.
		// The fragment may have left its activity while the file downloaded: then neither the
		// viewer nor the toast is shown.
		if (getActivity() != null)
		{
			if (!obError)
			   showPdf(nomefile);
			else
				Toast.makeText(getActivity(), "ERRORE durante il download del file PDF", Toast.LENGTH_LONG).show();
		}
		
		// The progress dialog is closed whether or not the fragment still has its activity.
		if (dialogPdf.isShowing()) dialogPdf.dismiss();
		
		// Cleared so the finished task keeps no reference to the fragment.
		loadingPdf.setDelegate(null);
	}
	
	// Chiamata per la conferma e fine della prenotazione
	public void showFineSSN()
	{
	  // Sends the part of lnkConferma after '?'; lnkConferma is set only when the summary loaded
	  // without a server error.
	  String [] urlConferma = lnkConferma.split("\\?");
	  FinePrenotazione endPrenota = new FinePrenotazione(getSherlockActivity(), urlConferma[1]);
	  endPrenota.execute();
	}
	
	// Chiamata per tornare indietro
	public void indietroSSN()
	{
	  // Sends lnkIndietro's query through the same FinePrenotazione task, so its reply is handled
	  // as a confirmation reply.
	  String [] urlConferma = lnkIndietro.split("\\?");
 	  FinePrenotazione endPrenota = new FinePrenotazione(getSherlockActivity(), urlConferma[1]);
 	  endPrenota.execute();
	}

	/**
	 * Posts a booking request and reads "Nump", "testo", "testo2", "lnkpdf" and "paga" from the
	 * reply; success opens the popup, failure shows an error.
	 */
	public class FinePrenotazione extends AsyncTask<String, String, Void> {	
		private ProgressDialog dialog;
		private String query;
		public String URL = "";   
		public JSONObject appuntamento = null;	
		public JSONObject result = null;	
		Boolean errConnection = false;
		String testo, testo2, lnkPagamento, errorePrenotazione = "";
		
	    private Activity frag_activity;

		/**
		 * The endpoint is "ssndema.pgm" for "PRENOTASSN_BIANCA" and "dispope.pgm" otherwise;
		 * lnkPdf is reset so a failed request cannot leave an earlier booking's link in place.
		 */
		public FinePrenotazione(Activity act, String queryRequest) 
		{
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			if (((MainActivity) getActivity()).menuScelto.contentEquals("PRENOTASSN_BIANCA"))
		    URL = preferenze_ente.getString("root", "") + "/" + "ssndema.pgm";
			else
			URL = preferenze_ente.getString("root", "") + "/" + "dispope.pgm";
			frag_activity = act;
			query = queryRequest;
			lnkPdf = "";
			errConnection = false;
	    } 
		
		@Override
		protected Void doInBackground(String... params) 
		{
		    
			try
			{
			  //Tentativo di eseguire connessione http in POST verso server remoto 
			  HttpsURLConnection  httpscon = (HttpsURLConnection ) new URL(URL).openConnection();
			  // The body is sent form-encoded and the server is asked for JSON.
			  httpscon.setRequestProperty("Content-Length", ""+ Integer.toString(query.getBytes().length));
			  httpscon.setRequestProperty("Content-Language", "en-US");  
			  httpscon.setDoOutput(true);
			  httpscon.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			  httpscon.setRequestProperty("Accept", "application/json");
			  httpscon.setRequestMethod("POST");
			  httpscon.connect();
			   
			  OutputStream os = httpscon.getOutputStream();
			  os.write(query.getBytes("UTF-8"));
			  os.flush();
			  os.close();
			  InputStream in = new BufferedInputStream(httpscon.getInputStream());
			  StringBuilder sb = new StringBuilder();
			  // Lines are joined without their line breaks before parsing.
			  BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
			  String line = r.readLine();
			  
			  while (line != null)
			  {
				 sb.append(line);                      
				 line = r.readLine();
			  }
			  
			  // Cleared before parsing; any missing key throws into the catch below.
			  errorePrenotazione = "";
		      result = new JSONObject(sb.toString());
			  in.close();
			  numPrenotazione = result.getString("Nump");
			  testo = result.getString("testo");
			  testo2 = result.getString("testo2");
			  // The Unicode replacement character U+FFFD is turned into 'è' in both texts.
			  testo = testo.replace('\uFFFD', 'è');
			  testo2 = testo2.replace('\uFFFD', 'è');
			  lnkPdf = result.getString("lnkpdf");
		      lnkPagamento = result.getString("paga");
			} 
			  catch(Exception e) 
			{
			  // result is still null if the reply never parsed; the inner catch swallows that
			  // failure as well, and the fixed message is used.
			  errConnection = true;
			  e.printStackTrace();
			  try
			  {
				  errorePrenotazione = result.getString("errore");
			  }
			  catch (Exception excp){}
			  // Without an error text from the server the user is still told that the booking
			  // was not confirmed.
			  if (errorePrenotazione.isEmpty())
			  	errorePrenotazione = "Errore di comunicazione con il server, riprovare";
			}
			return null;
	    }
		
	    
		@Override
		protected void onPreExecute() 
		{
		  super.onPreExecute();
		  dialog = new ProgressDialog(frag_activity);
		  dialog.getWindow().setGravity(Gravity.CENTER);
		  dialog.setCanceledOnTouchOutside(false);
		  SpannableString ss2 = new SpannableString("Invio i dati della prenotazione ...");
		  ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
		  ss2.setSpan(new StyleSpan(Typeface.BOLD), 0 , ss2.length(), 0);
		  ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
		  dialog.setMessage(ss2);
		  dialog.show();
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			// errorePrenotazione is non-empty exactly when errConnection is true, so the error
			// dialog and the success popup never both appear.
			if (dialog.isShowing()) dialog.dismiss();
			if (getActivity() == null) return;
			if (!errorePrenotazione.isEmpty())
				showErrorMessage("ATTENZIONE", errorePrenotazione);
			if (!errConnection)
			{
				showDlgMenuPdfPaga(testo, testo2, "Visualizza Riepilogo PDF", "Gestione Prenotazione", "Torna al Menu'", "Aggiungi al Calendario");
			}
			else
			{
				// The network dialog appears only when the activity reports the network as down.
				// Any other failure has shown its error above.
				if (!((MainActivity)getActivity()).bNetworkActive)
				{
				  networkFailure =  new DialogNetworkDown(getActivity(), R.layout.network_down);
				  networkFailure.setDelegate(RiepilogoPrenotazione.this);
				  networkFailure.onLoad();
				}
			}
		}
	}
	
	/**
	 * OK closes the dialog and pops one back-stack entry.
	 */
	private void showErrorMessage(String titolo, String messaggio)
	{
		AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
		builder.setTitle(titolo);
		builder.setMessage(messaggio);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
			   dialog.dismiss();
			   FragmentManager fm = getActivity().getSupportFragmentManager();
	    	   fm.popBackStack();
			}
		  });
		builder.show();

	}
	
	/**
	 * Looks up a booking by number at "visprest.pgm" and opens the details of the first booking in
	 * the reply.
	 */
	public class CallConsolePrenotazioni extends AsyncTask<String, String, Void> {

		  private ProgressDialog dialog;
		  private String query;
		  public String URL = "";
	      public String urlParameters = "task=default&isJson=S";  
	      public JSONObject result = null;	
	      public JSONArray data = null;
	      public JSONArray presta = null;
	      String erroreConsole = "";

		  public CallConsolePrenotazioni(String numPrenotazione) 
		  {
			  SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			  String smurfid = preferenze_ente.getString("SMURFID", "");
			  URL = preferenze_ente.getString("root", "") + "/" + "visprest.pgm";
	    	  dialog = new ProgressDialog(getSherlockActivity());
	    	  // Runs on the UI thread at construction, so earlier lookup results are dropped
	    	  // before the new request starts.
	    	  listViewPrenotazioni.clear();
	    	  dettagliPrenota = new ArrayList<GestionePrenotazione>();
	    	  // Example: number "77" and SMURFID "s" give
	    	  // "task=default&isJson=S&numpf=77&smurfid=s"; the parameter shadows the
	    	  // numPrenotazione field.
	    	  urlParameters += "&numpf=" + numPrenotazione + "&smurfid=" + smurfid;
		  } 

		  @Override
		  protected void onPreExecute() {
			super.onPreExecute();
	        dialog.setCanceledOnTouchOutside(false);
	        SpannableString ss2 = new SpannableString("Accesso ai dettagli");
	        ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
	        ss2.setSpan(new StyleSpan(Typeface.BOLD), 0 , ss2.length(), 0);
	        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
	        dialog.setMessage(ss2);
	        dialog.show();
		  }

		  @Override protected Void doInBackground(String... params) {
			  try
			  {
			  HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL).openConnection();
			  httpscon.setRequestProperty("Content-Length", ""+ Integer.toString(urlParameters.getBytes().length));
			  httpscon.setRequestProperty("Content-Language", "en-US");  
			  httpscon.setDoOutput(true);
			  httpscon.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			  httpscon.setRequestProperty("Accept", "application/json");
			  httpscon.setRequestMethod("POST");
			  httpscon.connect();
			   
			  OutputStream os = httpscon.getOutputStream();
			  os.write(urlParameters.getBytes("UTF-8"));
			  os.flush();
			  os.close();
			  InputStream in = new BufferedInputStream(httpscon.getInputStream());
			  
			  StringBuilder sb = new StringBuilder();
			  BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
			  String line = r.readLine();
			  while (line != null)
			  {
				 sb.append(line);                      
				 line = r.readLine();
			  }
			  
		      result = new JSONObject(sb.toString());
		      this.data = result.getJSONArray("prenotazioni");
			  in.close();
				  // A JSONException stops the loop but keeps the bookings already added; if the
				  // third entry lacks "stato", the first two remain.
				  try
				  {
					for (int i = 0; i < this.data.length(); i++) {
						JSONObject c = this.data.getJSONObject(i);
						//Costruzione prima lista prestazioni
						String numerop = c.getString("numerop");
						String data = c.getString("data");
						String ora = c.getString("ora");
						String desAmbul = c.getString("desAmbul");
						String importo = c.getString("importo");
						String pagato = c.getString("pagato");
						String stato = c.getString("stato");
						JSONObject dettaglio = c.getJSONObject("dettaglio");
						String ristampa = dettaglio.getString("ristampa");
						String mappa = dettaglio.getString("mappa");
						String codiceBarre = dettaglio.getString("codiceBarre");
						String annullamento = dettaglio.getString("annullamento");
						String cambiaData = dettaglio.getString("cambiaData");
						String pagamento = dettaglio.getString("Pagamento");
						String datiPagamento = dettaglio.getString("DatiPagamento");
						
						HashMap<String, String> mapPrenotazione = new HashMap<String, String>();
						mapPrenotazione.put("numerop", numerop);
						mapPrenotazione.put("data", data);
						mapPrenotazione.put("ora", ora);
						mapPrenotazione.put("desAmbul", desAmbul);
						mapPrenotazione.put("importo", importo);
						// The row's position in the reply, as a string.
						mapPrenotazione.put("indiceriga", "" + i);
						listViewPrenotazioni.add(mapPrenotazione);

						presta = dettaglio.getJSONArray("prestazioni");
						ArrayList<HashMap<String, String>> listaPrestazioniPrenotazione= new ArrayList<HashMap<String, String>>();
						for (int x = 0; x < presta.length(); x++)
						{
							JSONObject presttJsonObj = presta.getJSONObject(x);
						    String prestazione = presttJsonObj.getString("prestazione");
						    String branca = presttJsonObj.getString("branca");
						    String localita = presttJsonObj.getString("localita");
						    String luogo = presttJsonObj.getString("luogo");
						    String indirizzo = presttJsonObj.getString("Indirizzo");
						    String preparazione = presttJsonObj.getString("preparazione");
						    String avvertenze = presttJsonObj.getString("avvertenze");
						    HashMap<String, String> mapPrestaz = new HashMap<String, String>();
						    mapPrestaz.put("prestazione", prestazione);
						    mapPrestaz.put("branca", branca);
						    mapPrestaz.put("localita", localita);
						    mapPrestaz.put("luogo", luogo);
						    mapPrestaz.put("Indirizzo", indirizzo);
						    mapPrestaz.put("preparazione", preparazione);
						    mapPrestaz.put("avvertenze", avvertenze);
						    listaPrestazioniPrenotazione.add(mapPrestaz);
						}

						// Each booking keeps its own list of service maps, built by the inner
						// loop.
						objPrenota = new GestionePrenotazione (numerop, data, ora, desAmbul, importo,
								pagato, stato, ristampa, mappa, codiceBarre, annullamento, cambiaData, pagamento, datiPagamento, listaPrestazioniPrenotazione);
						dettagliPrenota.add(objPrenota);
					}
				   }
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// The server's own error text, if it sent one, for onPostExecute.
				erroreConsole = result != null ? result.optString("errore", "") : "";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			   if (dialog.isShowing()) dialog.dismiss();
			   if (getActivity() == null) return;
			   // A failed lookup, or one that found no booking, opens nothing and says so.
			   if (dettagliPrenota.isEmpty())
			   {
			   	Toast.makeText(getActivity(), erroreConsole.isEmpty() ? "Errore di comunicazione con il server, riprovare" : erroreConsole, Toast.LENGTH_LONG).show();
			   	return;
			   }
			   ((MainActivity) getActivity()).setMenuScelto("GESTIONEPRENOTAZIONI");
			   LoadListaPrenotazioni(dettagliPrenota.get(0).getListaPrestazioniPrenotazione(), 
					   listViewPrenotazioni.get(0).get("numerop"), 
					   listViewPrenotazioni.get(0).get("data"),
					   listViewPrenotazioni.get(0).get("ora"),
					   dettagliPrenota.get(0));
		}
	 }
	
	public void LoadPrenotazione(String numPrenotaz)
	{
		CallConsolePrenotazioni getPrenotaz = new CallConsolePrenotazioni(numPrenotaz);
		getPrenotaz.execute();
	}
	  
	public void LoadListaPrenotazioni(ArrayList<HashMap<String, String>> lvPresta, String numpre, String data, String ora, GestionePrenotazione obj)
	{
		// The activity's stack is cleared, then the details fragment replaces the content and is
		// added to the back stack under "CONSOLEPRENOTAZIONI".
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		((MainActivity) getActivity()).clearStack();
		Fragment consolePrenotaz = ListaPrenotazioniDetails.getInstance(lvPresta, numpre, data, ora, obj, false);
		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		ft.replace(R.id.content_frame, consolePrenotaz, "CONSOLEPRENOTAZIONI");
		ft.addToBackStack("CONSOLEPRENOTAZIONI");
		ft.commit();	
	}
	
	  // Richiamo del tentativo di ripristino di connessione se l'utente seleziona il retry
	  @Override
	    public void onCloseDialogRetry() 
	    {
		  // The delegate is detached first; the summary reloads only while bInitfragment is still
		  // true, so retries from the button paths do nothing further.
		  networkFailure.setDelegate(null);
		  if (bInitfragment)
			  loadRiepilogo();
	    }
	  
	  /**
	   * Fetches the summary for urlQuery, fills the fields and both row lists in the background,
	   * and binds them or shows an error on the UI thread.
	   */
	  public class CallRiepilogo extends AsyncTask<String, String, Void> {

		  private ProgressDialog dialog;
		  private String query;
		  public String URL = "";
	      public JSONObject appuntamento = null;	
	      public JSONObject result = null;	
	      public JSONArray prestazioni = null;	
	      public JSONArray totali = null;	
	      
		  public Activity frag_activity;

		  /**
		   * Clearing both lists here makes a reload rebuild them instead of appending to the old
		   * rows.
		   */
		  public CallRiepilogo(Activity act, String queryRequest) 
		  {
			  SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			  URL = preferenze_ente.getString("root", "") + "/";
			  frag_activity = act;
			  query = queryRequest;
			  riepilogoPrestazioni.clear();
			  riepilogoTotali.clear();
		  } 

		  @Override protected Void doInBackground(String... params) {
			  try
			  {
			  // Menu key to endpoint: "PRENOTASSN" to dispope.pgm, "PRENOTALP" to lib.pgm,
			  // "PRENOTASSN_BIANCA" to SSNDEMA.pgm, anything else to dispope.pgm; each task runs
			  // once, so the suffix is added once.
			  if (((MainActivity) getActivity()).menuScelto.contentEquals("PRENOTASSN"))
			      URL += "dispope.pgm";
			  else if (((MainActivity) getActivity()).menuScelto.contentEquals("PRENOTALP"))
				  URL += "lib.pgm";
			  else if (((MainActivity) getActivity()).menuScelto.contentEquals("PRENOTASSN_BIANCA"))
				  URL += "SSNDEMA.pgm";
			  else
			      URL += "dispope.pgm";
			  
			  //Tentativo di eseguire connessione http in POST verso server remoto 
			  HttpsURLConnection  httpscon = (HttpsURLConnection ) new URL(URL).openConnection();
			  httpscon.setRequestProperty("Content-Length", ""+ Integer.toString(query.getBytes().length));
			  httpscon.setRequestProperty("Content-Language", "en-US");  
			  httpscon.setDoOutput(true);
			  httpscon.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			  httpscon.setRequestProperty("Accept", "application/json");
			  httpscon.setRequestMethod("POST");
			  httpscon.connect();
			  
			  OutputStream os = httpscon.getOutputStream();
			  os.write(query.getBytes("UTF-8"));
			  os.flush();
			  os.close();
			  InputStream in = new BufferedInputStream(httpscon.getInputStream());
			  
			  StringBuilder sb = new StringBuilder();
			  BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
			  String line = r.readLine();
			  while (line != null)
			  {
				 sb.append(line);                      
				 line = r.readLine();
			  }
    	      result = new JSONObject(sb.toString());
			  in.close();
		      
			  try
			  {
				// A reply without "errore" throws JSONException here and leaves errore empty,
				// which counts as success.
				errore = "";
				errore = result.getString("errore");
			  }
			  catch(JSONException e) {
					e.printStackTrace();
			  }
			  // A missing key in "Appuntamento" or the links throws to the outer catch, which sets
			  // the communication message.
			  if (errore.isEmpty())
			  {
				appuntamento = result.getJSONObject("Appuntamento");
				sede = appuntamento.getString("Sede");
				presso = appuntamento.getString("Presso");
				ambulatorio = appuntamento.getString("Ambulatorio");
				data = appuntamento.getString("Data");
				ora =  appuntamento.getString("Ora");
				
				lnkConferma = result.getString("Conferma");
				lnkIndietro = result.getString("indietro");
				
				// For "PRENOTASSN_BIANCA" no "costo" is read and each row gets an empty cost; a
				// bad entry stops the loop but keeps earlier rows.
				try {
						prestazioni = appuntamento.getJSONArray("Prestazioni");
						for (int i = 0; i < prestazioni.length(); i++) {
							JSONObject c = prestazioni.getJSONObject(i);
							codicePrestazione = c.getString("codice");
							descrizionePrestazione = c.getString("desc");
							if (!((MainActivity) getActivity()).menuScelto.contentEquals("PRENOTASSN_BIANCA"))
								costoPrestazione = c.getString("costo");
							
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("codice", codicePrestazione);
							map.put("desc", descrizionePrestazione);
							if (!((MainActivity) getActivity()).menuScelto.contentEquals("PRENOTASSN_BIANCA"))
								map.put("costo", costoPrestazione);
							else
								map.put("costo", "");
							riepilogoPrestazioni.add(map);
						}
					} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Totals rows are built the same way, and a bad entry likewise keeps earlier rows.
				try {
					totali = appuntamento.getJSONArray("Totali");
					for (int i = 0; i < totali.length(); i++) {
						JSONObject c = totali.getJSONObject(i);
						totaliDesc = c.getString("desc");
						totaliCosto = c.getString("costo");
						HashMap<String, String> mapTotali = new HashMap<String, String>();
						mapTotali.put("desc", totaliDesc);
						mapTotali.put("costo", totaliCosto);
						
						riepilogoTotali.add(mapTotali);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			  }
			} 
			  catch(Exception e) 
			{
					e.printStackTrace();
					// A failed request or a bad reply goes through the error branch of onPostExecute,
					// as a server error does.
					errore = "Errore di comunicazione con il server, riprovare";
			}
			return null;
			}

			@Override
			protected void onPreExecute() {
				// NOTE: You can call UI Element here.
				super.onPreExecute();
				// The dialog is built here, on the UI thread, from the fragment's current
				// activity.
				dialog = new ProgressDialog(getActivity());
				dialog.getWindow().setGravity(Gravity.CENTER);
		        dialog.setCanceledOnTouchOutside(false);
		        SpannableString ss2 = new SpannableString("Generazione riepilogo");
		        ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
		        ss2.setSpan(new StyleSpan(Typeface.BOLD), 0 , ss2.length(), 0);
		        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
		        dialog.setMessage(ss2);
		        dialog.show();			}

			@Override
			protected void onPostExecute(Void result) {
				// NOTE: You can call UI Element here.
				   if (dialog.isShowing()) dialog.dismiss();
				   if (getActivity() == null) return;
				   // The summary is bound before the error check, so on an error the dialog opens
				   // over whatever the fields hold.
				   tv_sede.setText(sede);
				   tv_presso.setText(presso);
				   tv_ambulatorio.setText(ambulatorio);
				   tv_data.setText(data);
				   tv_ora.setText(ora);

					ListAdapter adapterPrestaz = null;
					if (((MainActivity) getActivity()).menuScelto.contentEquals("PRENOTASSN_BIANCA"))
						 adapterPrestaz = new SimpleAdapter(frag_activity, riepilogoPrestazioni, R.layout.ricetta_bianca_rec_prest_ssn_prenotate, fromPrestazioni, toPrestazioni);
					else
						 adapterPrestaz = new SimpleAdapter(frag_activity, riepilogoPrestazioni, R.layout.ricetta_rossa_rec_prest_ssn_prenotate, fromPrestazioni, toPrestazioni);

					ListAdapter adapterTotali = new SimpleAdapter(frag_activity, riepilogoTotali, R.layout.ricetta_rossa_rec_totali_ssn_prenotate, fromTotali, toTotali);
					setAdapter(adapterPrestaz, adapterTotali);
					if (!errore.isEmpty())
					{  
						// Nasconde la tastiera
				       InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				       if (mgr.isActive())
				          mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

						// That error text gets a fixed title; any other error text becomes the
						// title itself. Both dialogs pop two entries on OK.
						if (errore.contains("Pwebrias:E03 Ambulatorio"))
							dialogBackError("Nessun ambulatorio trovato per la prestazione richiesta", "Torna alle disponibilità");
						else
							dialogBackError(errore, "Torna alle disponibilità");
					}
			}
	 }
}
