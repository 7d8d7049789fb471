/*
 * Collects the second page of a booking form: the electronic and paper prescription numbers,
 * exemption code, suggested flag, priority, diagnostic question and prescription date. Each value
 * is mirrored into MainActivity, so it survives going back, barcode scans and resume. onCreateView
 * and onResume rebuild the toggles from those MainActivity values, and each toggle listener writes
 * the new choice back. Scan buttons record in btnScanner which field is waiting, and
 * onActivityResult routes the scanned code there. The next button checks the input, builds a form
 * body and runs CallVerificaDatiSSN; server errors end in a toast, otherwise the page moves on to
 * a list fragment or, when an rrntt value exists, to the booking summary.
 */
package com.symenex.icup.android.activity.ricetta_rossa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.Constants;
import com.symenex.icup.android.utils.ContextHelp;
import com.symenex.icup.android.utils.DialogNetworkDown;
import com.symenex.icup.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to be used as one shared object from getInstance. That object is also the delegate for the
 * help overlays and for the network-down dialog, whose retry callback presses the next button
 * again.
 */
public class PrenotaSSN2 extends SherlockFragment implements ContextHelp.ContextHelpCloseDelegate,DialogNetworkDown.DialogNetworkDownDelegate 
{
	/**
	 * Dialog id recognised by onCreateDialog; any other id yields null there.
	 */
	static final int ID_DATEPICKER = 0;
	
	/**
	 * Created lazily by getInstance and then reused, so fields such as prio, sugg and quesito
	 * carry over from one showing of this page to the next.
	 */
	private static PrenotaSSN2 instance = null; 
	private EditText ed_nre,ed_nr1,ed_nr2,ed_esenzione;
	private ToggleButton tb_suggeritaSi,tb_suggeritaNo,tb_quesitoSi,tb_quesitoNo;
	/**
	 * Static, so these three priority buttons are shared by every object of this class and point
	 * at the views of the layout inflated most recently.
	 */
	private static ToggleButton prioP,prioD,prioB;
	private EditText ed_dataPrenot;
	Button btnSucc;
	
	EditText edQuesito = null;
	
	private Button btnHelp1,btnHelp2,btnHelp3,btnHelp4,btnHelp5,btnHelp6,btnHelp7,btnHelp8;
	
	private BeepManager beepmanager;
	
	private DialogNetworkDown networkFailure;

	/**
	 * Codes sent to the server: prio is P, D or B, sugg is S or N, and quesito is the diagnostic
	 * question text, empty when none is given.
	 */
	private String prio = "",quesito,sugg;
	
	/**
	 * Starting date for the picker dialogs, set to today when the view is built; the month is
	 * zero-based as Calendar returns it, so March is 2.
	 */
	private int myDay,myMonth,myYear;	
	
	/**
	 * Today's date read in onResume, used to fill the date field when MainActivity holds no
	 * prescription date.
	 */
	private int oggiGiorno,oggiMese,oggiAnno;
	
	private Boolean bEsitoVerifica = false;
	
	/**
	 * Form-encoded body of the last verification request, rebuilt on each press of the next
	 * button.
	 */
	public String  urlParameters = "";
	
	/**
	 * Errors from the last verification, one map per error with keys id and msg; cleared when a
	 * CallVerificaDatiSSN is constructed and read in its onPostExecute.
	 */
	public ArrayList<HashMap<String, String>> errori_SSN	= new ArrayList<HashMap<String, String>>();
	
	/**
	 * Passed to getLayoutInflater when the diagnostic question popup is built.
	 */
	public Bundle svInstance;
	
	/**
	 * Diagnostic question popup, kept in a field so its own buttons can dismiss it.
	 */
	AlertDialog	 helpDialog;
	
	/**
	 * Which field the pending scan fills: BTN_NRE, BTN_NR1 or BTN_NR2. It is set before the
	 * scanner starts, read in onActivityResult, and also sent as the action of the capture intent.
	 */
	String btnScanner = "";
	
	FragmentTransaction ft;
	
	/**
	 * Builds the object on the first call only; later calls return that same object, even after
	 * its view has been destroyed.
	 */
	public static PrenotaSSN2 getInstance() 
	{
		if (instance == null)
			instance = new PrenotaSSN2();

		return instance;
	}
	
	public TextView dateEdit;
	
