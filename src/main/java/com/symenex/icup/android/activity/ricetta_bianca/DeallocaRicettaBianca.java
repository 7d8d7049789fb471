/*
 * Shows the prescriptions fetched from the server and lets the user release one of them.
 * onCreateView inflates the layout and calls LoadFiltraListaPrenotazioni. When MainActivity
 * reports no network, that method shows DialogNetworkDown; otherwise it runs CallListaRicette,
 * which POSTs the stored smurfid to root + "/ssnrilas.pgm", parses the JSON array reply into rows
 * and hands them to setAdapter. Tapping a row opens dialogRilascio, whose positive button runs
 * CallRilasciaRicetta against the row's lnkril link, shows the server's reply text and then
 * returns to the home page. Both tasks read the "LOGINDATA" preferences in their constructors
 * through getActivity(), so they must be created while the fragment is attached.
 */
package com.symenex.icup.android.activity.ricetta_bianca;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.DialogNetworkDown;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the DialogNetworkDown delegate so the network-down dialog can call back through
 * onCloseDialogRetry.
 */
public class DeallocaRicettaBianca extends SherlockListFragment implements DialogNetworkDown.DialogNetworkDownDelegate{

	/**
	 * Created lazily on the first getInstance call and returned on every later call, so the row
	 * list and tasks below belong to that one fragment object.
	 */
	private static DeallocaRicettaBianca instance = null;
	/**
	 * Refilled by CallListaRicette on the UI thread and read by both the adapter and the click handler.
	 */
	public final ArrayList<HashMap<String, String>> listViewRicetteBianche = new ArrayList<HashMap<String, String>>();
	ListAdapter adapter;
	LinearLayout listEmpty;
	Button backMenu;
	ListView lv;
	private DialogNetworkDown networkFailure;
	String debug_smurf = "";
	String amb = "";
	/**
	 * fromRicette and toRicette pair by index for SimpleAdapter: "numrip" fills riga1, "dtrice"
	 * riga2, "dtorallo" riga3 and "lnkril" riga4, so both arrays must keep the same length and
	 * order.
	 */
	String[] fromRicette =  {"numrip", "dtrice", "dtorallo", "lnkril"};
	int[] toRicette = {R.id.riga1, R.id.riga2, R.id.riga3, R.id.riga4};
	
	public static DeallocaRicettaBianca getInstance()
		{
			if(instance == null)
				instance = new DeallocaRicettaBianca();
			
			return instance;
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// attachToRoot is false because the fragment machinery adds the returned view to the
			// container itself.
			View v = inflater.inflate(R.layout.ricetta_bianca_dealloca_lista, container, false);
											
			// The load starts before the views below are looked up, but its onPostExecute runs
			// later on this same UI thread, so listEmpty is assigned by the time results are
			// shown.
			LoadFiltraListaPrenotazioni();
					               
			((MainActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml("<b><font padding-left:5px; color='#FFFFFF'>Rilascia Ricetta</font></b>"));
					                
			listEmpty = (LinearLayout) v.findViewById(R.id.empty_list_view);
			// Kept hidden until setAdapter registers it as the empty view; ListView then shows it
			// only while the adapter has no rows.
			listEmpty.setVisibility (View.GONE);
			backMenu = (Button) v.findViewById(R.id.backtoMenu);
			
		    backMenu.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
			    		((MainActivity) getActivity()).gotoHomePage(false);
					}
				});
			
			return v;
		}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			
			// lv is assigned only here, and setAdapter dereferences it, so setAdapter must not run
			// before this callback.
			lv = getListView();
		}
	
	@Override
	public void onResume()
		{
			super.onResume();
		}
	
	@Override
	public void onPause()
		{
			super.onPause();
		}
	
	/**
	 * Called from CallListaRicette.onPostExecute after each successful load; it installs the
	 * adapter and empty view and replaces any earlier click listener with a new one.
	 */
	public void setAdapter(ListAdapter adapter)
		{
			setListAdapter(adapter);
			
			lv.setEmptyView(listEmpty);
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
						{
							// position indexes listViewRicetteBianche directly, which works
							// because the adapter is built over that same list and no header views
							// are added here.
							HashMap<String, String> ente = listViewRicetteBianche.get(position);
							String numerorice = ente.get("numrip");
							String datarice = ente.get("dtrice");
							String lnkJson = ente.get("lnkril");
					
							// lnkril is passed on unchanged for CallRilasciaRicetta to split.
							// Example: a row with numrip "A7" and dtrice "B" produces the question
							// "Rilascio la ricetta: A7 del B ?".
							dialogRilascio("ATTENZIONE","Rilascio la ricetta: "+numerorice+" del "+datarice+" ?",lnkJson);						
						}
				});
		}
	
		
	
	
	/**
	 * Checks MainActivity's bNetworkActive flag. With no network it shows the network-down dialog,
	 * with this fragment as delegate, and fetches nothing.
	 */
	public void LoadFiltraListaPrenotazioni()
		{
			if(!((MainActivity) getActivity()).bNetworkActive)
				{
					networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
					
					networkFailure.setDelegate(this);
			
					networkFailure.onLoad();
				}
			else
				{
					CallListaRicette getRicetteBianche = new CallListaRicette();
					getRicetteBianche.execute();
				}
		}
	
	@Override
	public void onCloseDialogRetry()
		{
			// Drops the delegate link so the dialog no longer calls back into this fragment.
			networkFailure.setDelegate(null);
		}
	
	
