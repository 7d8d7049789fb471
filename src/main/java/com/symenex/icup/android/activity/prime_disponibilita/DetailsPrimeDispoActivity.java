/*
 * Shows the first available appointments for the service chosen in MainActivity, one priority (B,
 * D or P) at a time, picked with three toggles that act as a single choice. Each load posts a
 * query built from login preferences to the server, and CallDetailPrimeDispo parses the JSON rows
 * into maps in the background, then replaces prestazioni_details and installs a new
 * PrimeDispoDetailsAdapter. Taps on row images come back through the adapter delegate. The booking
 * tap fetches prescription data with CallDatiInputRicetta, passes it to MainActivity and opens
 * PrenotaSSN2. The preparation tap downloads a PDF with CallLoadPdf and opens it in
 * onFinishedDownload. When MainActivity reports no network, a DialogNetworkDown is shown instead,
 * and its retry callback reloads the checked priority only while bInitfragment is true.
 */
package com.symenex.icup.android.activity.prime_disponibilita;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.adapters.PrimeDispoDetailsAdapter;
import com.symenex.icup.android.activity.ricetta_rossa.PrenotaSSN2;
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

/**
 * Implements three delegate interfaces: the adapter reports taps on row images, the PDF loader
 * reports the end of a download, and the network dialog reports a retry.
 */
