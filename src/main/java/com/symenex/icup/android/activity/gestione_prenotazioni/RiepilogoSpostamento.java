/*
 * Shows the summary of a booking's date change and lets the user confirm it. onCreateView inflates
 * the layout and calls loadRiepilogo, which posts the query part of the static urlQuery through
 * CallRiepilogo; its reply fills the text views and the two lists and stores the confirm and back
 * links. Confirming through dialogTerminaPrenotazione runs FinePrenotazione with the confirm link,
 * and its reply sets numPrenotazione and lnkPdf for the final three-button dialog. From that
 * dialog the user downloads the summary PDF through CallLoadPdf, opens the booking console through
 * CallConsolePrenotazioni and ListaPrenotazioniDetails, or goes back to the home page. Every
 * request builds its address from the "root" value in the LOGINDATA preferences.
 */
package com.symenex.icup.android.activity.gestione_prenotazioni;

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
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Riepilogo Spostamento SSN 
 * Fragment per la conferma dello spostamento nelle funzionalita SSN
 * 
 */
public class RiepilogoSpostamento extends SherlockFragment implements CallLoadPdf.CallLoadPdfDelegate {

	
	/**
	 * Root view inflated in onCreateView. The result views below are looked up from it once, and
	 * the async tasks later write into them.
	 */
	View v;
	
	TextView tv_sede;
	TextView tv_presso;
	TextView tv_ambulatorio;
	TextView tv_data;
	TextView tv_ora;
	TextView descMessaggio;
	
	private ListView lv1;
	private ListView lv2;
	
	Button btnBack;
	
	/**
	 * Static, so the download task is held at class level rather than per fragment object.
	 * onFinishedDownload clears its delegate once the download ends.
	 */
	public static CallLoadPdf loadingPdf;
	ProgressDialog dialogPdf;
	/**
	 * Relative path of the summary PDF, taken from the "lnkpdf" field of the confirmation reply.
	 * FinePrenotazione resets it to "" each time it is constructed, so a failed confirmation
	 * leaves no link from an earlier one.
	 */
	public String lnkPdf = "";
	/**
	 * Booking number from the "Nump" field of the confirmation reply. It names the downloaded file
	 * and is the key passed to the booking console request.
	 */
	public String numPrenotazione;
	/**
	 * Saved state from onCreate, kept so showDlgMenuPdfPaga can pass it to getLayoutInflater.
	 */
	public Bundle svInstance;
	AlertDialog helpDialog; 
	/**
	 * Single shared fragment object handed out by getInstance.
	 */
	private static RiepilogoSpostamento instance = null;
	/**
	 * Static address set by getInstance. loadRiepilogo keeps only the part after the first "?", so
	 * the value must contain a "?".
	 */
	public static String urlQuery;
	
	/**
	 * Confirm and back addresses read from the summary reply ("Conferma" and "indietro"). They
	 * stay null until CallRiepilogo has parsed a reply without error, so showFineSSN and
	 * indietroSSN depend on that having run first.
	 */
	String lnkConferma;
	String lnkIndietro;
	
	
	/**
	 * Last booking built while parsing the console reply. It is overwritten on every loop pass, so
	 * only the final record stays here.
	 */
	GestionePrenotazione objPrenota=null;
	// Dettagli delle prenotazioni caricate
	public ArrayList<GestionePrenotazione> dettagliPrenota=null;
	// Lista delle prenotazioni in formato HashMap
	public final ArrayList<HashMap<String, String>> listViewPrenotazioni = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Rows for the two summary lists, one map per service and one per total line. The
	 * CallRiepilogo constructor clears both before each load, so repeated loads don't add rows
	 * twice.
	 */
	public ArrayList<HashMap<String, String>> riepilogoPrestazioni = new ArrayList<HashMap<String, String>>();
	public ArrayList<HashMap<String, String>> riepilogoTotali = new ArrayList<HashMap<String, String>>();
	
	/**
	 * SimpleAdapter mapping: the "desc" and "costo" keys of each row map, in this order, fill the
	 * matching view IDs in the row layout, so both arrays must keep the same length and order.
	 */
	String[] fromPrestazioni = new String[] { "desc", "costo" };
	int[] toPrestazioni = new int[] { R.id.descPrestaPrenotata, R.id.costoPrestaPrenotata };
	
	String[] fromTotali= new String[] { "desc", "costo" };
	int[] toTotali = new int[] { R.id.descTotali, R.id.costoTotali };
	