/**
 * Fetches the prescription list. An AsyncTask can execute only once, so
 * LoadFiltraListaPrenotazioni builds a new one for every load.
 */
public class CallListaRicette extends AsyncTask<String, String, Void> 
 {
	    
		
		public String URL = "";
		public JSONArray result = null;
		public JSONArray data = null;
		public JSONArray presta  = null;
		private ProgressDialog dialog;
		/**
		 * Filled in the background; onPostExecute moves its rows into listViewRicetteBianche.
		 */
		ArrayList<HashMap<String, String>> nuovaLista = new ArrayList<HashMap<String, String>>();
		/**
		 * Set when the request or its reply fails; onPostExecute then shows it instead of an empty list.
		 */
		String errore = null;
		/**
		 * Form body sent as is. With smurfid "abc", the constructor turns it into
		 * "&isJson=S&smurfid=abc".
		 */
		public String urlParameters = "&isJson=S";
		private String query;
		
		
		public CallListaRicette()
		{
			    
				// Runs on the UI thread when the task is built; getActivity() is dereferenced, so
				// the fragment must be attached at this point.
				SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
				String smurfid  = preferenze_ente.getString("SMURFID","") ;
				debug_smurf = smurfid;
				String app_root = preferenze_ente.getString("root", "");				
				// With no stored root the URL is just "/ssnrilas.pgm", which has no protocol, so
				// the URL constructor throws and the catch below sets errore.
				URL = app_root +"/ssnrilas.pgm";

				
				// Built here, shown in onPreExecute and dismissed in onPostExecute.
				dialog = new ProgressDialog(getSherlockActivity());
								
				urlParameters += "&smurfid="+smurfid;
	        
		}
	
	
	@Override
	protected Void doInBackground(String... params) 
		{
			try 
				 {					
					
					InputStream in = null;
					StringBuilder sb = null;
					java.net.URL url = new java.net.URL(URL);	 
		            HttpsURLConnection httpscon = (HttpsURLConnection) url.openConnection();
		            httpscon.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
		            httpscon.setRequestProperty("Content-Language", "en-US");  
		            httpscon.setDoOutput(true);
		            httpscon.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
		            httpscon.setRequestProperty("Accept", "application/json");
		            httpscon.setRequestMethod("POST");
		            // setDoOutput and the POST method are set before connect. The body is written
		            // and the stream closed before getInputStream reads the reply.
		            httpscon.connect();
		            OutputStream os = httpscon.getOutputStream();
		            os.write(urlParameters.getBytes("UTF-8"));                 
		            os.flush();
		            os.close();
		            in = new BufferedInputStream(httpscon.getInputStream());
		            sb = new StringBuilder();
		            String line = null;
		            // Lines are joined without their line breaks, which JSON parsing does not
		            // need.
		            BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));            
		            line = r.readLine();
		    	   while(line != null)
		    	   {                
		    		sb.append(line);                                                               
		    	    line = r.readLine();
		    	   }
		            
		             // The reply must be a JSON array; anything else is caught below, which sets
		             // errore.
		             result = new JSONArray(sb.toString());
				 	 
				 	 in.close();
				 	
				 	// A JSONException here stops the loop but leaves errore null. Rows already
				 	// added are kept and shown as a partial list.
				 	try
						{
								for(int i = 0; i < result.length(); i++)
								{
									JSONObject c = result.getJSONObject(i);
									// All four keys must be present; getString throws on a missing
									// key, so the loop ends at that row.
									String numrip = c.getString("numrip");
									String dtrice = c.getString("dtrice");
									String dtorallo = c.getString("dtorallo");
									String lnkril = c.getString("lnkril");
									
									
					
									HashMap<String, String> mapRilascio = new HashMap<String, String>();
									
									
									mapRilascio.put("numrip", numrip);
									mapRilascio.put("dtrice",dtrice);
									mapRilascio.put("dtorallo",dtorallo);
									mapRilascio.put("lnkril",lnkril);
									
									
									// Rows go into nuovaLista rather than the shared list because
									// this runs off the UI thread.
									nuovaLista.add(mapRilascio);
														
								}
						}
					catch (JSONException e)
						{
							e.printStackTrace();
						} 	
					}catch (Exception e) 
						{
							e.printStackTrace();
							errore = "Errore di comunicazione con il server, riprovare";
						}	
			        	
			                
		    // Results are passed through fields and nuovaLista, not the return value.
		    return null;
			
		 }
	
	
	@Override
		protected void onPreExecute() 
			{
				super.onPreExecute();
				
				
				// The whole message is styled at 1.2 times normal size, in bold and in the app's
				// sysCupGreen colour.
				SpannableString ss2 = new SpannableString("Accesso alla lista delle ricette");  
				ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
				ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
				ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);  
				dialog.setMessage(ss2);
				// Touches outside the dialog are ignored, but the back key can still cancel it,
				// since cancelable is not changed.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			
				
					
			}
		
	
	
	@Override
		protected void onPostExecute(Void result) 
			{
				// The user may have left the screen while the request ran.
				if (getActivity() == null)
					return;
				
				// On failure the previous rows and adapter stay exactly as they were.
				if (errore != null)
				{
					if(dialog.isShowing())
						dialog.dismiss();
					dialogMsg("ATTENZIONE", errore);
					return;
				}
				
				// Cleared here, on the UI thread, so repeated loads do not stack duplicate rows.
				listViewRicetteBianche.clear();
				listViewRicetteBianche.addAll(nuovaLista);
				
				// The adapter wraps listViewRicetteBianche itself, so it shows the rows just
				// refilled above.
				adapter = new SimpleAdapter(getSherlockActivity(), listViewRicetteBianche, R.layout.ricetta_bianca_dealloca_lista_details, fromRicette, toRicette);
				
				if(dialog.isShowing())
					dialog.dismiss();
			
				setAdapter(adapter);
		
					
			}
 }

