package com.symenex.icup.android.activity.libera_professione;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.adapters.CheckedLPAdapter;
import com.symenex.icup.android.activity.adapters.SSNListAdapter;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.DialogNetworkDown;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Questa classe contiene la logica legata alla pagina "Scegli Medico".
 * In particolare i compiti suddivisi sono:
 * - Costruzione del nodo che rappresenta il fragment
 * - Interrogazione del server by URL per reperire l'elenco delle prestazioni
 * - Interrogazione del server by URL per reperire l'elenco dei medici per la specialita' selezionata
 * - Presentare il popup che permette di scegliere le prestazioni accessorie
 * - Contiene la logica legata all'evento di selezione di un medico 
 *
 */
public class Medico extends SherlockListFragment 
	implements DialogNetworkDown.DialogNetworkDownDelegate
{

	/** The lv. */
	private ListView lv;
	
	/** The frag_activity. */
	Activity frag_activity;
	
	/** The networkfailure. */
	private DialogNetworkDown networkFailure;
	
	/** The id spec scelta. */
	TextView msgIniziale,idSpecScelta;
	
	/** The back. */
	Button		back;
	
	/** The svInstance. */
	public Bundle svInstance;
	

	/** The prest list. */
	ListView prestList;
	
	/** The instance. */
	static	public Medico 	instance=null;
	
	/** The url query. */
	static public String	urlQuery;
		
	/** The rigamedicoscelto. */
	public int rigaMedicoScelto;
	
	/** The month name. */
	String[] monthName = {"GEN", "FEB",
	        "MAR", "APR", "MAG", "GIU", "LUG",
	        "AGO", "SET", "OTT", "NOV", "DIC"};

	/**
	 * Gets the single instance of Medico.
	 * 
	 * @param URL the url
	 * @return single instance of Medico
	 */
	public static Medico getInstance(String URL) {
        // A single shared fragment is kept. Each call replaces the static urlQuery, so the most
        // recent URL is the one used on the next load.
        if (instance == null)
        {
        	instance = new Medico();
        }
        urlQuery=URL;
        return instance;
    }
		
	/** The URL. */
	public	String	URL="";		// Lista l'URL da chiamare


	//INIZIO LISTA MEDICI

	/** The from medico. */
	String[] fromMedico = new String[] {"Specialista", "Presidio", "giornoSettimana", "dataMese", "meseAnno", "ore"};
    
    /** The to medico. */
    int[] toMedico = new int[] { R.id.val1, R.id.val2, R.id.txtGiorno, R.id.txtgiornoNum, R.id.txtMeseAnno, R.id.txtOre}; 
	
    //FINE LISTA MEDICI
    
    
    //INIZIO LISTA POPUP PRESTAZIONI
    
    /** The from lista spec. */
    String[] fromListaSpec = new String[] {"desc", "costo"};
    
    /** The to lista spec. */
    int[] toListaSpec = new int[] { R.id.desc, R.id.costo };
    
    
  //FINE LISTA POPUP PRESTAZIONI
    
    /** The lista medici. */
    public  ArrayList<HashMap<String, String>> listaMedici = new ArrayList<HashMap<String,String>>();
    
    /** The lista prestazioni medico. */
    public  ArrayList<ArrayList<HashMap<String, String>>> listaPrestazioniMedico = new ArrayList<ArrayList<HashMap<String,String>>>();
    
    /** The checked items. */
    public  ArrayList<Boolean> checkedItems = new ArrayList<Boolean>();
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		svInstance=savedInstanceState;
		
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.libera_professione_medico, container, false);
		idSpecScelta = (TextView) v.findViewById(R.id.idSpecialitaScelta);
		msgIniziale = (TextView) v.findViewById(R.id.idMedico);
		back= (Button) v.findViewById(R.id.btnBack);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				
				fm.popBackStack();
			}
		});
		
		
		return v;
	}


	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // Loading runs each time the activity is created for this fragment, including when the
	    // view is rebuilt after navigating back.
	    loadMedici();
	}

	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
    
    // Questo metodo da' il tocco finale al ListAdapter in modo che mostri i valori.
    /**
     * Sets the adapter.
     * 
     * @param adapter the new adapter
     */
    public void setAdapter(ListAdapter adapter) {
      setListAdapter(adapter);
    }
	
	  
  /*
   * La presentazione del risultato avviene dal CallListaMedici()
   */
  
  /**
   * Load medici.
   */
  public void loadMedici() {
		// Without a network, a retry dialog is shown instead. Its delegate calls loadMedici again.
		if( !((MainActivity) getActivity()).bNetworkActive )
		{
			networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
			networkFailure.setDelegate(this);
			networkFailure.onLoad();
		}
		else {

			//prendo la query da usare per la ricerca del riepilogo
			String urlPrenotazione[] = urlQuery.split("\\?");
			if (urlPrenotazione.length > 1) {
				String urlParametersRiepilogo = urlPrenotazione[1];
				CallListaMedici getMedici = new CallListaMedici(getSherlockActivity(), urlParametersRiepilogo);
				getMedici.execute();
			}
		}
	}
  
  /**
   * Interrogazione del server per reperire i medici e le relative prestazioni.
   */
  
  public class CallListaMedici extends AsyncTask<String,String,Void>
{ 
	  
