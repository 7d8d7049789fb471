/*
 * A list screen that shows the user's bookings for a chosen month and year, or for one booking
 * number typed in or read with a barcode scanner. onCreateView wires the month and year arrows,
 * the date picker, the number field and the scan button, then loads the current month. Each change
 * of filter goes through LoadFiltraListaPrenotazioni. It either shows the network-down dialog or
 * starts CallListaPrenotazioni, which posts the filter to the server, parses the JSON reply into
 * two parallel lists and swaps them in on the UI thread. The chosen month and year are also stored
 * in MainActivity, so onResume can restore the labels. The adapter's details callback opens the
 * detail fragment for a row.
 */
package com.symenex.icup.android.activity.gestione_prenotazioni;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.adapters.AdapterListaPrenotazioni;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.Constants;
import com.symenex.icup.android.utils.DialogNetworkDown;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiltraListaPrenotazioni extends SherlockListFragment implements AdapterListaPrenotazioni.AdapterListaPrenotazioniDelegate, DialogNetworkDown.DialogNetworkDownDelegate {
	
	/**
	 * Single shared fragment handed out by getInstance, so every caller gets the same object and
	 * the same list state.
	 */
	private static FiltraListaPrenotazioni instance = null;
	
	/**
	 * Row maps given to the adapter, read through the keys in fromPrenotazioni. The list object is
	 * final and is cleared and refilled in place on each load, never replaced.
	 */
	public final ArrayList<HashMap<String, String>> listViewPrenotazioni = new ArrayList<HashMap<String, String>>();
	/**
	 * Full booking objects, one per row of listViewPrenotazioni and in the same order, so a row
	 * index picks the matching entry in both. Null until the first load finishes.
	 */
	public ArrayList<GestionePrenotazione> listaPrenotazioni = null;
	GestionePrenotazione objPrenota = null;
	public TextView dateEdit;
	TextView tvAnno, tvMese;
	Button prevMonth, prevYear, nextMonth, nextYear, findPrenotaz;
	EditText tvNumPrenot;
	/**
	 * Whitespace-collapsed ambulatory description of the booking being parsed. It is written by
	 * the background task and read only for cancelled rows.
	 */
	String amb = "";
	/**
	 * Marks which control started a scan. onActivityResult only accepts a scan result while it
	 * holds "BTN_NUMPRENOTAZ".
	 */
	String btnScanner = "";
	ListAdapter adapter;
	ListView lv;
	/**
	 * Short month labels indexed 0 to 11. The server's 1-based month minus one picks the entry, so
	 * "03" gives index 2, "MAR".
	 */
	String[] monthName = {"GEN", "FEB", "MAR", "APR", "MAG", "GIU", "LUG", "AGO", "SET", "OTT", "NOV", "DIC"};
	/**
	 * Map keys paired index by index with the view ids in toPrenotazioni. For example, entry 0
	 * "numerop" fills R.id.numPrenotazione and entry 1 "desAmbul" fills R.id.riga1, so both arrays
	 * must keep the same length and order.
	 */
	String fromPrenotazioni[] = new String[] { "numerop", "desAmbul", "importo", "giornoSettimana", "dataMese", "meseAnno",
		"ore", "riga2", "riga3", "riga4", "riga5" };
	int toPrenotazioni[] = new int[] { R.id.numPrenotazione, R.id.riga1, R.id.importo, R.id.txtGiorno, R.id.txtgiornoNum, R.id.txtMeseAnno,
			R.id.txtOre, R.id.riga2, R.id.riga3, R.id.riga4, R.id.riga5 };
	private BeepManager beepmanager;
	/**
	 * Date taken from the device calendar when the view is built. myMonth is 0-based as Calendar
	 * returns it, which is why calls add 1. These fields are not updated when the filter changes.
	 */
	private int myYear, myMonth, myDay;
	static final int ID_DATEPICKER = 0;
	private DialogNetworkDown networkFailure;
	
	/**
	 * Starts a barcode scan for the booking number. Newer systems use the bundled capture screen
	 * with Constants.GETBARCODE. Older ones use the external scanner app, or send the user to the
	 * market page when that app is absent.
	 */
	private OnClickListener numPrenotazButtonOnClickListener = new OnClickListener(){
  		@Override
  		public void onClick(View v) {
  			btnScanner = "BTN_NUMPRENOTAZ";
  	        
  	        // The bundled capture screen is used only from Ice Cream Sandwich on.
  	        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
  	        	Intent intent = new Intent(FiltraListaPrenotazioni.this.getSherlockActivity(), CaptureActivity.class);
                intent.setAction(btnScanner);
                // onActivityResult tells the two scan paths apart by this request code.
                startActivityForResult(intent, Constants.GETBARCODE);
  	        }else{
  	        boolean isZxingInstalled = false;
              try {
                  // Only checks whether the scanner package is installed. A missing package throws
                  // NameNotFoundException and leaves the flag false.
                  getActivity().getPackageManager().getApplicationInfo("com.google.zxing.client.android", 0);
                  isZxingInstalled = true;
              } catch (PackageManager.NameNotFoundException e) {
              }
  
              if (isZxingInstalled) {
                  Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                  // Asks the external scanner for one-dimensional barcodes only.
                  intent.putExtra("SCAN_MODE", "ONE_D_MODE");
                  // The integrator's request code, the one onActivityResult parses.
                  startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
              } else {
                  Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android&hl=it");
                  Intent DownloadZxing = new Intent(Intent.ACTION_VIEW, uri);
                  // Opening the market page fails with ActivityNotFoundException when no app
                  // handles market links. The user then gets a toast instead of a crash.
                  try {
                      startActivity(DownloadZxing);
                  } catch (ActivityNotFoundException e) {
                      Toast.makeText(FiltraListaPrenotazioni.this.getSherlockActivity(), "Google Play non è installato;", Toast.LENGTH_SHORT).show();
                  }
              }
  	        }
  		}
      };
      
      /**
       * Opens the month-and-year picker. It clears the booking number first, so the next load
       * filters by date alone.
       */
      private OnClickListener datePickerButtonOnClickListener = new OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			tvNumPrenot.setText("");
  			DatePickerDialog datePickerDialog = customDatePicker();
  			datePickerDialog.setTitle("Scegliere mese e anno");
  			datePickerDialog.show();
  		}
	};

	/**
	 * Lazily creates the shared instance on first call and returns the same object afterwards. It
	 * is not synchronized, so it is meant for calls from the UI thread.
	 */
	public static FiltraListaPrenotazioni getInstance() {
        if (instance == null) {
        	instance = new FiltraListaPrenotazioni();
        }
        return instance;
    }