public class DetailsPrimeDispoActivity extends SherlockListFragment implements
		PrimeDispoDetailsAdapter.PrimeDispoDetailsAdapterDelegate,	CallLoadPdf.CallLoadPdfDelegate,DialogNetworkDown.DialogNetworkDownDelegate{

	private ListView lv;
	ToggleButton prioB;
	ToggleButton prioD;
	ToggleButton prioP;
	Button back;
	AlertDialog alertTel;
	LinearLayout listEmpty;
	String[] ItemsPrio = { "B", "D", "P" };
	/**
	 * Index 0 is the first month; CallDetailPrimeDispo turns the one-based month of a server date
	 * into an index by subtracting one, so month 3 picks index 2, "MAR".
	 */
	String[] monthName = {"GEN", "FEB", "MAR", "APR", "MAG", "GIU",
			"LUG", "AGO", "SET", "OTT", "NOV","DIC"};
	/**
	 * Filled by CallDatiInputRicetta with the keys codice, desc, branca and prio, and handed to
	 * MainActivity in its onPostExecute.
	 */
	HashMap<String, String> dettagliPrestazioneSSN = new HashMap<String, String>();
  AlertDialog.Builder builderTel;
  ProgressDialog dialogPdf;
  /**
   * Static, so it is reachable apart from any fragment instance; DownloadFile replaces it on each
   * download and onFinishedDownload clears its delegate.
   */
  public static CallLoadPdf loadingPdf;
  
	/**
	 * Set true at the end of onActivityCreated and set false by both row-image handlers, so once a
	 * row image has been tapped, a retry from the network dialog no longer reloads the list until
	 * onActivityCreated runs again.
	 */
	Boolean bInitfragment=false;

	private DialogNetworkDown networkFailure;
	
	/**
	 * Written by each CallDetailPrimeDispo constructor and read by its doInBackground, where new
	 * URL(URL) resolves the first name as the java.net.URL type and the second as this field.
	 */
	public String URL = "";
	ImageView btnIcup;
	ImageView btnSportello;
	ImageView btnTelefonica;
	/**
	 * The two arrays pair by index, key from[i] with view id to[i], so "ore" goes with
	 * R.id.txtOre; both have nine entries and are passed together to each adapter.
	 */
	String[] from = { "presidio", "ambulatorio", "giornoSettimana","dataMese",
	 "meseAnno","ore", "icup","ipreparazione","prenotabile"};
	int[] to = {R.id.val2, R.id.val3,R.id.txtGiorno,R.id.txtgiornoNum,
			R.id.txtMeseAnno,R.id.txtOre, R.id.icup,R.id.iPreparazioni,R.id.iPrenota};

	/**
	 * The same list object is given to every new adapter, so a row position received from the
	 * adapter indexes straight into this list.
	 */
	public ArrayList<HashMap<String, String>> prestazioni_details = new ArrayList<HashMap<String, String>>();

	private static DetailsPrimeDispoActivity instance = null;

	/**
	 * A single shared instance is created lazily. The fragment showing the list (another object
	 * once the system recreates it) is the delegate given to the adapter and to the PDF loader,
	 * so row clicks and download callbacks reach the one attached.
	 */
	public static DetailsPrimeDispoActivity getInstance() {
		if (instance == null)
			instance = new DetailsPrimeDispoActivity();
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		  // attachToRoot is false because the fragment framework adds the returned view to the
		  // container itself.
		  View v = inflater.inflate(R.layout.pronta_disponibilita_details_prime_dispo, container ,false);
		  listEmpty = (LinearLayout)v.findViewById(R.id.empty_list_view);
		  btnIcup=(ImageView)v.findViewById(R.id.icup);
		  btnSportello=(ImageView)v.findViewById(R.id.sportello);
		  btnTelefonica=(ImageView)v.findViewById(R.id.telefonica);
		  
		// Hidden at first; setAdapter makes it the ListView's empty view, and the ListView then
		// shows it only while the adapter has no rows.
		listEmpty.setVisibility(View.GONE);

		  
		back = (Button)v.findViewById(R.id.backtoList);
		back.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
			    // Pops the latest back-stack entry of the hosting activity's support fragment
			    // manager.
			    FragmentManager fm = getActivity().getSupportFragmentManager();
			    fm.popBackStack();			    
			   }
			  });
		
		  return v;
		}
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Looked up through the activity's views rather than the view returned by onCreateView, so
		// the ids only need to exist somewhere in the window by the time this runs.
		prioB = (ToggleButton) getActivity().findViewById(R.id.bntPrioB);
		prioD = (ToggleButton) getActivity().findViewById(R.id.bntPrioD);
		prioP = (ToggleButton) getActivity().findViewById(R.id.bntPrioP);
		
		  // Each of the three listeners makes the toggles act as one choice: on becoming checked
		  // it unchecks the other two, restyles all three and loads its priority. Unchecking the
		  // others fires their listeners with false, which do nothing.
		  prioB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                  // A tap that unchecks this button arrives with false and changes neither the
                  // styles nor the list.
                  if(isChecked) {
                    	  prioD.setChecked(false);
                    	  prioP.setChecked(false);
                          prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
                          prioB.setTextColor(Color.parseColor("#ffffff"));
                          prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_white_border_white));
                          prioD.setTextColor(Color.parseColor("#1A935B"));
                          prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_white_border_white));
                          prioP.setTextColor(Color.parseColor("#1A935B"));
                   // By now B is checked and D and P are not, so the task's onPreExecute, which
                   // runs inside execute, picks the B message.
                   loadDetailsPrimesponibilita("B");
						
                  } 
             }
         });
		  
		  prioD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
             @Override
             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 if(isChecked) {
                   	  prioB.setChecked(false);
                   	  prioP.setChecked(false);
                         prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
                         prioD.setTextColor(Color.parseColor("#ffffff"));
                         prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_white_border_white));
                         prioB.setTextColor(Color.parseColor("#1A935B"));
                         prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_white_border_white));
                         prioP.setTextColor(Color.parseColor("#1A935B"));
                     loadDetailsPrimesponibilita("D");
					
                 } 
            }
        });
		  
		  prioP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if(isChecked) {
                 	  prioB.setChecked(false);
                 	  prioD.setChecked(false);
                       prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
                       prioP.setTextColor(Color.parseColor("#ffffff"));
                       prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_white_border_white));
                       prioD.setTextColor(Color.parseColor("#1A935B"));
                       prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_white_border_white));
                       prioB.setTextColor(Color.parseColor("#1A935B"));
                   loadDetailsPrimesponibilita("P");
					
               } 
          }
      });
		  
		  // B and D are unchecked and P is styled as selected; P is already checked by the layout
		  // (android:checked), so its listener does not fire here either. Listeners only act on a
		  // change to a true state, so no load fires here; the explicit call below does the first
		  // load.
		  prioB.setChecked(false);
		  prioD.setChecked(false);
         prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
         prioP.setTextColor(Color.parseColor("#ffffff"));
         prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_white_border_white));
         prioD.setTextColor(Color.parseColor("#1A935B"));
         prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_white_border_white));
         prioB.setTextColor(Color.parseColor("#1A935B"));
		  
		  
		// The channel value from MainActivity is compared with the id of R.drawable.empty written
		// as a decimal string; when they are equal the icon is hidden with INVISIBLE, which keeps
		// its space in the layout.
		if(((MainActivity)getActivity()).getPrenIcup().contentEquals(Integer.toString(R.drawable.empty)) )
		{
			btnIcup.setVisibility(View.INVISIBLE);
		}else{
			 btnIcup.setVisibility(View.VISIBLE);
		 }

		if(((MainActivity)getActivity()).getPrenSportello().contentEquals(Integer.toString(R.drawable.empty) )
			)
		{
			btnSportello.setVisibility(View.INVISIBLE);
		}else{
			btnSportello.setVisibility(View.VISIBLE);
		}
		
		if(((MainActivity)getActivity()).getPrenTelefonica().contentEquals(Integer.toString(R.drawable.empty) )
			)
		{
			btnTelefonica.setVisibility(View.INVISIBLE);
		}else{
			btnTelefonica.setVisibility(View.VISIBLE);
		}
		
		// The ICUP and counter icons only show a toast; the phone icon opens a dialog that can
		// place a call.
		btnIcup.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				 Toast.makeText(getSherlockActivity(), "Prenotabile da ICUP", Toast.LENGTH_SHORT).show();
			 }
		 });
		
		btnSportello.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				 Toast.makeText(getSherlockActivity(), "Prenotabile da sportello", Toast.LENGTH_SHORT).show();
			    }
		 });
		
		btnTelefonica.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				dialogTelefona("AVVISO", "Questa disponibilità è prenotabile telefonicamente");
					
			    }
		 });
		
	    // Set before the first load so that, if the network is down, onCloseDialogRetry repeats
	    // that load.
	    bInitfragment=true;
		//Di default carico le disponibilita prioritaria
		loadDetailsPrimesponibilita("P");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called by CallDetailPrimeDispo.onPostExecute with each new adapter, which must be a
	 * PrimeDispoDetailsAdapter for the cast. It makes this object the adapter's delegate and
	 * writes MainActivity's service description into the descpresta view, found through the
	 * activity.
	 */
	public void setAdapter(ListAdapter adapter) {
		Activity mainActivity = getActivity();
		TextView haiScelto = (TextView) getActivity().findViewById(
				R.id.descpresta);
		setListAdapter(adapter);
		((PrimeDispoDetailsAdapter)adapter).setDelegate(this);
		haiScelto.setText(((MainActivity) mainActivity).getDescPrimeDispo());
		
		ListView lv = getListView();
		lv.setEmptyView(listEmpty);
	}

	/**
	 * Either shows the network-down dialog, when MainActivity reports no network, or starts a
	 * CallDetailPrimeDispo with the form body for the given priority letter. For "B" in demo mode
	 * the body begins task=prtTabPrime&isJson=S&prio=B and carries cusl=100, whatever codcup
	 * holds.
	 */
	public void loadDetailsPrimesponibilita(String priorita) {
	

		Activity mainActivity = getActivity();
		SharedPreferences preferenze_ente;
		preferenze_ente = getActivity().getSharedPreferences("LOGINDATA",
				Context.MODE_PRIVATE);

		
		// bNetworkActive is read straight from MainActivity; the dialog's retry ends in
		// onCloseDialogRetry.
		if(!((MainActivity)getActivity()).bNetworkActive )
    	{
    		networkFailure=new DialogNetworkDown(getActivity(), R.layout.network_down);
    		networkFailure.setDelegate(this);
    		networkFailure.onLoad();
    	
    	}else{

		String codEnte = preferenze_ente.getString("codcup", "");

		// Demo mode replaces the entity code for this request only; the stored preference keeps
		// its value.
		if (((MainActivity) getActivity()).getBdemo())
			codEnte = "100";

		String codPresta = ((MainActivity) mainActivity)
				.getCodicePrimeDispo();

		// A missing preference falls back to an empty string, so the parameter is still sent with
		// no value.
		String smurfid = preferenze_ente.getString("SMURFID", "");

		String URLdetailParams = "task=prtTabPrime&isJson=S&prio="
				+ priorita + "&codpre=" + codPresta + "&cusl="
				+ codEnte + "&smurfid=" + smurfid;

		CallDetailPrimeDispo getDetailDisponibilita = new CallDetailPrimeDispo(
				getSherlockActivity(), URLdetailParams);
		// The task's onPreExecute runs on this thread inside execute, before the request starts.
		getDetailDisponibilita.execute();
    	}
	}

	/**
	 * Replaces the content frame with the shared PrenotaSSN2 instance, tagged PRENOTASSN2, and
	 * adds the step to the back stack so that popping it returns to this list. Called from
	 * CallDatiInputRicetta.onPostExecute after MainActivity has received the prescription data.
	 */
	public void CallRicettaRossa() {

		SherlockFragment prenota2 = PrenotaSSN2.getInstance();
		FragmentTransaction ft = getSherlockActivity()
				.getSupportFragmentManager().beginTransaction();
		// Animazione
		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		ft.replace(R.id.content_frame, prenota2, "PRENOTASSN2");

		ft.addToBackStack(null);

		ft.commit();

	}
	
	  /**
	   * Opens the file of that name in the icup folder of external storage with an activity that
	   * handles application/pdf; if none does, ActivityNotFoundException is caught and nothing
	   * happens.
	   */
	  public void showPdf(String name) 
	  {
		    File file = new File(Environment.getExternalStorageDirectory()+"/icup/"+name);
		      
		        Intent intent = new Intent();
		        intent.setAction(Intent.ACTION_VIEW);      
		        Uri uri = Uri.fromFile(file);
		        intent.setDataAndType(uri, "application/pdf");
		        try
		        {
		          startActivity(intent);  
		        }
		        catch (ActivityNotFoundException e)
		        {
		        }
	  }
	
	  /**
	   * Checks first that some installed app can view PDFs; if none can, a dialog from Utils is
	   * shown and nothing is downloaded. Otherwise it shows a progress dialog that ignores taps
	   * outside it and starts CallLoadPdf with this fragment as delegate, which later calls
	   * onFinishedDownload.
	   */
	  public void DownloadFile(String fileURL, String name)
	  {
	    PackageManager packageManager = getActivity().getPackageManager();
	    Intent testIntent = new Intent(Intent.ACTION_VIEW);
	    testIntent.setType("application/pdf");
	    // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the ones
	    // startActivity could choose for such an intent.
	    List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
	    if (list.size()==0)
	    {
			Utils.dialogDownloadPDFReader ( "ATTENZIONE", "Non è stata trovata alcuna applicazione che possa aprire documenti PDF", (MainActivity)getActivity() );
	    }
	    else
	    {
	      dialogPdf = new ProgressDialog(getActivity());
	      dialogPdf.setMessage("Download PDF in corso ...");
	      dialogPdf.setCanceledOnTouchOutside(false);
	      dialogPdf.show();
	      loadingPdf = new CallLoadPdf(fileURL, name, getActivity());
	      loadingPdf.setDelegate(this);
	      loadingPdf.execute();
	    }
	  }
	
	
    
	/**
	 * Posts a row's lnkpren request, reads the prescription data from the reply and, on success,
	 * hands it to MainActivity and opens PrenotaSSN2. As an inner class it uses the fragment's
	 * getActivity, getResources and dettagliPrestazioneSSN.
	 */
	public class CallDatiInputRicetta extends AsyncTask<String, String, Void> 
	{
		private Activity frag_activity;
		private ProgressDialog dialog;

		public JSONObject result = null;
		public JSONObject table = null;
		public JSONObject data = null;
		public String URLRic = "";
		private String urlPgm;
		private String query;
		
		String priorita;
		String rrntt;
		String codPresta;
		String descPresta;
		String brancaPresta;
		// Set when the request or its reply fails; onPostExecute then shows it and stays here.
		String errore = null;
		

		/**
		 * The link must contain a '?', escaped here because split takes a regular expression. The
		 * part before it is the path appended to root plus "/", and the part after it is the POST
		 * body. With "pgm/x.pgm?a=1&b=2" the address is root + "/pgm/x.pgm" and the body
		 * "a=1&b=2".
		 */
		public CallDatiInputRicetta(Activity act, String queryRequest) 
		{
			// This is the fragment's getActivity, not the act argument; both are the same activity
			// when the task is created from this fragment.
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA",Context.MODE_PRIVATE);
			URLRic = preferenze_ente.getString("root", "")+"/";
			String[] urlPrenotazione=queryRequest.split("\\?");
			urlPgm=urlPrenotazione[0];
			URLRic=URLRic+urlPgm; 
			query=urlPrenotazione[1];
			
		  	  frag_activity = act;
			  dialog = new ProgressDialog(act);

		}

		/**
		 * Runs on a worker thread. It sends the body as a form POST and joins the reply lines into
		 * one string; readLine drops the line breaks, which JSON parsing does not need.
		 */
		@Override
		protected Void doInBackground(String... params) 
		{
			try {

				URL url = new URL(URLRic);
				HttpsURLConnection httpscon = (HttpsURLConnection) url.openConnection();

				// All request settings come before connect, since they can no longer be changed
				// once the connection is made.
				httpscon.setRequestProperty("Content-Length", ""+ Integer.toString(query.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json");
				httpscon.setRequestMethod("POST");

				Log.i("URL2", "" + URLRic);

				httpscon.connect();
				
				OutputStream os = httpscon.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.flush();
				os.close();
				InputStream in = new BufferedInputStream(httpscon.getInputStream());
				StringBuilder sb = new StringBuilder();
				BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
				String line = r.readLine();
				while (line != null) {
					sb.append(line);
					line = r.readLine();
				}
				// A reply that is not a JSON object throws here, and the outer catch sets errore.
				result = new JSONObject(sb.toString());
				in.close();

				// If a key is missing, the catch sets errore, so onPostExecute does not open
				// PrenotaSSN2 with the fields not yet read.
				try {
					table = result.getJSONObject("preRic");
					priorita = table.getString("prio");	
					rrntt = table.getString("RRNTT");
					data = table.getJSONObject("presta");
					
					//carico i dati della presta
					codPresta = data.getString("codice");
					descPresta = data.getString("desc");
					brancaPresta = data.getString("branca");
	
					dettagliPrestazioneSSN.clear();
					
					dettagliPrestazioneSSN.put("codice", codPresta);
					dettagliPrestazioneSSN.put("desc", descPresta);
					dettagliPrestazioneSSN.put("branca", brancaPresta);
					dettagliPrestazioneSSN.put("prio", priorita);
					
				}catch (JSONException e) {
					e.printStackTrace();
					errore = "Errore di comunicazione con il server, riprovare";
				}

			}catch (Exception e) {
				e.printStackTrace();
				errore = "Errore di comunicazione con il server, riprovare";
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog ignores taps outside it; onPostExecute dismisses it.
			dialog.setCanceledOnTouchOutside(false);
			
			SpannableString message = new SpannableString("Attendere prego"); // Spannable for formatting 
		    message.setSpan(new RelativeSizeSpan(1.2f), 0, message.length(), 0); // Customize text Size
		    message.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(),0); // Customize text to bold
		    message.setSpan(new ForegroundColorSpan (getResources().getColor(R.color.sysCupGreen)), 0, message.length(), 0); // Customize Text Color
			dialog.setMessage(message);
  			
			dialog.show();

		}

		/**
		 * On success the order matters: MainActivity gets the RRNTT value and the priority, and
		 * its service list is cleared and given this one map, before PrenotaSSN2 replaces this
		 * fragment. The wait dialog is closed last.
		 */
		@Override
		protected void onPostExecute(Void result) 
		{
			// The user may have left the screen while the request ran.
			if (getActivity() == null)
				return;
			
			if (errore != null)
			{
				Toast.makeText(getActivity(), errore, Toast.LENGTH_LONG).show();
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				return;
			}
			
			((MainActivity) getActivity()).setRrntt(rrntt);
			((MainActivity) getActivity()).setPrioritaPD(priorita);
			((MainActivity)getActivity()).clear_Lista_Prestazione_SSN();
			
			((MainActivity)getActivity()).add_Lista_Prestazione_SSN(dettagliPrestazioneSSN);
			CallRicettaRossa();
		    if (dialog.isShowing()) {
	            dialog.dismiss();
		    }
		}
	}
	

	/**
	 * Loads the first-availability rows for one priority and turns each JSON row into a map
	 * holding the raw fields plus display values: icon flags, and the date split into weekday,
	 * day, month name with year, and time.
	 */
	public class CallDetailPrimeDispo extends
	AsyncTask<String, String, Void> {
		private Activity frag_activity;
		private String query;

		private ProgressDialog dialog;

		public JSONObject result = null;
		public JSONObject table = null;
		public JSONArray data = null;

		// Filled in the background; onPostExecute moves its rows into prestazioni_details.
		private ArrayList<HashMap<String, String>> nuovaLista = new ArrayList<HashMap<String, String>>();

		public CallDetailPrimeDispo(Activity act, String queryRequest) {

			SharedPreferences preferenze_ente;
			preferenze_ente = getActivity().getSharedPreferences("LOGINDATA",
					Context.MODE_PRIVATE);
			// Writes the outer field URL, which doInBackground reads.
			URL = preferenze_ente.getString("root", "")+"/visPrDisp.pgm";
			frag_activity = act;
			query = queryRequest;
			dialog = new ProgressDialog(act);

		}

		@Override
		protected Void doInBackground(String... params) {
			try {

				URL url = new URL(URL);
				HttpsURLConnection httpscon = (HttpsURLConnection) url
						.openConnection();

				httpscon.setRequestProperty("Content-Length", ""
						+ Integer.toString(query.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json");
				httpscon.setRequestMethod("POST");

				Log.i("URL2", "" + URL);

				httpscon.connect();
				OutputStream os = httpscon.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.flush();
				os.close();
				InputStream in = new BufferedInputStream(
						httpscon.getInputStream());
				StringBuilder sb = new StringBuilder();
				BufferedReader r = new BufferedReader(new InputStreamReader(
						new DoneHandlerInputStream(in)));
				String line = r.readLine();
				while (line != null) {
					sb.append(line);
					line = r.readLine();
				}
				result = new JSONObject(sb.toString());
				in.close();

				try {

					// Expects {"table":{"data":[...]}}. If table or data is missing, data stays
					// null. If a row lacks a key or has a date that cannot be split, the loop
					// stops there, and the rows read so far are still shown because data is
					// already set.
					table = result.getJSONObject("table");
					data = table.getJSONArray("data");
					String icup = "NO";
					String preparazioni = "NO";
			
					
					String ambulatorio = "";
					String presidio = "";
					String ubicazione = "";
					String prima ="";
					String lnkPrenotabile = "";
					
					// Every key read below must be present in each row, or a JSONException ends
					// the loop.
					for (int i = 0; i < data.length(); i++) {

						JSONObject row = data.getJSONObject(i);
						icup = row.getString("icup");
						preparazioni = row.getString("preparazioni");
						ambulatorio=row.getString("ambulatorio");
						presidio=row.getString("presidio");
						ubicazione=row.getString("ubicazione");
						prima=row.getString("prima");
						lnkPrenotabile=row.getString("lnkpren");
						
						HashMap<String, String> mapDetails = new HashMap<String, String>();
						
						
						// Stores the row's position within this reply as text, "0" for the first.
						mapDetails.put("indiceriga", i+""); //linenumber per trovare la riga!
						
						// icup is trimmed and compared without regard to case, so " si" counts.
						// The stored value is then the id of R.drawable.icup as a decimal string,
						// the same form used for MainActivity's channel values.
						if(icup.trim().equalsIgnoreCase("SI") )
						{
							mapDetails.put("icup", Integer.toString(R.drawable.icup));
						}
						else{
							mapDetails.put("icup","NO");
						}
				
						// Any non-empty preparazioni value counts as having a preparation
						// document; the value itself is kept as link_preparazione and later
						// appended to root for the download.
						if(preparazioni.length()>0)
						{
							mapDetails.put("ipreparazione", "SI");
						
						}
						else{
							mapDetails.put("ipreparazione","NO");
						}
						
						// Likewise, a non-empty lnkpren marks the row as bookable, and the link is
						// kept under lnkpren for CallDatiInputRicetta.
						if(lnkPrenotabile.length()>0 )
						{
							mapDetails.put("prenotabile","SI");
						}
						else{
							mapDetails.put("prenotabile","NO");
						}
		
						
						mapDetails.put("ambulatorio", ambulatorio);
						mapDetails.put("presidio",presidio);

						
						
						mapDetails.put("ubicazione", ubicazione);
						mapDetails.put("prima", prima);
						mapDetails.put("link_preparazione", preparazioni);
						mapDetails.put("lnkpren", lnkPrenotabile);
						
						
						//Traduco la data della prima disponibilita
						String[] dataPrimaDispo=prima.split(" ");
						// prima is split on single spaces and needs at least five parts. With
						// parts w, 7/3/y, a, b and t, the row gets giornoSettimana w, dataMese 7,
						// meseAnno "MAR y" and ore "Ore t"; parts 2 and 3 are not used. A bad
						// index or month throws a runtime exception, caught by the outer handler.
						String[] giornomeseanno=dataPrimaDispo[1].split("/");

						mapDetails.put("giornoSettimana",dataPrimaDispo[0]);
						
						mapDetails.put("dataMese",giornomeseanno[0]);

						// Integer.parseInt accepts a leading zero, so "03" gives 3 and index 2.
						mapDetails.put("meseAnno",monthName[Integer.parseInt(giornomeseanno[1])-1]+" "+giornomeseanno[2]);
							
						mapDetails.put("ore","Ore "+dataPrimaDispo[4] );


						// Rows go to nuovaLista, not prestazioni_details, so the list the adapter
						// shows is not touched from this thread.
						nuovaLista.add(mapDetails);

					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setCanceledOnTouchOutside(false);
			
			SpannableString message = null;
			 // Picks the text from the checked toggle, testing B, then D, then P.
			 if(prioB.isChecked())
			 {
				 message = new SpannableString("Cerco le disponibilità con priorità B"); // Spannable for formatting 
					
			 }else if(prioD.isChecked()){
				 message = new SpannableString("Cerco le disponibilità con priorità D"); // Spannable for formatting 
					
			 }else if(prioP.isChecked()){
				 message = new SpannableString("Cerco le disponibilità con priorità P"); // Spannable for formatting 
			 }
		    message.setSpan(new RelativeSizeSpan(1.2f), 0, message.length(), 0); // Customize text Size
		    message.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(),0); // Customize text to bold
		    message.setSpan(new ForegroundColorSpan (getResources().getColor(R.color.sysCupGreen)), 0, message.length(), 0); // Customize Text Color
			dialog.setMessage(message);
			
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			// The user may have left the screen while the request ran.
			if (getActivity() == null)
				return;

			// data stays null when the request or its reply fails: the error is shown instead of
			// an empty list, and the rows shown stay.
			if (data == null) {
				Toast.makeText(getActivity(), "Errore di comunicazione con il server, riprovare", Toast.LENGTH_LONG).show();
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				return;
			}

			// This runs on the UI thread, so rows from the previously selected priority are
			// dropped and the new ones put in their place while nothing else reads the list.
			prestazioni_details.clear();
			prestazioni_details.addAll(nuovaLista);
			
			// Each load builds a new adapter over the same prestazioni_details list with
			// getInstance as its delegate; setAdapter then sets the delegate to this object.
			ListAdapter adapter = new PrimeDispoDetailsAdapter(frag_activity,
					prestazioni_details,R.layout.ricetta_rossa_rec_details_prenotabili, from,
					to,getInstance());

			setAdapter(adapter);

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}


	/**
	 * rowClicked indexes prestazioni_details, which backs the adapter rows. Clearing bInitfragment
	 * makes a later network-dialog retry skip the list reload.
	 */
	@Override
	public void onImgPrenotaClick(int rowClicked) {
		bInitfragment=false;
		
		if(!((MainActivity)getActivity()).bNetworkActive )
	   	{
			networkFailure=new DialogNetworkDown(getActivity(), R.layout.network_down);
	   		networkFailure.setDelegate(this);
	   		networkFailure.onLoad();
	   	}else{
		
		// The row's lnkpren link is the whole input for the next request, split at '?' by the
		// task's constructor.
		String lnkDatiRicetta = prestazioni_details.get(rowClicked)
				.get("lnkpren");

		CallDatiInputRicetta getDatiRicetta = new CallDatiInputRicetta(getSherlockActivity(), lnkDatiRicetta);
		getDatiRicetta.execute();
		
	   }
		
	}

	/**
	 * Downloads root + link_preparazione and names the local file after the row index, so row 2
	 * gives prep2.pdf. No separator is added between the two parts, unlike CallDatiInputRicetta,
	 * which adds "/".
	 */
	@Override
	public void onImgPreparazioneClick(int rowClicked) {
		bInitfragment=false;
		if(!((MainActivity)getActivity()).bNetworkActive )
	   	{
			networkFailure=new DialogNetworkDown(getActivity(), R.layout.network_down);
		    networkFailure.setDelegate(this);
	   		networkFailure.onLoad();
	   	}else{

		SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
		String URLDownload;
		URLDownload = preferenze_ente.getString("root", "");
		String filename = prestazioni_details.get(rowClicked).get(
				"link_preparazione");
		DownloadFile(URLDownload+filename,"prep"+rowClicked+".pdf");
	   	}

	}
	
	 /**
	  * Called by CallLoadPdf when a download ends, with the name given to DownloadFile. It opens
	  * the file or shows an error, then closes the progress dialog created in DownloadFile and
	  * clears the static loader's delegate.
	  */
	 @Override
	  public void onFinishedDownload(String name, Boolean bError)
	  {
	    if (!bError)
	    {
	      showPdf(name);	      
	    }
	    else
	    {
	      Toast.makeText(getActivity(), "ERRORE durante il download del file PDF", Toast.LENGTH_LONG).show();
	    }
	    if (dialogPdf.isShowing())
	      dialogPdf.dismiss();
	    loadingPdf.setDelegate(null);
	    
	  }
	 
	 /**
	  * Reloads only when bInitfragment is true. The priority comes from the checked toggle, tested
	  * B, then P, then D; if none is checked, nothing reloads.
	  */
	 @Override
		public void onCloseDialogRetry() {
	   	
	      networkFailure.setDelegate(this);
	      
	      	if(bInitfragment){
			 
	      		if(prioB.isChecked())
	      		{
	      		  loadDetailsPrimesponibilita("B");
	      		}else if(prioP.isChecked()){
	      		  loadDetailsPrimesponibilita("P");
	      		}else if(prioD.isChecked()){
	      		  loadDetailsPrimesponibilita("D");
	      		}
	      	
	      	}
			
		}


	/**
	 * @param title titolo del dialog
	 * @param msg messaggio da mostrare
	 */
	public void dialogTelefona(String title, String msg)
	 {
		// A new builder and dialog are made on each call, so the isShowing check below sees a
		// dialog that has not been shown yet.
		builderTel = new AlertDialog.Builder(getSherlockActivity());
		builderTel.setTitle(title);
		builderTel.setMessage(msg);
		builderTel.setPositiveButton("Chiama", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// The number is chosen by the trimmed codcup preference, and only four codes have
				// one.
				String codEnte= getSherlockActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE).getString("codcup", "");
				String urlTel = "";
				 
				if ( codEnte.trim().equalsIgnoreCase("6") )
					urlTel = "tel:+39-000-0000-001";
				else
					if ( codEnte.trim().equalsIgnoreCase("10") )
						urlTel = "tel:+39-000-0000-002";
					else
						if ( codEnte.trim().equalsIgnoreCase("12") )
							urlTel = "tel:+39-000-0000-003";
						else
							if ( codEnte.trim().equalsIgnoreCase("100") )
								urlTel = "tel:+39-000-0000-004";
				 
				// ACTION_CALL dials without asking the user and needs the CALL_PHONE permission;
				// without it, startActivity throws a SecurityException.
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(urlTel) );
				startActivity(callIntent);
				dialog.dismiss();
				
			}
		});
			
		builderTel.setNegativeButton("Annulla", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				
			}
		});
		
		alertTel = builderTel.create();

		if ( !alertTel.isShowing() )
		   alertTel.show();
	}
}