	/**
	 * Builds a date picker for ID_DATEPICKER that starts at myYear, myMonth and myDay and reports
	 * to myDateSetListener; other ids return null.
	 */
	protected Dialog onCreateDialog(int id) 
	{
		DatePickerDialog dialog = null;
		switch (id) 
		{
		case ID_DATEPICKER:
			dialog = new DatePickerDialog(getActivity(),
					myDateSetListener, myYear, myMonth, myDay);
			break;
		}
		return dialog;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// onActivityCreated runs after onCreateView, so when an rrntt value exists this replaces
		// the all-disabled state set there: P becomes usable again while B and D stay locked.
		if(!((MainActivity)getActivity()).getRrntt().isEmpty())
		{
			prioB.setEnabled(false);
			prioD.setEnabled(false);
			prioP.setEnabled(true);			
		}
		else
		{
			prioB.setEnabled(true);
			prioD.setEnabled(true);
			prioP.setEnabled(true);			
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		// Every listener below reads and writes the form state through MainActivity, so the values
		// live there and not only in these views.
		View rootView = inflater.inflate(R.layout.ricetta_rossa_prenota_ssn2, container, false);
		
		final Activity mainActivity = getActivity();
		
		// Captured once here and used at the end of the method to seed the date picker and the
		// default date text with today.
		final Calendar c = Calendar.getInstance();
		
		((MainActivity)getActivity()).setPrenotaSSN2(instance);
		
		//EditText Numero Ricetta Elettronica
		ed_nre = (EditText)rootView.findViewById(R.id.edNre);
		//EditText Numero Ricetta 1
		ed_nr1 = (EditText)rootView.findViewById(R.id.ednumric1);
		//EditText Numero Ricetta 2
		ed_nr2 = (EditText)rootView.findViewById(R.id.ednumric2);
		//EditText Codice esenzione Reddito
		ed_esenzione = (EditText)rootView.findViewById(R.id.codesenz);
		//Ricetta suggerita
		tb_suggeritaSi = (ToggleButton)rootView.findViewById(R.id.rbSuggeritaSI);
		tb_suggeritaNo = (ToggleButton)rootView.findViewById(R.id.rbSuggeritaNO);
		//EditText Data Prenotazione
		ed_dataPrenot = (EditText)rootView.findViewById(R.id.edDataRicetta);
		//Quesito diagnostico
		tb_quesitoSi = (ToggleButton)rootView.findViewById(R.id.rbQuesitoSi);
		tb_quesitoNo = (ToggleButton)rootView.findViewById(R.id.rbQuesitoNo);
		//Stato ricetta suggerita
		sugg = ((MainActivity)getActivity()).getRicettaSuggerita();
		// Plays the confirmation sound after a successful in-app scan; its settings are reread in
		// onResume.
		beepmanager   = new BeepManager(getSherlockActivity());
		// The stored suggested flag picks which toggle is green. Any value other than S or N falls
		// to the last branch, which defaults to N and writes that back to MainActivity.
		if(sugg.contentEquals("S"))
		{
			tb_suggeritaSi.setChecked(true);
			tb_suggeritaNo.setChecked(false);
			tb_suggeritaSi.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
			tb_suggeritaSi.setTextColor(Color.parseColor("#ffffff"));
			tb_suggeritaNo.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
			tb_suggeritaNo.setTextColor(Color.parseColor("#ffffff"));				
		}
		else if(sugg.contentEquals("N"))
		{
			tb_suggeritaNo.setChecked(true);
			tb_suggeritaSi.setChecked(false);
			tb_suggeritaNo.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));
			tb_suggeritaNo.setTextColor(Color.parseColor("#ffffff"));			
			tb_suggeritaSi.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));	
			tb_suggeritaSi.setTextColor(Color.parseColor("#ffffff"));			
		}
		else
		{
			sugg = "N";
			tb_suggeritaNo.setChecked(true);
			((MainActivity)getActivity()).setRicettaSuggerita(sugg);
			tb_suggeritaNo.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));
			tb_suggeritaNo.setTextColor(Color.parseColor("#ffffff"));
			tb_suggeritaSi.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));	
			tb_suggeritaSi.setTextColor(Color.parseColor("#ffffff"));
		}
		// A non-empty stored question means one was given earlier, so the yes toggle is shown as
		// selected and the text is copied into quesito for the request.
		if(!((MainActivity)getActivity()).getQuesitoD().contentEquals(""))
		{
			quesito = ((MainActivity)getActivity()).getQuesitoD();
			tb_quesitoSi.setChecked(true);
			tb_quesitoSi.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
			tb_quesitoSi.setTextColor(Color.parseColor("#ffffff"));	
			tb_quesitoNo.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));	
			tb_quesitoNo.setTextColor(Color.parseColor("#ffffff"));					
		}
		else
		{
			quesito = "";
			tb_quesitoNo.setChecked(true);
			tb_quesitoNo.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
			tb_quesitoNo.setTextColor(Color.parseColor("#ffffff"));	
			tb_quesitoSi.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
			tb_quesitoSi.setTextColor(Color.parseColor("#ffffff"));	
		}		
		//Priorita' 
		prioP = (ToggleButton)rootView.findViewById(R.id.rbP);
		prioB = (ToggleButton)rootView.findViewById(R.id.rbB);
		prioD = (ToggleButton)rootView.findViewById(R.id.rbD);
		
		// Only a stored P is taken here. Otherwise prio keeps whatever this shared object held
		// before, and the chain below paints that value; the choice is made again further down
		// from MainActivity.
		if(((MainActivity)getActivity()).getPrioritaRicetta().contentEquals("P"))
		{
				prio = "P";
				prioP.setChecked(true);
		}
		
		if(prio.contentEquals("P"))
		{
			prio = "P";
			((MainActivity)getActivity()).setPrioritaRicetta(prio);
			prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
			prioP.setTextColor(Color.parseColor("#ffffff"));	
			prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
			prioB.setTextColor(Color.parseColor("#ffffff"));	
			prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));	
			prioD.setTextColor(Color.parseColor("#ffffff"));				
		}
		else
		{	
			if(prio.contentEquals("D"))
			{
				prio = "D";
				((MainActivity)getActivity()).setPrioritaRicetta(prio);
				prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
				prioD.setTextColor(Color.parseColor("#ffffff"));	
				prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
				prioB.setTextColor(Color.parseColor("#ffffff"));	
				prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));	
				prioP.setTextColor(Color.parseColor("#ffffff"));				
			}	
			else
			{
				if(prio.contentEquals("B"))
				{
					prio = "B";
					((MainActivity)getActivity()).setPrioritaRicetta(prio);
					prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
					prioB.setTextColor(Color.parseColor("#ffffff"));	
					prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
					prioP.setTextColor(Color.parseColor("#ffffff"));	
					prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));	
					prioD.setTextColor(Color.parseColor("#ffffff"));					
				}	
			}
		}
		// With an rrntt value the priority cannot be changed on this page, since the request then
		// takes the priority from the first service item instead.
		if(!((MainActivity)mainActivity).getRrntt().isEmpty())
		{
			prioB.setEnabled(false);
			prioD.setEnabled(false);
			prioP.setEnabled(false);			
		}
		else
		{
			prioB.setEnabled(true);
			prioD.setEnabled(true);
			prioP.setEnabled(true);			
		}		
		
		//onClick Button tb_quesitoSi
		tb_quesitoSi.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	        	tb_quesitoNo.setChecked(false);
	        	//icone toggle
	        	tb_quesitoSi.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
        		tb_quesitoSi.setTextColor(Color.parseColor("#ffffff"));	
        		tb_quesitoNo.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
        		tb_quesitoNo.setTextColor(Color.parseColor("#ffffff"));	
	        	showPopUpQuesito();
	    		
	        }	
	
	    	
	    });
		
		
		//onClick Button tb_quesitoNo
		tb_quesitoNo.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	        	quesito = "";
	        	tb_quesitoSi.setChecked(false);
	        	//icone toggle
	        	tb_quesitoNo.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
        		tb_quesitoNo.setTextColor(Color.parseColor("#ffffff"));	
        		tb_quesitoSi.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
        		tb_quesitoSi.setTextColor(Color.parseColor("#ffffff"));	
	    		
	        }	
	
	    	
	    });	
		
		//onClick Button tb_suggeritaSi
		tb_suggeritaSi.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	        	sugg = "S";
	        	((MainActivity)getActivity()).setRicettaSuggerita(sugg);
	        	tb_suggeritaNo.setChecked(false);
	        	//icone toggle
	        	tb_suggeritaSi.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
        		tb_suggeritaSi.setTextColor(Color.parseColor("#ffffff"));	
        		tb_suggeritaNo.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
        		tb_suggeritaNo.setTextColor(Color.parseColor("#ffffff"));	
	        }	
	
	    	
	    });
		
		//onClick Button tb_suggeritaNo
		tb_suggeritaNo.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	        	sugg = "N";
	        	((MainActivity)getActivity()).setRicettaSuggerita(sugg);
	        	tb_suggeritaSi.setChecked(false);
	        	//icone toggle
	        	tb_suggeritaNo.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
        		tb_suggeritaNo.setTextColor(Color.parseColor("#ffffff"));	
        		tb_suggeritaSi.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
        		tb_suggeritaSi.setTextColor(Color.parseColor("#ffffff"));	
	        }	
	
	    	
	    });
		
		// The three priority toggles act as one choice: each stores its code in prio and
		// MainActivity, then unchecks and greys the other two.
		prioD.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	        	//priorita'
	        	prio = "D";
	        	((MainActivity)getActivity()).setPrioritaRicetta(prio);
	        	prioB.setChecked(false);
	        	prioP.setChecked(false);
	        	//icone toggle
	        	prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
        		prioD.setTextColor(Color.parseColor("#ffffff"));	
        		prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
        		prioB.setTextColor(Color.parseColor("#ffffff"));	
        		prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));	
        		prioP.setTextColor(Color.parseColor("#ffffff"));	
	        }	
	
	    	
	    });
		
		prioB.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	        	//priorita'
	        	prio = "B";
	        	((MainActivity)getActivity()).setPrioritaRicetta(prio);
	        	prioD.setChecked(false);
	        	prioP.setChecked(false);
	        	//icone toggle
	        	prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
        		prioB.setTextColor(Color.parseColor("#ffffff"));
        		prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
        		prioD.setTextColor(Color.parseColor("#ffffff"));	
        		prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));	
        		prioP.setTextColor(Color.parseColor("#ffffff"));	        		
	        }	
	    	
	    });
		
		prioP.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	        	//priorita'
	        	prio = "P";
	        	((MainActivity)getActivity()).setPrioritaRicetta(prio);
	        	prioD.setChecked(false);
	        	prioB.setChecked(false);
	        	
	        	//icone toggle
	        	prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
        		prioP.setTextColor(Color.parseColor("#ffffff"));	
        		prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
        		prioD.setTextColor(Color.parseColor("#ffffff"));	
        		prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));	
        		prioB.setTextColor(Color.parseColor("#ffffff"));		        		
	        }	
	    	
	    });
		
		// Repaints from the stored priority now that the listeners are set, so prio matches
		// MainActivity even if it held an older value from an earlier showing.
		if(((MainActivity)getActivity()).getPrioritaRicetta().contentEquals("P"))
		{
			prio = "P";
        	//icone toggle
        	prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
    		prioP.setTextColor(Color.parseColor("#ffffff"));	
    		prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
    		prioB.setTextColor(Color.parseColor("#ffffff"));	
    		prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));	
    		prioD.setTextColor(Color.parseColor("#ffffff"));
		}
		else
		{
			if(((MainActivity)getActivity()).getPrioritaRicetta().contentEquals("D"))
			{
				prio = "D";
				//icone toggle
				prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));
				prioD.setTextColor(Color.parseColor("#ffffff"));				
				prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));	
				prioB.setTextColor(Color.parseColor("#ffffff"));	
				prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
				prioP.setTextColor(Color.parseColor("#ffffff"));					
			}
			else
			{
				if(((MainActivity)getActivity()).getPrioritaRicetta().contentEquals("B"))
				{
					prio = "B";
					//icone toggle
					prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
					prioB.setTextColor(Color.parseColor("#ffffff"));	
					prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
					prioP.setTextColor(Color.parseColor("#ffffff"));
					prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
					prioD.setTextColor(Color.parseColor("#ffffff"));					
				}
			}
		}		
		// With an empty stored priority, P is shown and used in the request, while MainActivity
		// keeps the empty value until a priority toggle is pressed.
		if(((MainActivity)getActivity()).getPrioritaRicetta().contentEquals(""))
		{
			prio = "P";
        	//icone toggle
        	prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
    		prioP.setTextColor(Color.parseColor("#ffffff"));	
    		prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
    		prioB.setTextColor(Color.parseColor("#ffffff"));	
    		prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));	
    		prioD.setTextColor(Color.parseColor("#ffffff"));
		}
		
		//BottonE Barcoder
		Button btnScanNre = (Button)rootView.findViewById(R.id.btnBC1);
		// From Ice Cream Sandwich on, the bundled CaptureActivity is started for a result. Older
		// systems use the separate ZXing scanner app if it is installed; otherwise its app store
		// page is opened, and a toast appears when no app can handle that link.
		btnScanNre.setOnClickListener(new View.OnClickListener()
		{
			@Override
		    public void onClick(View v)
		        {
		    		  	btnScanner = "BTN_NRE";
		    		  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		      		{
		    			Intent captureIntent = new Intent(getSherlockActivity(), CaptureActivity.class);
				        captureIntent.setAction(btnScanner);
				        startActivityForResult(captureIntent, Constants.GETBARCODE);
		      		}	
		      	else
		      	{
		      		boolean isZxingInstalled = false; 
			      		try {
			      		    // getApplicationInfo throws NameNotFoundException when the package is
			      		    // absent, which is how the installed check is made.
			      		    getActivity().getPackageManager().getApplicationInfo("com.google.zxing.client.android", 0);
			      		    isZxingInstalled = true;
			      		} catch (PackageManager.NameNotFoundException e) {
			      		    isZxingInstalled = false;
			      		}
		      		if(isZxingInstalled)
		      		{
			      	    	// The external scanner answers with IntentIntegrator.REQUEST_CODE,
			      	    	// which the last branch of onActivityResult handles.
			      	    	IntentIntegrator scanIntegrator = new IntentIntegrator(getSherlockActivity());
			      	    	scanIntegrator.initiateScan();
		      		}
		      		else
		      		{
		  	    	Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android&hl=it");
			      	    Intent DownloadZxing = new Intent(Intent.ACTION_VIEW, uri);
			      	    try
			      	    {
			  	    	startActivity(DownloadZxing);
			      	    }
			      	    catch (ActivityNotFoundException anfe)
			      	    {
			      	    Toast.makeText(getSherlockActivity(), "Google Play non è installato;", Toast.LENGTH_LONG).show();
			      	    }
		      		}		      		
		      	}
		
		        }
		
		    });
		
		//BottonE Barcoder
		Button btnScanNumRic1 = (Button)rootView.findViewById(R.id.btnBC2);
		btnScanNumRic1.setOnClickListener(new View.OnClickListener()
		{
			@Override
		    public void onClick(View v)
		        {
		    		  	btnScanner = "BTN_NR1";
		    		  	// Unlike the NRE button, this compares with the number 4.0, so every API
		    		  	// level from 4 up takes the in-app scanner path, and the fallback runs
		    		  	// only below that.
		    		  	if (Build.VERSION.SDK_INT >= 4.0)
		    		  	{
		    			Intent captureIntent = new Intent(getSherlockActivity(), CaptureActivity.class);
				        captureIntent.setAction(btnScanner);
				        startActivityForResult(captureIntent, Constants.GETBARCODE);
		      		}
		    		  	else
		    		  	{	    		 
		    		  		boolean isZxingInstalled = false; 
			      		try {
			      		    getActivity().getPackageManager().getApplicationInfo("com.google.zxing.client.android", 0);
			      		    isZxingInstalled = true;
			      		} catch (PackageManager.NameNotFoundException e) {
			      		    isZxingInstalled = false;
			      		}	
			      		if(isZxingInstalled)
		      		{
			      	    	IntentIntegrator scanIntegrator = new IntentIntegrator(getSherlockActivity());
			      	    	scanIntegrator.initiateScan();
		      		}	
			      		else
			      		{
		  		  	    	Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android&hl=it");
			      	    	    Intent DownloadZxing = new Intent(Intent.ACTION_VIEW, uri);
			      	    	    try
			      	    	    {
			      	    	    	startActivity(DownloadZxing);
			      	    	    }
			      	    	    catch (ActivityNotFoundException anfe)
			      	    	    {
			      	    	    	Toast.makeText(getSherlockActivity(), "Google Play non è installato;", Toast.LENGTH_LONG).show();
			      	    	    }
			      		}    
		    		  	}
		
		        }
		
		    });
		
		//BottonE Barcoder
		Button btnScanNumRic2 = (Button)rootView.findViewById(R.id.btnBC3);
		btnScanNumRic2.setOnClickListener(new View.OnClickListener()
		{
			@Override
		    public void onClick(View v)
		        {
		    		  	btnScanner = "BTN_NR2";
		    		  	// Same test and fallback as the first paper number button; the result
		    		  	// lands in the second number field and in MainActivity.
		    		  	if (Build.VERSION.SDK_INT >= 4.0)
		      		{
		    			Intent captureIntent = new Intent(getSherlockActivity(), CaptureActivity.class);
				        captureIntent.setAction(btnScanner);
				        startActivityForResult(captureIntent, Constants.GETBARCODE);		    			
		      		}
		    		  	else
		    		  	{
		    		  		boolean isZxingInstalled = false; 
			      		try {
			      		    getActivity().getPackageManager().getApplicationInfo("com.google.zxing.client.android", 0);
			      		    isZxingInstalled = true;
			      		} catch (PackageManager.NameNotFoundException e) {
			      		    isZxingInstalled = false;
			      		}	
		      		if(isZxingInstalled)
		      		{
		      				IntentIntegrator scanIntegrator = new IntentIntegrator(getSherlockActivity());
			      	    	scanIntegrator.initiateScan();
		      		}
		      		else
		      		{
		  				Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android&hl=it");
			      	    	    Intent DownloadZxing = new Intent(Intent.ACTION_VIEW, uri);
			      	    	    try
			      	    	    {
			  		  	    	startActivity(DownloadZxing);
			      	    	    }
			      	    	    catch (ActivityNotFoundException anfe)
			      	    	    {
			      	    	    	Toast.makeText(getSherlockActivity(), "Google Play non è installato;", Toast.LENGTH_LONG).show();
			      	    	    }
		      		}
		    		  	}		    			        	
		        }
		
		});
		
		//POPUP HELP
		btnHelp1 = (Button) rootView.findViewById(R.id.btnHelp1);
        btnHelp2 = (Button) rootView.findViewById(R.id.btnHelp2);
        btnHelp3 = (Button) rootView.findViewById(R.id.btnHelp3);
        btnHelp4 = (Button) rootView.findViewById(R.id.btnHelp4);
        btnHelp5 = (Button) rootView.findViewById(R.id.btnHelp5);
        btnHelp6 = (Button) rootView.findViewById(R.id.btnHelp6);
        btnHelp7 = (Button) rootView.findViewById(R.id.btnHelp7);
        btnHelp8 = (Button) rootView.findViewById(R.id.btnHelp8);	
		//On Help 1
        btnHelp1.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	            //Context help
	        	ContextHelp cHelp = new ContextHelp(getActivity(), R.layout.help_ricetta1);
        		cHelp.setDelegate(instance);
        		cHelp.onCoachMark();
	        }
		});
        
        //On Help 2
        btnHelp2.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	            //Context help
	        	ContextHelp cHelp = new ContextHelp(getActivity(), R.layout.help_ricetta2);
        		cHelp.setDelegate(instance);
        		cHelp.onCoachMark();
	        }
		});
        
        //On Help 3
        btnHelp3.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	            //Context help
	        	ContextHelp cHelp = new ContextHelp(getActivity(), R.layout.help_ricetta3);
        		cHelp.setDelegate(instance);
        		cHelp.onCoachMark();
	        }
		});
        
        //On Help 4
        btnHelp4.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	            //Context help
	        	ContextHelp cHelp = new ContextHelp(getActivity(), R.layout.help_ricetta4);
        		cHelp.setDelegate(instance);
        		cHelp.onCoachMark();
	        }
		});
        
        //On Help 5
        btnHelp5.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	            //Context help
	        	ContextHelp cHelp = new ContextHelp(getActivity(), R.layout.help_ricetta5);
        		cHelp.setDelegate(instance);
        		cHelp.onCoachMark();
	        }
		});
        
        //On Help 6
        btnHelp6.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	            //Context help
	        	ContextHelp cHelp = new ContextHelp(getActivity(), R.layout.help_ricetta6);
        		cHelp.setDelegate(instance);
        		cHelp.onCoachMark();
	        }
		});
        
        //On Help 7
        btnHelp7.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	            //Context help
	        	ContextHelp cHelp = new ContextHelp(getActivity(), R.layout.help_ricetta7);
        		cHelp.setDelegate(instance);
        		cHelp.onCoachMark();
	        }
		});
        
        //On Help 8
        btnHelp8.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	            //Context help
	        	ContextHelp cHelp = new ContextHelp(getActivity(), R.layout.help_ricetta8);
        		cHelp.setDelegate(instance);
        		cHelp.onCoachMark();
	        }
		});
        
		//Bottoni Indietro e Avanti
		final Button btnPrev = (Button)rootView.findViewById(R.id.btnPrenotaSSN1);
		btnSucc = (Button)rootView.findViewById(R.id.btnPrenotaSSN3);
		
		// The back button's label follows the path into this page: with an rrntt value it names
		// the availability page, otherwise the services page.
		if(!((MainActivity)mainActivity).getRrntt().isEmpty())
		{
			btnPrev.setText("Disponibilità");
		}
		else
		{
			btnPrev.setText("Prestazioni");	
		}
		
		// Going back first saves every field and the suggested flag to MainActivity, so the page
		// comes back filled when reopened, and only then pops it off the back stack.
		btnPrev.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	        	((MainActivity)getActivity()).setNumRicetta1(ed_nr1.getText().toString());
	        	((MainActivity)getActivity()).setNumRicetta2(ed_nr2.getText().toString());
	        	((MainActivity)getActivity()).setNumNre(ed_nre.getText().toString());
	        	((MainActivity)getActivity()).setEsenzioneRicetta(ed_esenzione.getText().toString());
	        	((MainActivity)getActivity()).setDataRicetta(dateEdit.getText().toString());
	        	// The suggested code comes from the no toggle's checked state, so anything but a
	        	// checked no is saved as S.
	        	if(tb_suggeritaNo.isChecked())
					((MainActivity)getActivity()).setRicettaSuggerita("N");
	        	else
	        		((MainActivity)getActivity()).setRicettaSuggerita("S");
	        	getFragmentManager().popBackStack();
	        	
	        }
		
		});
		
		
		// With the network flagged down this shows the retry dialog. Otherwise it saves the
		// fields, validates them, builds the request and starts verification.
		btnSucc.setOnClickListener(new View.OnClickListener() 
		{
			@Override
	        public void onClick(View v) 
	        {
	        	if(!((MainActivity)getActivity()).bNetworkActive)
	        	{
	        		// The dialog reports back through onCloseDialogRetry, which presses this
	        		// button again.
	        		networkFailure = new DialogNetworkDown(getActivity(),R.layout.network_down);
	        		networkFailure.setDelegate(PrenotaSSN2.this);
	        		networkFailure.onLoad();	
	        	}
	        	else
	        	{
		        	final Activity mainActivity = getActivity();
		        	final SharedPreferences preferenze_loginDati = mainActivity.getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
		        	final String  smurfid          = preferenze_loginDati.getString("SMURFID", "");
		        	String  urlPrestaz = "";
		        	
		        	((MainActivity)getActivity()).setNumRicetta1(ed_nr1.getText().toString());
		        	((MainActivity)getActivity()).setNumRicetta2(ed_nr2.getText().toString());
		        	((MainActivity)getActivity()).setNumNre(ed_nre.getText().toString());
		        	((MainActivity)getActivity()).setEsenzioneRicetta(ed_esenzione.getText().toString());
		        	((MainActivity)getActivity()).setDataRicetta(dateEdit.getText().toString());
		        	if(tb_suggeritaNo.isChecked())
						((MainActivity)getActivity()).setRicettaSuggerita("N");
		        	else
		        		((MainActivity)getActivity()).setRicettaSuggerita("S");
		        	// Fields are stored before validation, so a rejected attempt still keeps what
		        	// was typed.
		        	if(verificaCompilazioneRicetta())
		        	{
			        	// Without an rrntt value, every item in MainActivity's service list
			        	// becomes three numbered parameters starting at 1. Two items give CICODI1,
			        	// CIDESC1, CIBRP1, CICODI2, CIDESC2 and CIBRP2, and only the descriptions
			        	// are encoded.
			        	if(((MainActivity)getActivity()).getRrntt().isEmpty())
			         	{
				        	//Creo i parametri
				         	for(int i = 1; i <= ((MainActivity)mainActivity).countItem_Lista_Prestazione_SSN();i++)
				        	{       	
	
				        		urlPrestaz = urlPrestaz + "&CICODI"+i+"="+((MainActivity)mainActivity).get_Item_Lista_Prestazione_SSN(i-1).get("id");
				        		urlPrestaz = urlPrestaz + "&CIDESC"+i+"="+Utils.encodeParam(((MainActivity)mainActivity).get_Item_Lista_Prestazione_SSN(i-1).get("label"));	
				        		urlPrestaz = urlPrestaz + "&CIBRP"+i+"="+((MainActivity)mainActivity).get_Item_Lista_Prestazione_SSN(i-1).get("branca");			
				        	}
			         	}
			         	else
			         	{
			         		// With an rrntt value only the first item is sent, read through the
			         		// keys codice and desc instead of id and label, and its prio replaces
			         		// the toggle choice.
			         		urlPrestaz = urlPrestaz + "&CICODI" + 1 + "=" + ((MainActivity)mainActivity).get_Item_Lista_Prestazione_SSN(0).get("codice");
			         		urlPrestaz = urlPrestaz + "&CIDESC" + 1 + "=" + Utils.encodeParam(((MainActivity)mainActivity).get_Item_Lista_Prestazione_SSN(0).get("desc"));
			         		urlPrestaz = urlPrestaz + "&CIBRP" + 1 + "=" + ((MainActivity)mainActivity).get_Item_Lista_Prestazione_SSN(0).get("branca");	
			         		prio       = ((MainActivity)mainActivity).get_Item_Lista_Prestazione_SSN(0).get("prio");
			         	}
					
						// The date text is day/month/year. "5/3/2024 " gives giorno=5, mese=3,
						// anno=24; the trim drops the trailing space the default date carries.
						// Any other text is refused here, before it is split.
						if(!dateEdit.getText().toString().trim().matches("[0-9]{1,2}/[0-9]{1,2}/[0-9]{4}"))
						{
							Toast.makeText(getSherlockActivity(),"Inserire la data della ricetta come gg/mm/aaaa",Toast.LENGTH_LONG).show();
							return;
						}
						String[] ggmmaaScelto = dateEdit.getText().toString().split("/");
						String ggScelto = ggmmaaScelto[0];
						String mmScelto = ggmmaaScelto[1];
						String aaScelto =  ggmmaaScelto[2].trim();
						// The pattern above guarantees four digits, so parseInt cannot fail here;
						// for example 2031 becomes 31.
						aaScelto = Integer.toString(Integer.parseInt(aaScelto)-2000);
						
						// The request is sent only when both paper numbers are filled.
						// verificaCompilazioneRicetta accepts an NRE alone, and that case ends in
						// the toast below.
						if(!ed_nr1.getText().toString().contentEquals("") && !ed_nr2.getText().toString().contentEquals("") )
						{
				        	//Creo i parametri
				        	urlParameters =  "task="     + "insJson" +
				        					 "&isJson="  + "S" +
				        					 "&numric1=" + Utils.encodeParam(ed_nr1.getText().toString()) +
				        					 "&numric2=" + Utils.encodeParam(ed_nr2.getText().toString()) +
				        					 "&numnre="  + Utils.encodeParam(ed_nre.getText().toString()) +
				        					 "&codesenz="+ Utils.encodeParam(ed_esenzione.getText().toString()) +
				        				     "&sugg="    + sugg +
				        					 "&prio="    + prio +
				        					 "&giorno="  + ggScelto +
				        					 "&mese="    + mmScelto +
				        					 "&anno="    + aaScelto +
				        					 "&quesitod="+ Utils.encodeParam(quesito) +
				        					 "&smurfid=" + smurfid +
				        					 urlPrestaz +
		        				     "&rrntt="+((MainActivity)getActivity()).getRrntt(); 
						 					        	
				        	// Free text goes through Utils.encodeParam, while the codes, date
				        	// parts, smurfid and rrntt are appended as they are. Building the task
				        	// clears errori_SSN, so the result reflects only this request.
				        	CallVerificaDatiSSN chkDataSSN = new CallVerificaDatiSSN(urlParameters);
				        	chkDataSSN.execute();
						}
						else
						{
							 Toast.makeText(getSherlockActivity(),"Attenzione - I due numeri di ricetta sono obbligatori",Toast.LENGTH_LONG).show();
						}
		        	}	
	        	}
	        }
		
		});
		
		//Selezione data ricetta
		final Button datePickerButton = (Button) rootView.findViewById(R.id.datepickerbutton);

		// Same view id as ed_dataPrenot, so the picker's output and the text read by the next
		// button live in one widget.
		dateEdit = (TextView)rootView.findViewById(R.id.edDataRicetta);

    	datePickerButton.setOnClickListener(datePickerButtonOnClickListener);

		// The picker opens at the date captured when the view was built. onDateSet does not move
		// these values, so it reopens there each time.
		myYear = c.get(Calendar.YEAR);
		myMonth = c.get(Calendar.MONTH);
		myDay = c.get(Calendar.DAY_OF_MONTH);
		
		// With no stored date the field shows today as day/month/year plus a trailing space; month
		// + 1 turns Calendar's zero-based month into the calendar month.
		if(((MainActivity)getActivity()).getDataRicetta().contentEquals(""))
			dateEdit.setText(new StringBuilder().append(myDay).append("/").append(myMonth + 1).append("/").append(myYear).append(" "));
		else
			dateEdit.setText(((MainActivity)getActivity()).getDataRicetta());

	    return rootView;
	}
	
	/**
	 * Restores the page from MainActivity each time it comes to the front, such as after a scan or
	 * a return from a later page: toggles, both paper numbers, the exemption code and the date.
	 * The NRE field is not refilled here and keeps its view text.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		final Calendar oggi = Calendar.getInstance(); 
		
		// This local hides the quesito field, so the field copy is not changed here; only the
		// toggle state follows the stored question.
		String quesito  = ((MainActivity)getActivity()).getQuesitoD();
		String prioRic  = ((MainActivity)getActivity()).getPrioritaRicetta();
		String suggerita = ((MainActivity)getActivity()).getRicettaSuggerita();
		
		// An S restores the colours only, while an N also resets sugg; any other value leaves both
		// toggles as they were.
		if(suggerita.contentEquals("S"))
		{
			//icone toggle
			tb_suggeritaSi.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
			tb_suggeritaSi.setTextColor(Color.parseColor("#ffffff"));	
			tb_suggeritaNo.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
			tb_suggeritaNo.setTextColor(Color.parseColor("#ffffff"));	            	
			
		}
		else
			if(suggerita.contentEquals("N"))
			{
				sugg = "N";
				//icone toggle
				tb_suggeritaSi.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
				tb_suggeritaSi.setTextColor(Color.parseColor("#ffffff"));	
				tb_suggeritaNo.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
				tb_suggeritaNo.setTextColor(Color.parseColor("#ffffff"));	   
			}
		
		
		// Checked state, colours and prio are set together from the stored priority; a value other
		// than P, B or D changes nothing.
		if(prioRic.contentEquals("P"))
		{	//priorita'
			prioP.setChecked(true);
			prioB.setChecked(false);
			prioD.setChecked(false);
			prio = "P";
			//icone toggle
			prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
			prioP.setTextColor(Color.parseColor("#ffffff"));	
			prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
			prioB.setTextColor(Color.parseColor("#ffffff"));	
			prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));	
			prioD.setTextColor(Color.parseColor("#ffffff"));	
		}
		else	
			if(prioRic.contentEquals("B"))
			{	//priorita'
				prioP.setChecked(false);
				prioB.setChecked(true);
				prioD.setChecked(false);
				prio = "B";
				//icone toggle
				prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
				prioP.setTextColor(Color.parseColor("#ffffff"));	
				prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
				prioB.setTextColor(Color.parseColor("#ffffff"));	
				prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));	
				prioD.setTextColor(Color.parseColor("#ffffff"));	
			}
			else	
				if(prioRic.contentEquals("D"))
				{	//priorita'	
					prioP.setChecked(false);
					prioB.setChecked(false);
					prioD.setChecked(true);
					prio = "D";
					//icone toggle
					prioP.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
					prioP.setTextColor(Color.parseColor("#ffffff"));	
					prioB.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_normal));
					prioB.setTextColor(Color.parseColor("#ffffff"));	
					prioD.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_normal));	
					prioD.setTextColor(Color.parseColor("#ffffff"));	
				}
		
		
		if(quesito.contentEquals(""))
		{
			tb_quesitoSi.setChecked(false);
			tb_quesitoNo.setChecked(true);
		}
		else
		{
			tb_quesitoSi.setChecked(true);
			tb_quesitoNo.setChecked(false);
		}
		ed_nr1.setText(((MainActivity)getActivity()).getNumRicetta1());
		ed_nr2.setText(((MainActivity)getActivity()).getNumRicetta2());

		oggiAnno = oggi.get(Calendar.YEAR);
		oggiMese = oggi.get(Calendar.MONTH) ;
		oggiGiorno = oggi.get(Calendar.DAY_OF_MONTH);
    	
		// Same date default as onCreateView, but using the date read at resume time.
		if(((MainActivity)getActivity()).getDataRicetta().contentEquals(""))
			dateEdit.setText(new StringBuilder().append(oggiGiorno).append("/").append(oggiMese + 1).append("/").append(oggiAnno).append(" "));
		else
			dateEdit.setText(((MainActivity)getActivity()).getDataRicetta());
			
		ed_esenzione.setText(((MainActivity)getActivity()).getEsenzioneRicetta());
		// Rereads the sound and vibration settings that BeepManager uses.
		beepmanager.updatePrefs();
	}
	
	/**
	 * Handles both scanner paths. The bundled CaptureActivity answers with Constants.GETBARCODE
	 * and puts the code in the result extra. The external ZXing app answers with
	 * IntentIntegrator.REQUEST_CODE and is parsed by IntentIntegrator. btnScanner, set when the
	 * scan started, picks the target field.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
	  // The fields typed before this screen's scan are stored first, since onResume, which
	  // follows, fills them from MainActivity.
	  if (requestCode == Constants.GETBARCODE || requestCode == IntentIntegrator.REQUEST_CODE)
	  {
		  ((MainActivity)getActivity()).setNumRicetta1(ed_nr1.getText().toString());
		  ((MainActivity)getActivity()).setNumRicetta2(ed_nr2.getText().toString());
		  ((MainActivity)getActivity()).setEsenzioneRicetta(ed_esenzione.getText().toString());
		  ((MainActivity)getActivity()).setDataRicetta(dateEdit.getText().toString());
	  }
		
	  // A scanned NRE updates only the view. The two paper numbers are also written to
	  // MainActivity, so onResume, which refills those fields from there, keeps them.
	  if (requestCode == Constants.GETBARCODE && resultCode != Activity.RESULT_CANCELED) 
      {
      	beepmanager.playBeepSoundAndVibrate();
  		String result = intent.getStringExtra("result");
          if(btnScanner.contentEquals("BTN_NRE"))
          	ed_nre.setText(result);
          else
          if(btnScanner.contentEquals("BTN_NR1"))
          {
          	ed_nr1.setText(result);
          	((MainActivity)getActivity()).setNumRicetta1(result);
          }
          else
          if(btnScanner.contentEquals("BTN_NR2"))
          {
          	ed_nr2.setText(result);
          	((MainActivity)getActivity()).setNumRicetta2(result);
          }    
      }
	  else
		  
      if((requestCode == Constants.GETBARCODE && resultCode == Activity.RESULT_CANCELED) || resultCode == Activity.RESULT_CANCELED) 
      {
      	//handle cancel
      }
      else
      {
    	  // Reached for results that are neither cancelled nor from the bundled scanner;
    	  // parseActivityResult returns null for request codes other than its own, so those change
    	  // nothing.
    	  IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);	      	 
      
      if (scanningResult != null) 
      {
          String scanContent = scanningResult.getContents();    
          
          if(btnScanner.contentEquals("BTN_NRE"))
          	ed_nre.setText(scanContent);
          else
          if(btnScanner.contentEquals("BTN_NR1"))
          {
          	ed_nr1.setText(scanContent);
          	((MainActivity)getActivity()).setNumRicetta1(scanContent);
          }
          else
          if(btnScanner.contentEquals("BTN_NR2"))
          {
          	ed_nr2.setText(scanContent);
          	((MainActivity)getActivity()).setNumRicetta2(scanContent);
          }                
       }
      }
      	        
	}
	
	/**
	 * Opens a new picker on each click, seeded with myYear, myMonth and myDay.
	 */
	private View.OnClickListener datePickerButtonOnClickListener = new View.OnClickListener() 
	{
        @Override
        public void onClick(View v) 
        {
  		  DatePickerDialog DPD = new DatePickerDialog(getSherlockActivity(), 
  			myDateSetListener, myYear, myMonth, myDay );
	      DPD.show();
        }
	};

    private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
    	// Writes day/month/year with the zero-based month raised by one: day 5, month 2, year 2024
    	// gives 5/3/2024. No trailing space is added here.
    	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
    	{
  		    String dataRicetta = String.valueOf(dayOfMonth) + "/" + String.valueOf(monthOfYear + 1) + "/" + 
			      String.valueOf(year);
    		
    		ed_dataPrenot.setText(dataRicetta);
    	}
    };
	
	/**
	 * Replaces the content frame with the booking summary built from the server's url. The
	 * transaction goes on the back stack, so back returns to this page; onPostExecute calls this
	 * when an rrntt value exists.
	 */
	public void prenotaPrimaDispoSSN(String URLdetailParams)
	{
		SherlockFragment riepilogoSSNFragment = RiepilogoPrenotazione.getInstance(URLdetailParams);		
		FragmentTransaction ft =  getSherlockActivity().getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		ft.replace(R.id.content_frame, riepilogoSSNFragment, "RIEPPRENOTASSN2");
		ft.commit();		
	}

	
	   //Set Error into edittext
    public void setErrorLabel(String id,String msg)
    {
    	// Maps a server error id to fields: 1 marks the three number fields, 2 the date and 4 the
    	// exemption code; any other id marks nothing.
    	if(id.contentEquals("1"))
    	{
    		ed_nre.setError(msg);
    		ed_nr1.setError(msg);
    		ed_nr2.setError(msg);    		
    	}
    	else
       	if(id.contentEquals("2"))
    	{
    		ed_dataPrenot.setError(msg);
    	}
       	else
       	if(id.contentEquals("4"))
    	{
       		ed_esenzione.setError(msg);
    	}    	

    }
    //Reset Error Label
    public void resetErrorLabel()
    {
    		// Clears the error marks on all five fields that setErrorLabel can set.
    		ed_nre.setError(null);
    		ed_nr1.setError(null);
    		ed_nr2.setError(null);    
    		ed_esenzione.setError(null);
    		ed_dataPrenot.setError(null);
    }   
    
	/**
	 * Replaces the content frame with the shared fragment from ListaSSN_Activity.getInstance and
	 * adds the transaction to the back stack; reached when verification reports no errors and no
	 * rrntt value exists.
	 */
	public void showListaSSN(String smurf)
	{
		SherlockListFragment listaSSN = ListaSSN_Activity.getInstance();
		
		FragmentTransaction ft =  getSherlockActivity().getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		ft.replace(R.id.content_frame, listaSSN, "LISTASSN");
		ft.commit();
	}
	
	/**
	 * Accepts both paper numbers, or an NRE in place of a missing one. Numbers A and B give true.
	 * No first number and no NRE shows the first-number toast and returns false. No numbers but an
	 * NRE returns true and also stores the exemption code.
	 */
	public boolean verificaCompilazioneRicetta()
	{
		boolean valido=false;
		
		if(ed_nr1.length()!= 0 && ed_nr2.length()!= 0)
		{
			valido=true;
		}
		else
		{
			if(ed_nr1.length()== 0 && ed_nre.length()== 0)
			{
				Toast.makeText(getSherlockActivity(),"Inserire il primo numero della ricetta",Toast.LENGTH_LONG).show();
			}
			else
			if(ed_nr2.length()== 0 && ed_nre.length()== 0)
			{
				Toast.makeText(getSherlockActivity(),"Inserire il secondo numero della ricetta",Toast.LENGTH_LONG).show();
			}
			else
			{
				valido=true;
				((MainActivity)getActivity()).setEsenzioneRicetta(ed_esenzione.getText().toString());
			}	
				
		}
   	
		return valido;
	   
	}	
	
	   //Chiamata per verificare i dati della Ricetta SSN
    public class CallVerificaDatiSSN extends AsyncTask<String,String,Void> 
    {	
    	/**
    	 * Endpoint built in the constructor from the root value saved at login plus a fixed path.
    	 */
    	public  String URL = "";
    	private String query = "";
    	
    	/**
    	 * The url field of the server reply, handed to the booking summary when an rrntt value
    	 * exists.
    	 */
    	String urlRiepilogoProntaDisp = "";
    			
        public JSONObject result = null;
        public JSONArray data = null;
        
       private ProgressDialog dialog ;
        
        /**
         * Must be built on the main thread: it reads preferences through getActivity, clears the
         * shared error list and creates the progress dialog shown in onPreExecute.
         */
        public CallVerificaDatiSSN(String queryRequest)
        {
        	final SharedPreferences preferenze_enteSSN = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE );
        	
        	this.URL = preferenze_enteSSN.getString("root", "") + "/ssn.pgm";
        	this.query = queryRequest;      	
        	
        	errori_SSN.clear();        	
        	
            dialog = new ProgressDialog(getActivity());   	
        }

        @Override
        protected Void doInBackground(String... params)
        {

        try 
        	{
        		
        		
        		final HttpsURLConnection httpscon = (HttpsURLConnection) new URL(this.URL).openConnection();
        		// The length is counted from the query's bytes so the server can read the whole
        		// form body.
        		httpscon.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
                   httpscon.setRequestProperty("Content-Language", "en-US");
                    
                   // Output is enabled for the body, the method is set to POST and the connection
                   // is opened before the body is written.
                   httpscon.setDoOutput(true);
                   httpscon.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    
                   httpscon.setRequestProperty("Accept","application/json");
                   
                   //IMPOSTO IL METODO POST
                   httpscon.setRequestMethod("POST");
                    
                   //TENTA LA CONNESSIONE
                   httpscon.connect();
                   Log.d("URL", "VERIFICA_SSN " + this.URL);
                    
            	   OutputStream os = httpscon.getOutputStream();

                    os.write(query.getBytes("UTF-8"));                
                    os.flush();
                    os.close();
                        
                    InputStream in = new BufferedInputStream(httpscon.getInputStream());
                    
                    StringBuilder sb = new StringBuilder();
                    // Lines are joined without separators, which is enough for parsing one JSON
                    // object.
                    BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
                    String line = r.readLine();
                    while (line != null) 
                    {
                            sb.append(line);
                            line = r.readLine();
                    }
                    
                    // The reply must be a single JSON object; anything else throws and is reported
                    // through the outer catch.
                    result = new JSONObject(sb.toString());
                    
                    // getString throws when "url" is absent, which jumps to the outer catch and
                    // skips reading "errori" entirely; the outer catch reports it as an error.
                    this.urlRiepilogoProntaDisp =  this.result.getString("url");
                    
                    
                    
                    in.close();
                 
                    ((MainActivity)getActivity()).setbEsitoVerificaSSN(false);
                        
                    // A missing errori array lands in this inner catch and leaves the list empty,
                    // so onPostExecute then goes on as if no error was reported.
                    try
                    {
		    			data = this.result.getJSONArray("errori");
		    			
				    	for (int numerrori = 0; numerrori < data.length(); numerrori++) 
				    	{
				    		   // Each entry must carry id and msg. One missing either ends the
				    		   // loop in the inner catch, keeping the errors already added.
				    		   JSONObject c = data.getJSONObject(numerrori);
				    		   
				    		   String id_errore_ssn = c.getString("id");
				    		   String desc_errore_ssn = c.getString("msg");
				    		   
				    		   HashMap<String, String> map = new HashMap<String, String>();
				    		   map.put("id", id_errore_ssn);
				        	   
				    		   // Every U+FFFD replacement character becomes è; onPostExecute later
				    		   // turns giè back into già for the word where the lost letter was à.
				    		   desc_errore_ssn = desc_errore_ssn.replace('\uFFFD', 'è');
				    		   
				    		   map.put("msg", desc_errore_ssn); 
				        	   errori_SSN.add(map);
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
            	    // A failed request or a reply without "url" must not pass as a valid
            	    // prescription: the error list gets a message, shown by onPostExecute.
            	    HashMap<String, String> map = new HashMap<String, String>();
            	    map.put("id", "");
            	    map.put("msg", "Errore di comunicazione con il server, riprovare");
            	    errori_SSN.add(map);
            }    
            
            
			return null;
			}
    
        @Override
        protected void onPreExecute() 
        {
           super.onPreExecute();
           // The progress message is larger, bold and green, and a touch outside cannot close the
           // dialog; onPostExecute dismisses it.
           dialog.setCanceledOnTouchOutside(false);

           
           SpannableString ss2=  new SpannableString("Convalido dati ricetta");
           ss2.setSpan(new RelativeSizeSpan(1.2f), 0,ss2.length(), 0);
           ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
           ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);  
           dialog.setMessage(ss2);
           
           dialog.show();
        }
        
       protected void onPostExecute(Void result) 
       {        	
    	   final Activity mainActivity = getActivity();
    	   
       	if (dialog.isShowing())
    	    dialog.dismiss();   
       	// The dialog is dismissed first; if the fragment has since left its activity, nothing else
       	// runs.
       	if (getActivity() == null) return;
       	
    	final SharedPreferences 	  preferenze_dati        = mainActivity.getSharedPreferences("LOGINDATA",    Context.MODE_PRIVATE );
    	final String  smurfid          = preferenze_dati.getString("SMURFID", "");
    	
       	// All server messages are joined, one per line, after a warning prefix and shown in a
       	// single long toast.
       	String errorMsg = "ATTENZIONE: ";
       	
       	for(int i = 0;i<errori_SSN.size();i++)
        {
       		String tmp = errori_SSN.get(i).get("msg");
     	   
       		tmp = tmp.replace("giè", "già");
       		
     		errorMsg = errorMsg + tmp + "\n";
        }
       	
       	// An empty list counts as success: without an rrntt value the list page follows, otherwise
       	// the booking summary opens with the url from the reply.
       	if(errori_SSN.size()==0)
       	{
	       	if(((MainActivity)getActivity()).getRrntt().isEmpty())
	        {
	    		//Vai a lista prima disp
	        	showListaSSN( smurfid);         		
	        }
	        else
	        {
	        	//Vai direttamente alla prenotazione
	        	prenotaPrimaDispoSSN(urlRiepilogoProntaDisp);	        	
	        }  
	      }
    	  else
    	  {
    		  Toast.makeText(getSherlockActivity(),errorMsg,Toast.LENGTH_LONG).show();
    	  }
  
        }
    	
    	
    }
	   
	   /**
	    * Closing the network dialog without retrying leaves the page as it is.
	    */
	   @Override
	   public void onCloseDialog()
	   {
		   
	   }	

	   /**
	    * Detaches from the dialog, then presses the next button again, which rechecks the network
	    * flag and opens a new dialog if it is still down.
	    */
	   @Override
	   public void onCloseDialogRetry()
	   {
		   networkFailure.setDelegate(null);
		   btnSucc.performClick();
	   }		
	   
	   /**
	    * Shows the diagnostic question popup, prefilled with the stored text. Confirm needs
	    * non-empty text and stores it in both MainActivity and quesito. Cancel clears both and
	    * presses the no toggle to repaint it.
	    */
	   public void showPopUpQuesito()
	   {
		   
		   AlertDialog.Builder helpBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.AlertDialogCustom));
		   helpBuilder.setTitle("Inserisci quesito diagnostico");
		   
		   LayoutInflater inflater = getLayoutInflater(svInstance);
		   View popupLayout = inflater.inflate(R.layout.ricetta_rossa_quesito,null);
		    
		    helpBuilder.setView(popupLayout);
		    
		    // Create and show the dialog.
		    helpDialog = helpBuilder.create();
		    helpDialog.show();
		    
		    //Ok Button
	        Button procedi = (Button)popupLayout.findViewById(R.id.idProcedi);
	       	//Annulla Button
	        Button annulla = (Button)popupLayout.findViewById(R.id.idAnnulla);
	       	//Edit Quesito
	       edQuesito = (EditText)popupLayout.findViewById(R.id.edQuesito); 
	       
	       //Quesito gia' inserito
	       edQuesito.setText(((MainActivity)getActivity()).getQuesitoD());
	       
	       // The field copy is reset to the stored text, so leaving the popup without either
	       // button keeps the previous question.
	       quesito = edQuesito.getText().toString();
	        
	       //RISPOSTA SI DIAGNOSTICO
	      procedi.setOnClickListener(new View.OnClickListener() 
	      {
	            @Override
				public void onClick(View v) 
	            {
	            	// Empty text keeps the popup open and only shows a short toast.
	            	if(edQuesito.getText().toString().contentEquals(""))
	            	{
	            		Toast.makeText(getActivity(), "E' necessario specificare un quesito diagnostico", Toast.LENGTH_SHORT).show();
	            	}	
	            	else
	            	{
		            	((MainActivity)getActivity()).setQuesitoD(edQuesito.getText().toString());
		            	quesito = edQuesito.getText().toString();
		            	helpDialog.dismiss();
	            	}
	            }
	            
	      });
	     //RISPOSTA NO DIAGNOSTICO
	      annulla.setOnClickListener(new View.OnClickListener() 
	      {
	            @Override
				public void onClick(View v) 
	            {
	            	//pulisco
	            	((MainActivity)getActivity()).setQuesitoD("");
	            	quesito = "";
	            	// performClick runs the no toggle's listener, which also clears quesito and
	            	// greys the yes toggle.
	            	tb_quesitoNo.performClick();
	            	helpDialog.dismiss();
	            }
	            
	      });		   

	   }
}