// --------------------------------------------------------------------------------------------------------------------- //
    protected Dialog onCreateDialog(int id) {
        DatePickerDialog dialog = null;
        switch (id) {
            case ID_DATEPICKER:
            	dialog = customDatePicker();
                break;
        }

        return dialog;
    }
// --------------------------------------------------------------------------------------------------------------------- //	
/** This is called to instantiate the fragment for its view*/
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.gestione_prenotazioni_filtra_lista, container, false);
	// Used only to read today's year, month and day further down.
	final Calendar c = Calendar.getInstance();
	// Initialize the beep manager (to make scanner noise)
	beepmanager = new BeepManager(getSherlockActivity());
	
	tvAnno = (TextView)v.findViewById(R.id.txtAnnoFiltro);
	tvMese = (TextView)v.findViewById(R.id.txtMeseFiltro);
	
	tvNumPrenot = (EditText) v.findViewById(R.id.edNumPrenotazione);
	
	// Makes the keyboard show a Done key, which the listener below turns into a search.
	tvNumPrenot.setImeOptions(EditorInfo.IME_ACTION_DONE);
	
	tvNumPrenot.setOnEditorActionListener(new OnEditorActionListener() {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        boolean handled = false;
	        // Only the Done action is handled. Other actions return false, so the system handles
	        // them as usual.
	        if (actionId == EditorInfo.IME_ACTION_DONE) {
	        	InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard before the load starts.
				inputManager.toggleSoftInput(0, 0);
	        	// With a non-empty number, CallListaPrenotazioni sends only the number, so the
	        	// month and year passed here do not reach the server.
	        	LoadFiltraListaPrenotazioni(myMonth+1, myYear, tvNumPrenot.getText().toString());
	            handled = true;
	        }
	        return handled;
	    }
	});
	
	prevMonth = (Button)v.findViewById(R.id.prevMonth);
	prevMonth.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the month back from the label, which always holds a number from 1 to 12,
			// padded to two digits below 10.
			int currMonth = Integer.parseInt(tvMese.getText().toString());
			// Wraps January back to December without touching the year. Only the year buttons
			// change the year.
			if (currMonth == 1) currMonth=12; else currMonth--;
			// Pads to two digits: month 9 shows as "09" and month 11 as "11".
			if (currMonth<10) tvMese.setText("0"+currMonth);
			else tvMese.setText(""+currMonth);
			((MainActivity)getActivity()).setMeseFiltroPrenotazione(tvMese.getText().toString());
			// Clearing the number keeps the number field from showing a value that this month
			// search did not use.
			tvNumPrenot.setText("");
			LoadFiltraListaPrenotazioni(Integer.parseInt(tvMese.getText().toString()), Integer.parseInt(tvAnno.getText().toString()), "");
		}
	});

	prevYear = (Button)v.findViewById(R.id.prevYear);
	prevYear.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The year has no bounds. Each press moves it by exactly one.
			int currYear = Integer.parseInt(tvAnno.getText().toString());
			currYear--;
			tvAnno.setText(""+currYear);
			((MainActivity)getActivity()).setAnnoFiltroPrenotazione(tvAnno.getText().toString());
			tvNumPrenot.setText("");
			LoadFiltraListaPrenotazioni(Integer.parseInt(tvMese.getText().toString()), Integer.parseInt(tvAnno.getText().toString()), "");
		}
	});

	nextMonth = (Button)v.findViewById(R.id.nextMonth);
	nextMonth.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			int currMonth = Integer.parseInt(tvMese.getText().toString());
			// Wraps December forward to January with the year left as is, mirroring the
			// previous-month button.
			if (currMonth == 12) currMonth=1; else currMonth++;
			if (currMonth<10) tvMese.setText("0"+currMonth);
			else tvMese.setText(""+currMonth);
			((MainActivity)getActivity()).setMeseFiltroPrenotazione(tvMese.getText().toString());
			tvNumPrenot.setText("");
			LoadFiltraListaPrenotazioni(Integer.parseInt(tvMese.getText().toString()), Integer.parseInt(tvAnno.getText().toString()), "");
		}
	});

	nextYear = (Button)v.findViewById(R.id.nextYear);
	nextYear.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			int currYear = Integer.parseInt(tvAnno.getText().toString());
			currYear++;
			tvAnno.setText(""+currYear);
			((MainActivity)getActivity()).setAnnoFiltroPrenotazione(tvAnno.getText().toString());
			tvNumPrenot.setText("");
			LoadFiltraListaPrenotazioni(Integer.parseInt(tvMese.getText().toString()), Integer.parseInt(tvAnno.getText().toString()), "");
		}
	});
	
	tvMese.setOnClickListener(datePickerButtonOnClickListener); //Listener sulla textview del mese, richiama datePickerButtonOnClickListener
	tvAnno.setOnClickListener(datePickerButtonOnClickListener); //Listener sulla textview dell'anno, richiama datePickerButtonOnClickListener
	findPrenotaz = (Button)v.findViewById(R.id.btnNumPre);
	findPrenotaz.setOnClickListener(numPrenotazButtonOnClickListener);
	
	// Fills the labels from today's date; Calendar's month is 0-based, so the displayed month is
	// myMonth+1.
	myYear = c.get(Calendar.YEAR);
	myMonth = c.get(Calendar.MONTH);
	myDay = c.get(Calendar.DAY_OF_MONTH);
	if (myMonth+1<10) tvMese.setText("0"+(myMonth+1));
	else tvMese.setText(""+(myMonth+1));	
	tvAnno.setText(""+myYear);
	
	((MainActivity)getActivity()).setAnnoFiltroPrenotazione(""+myYear);
	((MainActivity)getActivity()).setMeseFiltroPrenotazione(""+(myMonth+1));
	
	// The first load is for the current month with no booking number.
	LoadFiltraListaPrenotazioni(myMonth+1, myYear, "");
	
	// The action bar title is set from HTML, so it shows in bold white text.
	android.text.Spanned title = Html.fromHtml("<b><font padding-left:5px; color='#FFFFFF'>Gestione prenotazioni</font></b>");
 	((MainActivity)getActivity()).getSupportActionBar().setTitle(title);
	return v;
}
// --------------------------------------------------------------------------------------------------------------------- //	
@Override
public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // lv is only available once the activity is created. setAdapter needs it, so results must
        // arrive after this point.
        lv = getListView();
}
// --------------------------------------------------------------------------------------------------------------------- //	  
@Override
public void onResume() {
	super.onResume();
	// Clears any booking number each time the screen returns, so the labels alone define the
	// filter.
	tvNumPrenot.setText("");
	beepmanager.updatePrefs();
	// MainActivity may store the month padded ("03") or unpadded ("3"). parseInt reads both as 3,
	// and the label is padded again here.
	int mese = Integer.parseInt(((MainActivity)getActivity()).getMeseFiltroPrenotazione());
	if (mese < 10) tvMese.setText("0"+mese);
	else tvMese.setText(""+mese);
	tvAnno.setText(((MainActivity)getActivity()).getAnnoFiltroPrenotazione());
	
  }