	/** The query. */
	private String query;
	 
	/** The  JSON object. */
	public JSONObject 	result=null, table=null;
	 
 	/** The  json array. */
	public JSONArray	data=null,presta=null;
	
  	private ProgressDialog dialog;
  	
  	/** The rows read in the background, shown by onPostExecute. */
  	private ArrayList<HashMap<String, String>> nuovaListaMedici = new ArrayList<HashMap<String,String>>();
  	private ArrayList<ArrayList<HashMap<String, String>>> nuovaListaPrestazioni = new ArrayList<ArrayList<HashMap<String,String>>>();
  	
  
  	/**
  	 * Instantiates a new call lista medici.
  	 * 
  	 * @param act the act
  	 * @param query the query
  	 */
  	public CallListaMedici(Activity act, String query){
  		SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
		
  		// The endpoint is built from the saved "root" preference. If it is missing, the URL has no
  		// host and the request fails in the outer catch.
  		URL = preferenze_ente.getString("root", "")+"/lib.pgm";
  		 
  		frag_activity = act;
  		this.query=query;
		   dialog = new ProgressDialog(act);
	  }
  	
  	/* (non-Javadoc)
  	 * @see android.os.AsyncTask#doInBackground(Params[])
  	 */
	@Override
	  protected Void doInBackground(String... params) {
		  
		  try {
			HttpsURLConnection httpscon = 
			            (HttpsURLConnection) new URL(URL).openConnection();
			
		  // The request headers and the method must be set before connect and before the output
		  // stream is opened. After that the connection rejects them.
		  httpscon.setRequestProperty( "Content-Length", "" + Integer.toString(query.getBytes().length));
		  httpscon.setRequestProperty( "Content-Language", "en-US");  
		  httpscon.setDoOutput(true);
		  
		  httpscon.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		  httpscon.setRequestProperty("Accept", "application/json");
		  httpscon.setRequestMethod("POST");
		  Log.i("URL2",URL);
		  Log.i("query2",query);
		  httpscon.connect();
		  
		  OutputStream os = httpscon.getOutputStream();
		  os.write(query.getBytes("UTF-8"));
		   
		   os.flush();
		   os.close();
		   InputStream in = new BufferedInputStream(httpscon.getInputStream());
		   StringBuilder sb = new StringBuilder();
		   // The whole body is read into one string with the line breaks dropped, then parsed as a
		   // single JSON object.
		   BufferedReader reader = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
		   String line;
		   
		   for (line = reader.readLine(); line != null; line = reader.readLine()) {
		      sb.append(line);
		   }
		   result = new JSONObject(sb.toString());
		   
		   
		   in.close();
		   try {
			
			  // The expected shape is table.data, an array of doctors, where each doctor has a
			  // "presta" array of services.
			  table=result.getJSONObject("table");
	  		  data=table.getJSONArray("data");
	  		 
	  	 		for(int i=0;i< data.length();i++){
					JSONObject rowOnj = data.getJSONObject(i);
						
						presta = rowOnj.getJSONArray("presta");
						
						//aggiungo una nuovo array list alla lista delle prestazioni del medico
						// One list per doctor, at the doctor's row index i, even when it has no services.
						nuovaListaPrestazioni.add(new ArrayList<HashMap<String, String>>());
						
						for(int jprest=0;jprest < presta.length();jprest++ ) {
							JSONObject rowPresta = presta.getJSONObject(jprest);
							 String checkPresta = rowPresta.getString("checkPresta");
							 String descPresta = rowPresta.getString("desc");
							 String costoPresta = rowPresta.getString("costo");
							 //Aggiungo le prestazioni
						      HashMap<String, String> mapPrestazioniMedici = new HashMap<String, String>();
						      
						      mapPrestazioniMedici.put("checkPresta",checkPresta);
						      mapPrestazioniMedici.put("desc", descPresta);
						      mapPrestazioniMedici.put("costo", costoPresta);
						      mapPrestazioniMedici.put("indiceriga", jprest+"");
						      
						      nuovaListaPrestazioni.get(i).add(mapPrestazioniMedici);
						}
					
					
				    String lnkProcedi = rowOnj.getString("Seleziona");
					String specialista = rowOnj.getString("Specialista"); 
					String presidio = rowOnj.getString("Presidio");	
					String ubicazione = rowOnj.getString("Ubicazione");
					String primadisponibilita = rowOnj.getString("Prima disponibilita'");
					String cambioDataOre = rowOnj.getString("CambioDataOre");
					String cambioDataDate = rowOnj.getString("CambioDataDate");
					  
					  
					  //Aggiungo i medici
				      HashMap<String, String> mapMedici = new HashMap<String, String>();
				      
				      Pattern pattern = Pattern.compile("\\s+");
				      Matcher matcher = pattern.matcher(specialista);
				      // Runs of whitespace in the name are collapsed to single spaces.
				      specialista= matcher.replaceAll(" ");
				      
				      mapMedici.put("Seleziona",lnkProcedi);
				      mapMedici.put("Specialista", specialista);
				      mapMedici.put("Presidio", presidio);
				      mapMedici.put("Ubicazione",ubicazione);
				      mapMedici.put("Prima disponibilita'", primadisponibilita);
				      mapMedici.put("CambioDataOre", cambioDataOre);
				      mapMedici.put("CambioDataDate", cambioDataDate);
				      mapMedici.put("indiceriga", i+"");
				      
				      // The first-availability text is split on single spaces. Index 0 is the
				      // weekday, index 1 is the day/month/year part and index 4 is the time. With
				      // fewer than five parts this throws, the outer catch stops the parsing, and
				      // only the earlier doctors are kept.
				      String[]	dataPrimaDispo = primadisponibilita.split(" ");
				      String[] giornomeseanno = dataPrimaDispo[1].split("/");
				      
				      mapMedici.put("giornoSettimana", dataPrimaDispo[0]);
				      mapMedici.put("dataMese", giornomeseanno[0]);
				      // The numeric month is turned into a short Italian name. For example, a
				      // month part of "03" gives 3 - 1 = 2, which is "MAR", followed by a space
				      // and the year part unchanged.
				      mapMedici.put("meseAnno", monthName[Integer.parseInt(giornomeseanno[1])-1]+" "+giornomeseanno[2]);
				      mapMedici.put("ore", "Ore "+dataPrimaDispo[4]);
				      
				    //add your data into ArrayList object
				      nuovaListaMedici.add(mapMedici);
				      
			}
			   
		 }  catch (JSONException e) {
			 e.printStackTrace();
		 }
	   return null;
	}
	  catch (Exception e) {
		  	e.printStackTrace();
	}
		  
	    return null;
	  
	  }
	  
	  
	  
