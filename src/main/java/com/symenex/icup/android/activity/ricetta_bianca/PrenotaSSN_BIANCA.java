/*
 * Collects the two NRE codes of a white prescription, either typed into two text fields or read by
 * a barcode scanner, and then opens the prescription summary. Each scan button records its own tag
 * in btnScanner before launching a scanner, and onActivityResult uses that tag to decide which
 * field and which MainActivity value receive the code. The codes also travel through MainActivity:
 * onPause stores the field texts there, onResume reads them back, and validation stores them again
 * before navigation. The continue button checks the network flag first and shows a retry dialog
 * when the network is down; that dialog's retry callback repeats the same click.
 */
package com.symenex.icup.android.activity.ricetta_bianca;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.ricetta_rossa.ListaSSN_Activity;
import com.symenex.icup.android.activity.ricetta_rossa.RiepilogoPrenotazione;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.Constants;
import com.symenex.icup.android.utils.ContextHelp;
import com.symenex.icup.android.utils.DialogNetworkDown;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Schermata di inserimento dei due numeri NRE della ricetta bianca,
 * digitati oppure letti con lo scanner di codici a barre.
 */

public class PrenotaSSN_BIANCA extends SherlockFragment implements ContextHelp.ContextHelpCloseDelegate, DialogNetworkDown.DialogNetworkDownDelegate {

    /**
     * Cached object returned by getInstance and handed to MainActivity in onCreateView; it is
     * created lazily and is not set by the public constructor.
     */
    private static PrenotaSSN_BIANCA instance = null;

    private Boolean bEsitoVerifica = false;
	public  String  urlParameters = "";
	public  ArrayList<HashMap<String, String>> errori_SSN      = new  ArrayList<HashMap<String, String>>();
	
	private EditText ed_nre1;
	private EditText ed_nre2;
	
	private BeepManager        beepmanager;
	
	/**
	 * Tag of the scan button last pressed, "BTN_NRE1" or "BTN_NRE2"; while it is still empty, a
	 * scan result matches neither branch in onActivityResult and is dropped.
	 */
	String btnScanner = "";
	FragmentTransaction ft = null;
	
    AlertDialog helpDialog;
    /**
     * Kept so onCloseDialogRetry can detach this fragment as the dialog's delegate before
     * retrying.
     */
    private DialogNetworkDown networkFailure;
    public Bundle svInstance;
    
    // Costruttore standard
    public PrenotaSSN_BIANCA(){
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if ( ((MainActivity) getActivity()).getRrntt().isEmpty() ){
        }
    }