// --------------------------------------------------------------------------------------------------------------------- //	
@Override
public void onPause() {
	super.onPause();
  }
// --------------------------------------------------------------------------------------------------------------------- //	  
@Override
public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Results from the bundled capture screen carry the code in the "result" extra. A cancelled
    // scan is ignored.
    if (requestCode == Constants.GETBARCODE && resultCode != Activity.RESULT_CANCELED) {
    	String result = intent.getStringExtra("result");
    	if(btnScanner.contentEquals("BTN_NUMPRENOTAZ")) {
			beepmanager.playBeepSoundAndVibrate();
			tvNumPrenot.setText(result);
			// Loads right away with the scanned number. Because the number is non-empty, the month
			// and year arguments are not sent.
			LoadFiltraListaPrenotazioni(myMonth+1, myYear, tvNumPrenot.getText().toString());
		}
    }else if (resultCode != Activity.RESULT_CANCELED) {
		// We have the result from the scanner
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanningResult != null) {
			String scanContent = scanningResult.getContents();
			if(btnScanner.contentEquals("BTN_NUMPRENOTAZ")) {
				// This path only fills the field. The search runs when the user presses Done.
				tvNumPrenot.setText(scanContent);
			}
		}
    }
 }
// --------------------------------------------------------------------------------------------------------------------- //	
 public void setAdapter(ListAdapter adapter) {
 	 // Installs the adapter and registers this fragment as its delegate. Row details then come
 	 // back through onItemDetailsClick. It uses lv, so it must run after onActivityCreated.
 	 setListAdapter(adapter);
 	 ((AdapterListaPrenotazioni) adapter).setDelegate(this);
        lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				                    HashMap<String, String> map = listViewPrenotazioni.get(position);
				                    }
		});
 }
 // --------------------------------------------------------------------------------------------------------------------- //	 
 public void LoadFiltraListaPrenotazioni(int mese, int anno, String numPrenotaz){
	 // When MainActivity reports no network, a retry dialog is shown instead of a request. Its
	 // retry calls onCloseDialogRetry.
	 if (!((MainActivity)getActivity()).bNetworkActive){
		 networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
 		 networkFailure.setDelegate(this);
 		 networkFailure.onLoad();
	 } else {
	 // A new task is built for every load, because an AsyncTask can be executed only once. That
	 // also gives each request its own parameter string.
	 CallListaPrenotazioni getFiltraPrenotaz = new CallListaPrenotazioni(mese, anno, numPrenotaz);
	 getFiltraPrenotaz.execute();
	 }
 }
 // --------------------------------------------------------------------------------------------------------------------- //	