	  /* (non-Javadoc)
	   * @see android.os.AsyncTask#onPreExecute()
	   */
	  @Override
	    protected void onPreExecute()
	    {
	        super.onPreExecute();

	        SpannableString  ss2=  new SpannableString("Caricamento Specialisti");
	        ss2.setSpan(new RelativeSizeSpan(1.2f), 0,ss2.length(), 0); // l'ultimo zero e' il flag
	        ss2.setSpan(new StyleSpan(Typeface.BOLD), 0,ss2.length(), 0); // l'ultimo zero e' il flag
	        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0,ss2.length(), 0);
	        dialog.setMessage(ss2);

	        dialog.setCanceledOnTouchOutside(false);
	        
	        dialog.show();

	    }
	    
	  /* (non-Javadoc)
  	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
  	 */
  	@Override
	    protected void onPostExecute(Void result)
	    {
	  		
	  		// getActivity is null if the fragment was detached while the task ran. In that case
	  		// the result is discarded and only the progress dialog is closed.
	  		MainActivity mainActivity = (MainActivity) getActivity();
	        
	  		// questo controllo e' importante perche' se mentre l'AsyncTask gira l'utente cambia
	        // pagina (quindi il framement perde il riferimento all'activity) non deve andare
	        // in crash l'applicazione ma va' solo buttato il risultato che ormai serve a niente
	        if (mainActivity!= null) {

	   		 // The rows read in the background replace the shown ones here, on the UI thread.
	   		 listaMedici.clear();
	   		 listaMedici.addAll(nuovaListaMedici);
	   		 listaPrestazioniMedico.clear();
	   		 listaPrestazioniMedico.addAll(nuovaListaPrestazioni);
	   		 
	   		 // The shared instance is passed so that row clicks in the adapter can reach back into
	   		 // this fragment.
	   		 ListAdapter adapter = new SSNListAdapter(
					frag_activity, 
					listaMedici,
					R.layout.libera_professione_medico_details, 
					fromMedico,
					toMedico,
					mainActivity,
					mainActivity.getSupportFragmentManager(),
					instance);
	   		 
	   		 
			  if(adapter!=null) {
				  setAdapter(adapter);
			  }
			  idSpecScelta.setText("Hai selezionato: "+((MainActivity) getActivity()).getSpecialitaScelta());
			  // data stays null when the request or the parsing failed before the array was read.
			  // That case is treated the same as an empty result.
			  if (data == null || data.length() == 0) {
				msgIniziale.setText("Nessuna disponibilità trovata");
				back.setVisibility(View.VISIBLE);
				
			}else{
				msgIniziale.setText("Vengono presentate le prime disponibilità per ogni specialista");
				back.setVisibility(View.GONE);
			}
			  
	        }

	        // The progress dialog is closed on every path, including when the activity is gone.
	        if (dialog.isShowing())
	        {
	            dialog.dismiss();
	        }
	    }
  }
  
	/**
	 * Show pop up prestazioni.
	 * 
	 * @param indiceListaMedici the indice lista medici
	 */
	public void showPopUpPrestazioni(int indiceListaMedici){
		  
		  Activity mainActivity = getActivity();
		    AlertDialog.Builder helpBuilder  = new AlertDialog.Builder(new ContextThemeWrapper( getSherlockActivity(), R.style.AlertDialogCustom));
		    helpBuilder.setTitle(((MainActivity) mainActivity).getMedicoScelto());
		     
		            helpBuilder.setPositiveButton("Procedi",
		                    new DialogInterface.OnClickListener() {
		 
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                        	SparseBooleanArray checked = ((MainActivity) getActivity()).getSelectedIds();
		        					String paramPresta="",urlPrestaz="";
		      		                for (int i = 0; i < checked.size(); i++) {
		      		                  // Item position in adapter
		      		                  paramPresta = "&checkPresta="+listaPrestazioniMedico.get(rigaMedicoScelto).get(checked.keyAt(i)).get("checkPresta");// keyAt restituisce la posizione dell'item anziche' l'item
			      		                urlPrestaz=urlPrestaz+paramPresta;
		      		                }
		      		                String lnkRiepilogoLP = ((MainActivity) getActivity()).getLnkRiepilogoModificaLP();
									// The selected services are added to the summary link stored
									// in MainActivity before moving to the next fragment.
									showModificaPrestazioniLP(lnkRiepilogoLP+urlPrestaz);
		                        }
		                    });
		    
		            helpBuilder.setNegativeButton("Annulla",
		                    new DialogInterface.OnClickListener() {
		 
		                        public void onClick(DialogInterface dialog,
		                                int which) {
		                            // Do nothing
		                            
		                        }
		                    });
		 
		            // Remember, create doesn't show the dialog
		            final View pop = getLayoutInflater(svInstance).inflate(
	                        R.layout.libera_professione_popup_prestaz_medico, null);
		            helpBuilder.setView(pop);
		            
		            AlertDialog helpDialog = helpBuilder.create();
		            helpDialog.show();
		            
		            
		           prestList = (ListView) pop.findViewById(R.id.listPrestMedLP);
		           TextView BrancaScelta =  (TextView) pop.findViewById(R.id.desc1);
		           BrancaScelta.setText(idSpecScelta.getText());
		            
		          ListAdapter sd = new CheckedLPAdapter(
						getActivity(), 
						listaPrestazioniMedico.get(indiceListaMedici), 
						R.layout.libera_professione_popup_prestaz_medico_details,  // Your item row layout
						fromListaSpec, 
						toListaSpec,
						mainActivity);
		           prestList.setAdapter(sd);
		           // Multiple choice is set after the adapter, so more than one service can be
		           // checked in the popup.
		           prestList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		    }
	
	/**
	 * Show modifica prestazioni lp.
	 * 
	 * @param urlPrenota the url prenota
	 */
	public void showModificaPrestazioniLP(String urlPrenota) {
		
		SherlockFragment modificaPrenotazioniFragment =
				ModificaPrestazioniPrenotazione.getInstance(urlPrenota,rigaMedicoScelto);
			// get the fragment manager
		
			FragmentManager fragManager = getSherlockActivity().getSupportFragmentManager(); 
			
			// inizia la transaction
			FragmentTransaction ft = fragManager.beginTransaction(); 
			// aggiungi il nuovo fragment sullo stack in modo da poter tornare indietro con il bottone back
			ft.addToBackStack(null);
			
			ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
			// aggiungi il fragment
			ft.replace(R.id.content_frame,
					modificaPrenotazioniFragment,
							"MODIFICAPRESTAZIONI");
			ft.commit(); 
	

	}

    
    /**
     * Show popup prestazioni lp.
     * 
     * @param position the position
     */
    public void showPopupPrestazioniLP(int position) {
    	
    	Activity mainActivity = getActivity();

		
		// Get the medico selected.
		HashMap<String, String> map = listaMedici.get(position);
			
		//quando seleziono il medico mi immagazzino Nome e cognome dello stesso
		((MainActivity) mainActivity).setMedicoScelto(map.get("Specialista"));
		// This row index is read later by the popup callbacks and passed on to
		// ModificaPrestazioniPrenotazione, so it must be set before the dialog opens.
		rigaMedicoScelto=position;
		
		showDialogListaPrestazioni(position);
    }
    
    
    /**
     * Show dialog lista prestazioni.
     * 
     * @param pos the pos
     */
    public void showDialogListaPrestazioni(final int pos){
		
		int numeroPrestaz = listaPrestazioniMedico.get(pos).size();
		final String[]	items = new String[numeroPrestaz];
		final boolean[] itemsChecked = new boolean[numeroPrestaz];

		for (int index = 0; index < numeroPrestaz; index++) {
			// %8s right-aligns the cost in at least eight characters. For example, "50.00" becomes
			// "   50.00".
			String formattedString = String.format("%s\nCosto: %8s  \u20ac",
    				listaPrestazioniMedico.get(pos).get(index).get("desc"),
    				listaPrestazioniMedico.get(pos).get(index).get("costo"));
    		items[index] = formattedString;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper( getSherlockActivity(), R.style.Dialog_Fullscreen));
		
		
        builder.setTitle("Seleziona le prestazioni di : "+((MainActivity) getActivity()).getMedicoScelto());

        builder.setPositiveButton("Aggiungi", new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int item) { 
            	String paramPresta="",urlPrestaz="",show="Selected Tech - ";
				for (int i = 0; i < items.length; i++) {
            		if (itemsChecked[i]) {
            			// Each selected service adds one "&checkPresta=" parameter to the summary
            			// link. With no selection, the link is passed on unchanged.
            			paramPresta = "&checkPresta="+listaPrestazioniMedico.get(pos).get(i).get("checkPresta");
	                	urlPrestaz=urlPrestaz+paramPresta;
	                	show=show+items[i]+" ";
	                	//modifico lo stato per ripulire la lista dei selezionati
	                	itemsChecked[i]=false;
	                }
				}
				String lnkRiepilogoLP = ((MainActivity) getActivity()).getLnkRiepilogoModificaLP();
				showModificaPrestazioniLP(lnkRiepilogoLP+urlPrestaz);
            }
        });

        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		// The dialog gets a fresh all-false array, so it always opens with nothing checked. The
		// actual selection is kept in itemsChecked through the listener.
		builder.setMultiChoiceItems(items, new boolean[numeroPrestaz] , new DialogInterface.OnMultiChoiceClickListener() {
            
            public void onClick(DialogInterface dialog, int position, boolean isChecked) {
            	itemsChecked[position] = isChecked;
            }
        });
		builder.show();
		
			

	}

	/* (non-Javadoc)
	 * @see com.symenex.icup.android.utils.DialogNetworkDown.DialogNetworkDownDelegate#onCloseDialogRetry()
	 */
	@Override
	public void onCloseDialogRetry() {
		// The delegate is cleared before retrying. If the network is still down, loadMedici
		// creates a new dialog with its own delegate.
		networkFailure.setDelegate(null);
		loadMedici();
	}

}