    //Restituisci la corrente istanza di questa classe
    public static PrenotaSSN_BIANCA getInstance() {
        // Creates the shared fragment on the first call and returns that same object on every
        // later call.
        if (instance == null){
            instance = new PrenotaSSN_BIANCA();
        }
        return instance;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates the form without attaching it, because the fragment manager adds the returned
        // view to the container itself; the next step registers the static instance with
        // MainActivity, not necessarily this object.
        View rootView = inflater.inflate(R.layout.ricetta_bianca_prenota_ssn, container, false);
        
        // imposto il frammento corrente del MainActivity
        ((MainActivity)getActivity()).setPrenotaSSN2(instance);
        
        ed_nre1 = (EditText) rootView.findViewById(R.id.edNre1);
        ed_nre2 = (EditText) rootView.findViewById(R.id.edNre2);
        
        // Created again with each view so it is tied to the current activity; onResume refreshes
        // its sound and vibration preferences, and scan results trigger its beep.
        beepmanager  = new BeepManager(getSherlockActivity());
        
        Button btnScanNre1 = (Button) rootView.findViewById(R.id.btnBC1);  
        btnScanNre1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	btnScanner = "BTN_NRE1";
                // From API 14 the embedded CaptureActivity is started for a result under
                // Constants.GETBARCODE, with the button tag as intent action; older devices fall
                // back to the separate ZXing app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Intent Scanner = new Intent(PrenotaSSN_BIANCA.this.getSherlockActivity(), CaptureActivity.class);
                    Scanner.setAction(btnScanner);
                    startActivityForResult(Scanner, Constants.GETBARCODE); // scanner interno
                    
                } else {
                	boolean isZxingInstalled = false;
                    try {
                        // getApplicationInfo throws NameNotFoundException when the package is not
                        // installed, and that exception is the only signal used here to detect it.
                        PrenotaSSN_BIANCA.this.getActivity().getPackageManager().getApplicationInfo("com.google.zxing.client.android", 0);
                        isZxingInstalled = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        isZxingInstalled = false;
                    }
                    if (isZxingInstalled) {
                       
                        // One launch, under IntentIntegrator's own request code: the only one whose
                        // result parseActivityResult in onActivityResult accepts.
                        IntentIntegrator scanIntegrator = new IntentIntegrator(PrenotaSSN_BIANCA.this.getSherlockActivity());
                        // Restricts the external app to one-dimensional barcode formats.
                        scanIntegrator.addExtra("SCAN_MODE", "ONE_D_MODE");
                        scanIntegrator.initiateScan();
                    } else {
                    	// Without the ZXing app, opens its store page; the catch covers devices
                    	// with no app able to handle market URIs and shows a toast instead.
                    	Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android&hl=it");
                    	Intent DownloadZxing = new Intent(Intent.ACTION_VIEW, uri);
                    	try {
                    		startActivity(DownloadZxing);
                        } catch (ActivityNotFoundException anf) {
                        	Toast.makeText(PrenotaSSN_BIANCA.this.getSherlockActivity(), "Google Play non è installato;", Toast.LENGTH_LONG).show();
                        }
                    }
                } 
            }
        });
        
        Button btnScanNre2 = (Button) rootView.findViewById(R.id.btnBC2);  
        btnScanNre2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	btnScanner = "BTN_NRE2";
                // Same flow as the first button, differing only in the tag, so the result is
                // routed to the second field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Intent Scanner = new Intent(PrenotaSSN_BIANCA.this.getSherlockActivity(), CaptureActivity.class);
                    Scanner.setAction(btnScanner);
                    startActivityForResult(Scanner, Constants.GETBARCODE); // scanner interno
                    
                } else {
                	boolean isZxingInstalled = false;
                    try {
                        PrenotaSSN_BIANCA.this.getActivity().getPackageManager().getApplicationInfo("com.google.zxing.client.android", 0);
                        isZxingInstalled = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        isZxingInstalled = false;
                    }
                    if (isZxingInstalled) {
                       
                        IntentIntegrator scanIntegrator = new IntentIntegrator(PrenotaSSN_BIANCA.this.getSherlockActivity());
                        scanIntegrator.addExtra("SCAN_MODE", "ONE_D_MODE");
                        scanIntegrator.initiateScan();
                    } else {
                    	Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android&hl=it");
                    	Intent DownloadZxing = new Intent(Intent.ACTION_VIEW, uri);
                    	try {
                    		startActivity(DownloadZxing);
                        } catch (ActivityNotFoundException anf) {
                        	Toast.makeText(PrenotaSSN_BIANCA.this.getSherlockActivity(), "Google Play non è installato;", Toast.LENGTH_LONG).show();
                        }
                    }
                } 
            }
        });

        btnSucc = (Button)rootView.findViewById(R.id.btnPrenotaSSN3);
        btnSucc.setOnClickListener(new View.OnClickListener() {
         	 
            @Override
            public void onClick(View v) {
            	 
            	// bNetworkActive is read from MainActivity at click time; when it is false, a
            	// DialogNetworkDown is built and shown and no validation runs.
            	if (!((MainActivity)getActivity()).bNetworkActive){
           		 
                	networkFailure = new DialogNetworkDown(PrenotaSSN_BIANCA.this.getActivity(), R.layout.network_down); 
            	
                	networkFailure.setDelegate(PrenotaSSN_BIANCA.this);
          
                	networkFailure.onLoad();
                 	
            	} else {
            		
            		// Navigation needs both fields filled; the summary opens only when
            		// MainActivity's getRrntt() is empty, otherwise the click does nothing
            		// further.
            		if (verificaCompilazioneRicetta()) {
            			if (((MainActivity)getActivity()).getRrntt().isEmpty()) {
            				showRiepilogoRicettaBianca();
            			}
                        
            		}
            	}
            }
        });
        return rootView;
    }
    
    @Override
	public void onResume() { 
    	super.onResume();
    
		// Reloads both fields from MainActivity, so codes saved by a scan or by onPause reappear
		// when the view is recreated or the screen comes back.
		ed_nre1.setText(((MainActivity) getActivity()).getNumNre1());
		ed_nre2.setText(((MainActivity) getActivity()).getNumNre2());
		beepmanager.updatePrefs();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps the typed codes too, which onResume would otherwise overwrite (e.g. after a scan).
		((MainActivity) getActivity()).setNumNre1(ed_nre1.getText().toString());
		((MainActivity) getActivity()).setNumNre2(ed_nre2.getText().toString());
	}
    
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) { 
		// Three cases: an internal-scanner result under GETBARCODE that was not cancelled, any
		// cancelled result, which is ignored, and any other successful result, which is handed to
		// IntentIntegrator.
		String result="";
		
			// risultato dello scanner interno
			if (requestCode == Constants.GETBARCODE  && resultCode !=  Activity.RESULT_CANCELED) {
		    		beepmanager.playBeepSoundAndVibrate();
		    		// The embedded scanner returns the decoded text in the "result" extra; it is
		    		// written both to the field and to MainActivity so that onResume does not
		    		// restore an older value over it.
		    		result = intent.getStringExtra("result");
		    		if ( btnScanner.contentEquals("BTN_NRE1") ) {
		    			ed_nre1.setText(result);
		    			((MainActivity) getActivity()).setNumNre1(result);
		    		} else if ( btnScanner.contentEquals("BTN_NRE2") ) {
		    			ed_nre2.setText(result);
		    			((MainActivity) getActivity()).setNumNre2(result);
		    		}
		    			
			}  else if ( (requestCode == Constants.GETBARCODE  && resultCode == Activity.RESULT_CANCELED) || (resultCode == Activity.RESULT_CANCELED)) {
				//Handle cancel
			} else if ( resultCode != Activity.RESULT_CANCELED ) {
			    // risultato dell'app ZXing esterna
			    IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

				// parseActivityResult gives null when the request code is not IntentIntegrator's
				// own, so unrelated results fall through here without effect.
				if (scanningResult != null) {
					String scanContent = scanningResult.getContents();
					if ( btnScanner.contentEquals("BTN_NRE1") ) {
		    			ed_nre1.setText(scanContent);
		    			((MainActivity) getActivity()).setNumNre1(scanContent);
					} else if ( btnScanner.contentEquals("BTN_NRE2") ) {
		    			ed_nre2.setText(scanContent);
		    			((MainActivity) getActivity()).setNumNre2(scanContent);
		    		}				

				}				
			}
	}

	// Mostra il riepilogo della prenotazione
	public void  prenotaPrimaDispoSSN(String URLdetailParams) {

		// The parameter string is passed unchanged to RiepilogoPrenotazione.getInstance; adding
		// the transaction to the back stack lets Back return to this form.
		SherlockFragment  riepilogoSSNFragment = RiepilogoPrenotazione.getInstance(URLdetailParams);
		FragmentTransaction ft = this.getSherlockActivity().getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		
		// Custom animations apply only to operations added after them in the transaction, so this
		// call has to come before replace.
		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		
		ft.replace(R.id.content_frame, riepilogoSSNFragment,"RIEPPRENOTASSN2");
		ft.commit();
		
	}

    @Override
    public void onCloseDialog() {

    }
    
    @Override
    public void onCloseDialogRetry() {
    	// Detaches this fragment from the old dialog and repeats the continue click, which checks
    	// the network again and builds a new dialog if it is still down.
    	networkFailure.setDelegate(null);
    	btnSucc.performClick();
    }
    
	public void showListaSSN(String smurf){
		
		String params = "SMURFID="+smurf+"&isjson=S";
		

		// Shows ListaSSN_Activity's shared list fragment in the content frame under the tag
		// "LISTASSN", on the back stack so Back returns here.
		SherlockListFragment  listaSSNFragment = ListaSSN_Activity.getInstance();
		FragmentTransaction ft = this.getSherlockActivity().getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		
		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		
		ft.replace(R.id.content_frame, listaSSNFragment,"LISTASSN");
		ft.commit();
	}
		
	public boolean verificaCompilazioneRicetta(){

		// Returns true only when both fields hold at least one character, saving both texts in
		// MainActivity first; otherwise it shows a toast and returns false. Text made only of
		// spaces counts as filled, since only the length is checked.
		boolean bdatovalido = false;

		if (ed_nre1.length() == 0 || ed_nre2.length() == 0) {
			bdatovalido = false;
		} else if (ed_nre1.length() != 0 && ed_nre2.length() != 0) {
			((MainActivity)getActivity()).setNumNre1(ed_nre1.getText().toString());
			((MainActivity)getActivity()).setNumNre2(ed_nre2.getText().toString());

			bdatovalido = true;
		}else if (ed_nre1.length() != 0 && ed_nre2.length() != 0 ) {
			bdatovalido = true;
		}

		if (!bdatovalido){
			Toast.makeText(this.getSherlockActivity(), "Inserire i numeri NRE della ricetta", Toast.LENGTH_LONG).show();

		}

		return bdatovalido;
	}

	
	   
	public void   showRiepilogoRicettaBianca() {
		// Opens RiepilogoRicettaBianca, created with an empty parameter string, in place of this
		// form, with Back returning here.
		SherlockFragment  riepilogoRicettaBiancaFragment = RiepilogoRicettaBianca.getInstance("");
		FragmentTransaction ft = this.getSherlockActivity().getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		
		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		
		ft.replace(R.id.content_frame, riepilogoRicettaBiancaFragment,"RIEPRICETTABIANCA");
		ft.commit();
	}

	/**
	 * Stored as a field so onCloseDialogRetry can replay its click.
	 */
	Button btnSucc;

}