public class CallListaPrenotazioni extends AsyncTask<String, String, Void> {
	/**
	 * Progress dialog shown from onPreExecute until onPostExecute. It is built in the constructor,
	 * which runs on the UI thread.
	 */
	private ProgressDialog dialog;
	private String query;
	/**
	 * Endpoint built from the "root" value saved at login plus the fixed program path.
	 */
	public String URL = "";
	/**
	 * Base form body. The constructor appends the filter and the "SMURFID" value saved at login.
	 */
	public String urlParameters = "task=default&isJson=S";
	public JSONObject result = null;
	public JSONArray data = null;
	public JSONArray presta = null;
	// Filled by doInBackground. onPostExecute, on the UI thread, puts them in place of the shown lists.
	ArrayList<HashMap<String, String>> nuovaLista = new ArrayList<HashMap<String, String>>();
	ArrayList<GestionePrenotazione> nuoviDettagli = new ArrayList<GestionePrenotazione>();
	

	/**
	 * Builds the request from the filter. An empty number sends year, month and an empty numpf.
	 * Any other number sends only numpf and smurfid. For example, month 3 is sent as mm=3, not
	 * mm=03.
	 */
	public CallListaPrenotazioni(int mese, int anno, String numPrenotazione) {
		SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
		String smurfid = preferenze_ente.getString("SMURFID", "");
		URL = preferenze_ente.getString("root", "");
		URL += "/visprest.pgm";

		dialog = new ProgressDialog(getSherlockActivity());
		if ("".equals(numPrenotazione)) urlParameters += "&aaaa=" + anno + "&mm=" + mese + "&numpf=" + "&smurfid=" + smurfid;
		else urlParameters += "&numpf=" + numPrenotazione + "&smurfid=" + smurfid;
	}