/**
 * Sends one release request for a row's lnkril link and keeps the server's reply text for display.
 */
public class CallRilasciaRicetta extends AsyncTask<String, String, Void> 
{
	    
	
	public String URL = "";
	public JSONObject result = null;
	private ProgressDialog dialog;
	public String urlParameters = "";
	private String query;
	
	String texttoJson ;
	/**
	 * Set when the request fails; the release is then not shown as done.
	 */
	String errore = null;
	
	public CallRilasciaRicetta(String lnkJson)
	{
		    
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			
			String app_root = preferenze_ente.getString("root", "");
			
						
			// lnkJson is "<path>?<parameters>"
			String[] urlRilascia = lnkJson.split("\\?");
			// Example: lnkJson "ril.pgm?a=1" gives URL root + "/ril.pgm" and urlParameters "a=1".
			// Text after a second '?' is dropped, and a link with no '?' makes index 1 throw in
			// this constructor.
			URL = app_root +"/"+urlRilascia[0];
			urlParameters = urlRilascia[1];
            
            
			// Like the list task, the dialog is shown in onPreExecute and dismissed in
			// onPostExecute.
			dialog = new ProgressDialog(getSherlockActivity());
        
	}
	
	
	@Override
	protected Void doInBackground(String... params) 
	{
		try 
			 {						
				InputStream in = null;
				StringBuilder sb = null;
				java.net.URL url = new java.net.URL(URL);	 
	            HttpsURLConnection httpscon = (HttpsURLConnection) url.openConnection();
	            httpscon.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
	            httpscon.setRequestProperty("Content-Language", "en-US");  
	            httpscon.setDoOutput(true);
	            httpscon.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
	            httpscon.setRequestProperty("Accept", "application/json");
	            httpscon.setRequestMethod("POST");
	            httpscon.connect();
	            OutputStream os = httpscon.getOutputStream();
	            os.write(urlParameters.getBytes("UTF-8"));                 
	            os.flush();
	            os.close();
	            in = new BufferedInputStream(httpscon.getInputStream());
	            sb = new StringBuilder();
	            String line = null;
	            BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));            
	            line = r.readLine();
	    	   while(line != null)
	    	   {                
	    		sb.append(line);                                                               
	    	    line = r.readLine();
	    	   }
	            