	/**
	 * Creates the fragment only on the first call and returns that same object afterwards. Each
	 * call still overwrites the static urlQuery, so the latest address wins even for the reused
	 * fragment.
	 */
	public static RiepilogoSpostamento getInstance(String url){
		if (instance==null)
			instance = new RiepilogoSpostamento();
		
		urlQuery=url;
		
		return instance;
		
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the later getLayoutInflater call in showDlgMenuPdfPaga.
		svInstance=savedInstanceState;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		// Inflate the layout for this fragment
		v = inflater.inflate(R.layout.gestione_prenotazioni_riepilogo_spostamento, container, false);

		tv_sede = (TextView) v.findViewById(R.id.sede);
		tv_presso = (TextView) v.findViewById(R.id.presso);
		tv_ambulatorio = (TextView) v.findViewById(R.id.ambulatorio);
		tv_data = (TextView) v.findViewById(R.id.data);
		tv_ora = (TextView) v.findViewById(R.id.ora);
		descMessaggio = (TextView) v.findViewById(R.id.msgSpostamento);
		
		lv1 = (ListView) v.findViewById(R.id.listViewPrestazioni);
		lv2 = (ListView) v.findViewById(R.id.listViewTotali);
		
		btnBack = (Button) v.findViewById(R.id.btnBackToMenu);
		
		// The button takes the user straight to the home page without confirming the change.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// L'utente ha cliccato il pulsante per tornare al menu
				((MainActivity)getActivity()).gotoHomePage(true);
			}
		});
		
		// The load starts whenever the view is created, so returning to this fragment from the
		// back stack fetches the summary again.
		loadRiepilogo();
		

		return v;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
    /**
     * Imposta gli adapter delle liste prestazioni e totali
     * 
     * @param adapter1
     *            Elenco prestazioni
     * @param adapter2
     *            Elenco totali
     * 
     */
    public void setAdapter(ListAdapter adapter1, ListAdapter adapter2) {
        // The Utils sizing helpers run after this, so they receive lists that already hold the new
        // adapters.
        lv1.setAdapter(adapter1);
        lv2.setAdapter(adapter2);
        Utils.setListViewHeightPrestazioni(lv1, getActivity());
        Utils.setListViewHeightTotaliLP(lv2, getActivity());
    }


	public void loadRiepilogo(){
		// Splits on the first "?". For example "x.pgm?a=1&b=2" gives ["x.pgm", "a=1&b=2"]. The
		// path before "?" is dropped because CallRiepilogo picks its own endpoint. With no "?" the
		// array has one element and index 1 throws.
		String[] urlConferma=urlQuery.split("\\?"); 
		String urlParametersRiepilogo=urlConferma[1];
		// The task is created and started on the UI thread, as AsyncTask requires.
		CallRiepilogo getRiepilogo=new CallRiepilogo(getSherlockActivity(),urlParametersRiepilogo);
		getRiepilogo.execute();
	}

	public void dialogTerminaPrenotazione(String title, String msg) {
		// Confirmation prompt for the date change. Only OK sends the confirmation. Cancel just
		// closes the dialog and leaves the summary on screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Posts lnkConferma, so CallRiepilogo must already have set it.
				showFineSSN();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	

	
	public void dialogBackError(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// popBackStack queues each pop, so the three calls remove three entries from the
				// back stack once the manager runs them.
				FragmentManager fm = getActivity().getSupportFragmentManager();
				fm.popBackStack();
				fm.popBackStack();
				fm.popBackStack();
			}
		});
		
		builder.show();
	}
	
	public void dialogBackPrenotazione(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// A single pop returns to the previous screen.
				fm.popBackStack();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	public void showDlgMenuPdfPaga(String title,String msg,String btn1Text,String btn2Text,String btn3Text){
		// Holds the user's "nome" for the title. If it is missing the title is just "COMPLIMENTI "
		// with nothing after it.
		SharedPreferences prefs = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
		
		final AlertDialog.Builder helpBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.AlertDialogCustom));
		// The title argument is shown in the text1 view of the layout, not as the dialog title.
		helpBuilder.setTitle("COMPLIMENTI "+prefs.getString("nome", ""));
		   
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		   
		View layout = this.getLayoutInflater(svInstance).inflate(R.layout.activity_popup_end_prenotazione, null);
		helpBuilder.setView(layout);
	   	   
	    // The dialog is kept in helpDialog so the button listeners below can close it.
	    helpDialog = helpBuilder.create();
	    helpDialog.show();
	    
	    // The buttons and texts come from the inflated layout, so they are looked up only after it
	    // has been attached to the builder.
	    Button btn1 = (Button) layout.findViewById(R.id.idBtn1);
	    Button btn2 = (Button) layout.findViewById(R.id.idBtn2);
	    Button btn3 = (Button) layout.findViewById(R.id.idBtn3);
	    TextView msg1 = (TextView) layout.findViewById(R.id.text1);
	    TextView msg2 = (TextView) layout.findViewById(R.id.text2);
	    
	    msg1.setText(title);
	    msg2.setText(msg);
	    btn1.setText(btn1Text);
	    btn2.setText(btn2Text);
	    btn3.setText(btn3Text);
	    
	    // Listener per scaricare e aprire il PDF di riepilogo
	    btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// Builds root + "/" + lnkPdf. For example root "R" and lnkPdf "doc/x" give
            	// "R/doc/x".
            	SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
            	String URLDownload=preferenze_ente.getString("root", "")+ "/";
        		
        		// The file name comes from the booking number, so number "123" gives
        		// "riep123.pdf". The dialog stays open so the user can still use the other
        		// buttons.
        		DownloadFile(URLDownload+lnkPdf,"riep"+numPrenotazione+".pdf");
              
            }
        });

	    // Listener per caricare la console delle prenotazioni
	    btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Closed first, so the console fragment that CallConsolePrenotazioni loads is not
            	// hidden behind it.
            	helpDialog.cancel();
            	LoadPrenotazione(numPrenotazione);
            }
        });

	    // Listener per tornare alla homepage
	    btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	helpDialog.cancel();
            	((MainActivity)getActivity()).gotoHomePage(true);
            }
        });

	}
	
	/**
	 * Visualizza il Documento di riepilogo scaricato in formato PDF
	 * 
	 * @param name
	 *            Nome del PDF
	 * 
	 */
	public void showPdf(String name) {
		// Looks for the file in the "icup" folder at the root of external storage, under the same
		// name passed to DownloadFile.
		File file = new File(Environment.getExternalStorageDirectory()+"/icup/"+name);
		
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Uri.fromFile gives a file-scheme URI. The explicit MIME type lets the system pick a PDF
        // viewer.
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, "application/pdf");
        
        // DownloadFile has already checked that at least one activity handles application/pdf
        // before this point is reached.
        startActivity(intent);
	}
	
	/**
	 * Avvia il download del documento in formato PDF da parte del server
	 * 
	 * @param fileURL
	 *            URL del PDF per lo scarico
	 * @param name
	 *            Nome associato al PDF 
	 * 
	 */
	public void DownloadFile(String fileURL,String name){
		// Asks the package manager which activities can view application/pdf, so a download only
		// starts when the file can be opened.
		PackageManager packageManager = getActivity().getPackageManager();  
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		testIntent.setType("application/pdf");
		List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// With no viewer installed, Utils offers a reader instead and nothing is downloaded.
		if(list.size()==0){ 
			// Nessuna applicazione in grado di aprire i PDF: si propone di installarne una
			Utils.dialogDownloadPDFReader("ATTENZIONE",
		"Non \u00e8 stata trovata alcuna applicazione che possa aprire documenti PDF",(MainActivity)getActivity());
		}else
		{
			// This progress dialog stays up until onFinishedDownload dismisses it.
			dialogPdf = new ProgressDialog(getActivity());
			dialogPdf.setMessage("Download PDF in corso ...");
			dialogPdf.setCanceledOnTouchOutside(false);
			dialogPdf.show();
			// The task gets the full URL, the file name and the activity. Its result comes back
			// through onFinishedDownload on this fragment.
			loadingPdf = new CallLoadPdf(fileURL,name,getActivity());
			// The delegate is this fragment, also when the system recreated it (e.g. on rotation).
			loadingPdf.setDelegate(this);
			loadingPdf.execute();
		}
	}

	@Override
	public void onFinishedDownload(String name, Boolean bError) {
		// bError is a Boolean, so a null value would throw when it is unboxed here.
		if (!bError) {
			showPdf(name);
		} else {
			Toast.makeText(getActivity(), "ERRORE durante il download del file PDF", Toast.LENGTH_LONG).show();
		}
		// Dismissed after either outcome, so both the viewer and the error toast appear without
		// the progress dialog on top.
		if (dialogPdf.isShowing()) {
			dialogPdf.dismiss();
		}
		// Clearing the delegate stops the static task from keeping a reference to this fragment.
		loadingPdf.setDelegate(null);
	}
	
	
	public void showFineSSN(){
		
		// Same split as loadRiepilogo: index 1 is the query after the first "?", posted to
		// dispope.pgm.
		String[] urlConferma=lnkConferma.split("\\?"); 
		
		FinePrenotazione endPrenota=new FinePrenotazione(getSherlockActivity(),urlConferma[1]);
		endPrenota.execute();
	}
	
	public void indietroSSN(){
		
		// Goes through the same FinePrenotazione path as the confirmation, so the back link's
		// reply is parsed for the same fields.
		String[] urlConferma=lnkIndietro.split("\\?"); 
		
		FinePrenotazione endPrenota=new FinePrenotazione(getSherlockActivity(),urlConferma[1]);
		endPrenota.execute();
	}
	
	/**
	 * Posts the confirm or back query to root + "/dispope.pgm". The reply must hold "Nump",
	 * "testo", "testo2", "lnkpdf" and "paga". Any missing field, or a network error, sets errore,
	 * which onPostExecute checks to choose between the error dialog and the final menu dialog.
	 */
	public class FinePrenotazione extends AsyncTask<String, String, Void> {
	    
		public String URL="";
		private String query;
		private ProgressDialog dialog;
		public  JSONObject appuntamento = null;
		public JSONObject result=null;
		private Activity frag_activity;
		String testo;
		String testo2;
		String lnkPagamento;
		String errore = "";
		
		
	    public FinePrenotazione(Activity act,String queryRequest) {
	    	
	    	// Runs in the constructor, on the UI thread, while the fragment still has an activity.
	    	SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
	    	URL=preferenze_ente.getString("root", "")+ "/dispope.pgm";
	    	frag_activity=act;
	    	query=queryRequest;
	    	// Clears the outer fragment's PDF link before each request.
	    	lnkPdf="";
	    	
	    }
	    

		@Override
	    protected Void doInBackground(String... params) {
	    	try {
	    		// The cast assumes the root address uses https. Any other scheme makes the cast
	    		// fail, and the catch below handles it as a communication error.
	    		HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL).openConnection();
	    		// The length comes from getBytes() with the default charset, while the body below
	    		// is written as UTF-8. The two match for ASCII query strings.
	    		httpscon.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
	    		httpscon.setRequestProperty("Content-Language", "en-US");
	    		httpscon.setDoOutput(true);
	    		httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
	    		httpscon.setRequestProperty("Accept", "application/json");
	    		httpscon.setRequestMethod("POST");
	    		httpscon.connect();
	    		//write data
	    		OutputStream os =  httpscon.getOutputStream();
	    		os.write(query.getBytes("UTF-8"));
	    		os.flush();
	    		os.close();
	            // Read data
	    		InputStream in =  new BufferedInputStream(httpscon.getInputStream());
	    		StringBuilder sb = new StringBuilder();
	    		String line = null;
	    		// Lines are joined with no separator, which is enough for JSON because the parser
	    		// ignores line breaks between tokens.
	    		BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
	    		line = r.readLine();
	            while ( line != null ) {
	            	sb.append(line);
	                line = r.readLine();
	            }
	            // Fields are read in order, so if "testo" is missing, numPrenotazione has already
	            // been updated and later fields keep their old values.
	            result=new JSONObject(sb.toString());
	            in.close();
	            numPrenotazione=result.getString("Nump");
	            
	            testo=result.getString("testo");
	            testo2=result.getString("testo2");
	            // Each U+FFFD replacement character is turned into "è", one char for one char, so
	            // the text length does not change.
	            testo=testo.replace('\uFFFD', '\u00e8');
	            testo2=testo2.replace('\uFFFD', '\u00e8');
	            
	            // Writes the outer fragment's field, which the PDF button in the final dialog then
	            // reads.
	            lnkPdf=result.getString("lnkpdf");
	            
	            lnkPagamento=result.getString("paga");

	    		
            } catch(Exception e){
            	// A generic message is set first. If the reply did parse, a server "errore" field
            	// replaces it.
            	e.printStackTrace();
            	errore = "Errore di comunicazione con il server, riprovare";
            	// If result is still null because the failure happened before parsing, this call
            	// throws, the empty catch swallows it, and the generic message stays.
            	try{
            	   errore = result.getString("errore");
            	} catch (Exception ep){
            		
            	}
            }
	    	return null;
	    	
	    	
	    }

	    /* (non-Javadoc)
	     * @see android.os.AsyncTask#onPreExecute()
	     */
	    @Override
	    protected void onPreExecute() {
	    	
		    super.onPreExecute();
		    // Created with the activity passed to the constructor, and closed in onPostExecute.
		    dialog = new ProgressDialog(frag_activity);
		    dialog.getWindow().setGravity(Gravity.CENTER);
		    SpannableString ss2=  new SpannableString("Invio dei dati della prenotazione");
		    ss2.setSpan(new RelativeSizeSpan(1.2f), 0,     ss2.length(), 0);
		    ss2.setSpan(new StyleSpan(Typeface.BOLD), 0,  ss2.length(), 0);
		    ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0,  ss2.length(), 0);
		    
		    dialog.setMessage(ss2);
		    dialog.setCanceledOnTouchOutside(false);
		    dialog.show();
	    }
	    

	    @Override
	    protected void onPostExecute(Void result) {
	   	

	    // Closed before either dialog below is shown.
	    if (dialog.isShowing()) dialog.dismiss();
	    
	    // The server or generic message becomes the dialog title and "Torna alle disponibilità"
	    // its message. OK then pops three back-stack entries.
	    if (!errore.isEmpty())
	    	dialogBackError(errore, "Torna alle disponibilità");
	    else
	    	showDlgMenuPdfPaga(testo, testo2, "Visualizza Riepilogo PDF","Gestione Prenotazione", "Torna al Menu'");
	    

	    }

    }  
	
	public void LoadPrenotazione(String numPrenotaz){
		CallConsolePrenotazioni getPrenotaz=new CallConsolePrenotazioni(numPrenotaz);
	
		getPrenotaz.execute();
	}
	
	/**
	 * Posts task=default&isJson=S plus the booking number and SMURFID to root + "/visprest.pgm".
	 * It then rebuilds listViewPrenotazioni and dettagliPrenota from the "prenotazioni" array and
	 * opens the details of the first booking.
	 */
	public class CallConsolePrenotazioni extends AsyncTask<String, String, Void> {
	    public String URL="";
	    /**
	     * Base form parameters. The constructor appends the booking number and SMURFID.
	     */
	    public String urlParameters="task=default&isJson=S";
		private ProgressDialog dialog;
		public JSONObject result=null;
		public JSONArray data=null;
		public JSONArray presta=null;

	    public CallConsolePrenotazioni(String numPrenotazione) {
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			// Empty if SMURFID is missing, and then sent as "smurfid=" with no value.
			String smurfid = preferenze_ente.getString("SMURFID", "");

	    	URL=preferenze_ente.getString("root", "")+ "/visprest.pgm";     		
			dialog = new ProgressDialog(getSherlockActivity());
			
			// Both lists are reset before the request, so a failed request leaves them empty and
			// onPostExecute opens nothing.
			listViewPrenotazioni.clear();
			dettagliPrenota=new ArrayList<GestionePrenotazione>();
			// For example number "123" and SMURFID "S1" give
			// "task=default&isJson=S&numpf=123&smurfid=S1". The values are appended without URL
			// encoding.
			urlParameters+="&numpf="+numPrenotazione+"&smurfid=" + smurfid;
	    }

		@Override
	    protected Void doInBackground(String... params) {
	    	try {
	    		HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL).openConnection();
	    		httpscon.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
	    		httpscon.setRequestProperty("Content-Language", "en-US");
	    		httpscon.setDoOutput(true);
	    		httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
	    		httpscon.setRequestProperty("Accept", "application/json");
	    		httpscon.setRequestMethod("POST");
	    		httpscon.connect();
	    		//write data
	    		OutputStream os =  httpscon.getOutputStream();
	    		os.write(urlParameters.getBytes("UTF-8"));
	    		os.flush();
	    		os.close();
	            // Read data
	    		InputStream in =  new BufferedInputStream(httpscon.getInputStream());
	    		StringBuilder sb = new StringBuilder();
	    		String line = null;
	    		BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
	    		line = r.readLine();
	            while ( line != null ) {
	            	sb.append(line);
	                line = r.readLine();
	            }
	            result=new JSONObject(sb.toString());
	            // A missing "prenotazioni" key throws here, which the outer catch handles, so both
	            // lists stay empty.
	            data= result.getJSONArray("prenotazioni");
	            
	            in.close();
	        	// This inner catch keeps the records parsed before a bad one. A record that fails
	        	// after its map has been added leaves listViewPrenotazioni one entry longer than
	        	// dettagliPrenota.
	        	try{
	        		// The bound reads the JSONArray field, because the local String named data is
	        		// declared only inside the loop body.
	        		for(int i = 0; i < data.length(); i++){
	        			JSONObject c = data.getJSONObject(i);
	        			String numerop = c.getString("numerop");
	        			// Inside the loop body this local String hides the JSONArray field of the
	        			// same name, while the loop condition above still reads the field.
	        			String data = c.getString("data");
	        			String ora = c.getString("ora");
	        			String desAmbul = c.getString("desAmbul");
	        			String importo = c.getString("importo");
	        			String pagato = c.getString("pagato");
	        			String stato = c.getString("stato");
	        			JSONObject dettaglio=c.getJSONObject("dettaglio");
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
	        			// Stores the record's position in the reply as text, so the first booking
	        			// gets "0".
	        			mapPrenotazione.put("indiceriga", i+"");
	        			listViewPrenotazioni.add(mapPrenotazione);
	        			// Uses the shared presta field, so after the loop it holds the services of
	        			// the last booking parsed.
	        			presta = dettaglio.getJSONArray("prestazioni");
	        			ArrayList<HashMap<String, String>> listaPrestazioniPrenotazione=new ArrayList<HashMap<String, String>>();
	        			for(int j = 0; j < presta.length(); j++) {
	        				JSONObject presttJsonObj = presta.getJSONObject(j);
	        				String prestazione = presttJsonObj.getString("prestazione");
		        			String branca = presttJsonObj.getString("branca");
		        			String localita = presttJsonObj.getString("localita");
		        			String luogo = presttJsonObj.getString("luogo");
		        			String indirizzo = presttJsonObj.getString("Indirizzo");
		        			String preparazione=presttJsonObj.getString("preparazione");
		        			String avvertenze=presttJsonObj.getString("avvertenze");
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
	        			// The service list built above goes with the booking, and it is the list
	        			// LoadListaPrenotazioni later receives for entry 0.
	        			objPrenota=new GestionePrenotazione(numerop, data, ora, desAmbul, importo, pagato, stato, ristampa, mappa, codiceBarre, annullamento, cambiaData, pagamento, datiPagamento, listaPrestazioniPrenotazione);
	        			dettagliPrenota.add(objPrenota);
	        		}
	        	}catch (JSONException error) {
	        		error.printStackTrace();
	        	}	           
            } catch(Exception e){
            	e.printStackTrace();}
	    	return null;
	    }

	    /* (non-Javadoc)
	     * @see android.os.AsyncTask#onPreExecute()
	     */
	    @Override
	    protected void onPreExecute() {
	    	
		    super.onPreExecute();
		    SpannableString ss2=  new SpannableString("Accesso ai dettagli");
		    ss2.setSpan(new RelativeSizeSpan(1.2f), 0,     ss2.length(), 0);
		    ss2.setSpan(new StyleSpan(Typeface.BOLD), 0,  ss2.length(), 0);
		    ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0,  ss2.length(), 0);
		    dialog.setMessage(ss2);
		    dialog.setCanceledOnTouchOutside(false);
		    dialog.show();
	    }
	    

	    @Override
	    protected void onPostExecute(Void result) {
	    	((MainActivity)getActivity()).setMenuScelto("GESTIONEPRENOTAZIONI");	    	
	    	// Nessuna prenotazione caricata (errore di rete o risposta vuota)
	    	if (!dettagliPrenota.isEmpty() && !listViewPrenotazioni.isEmpty()) {
	    		// Only the first booking is shown. Its number, date and time come from the map
	    		// list, and its services and record come from dettagliPrenota at the same index.
	    		LoadListaPrenotazioni(dettagliPrenota.get(0).getListaPrestazioniPrenotazione(),listViewPrenotazioni.get(0).get("numerop"), listViewPrenotazioni.get(0).get("data"), listViewPrenotazioni.get(0).get("ora"), dettagliPrenota.get(0));
	    	}
	    	if (dialog.isShowing()) dialog.dismiss();
	    }
    }
	
	public void LoadListaPrenotazioni(ArrayList<HashMap<String, String>> lvPresta,String numpre,String data,String ora, GestionePrenotazione obj){
		
		// Uses the activity's support fragment manager, so the new fragment replaces whatever
		// content_frame holds, including this summary.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment consolePrenotaz= ListaPrenotazioniDetails.getInstance(lvPresta,numpre,data,ora,obj,false);
		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		// The "CONSOLEPRENOTAZIONI" tag and back-stack name let Back return to the screen that was
		// there before.
		ft.replace(R.id.content_frame, consolePrenotaz, "CONSOLEPRENOTAZIONI");
		ft.addToBackStack("CONSOLEPRENOTAZIONI");
		ft.commit();
		
		
	}
	
	/**
	 * Posts the summary query to dispope.pgm or lib.pgm, depending on the menu chosen in
	 * MainActivity. It fills the appointment fields, the confirm and back links and the two lists
	 * of rows. A non-empty errore makes onPostExecute show the error dialog after the views have
	 * been filled.
	 */
	public class CallRiepilogo extends AsyncTask<String, String, Void> {
	    
		public String URL="";
		private String query;
		private ProgressDialog dialog;
		public  JSONObject appuntamento = null;
		public JSONObject result=null;
		public JSONArray prestazioni=null;
		public JSONArray totali=null;
		/**
		 * Stays "" for a good reply. It is set either from the reply's "errore" field or from the
		 * generic message in the outer catch.
		 */
		String errore="";
		String messaggioSpostamento="";
		public Activity frag_activity;
		
		String sede;
		String presso;
		String ambulatorio;
		String data;
		String ora;
		
		String codicePrestazione;
		String descrizionePrestazione;
		String costoPrestazione;
		String totaliDesc;
		String totaliCosto;
		
		
	    public CallRiepilogo(Activity act,String queryRequest) {
	    	
	    	SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
	    	// Only the base address is built here. doInBackground appends the endpoint name.
	    	URL=preferenze_ente.getString("root", "")+ "/";
	    	
	    	((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Cambio Data</font></b>"));

	    	frag_activity=act;
	    	query=queryRequest;
	    	// Cleared on the UI thread before the task starts, so the lists hold only rows from
	    	// this reply.
	    	riepilogoPrestazioni.clear();
			riepilogoTotali.clear();
	    	
	    	
	    }
	    

		@Override
	    protected Void doInBackground(String... params) {
	    	try {
	    		// For example root "R" with menu "PRENOTALP" gives "R/lib.pgm". "PRENOTASSN" and
	    		// every other menu value give "R/dispope.pgm".
	    		if(((MainActivity)getActivity()).menuScelto.contentEquals("PRENOTASSN")){
		    		URL+="dispope.pgm";		    		
		    	}else if (((MainActivity)getActivity()).menuScelto.contentEquals("PRENOTALP")){
		    		URL+="lib.pgm";
		    	}else{
		    		URL+="dispope.pgm";
		    	} 
	    		HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL).openConnection();
	    		httpscon.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
	    		httpscon.setRequestProperty("Content-Language", "en-US");
	    		httpscon.setDoOutput(true);
	    		httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
	    		httpscon.setRequestProperty("Accept", "application/json");
	    		httpscon.setRequestMethod("POST");
	    		httpscon.connect();
	    		//write data
	    		OutputStream os =  httpscon.getOutputStream();
	    		os.write(query.getBytes("UTF-8"));
	    		os.flush();
	    		os.close();
	            // Read data
	    		InputStream in =  new BufferedInputStream(httpscon.getInputStream());
	    		StringBuilder sb = new StringBuilder();
	    		String line = null;
	    		BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
	    		line = r.readLine();
	            while ( line != null ) {
	            	sb.append(line);
	                line = r.readLine();
	            }
	            result=new JSONObject(sb.toString());
            
	            in.close();
	            try{
	            	// Reset before the read. A reply without "errore" throws JSONException, which
	            	// is logged, and errore stays "", meaning success.
	            	errore="";
	            	errore=result.getString("errore");		                      	
	            }catch (JSONException e) {
	            	e.printStackTrace();
	            }
	            // On a server error the task returns before anything is parsed, so sede, data and
	            // the other fields, and both links, keep their previous values.
	            if(!errore.isEmpty())
	            	return null;
	            appuntamento=result.getJSONObject("Appuntamento");
	            sede=appuntamento.getString("Sede");
	            presso=appuntamento.getString("Presso");
	            ambulatorio=appuntamento.getString("Ambulatorio");
	            data=appuntamento.getString("Data");
	            ora=appuntamento.getString("Ora");
	            
	            // Both links are required: if either is missing, the outer catch sets the generic
	            // communication error.
	            lnkConferma = result.getString("Conferma");
	            lnkIndietro = result.getString("indietro");

	            messaggioSpostamento=result.getString("title");
	            
	            // The same U+FFFD to "è" substitution as in the confirmation reply, applied to the
	            // title text.
	            messaggioSpostamento=messaggioSpostamento.replace('\uFFFD', '\u00e8');
	            
	            
	            // Errors in the services array only stop this loop. Rows added so far stay, and
	            // parsing moves on to the totals.
	            try {
					prestazioni=appuntamento.getJSONArray("Prestazioni");
				
					for (int i = 0; i < prestazioni.length(); i++) {
						JSONObject c = prestazioni.getJSONObject(i);
						codicePrestazione=c.getString("codice");
						descrizionePrestazione=c.getString("desc");
						costoPrestazione = c.getString("costo");
					
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("codice", codicePrestazione);
						map.put("desc", descrizionePrestazione);
						map.put("costo", costoPrestazione);
						riepilogoPrestazioni.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Errors in the totals array are logged here and don't set errore, so the summary
				// still shows with whatever rows were parsed.
				try {
					totali=appuntamento.getJSONArray("Totali");
				
					for (int i = 0; i < totali.length(); i++) {
						JSONObject c = totali.getJSONObject(i);
						totaliDesc = c.getString("desc");
						totaliCosto = c.getString("costo");
						
						HashMap<String, String> mapTotali = new HashMap<String, String>();
						mapTotali.put("desc", totaliDesc);
						mapTotali.put("costo", totaliCosto);
						riepilogoTotali.add(mapTotali);
					}
					
					// Either way the method ends with null, so this early return and the final one
					// behave the same.
					return null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
            } catch(Exception e){
            	e.printStackTrace();
            	// Set only on an exception outside the two inner array blocks, such as a network,
            	// cast or top-level JSON failure.
            	errore = "Errore di comunicazione con il server, riprovare";}
	    	return null;
	    }

	    /* (non-Javadoc)
	     * @see android.os.AsyncTask#onPreExecute()
	     */
	    @Override
	    protected void onPreExecute() {
	    	
		    super.onPreExecute();
		    dialog = new ProgressDialog(getActivity());
		    dialog.getWindow().setGravity(Gravity.CENTER);
		    SpannableString ss2=  new SpannableString("Generazione riepilogo");
		    ss2.setSpan(new RelativeSizeSpan(1.2f), 0,     ss2.length(), 0);
		    ss2.setSpan(new StyleSpan(Typeface.BOLD), 0,  ss2.length(), 0);
		    ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0,  ss2.length(), 0);
		    dialog.setMessage(ss2);
		    dialog.setCanceledOnTouchOutside(false);
		    dialog.show();
	    }
	    

	    @Override
	    protected void onPostExecute(Void result) {
	    	
	    	
			// The views are filled even when errore is set. On an early return the fields still
			// hold null or old values.
			tv_sede.setText(sede);
			tv_presso.setText(presso);
			tv_ambulatorio.setText(ambulatorio);
			tv_data.setText(data);
			tv_ora.setText(ora);
			descMessaggio.setText(messaggioSpostamento);
			
			// Rows are bound through the from/to arrays, so each map's "desc" and "costo" appear
			// in the row layout. The "codice" key is not shown.
			ListAdapter adapterPrestaz = new SimpleAdapter(frag_activity, riepilogoPrestazioni, R.layout.ricetta_rossa_rec_prest_ssn_prenotate, fromPrestazioni, toPrestazioni);
			ListAdapter adapterTotali = new SimpleAdapter(frag_activity, riepilogoTotali, R.layout.ricetta_rossa_rec_totali_ssn_prenotate, fromTotali, toTotali);
			setAdapter(adapterPrestaz, adapterTotali);
			// The error dialog opens over the filled summary. OK then pops three back-stack
			// entries.
			if (!errore.isEmpty())
				dialogBackError(errore, "Torna alle disponibilità");
			
	    	// The progress dialog is closed last, after the lists and any error dialog have been
	    	// set up.
	    	if (dialog.isShowing()) dialog.dismiss();

	    }

    }  



}