	@Override
	protected Void doInBackground(String... params) {
		OutputStream os;
		InputStream in;
		HttpsURLConnection httpscon;
		try {
			httpscon = (HttpsURLConnection) (new URL(URL).openConnection());
			// The length is taken from the same parameter string that is written to the body
			// below.
			httpscon.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
			httpscon.setRequestProperty("Content-Language", "en-US");
			httpscon.setDoOutput(true);
			httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpscon.setRequestProperty("Accept", "application/json");
			httpscon.setRequestMethod("POST");
			// The body is written after connect and before the response is read, as an HTTP POST
			// requires.
			httpscon.connect();
			os = httpscon.getOutputStream();
			os.write(urlParameters.getBytes("UTF-8"));
			os.flush();
			os.close();
			in = new BufferedInputStream(httpscon.getInputStream());
			StringBuilder sb = new StringBuilder();
			// Lines are appended without separators. This is harmless for JSON, where line breaks
			// between tokens carry no meaning.
			BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
			String line;
			line = r.readLine();
			 
			while (line != null) {
			sb.append(line);
			line = r.readLine();
			}
			result = new JSONObject(sb.toString());
			// A reply without a "prenotazioni" array throws, which ends the task with empty lists
			// and so an empty screen.
			this.data = this.result.getJSONArray("prenotazioni");
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			for (int i = 0; i < this.data.length(); i++) {
				JSONObject c = this.data.getJSONObject(i);
				//***********************************************
				// Storing each json item in variable
				//***********************************************
				String numerop = c.getString("numerop");					//numero prenotazione
				// The date is expected as dd/MM/yyyy. Both the split on "/" below and getDayofWeek
				// rely on that shape.
				String data = c.getString("data");
				String ora = c.getString("ora");
				
				//*********************************
				//*** Formattazione della data ***
				//*********************************
				String[] dati = data.split("/"); //array giorno\mese\anno
				
				String desAmbul = c.getString("desAmbul");
				// Collapses every run of whitespace in desAmbul to a single space.
				Pattern pattern = Pattern.compile("\\s+");
			    Matcher matcher = pattern.matcher( desAmbul );
			    amb = matcher.replaceAll(" ");
				String importo = c.getString("importo");
				String pagato = c.getString("pagato");
				String stato = c.getString("stato");			//ANNULLATA se la prenotazione è annullata
				JSONObject dettaglio = c.getJSONObject("dettaglio");
				String ristampa = dettaglio.getString("ristampa");
				String mappa = dettaglio.getString("mappa");
				String codiceBarre = dettaglio.getString("codiceBarre");
				String annullamento = dettaglio.getString("annullamento");
				String cambiaData = dettaglio.getString("cambiaData");
				String pagamento = dettaglio.getString("Pagamento");
				String datiPagamento = dettaglio.getString("DatiPagamento");
				
				// The price is shown with the euro sign appended, for example "12,50 €".
				importo=importo+" €";
				// Creating new HashMap
				HashMap<String, String> mapPrenotazione = new HashMap<String, String>();
				
				mapPrenotazione.put("giornoSettimana", getDayofWeek(data));
				mapPrenotazione.put("dataMese", dati[0]);
				mapPrenotazione.put("meseAnno", monthName[Integer.parseInt(dati[1]) - 1]+ " "+ dati[2]);
				mapPrenotazione.put("ore", "Ore "+ora);
				
				presta = dettaglio.getJSONArray("prestazioni");
				ArrayList<HashMap<String, String>> listaPrestazioniPrenotazione = new ArrayList<HashMap<String, String>>();
				for (int j = 0; j < presta.length(); j++) {
					JSONObject presttJsonObj = presta.getJSONObject(j);
					String prestazione = presttJsonObj.getString("prestazione");
					String branca = presttJsonObj.getString("branca");
					String localita = presttJsonObj.getString("localita");
					String luogo = presttJsonObj.getString("luogo");
					String indirizzo = presttJsonObj.getString("Indirizzo");
					String preparazione = presttJsonObj.getString("preparazione");
					String avvertenze = presttJsonObj.getString("avvertenze");
					// Replaces the Unicode replacement character U+FFFD in the place text with a
					// degree sign.
					luogo = luogo.replace('\ufffd', '°');
					// Creating new HashMap
					HashMap<String, String> mapPrestaz = new HashMap<String, String>();

					// Adding each child node to HashMap key => value
					mapPrestaz.put("prestazione", prestazione);
					mapPrestaz.put("branca", branca);
					mapPrestaz.put("localita", localita);
					mapPrestaz.put("luogo", luogo);
					mapPrestaz.put("Indirizzo", indirizzo);
					mapPrestaz.put("preparazione", preparazione);
					mapPrestaz.put("avvertenze", avvertenze);
					// Keeps the position of the service inside its booking.
					mapPrestaz.put("index", j+"");

					listaPrestazioniPrenotazione.add(mapPrestaz);
				}
				// Cancelled bookings show the ambulatory description and "ANNULLATA". Bookings
				// with an empty state show up to four service names, and a fifth line with dots
				// when there are more. A row whose state is neither of these, or that has an empty
				// state and no services, gets none of the desAmbul and riga keys.
				if(stato.contentEquals("ANNULLATA")) {
					mapPrenotazione.put("desAmbul", amb);
					mapPrenotazione.put("riga2", "");
					mapPrenotazione.put("riga3", "ANNULLATA");
					mapPrenotazione.put("riga4", "");
					mapPrenotazione.put("riga5", "");
				} else if(stato.contentEquals("") && presta.length() == 1) {
					// una prestazione
					mapPrenotazione.put("desAmbul", listaPrestazioniPrenotazione.get(0).get("prestazione"));
					mapPrenotazione.put("riga2", "");
					mapPrenotazione.put("riga3", "");
					mapPrenotazione.put("riga4", "");
					mapPrenotazione.put("riga5", "");
				}else if(stato.contentEquals("") && presta.length() == 2) {
					//2 prestazioni
					mapPrenotazione.put("desAmbul", listaPrestazioniPrenotazione.get(0).get("prestazione"));
					mapPrenotazione.put("riga2", listaPrestazioniPrenotazione.get(1).get("prestazione"));
					mapPrenotazione.put("riga3", "");
					mapPrenotazione.put("riga4", "");
					mapPrenotazione.put("riga5", "");
				}else if(stato.contentEquals("") && presta.length() == 3) {
					//3 prestazioni
					mapPrenotazione.put("desAmbul", listaPrestazioniPrenotazione.get(0).get("prestazione"));
					mapPrenotazione.put("riga2", listaPrestazioniPrenotazione.get(1).get("prestazione"));
					mapPrenotazione.put("riga3", listaPrestazioniPrenotazione.get(2).get("prestazione"));
					mapPrenotazione.put("riga4", "");
					mapPrenotazione.put("riga5", "");
				}else if(stato.contentEquals("") && presta.length() == 4) {
					//4 prestazioni
					mapPrenotazione.put("desAmbul", listaPrestazioniPrenotazione.get(0).get("prestazione"));
					mapPrenotazione.put("riga2", listaPrestazioniPrenotazione.get(1).get("prestazione"));
					mapPrenotazione.put("riga3", listaPrestazioniPrenotazione.get(2).get("prestazione"));
					mapPrenotazione.put("riga4", listaPrestazioniPrenotazione.get(3).get("prestazione"));
					mapPrenotazione.put("riga5", "");
				}else if(stato.contentEquals("") && presta.length() > 4) {
					//oltre 4 prestazioni
					mapPrenotazione.put("desAmbul", listaPrestazioniPrenotazione.get(0).get("prestazione"));
					mapPrenotazione.put("riga2", listaPrestazioniPrenotazione.get(1).get("prestazione"));
					mapPrenotazione.put("riga3", listaPrestazioniPrenotazione.get(2).get("prestazione"));
					mapPrenotazione.put("riga4", listaPrestazioniPrenotazione.get(3).get("prestazione"));
					mapPrenotazione.put("riga5", "              ...");
				}
				// These keys are filled for every row, whichever branch ran above.
				mapPrenotazione.put("numerop", numerop);
				mapPrenotazione.put("data", data);
				mapPrenotazione.put("ora", ora);
				mapPrenotazione.put("importo", importo);
				// nuovaLista and nuoviDettagli are filled in the same order, so one row index
				// addresses both lists.
				mapPrenotazione.put("indiceriga", i+"");
				nuovaLista.add(mapPrenotazione);
				// Keeps the raw description, not the whitespace-collapsed one, together with every
				// detail flag and the parsed services, for the detail screen.
				objPrenota = new GestionePrenotazione(numerop, data, ora, desAmbul, importo, pagato, stato, ristampa, mappa, codiceBarre, annullamento, cambiaData, pagamento, datiPagamento, listaPrestazioniPrenotazione);
				nuoviDettagli.add(objPrenota);
			}
		} catch (JSONException e) {
			// A malformed item stops the loop. Items already parsed stay in the lists, and the
			// failing one is never added.
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the request starts and shows a bold, enlarged message in
		// the app's green.
		super.onPreExecute();
		
		SpannableString ss2 = new SpannableString("Accesso alla lista delle prenotazioni");
		ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0); // set size
		ss2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ss2.length(), 0);
		ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
		dialog.setMessage(ss2);
		// A tap outside the dialog does not dismiss it while the load is running.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread, where the shown lists may be changed. The rows are refilled in
		// place, and the detail list is replaced as a whole, so both keep the same order.
		listViewPrenotazioni.clear();
		listViewPrenotazioni.addAll(nuovaLista);
		listaPrenotazioni = nuoviDettagli;
		adapter = new AdapterListaPrenotazioni(getActivity(), listViewPrenotazioni, R.layout.gestione_prenotazioni_lista_details , fromPrenotazioni,toPrenotazioni,  listaPrenotazioni);
		// The dialog is dismissed only if it is still showing.
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		setAdapter(adapter);
	}
}
// --------------------------------------------------------------------------------------------------------------------- //	
public void LoadListaPrenotazioni(ArrayList<HashMap<String, String>> lvPresta, String numpre, String data, String ora, GestionePrenotazione obj){
	
	// The action bar title for the detail screen is the booking's ambulatory description in bold
	// white.
	String title = "<b><font padding-left:5px; color='#FFFFFF'>"+obj.getDesAmbul()+"</font></b>";
	FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	// Builds the detail fragment from the booking's services, number, date, time and full booking
	// object.
	Fragment consolePrenotaz = ListaPrenotazioniDetails.getInstance(lvPresta, numpre, data, ora, obj, true);
	//set animation and replace and commit as usual:
	ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
	ft.replace(R.id.content_frame, consolePrenotaz, "CONSOLEPRENOTAZIONI");
	// Adding to the back stack under this tag lets the back key return to this list.
	ft.addToBackStack("CONSOLEPRENOTAZIONI");
	
 	((MainActivity)getActivity()).getSupportActionBar().setTitle(Html.fromHtml(title));
	ft.commit();
}
// --------------------------------------------------------------------------------------------------------------------- //
// Callback function to listen for details clicks on the rows
@Override
public void onItemDetailsClick(int rowClicked) {
	// rowClicked indexes both lists, which onPostExecute filled in the same order. Cancelled
	// bookings open no detail screen and show a toast instead.
	if(!listaPrenotazioni.get(rowClicked).getStato().contentEquals("ANNULLATA")) {
		LoadListaPrenotazioni(listaPrenotazioni.get(rowClicked).getListaPrestazioniPrenotazione(), listViewPrenotazioni.get(rowClicked).get("numerop"), listViewPrenotazioni.get(rowClicked).get("data"), listViewPrenotazioni.get(rowClicked).get("ora"), listaPrenotazioni.get(rowClicked));
	} else {
		Toast.makeText(getActivity(), "Nessuna informazione per questa prenotazione in quanto ANNULLATA", Toast.LENGTH_SHORT).show();
	}
}
// --------------------------------------------------------------------------------------------------------------------- //
private DatePickerDialog customDatePicker(){
	// The picker starts on day 1 of the shown month and year. Only month and year matter, because
	// the day is ignored when a date is set.
	int  initYear, initMonth, initDay;

	initYear=Integer.parseInt(tvAnno.getText().toString());
	// the dialog expects a 0-based month
	initMonth=Integer.parseInt(tvMese.getText().toString()) - 1;
	initDay=1;
	
	DatePickerDialog dpd = new DatePickerDialog (getActivity(),myDateSetListener,initYear,
	initMonth,initDay);
	
	// Hides the day column by reading the dialog's and the picker's private fields through
	// reflection. Only fields declared directly on these classes are searched, with the day field
	// under either of two names. Any failure is swallowed, and the dialog is returned with the day
	// still visible.
	try {
		Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();
		for (Field datePickerDialogField : datePickerDialogFields) {
			if (datePickerDialogField.getName().equals("mDatePicker")) {
				datePickerDialogField.setAccessible(true);
                DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);
                Field datePickerFields[] = datePickerDialogField.getType().getDeclaredFields();
                for (Field datePickerField : datePickerFields) {
                	if ("mDayPicker".equals(datePickerField.getName()) || "mDaySpinner".equals(datePickerField.getName())) {
                		datePickerField.setAccessible(true);
                		Object dayPicker = datePickerField.get(datePicker);
                        ((View) dayPicker).setVisibility(View.GONE);
            		}
            	}
            }
    	}
	}
	catch (Exception ex) {}
		return dpd;
}
// --------------------------------------------------------------------------------------------------------------------- //	
public static String getDayofWeek(String data) {
	// Cuts the dd/MM/yyyy string by position: characters 0-1 are the day, 3-4 the month and 6-9
	// the year.
	String gg = data.substring(0, 2);
	String mm = data.substring(3, 5);
	String aa = data.substring(6, 10);
	
	// GregorianCalendar takes a 0-based month, so "03" becomes 2.
	GregorianCalendar calendar = new GregorianCalendar(Integer.parseInt(aa),Integer.parseInt(mm) - 1, Integer.parseInt(gg));
	DateFormatSymbols dfs = new DateFormatSymbols();
	String[] days = dfs.getWeekdays();

       // getWeekdays is indexed by Calendar.DAY_OF_WEEK, from 1 for Sunday to 7, with index 0
       // empty. The name follows the device's default locale.
       return days[calendar.get(Calendar.DAY_OF_WEEK)];
}
// --------------------------------------------------------------------------------------------------------------------- //	
private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {	//gestisce la data selezionata dal DATEPICKER
	   // Applies the picked month and year to the labels and to MainActivity, then reloads by
	   // date. The picked day is not used.
	   public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
		   	if (selectedMonth + 1 < 10) tvMese.setText("0"+String.valueOf(selectedMonth+1));
		   	else tvMese.setText(String.valueOf(selectedMonth+1));
		    tvAnno.setText(String.valueOf(selectedYear));
		    tvNumPrenot.setText("");
		    ((MainActivity)getActivity()).setAnnoFiltroPrenotazione(""+selectedYear);
		    // Stores the month padded to two digits. onResume reads it back with parseInt, so
		    // padded and unpadded values give the same number.
		    if (selectedMonth + 1 < 10) ((MainActivity)getActivity()).setMeseFiltroPrenotazione("0"+(selectedMonth+1));
		    else ((MainActivity)getActivity()).setMeseFiltroPrenotazione(""+(selectedMonth+1));
		    LoadFiltraListaPrenotazioni(Integer.parseInt(tvMese.getText().toString()), Integer.parseInt(tvAnno.getText().toString()), "");
	   }
	};
// --------------------------------------------------------------------------------------------------------------------- //	
@Override
public void onCloseDialogRetry() {
	// Detaches from the old dialog before reloading. If the network is still down,
	// LoadFiltraListaPrenotazioni builds a new dialog and sets this fragment as its delegate
	// again.
	networkFailure.setDelegate(null);
	// The retry repeats the search by the shown month and year with no booking number.
	LoadFiltraListaPrenotazioni(Integer.parseInt(tvMese.getText().toString()), Integer.parseInt(tvAnno.getText().toString()), "");
	
}
}// end of class FiltraListaPrenotazioni