	             result = new JSONObject(sb.toString());
	             // The reply must be an object with a "testo" string; if anything fails, the catch
	             // below sets errore, which is shown instead.
	             texttoJson  = result.getString("testo");
	             
	             // Each Unicode replacement character, which a failed decode leaves behind,
	             // becomes 'è' before the text is shown.
	             texttoJson = texttoJson.replace('\uFFFD', 'è');    	
		 	 in.close();		 	
			 }catch (Exception e) 
				{
					e.printStackTrace();
					errore = "Errore di comunicazione con il server, riprovare";
				}	
	        	
	   
		 
	    return null;
		
	 }
	
	
@Override
	protected void onPreExecute() 
		{
			super.onPreExecute();			
			
			// Same styling as the list task's progress message, with the release wording.
			SpannableString ss2 = new SpannableString("Rilascio della ricetta in corso ...");  
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
			ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);  
			dialog.setMessage(ss2);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
				
		}
	

@Override
	protected void onPostExecute(Void result) 
		{
			// The user may have left the screen while the request ran.
			if (getActivity() == null)
				return;
		  
			// The message dialog is shown before navigating home; the flag passed to gotoHomePage
			// differs from the back button's. A failed release shows its error and stays on the list.
			dialogMsg("Rilascio ricetta", errore != null ? errore : texttoJson);
			
			if(dialog.isShowing())
				dialog.dismiss();
	
			// navigation happens only after a reply text has been read, so the user sees the list
			// again after an error.
			if (errore == null)
			 ((MainActivity) getActivity()).gotoHomePage(true);
				
		}
}

	/* dialog listener prosegui */	
	public void dialogRilascio(String title, String msg, final String lnkJson)
	{
	   // Asks for confirmation. Only the "Rilascia" button starts a release, and it first repeats
	   // the network check from LoadFiltraListaPrenotazioni.
	   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	   builder.setTitle(title);
	   builder.setMessage(msg);
	   builder.setPositiveButton("Rilascia",new DialogInterface.OnClickListener(){
	    @Override
	    public void onClick(DialogInterface dialog, int which){
	        try
	        {
	                // A failed dismiss is reported in a toast, and the release still goes ahead.
	                dialog.dismiss();  
	        }
	           catch(Exception e)
	           {
	        	   Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
	           }
	         
	         if(!((MainActivity) getActivity()).bNetworkActive)
	        	 {
	        	 	networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
					
	        	 	networkFailure.setDelegate(DeallocaRicettaBianca.this);
			
	        	 	networkFailure.onLoad();
	        	 }
	         else
	        	 {
	        	 	// A new task is built on each confirmation because an AsyncTask can execute
	        	 	// only once.
	        	 	CallRilasciaRicetta rilascia = new CallRilasciaRicetta(lnkJson);
					rilascia.execute();
	        	 }
	                  
	        }           
	   });
	   // "Annulla" only closes the dialog; nothing is sent.
	   builder.setNegativeButton("Annulla",new DialogInterface.OnClickListener(){
	    @Override
	    public void onClick(DialogInterface dialog, int which){
	     dialog.dismiss();
	    }
	   });
	   builder.show();
	}
	
	public void dialogMsg(String title, String msg)
	{
	   // A message dialog with a single OK button, used both for task errors and for the release
	   // reply. It needs a non-null getActivity(), which the callers' onPostExecute checks
	   // provide.
	   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	   builder.setTitle(title);
	   builder.setMessage(msg);
	   builder.setPositiveButton("OK",new DialogInterface.OnClickListener(){
	    @Override
	    public void onClick(DialogInterface dialog, int which){
	        try
	        {
	                dialog.dismiss();  
	        }
	           catch(Exception e)
	           {
	        	   Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
	           }
	                  
	        }           
	   });
	  
	   builder.show();
	}
	
}
