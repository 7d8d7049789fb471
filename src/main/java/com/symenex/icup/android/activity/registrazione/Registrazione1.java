/*
 * Runs the first screen of a registration flow. It collects tax code, first and last name, sex,
 * birth date and birth town, keeps them in the activity's shared registra object, and has a server
 * check them before moving on. The date comes from a DatePickerDialog and the town from an
 * AutoCompleteReg list that reports back through onItemClick; onResume copies registra back into
 * the fields, since opening the list replaces this fragment. On the button, verificaCompilazione
 * checks the form locally, then CallVerificaStep1 posts task=regiPass1 to the stored root's
 * register.pgm and, if its reply counts no errors, starts CallVerificaStep3, which posts
 * task=register and opens Registrazione2 on the outcomes it accepts. Both tasks report through the
 * fragment's iNumErrori field, so they must run one after the other, as this chain does.
 */
package com.symenex.icup.android.activity.registrazione;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AutoCompleteRegDelegate so the town list can hand its choice back through
 * onItemClick.
 */
public class Registrazione1 extends SherlockFragment implements AutoCompleteReg.AutoCompleteRegDelegate{
	
    /**
     * Kept so onResume can get its window token to hide the keyboard.
     */
    View rootView;
    RadioButton rbMaschio;
    RadioButton rbFemmina;
    
    public TextView dateEdit;
    /**
     * The town list fragment, kept so onItemClick can detach this fragment as its delegate.
     */
    public SherlockListFragment autocompleteCNascita = null;
    /**
     * The Registrazione2 fragment opened by CallVerificaStep3.onPostExecute.
     */
    public SherlockFragment registra2 = null;
    
    /**
     * Reused by each navigation; every use begins and commits a new transaction.
     */
    FragmentTransaction ft = null;
    
    /**
     * Built lazily by getInstance and passed to the town list as its delegate.
     */
    private static Registrazione1 instance = null;
    
    TextView edCodFiscale;
    /**
     * Birth date as ddmmyyyy for the step 1 request; written only by onDateSet, so it stays empty
     * until a date is picked.
     */
    String dataquery="";
    
    TextView edNome;
    TextView edCognome;
    EditText edDataNascita;
    EditText edComNascita;
    
    Button btnRegistra2;
    Button datePickerButton;
    
    DatePicker dpDataNascita;
   
    
    /**
     * The one id onCreateDialog handles; its date comes from myYear, myMonth and myDay, where the
     * month is zero-based as DatePicker expects.
     */
    static final int ID_DATEPICKER = 0;
    private int myYear;
    private int myMonth;
    private int myDay;
    
    /**
     * Error count shared by both tasks: each sets it in doInBackground and reads it in
     * onPostExecute, and zero means go on.
     */
    int iNumErrori=0;
    
    public Registrazione1() {
    }
    
    
    
   /**
    * Shared by the button and the date field, so tapping either one opens the picker.
    */
   OnClickListener datePickerButtonOnClickListener = new OnClickListener() {

        public void onClick(View v) 
        {     
         
             // Reset on each click, so the picker always opens on 1 January 1970; month 0 is
             // January.
             myYear = 1970;
             myMonth=0;
             myDay = 1;
            
             
             DatePickerDialog DPD = new DatePickerDialog(getSherlockActivity(),
                     myDateSetListener,
                     myYear, myMonth, myDay);
             
             DPD.show();
        }
    };

    
    
 
    /**
     * Builds the same picker from the stored fields when asked for ID_DATEPICKER; any other id
     * returns null.
     */
    protected Dialog onCreateDialog(int id) {
     Dialog dialog = null;
     
     switch(id) {
     	case ID_DATEPICKER:
        dialog = new DatePickerDialog(getActivity(),
        		myDateSetListener,
        		myYear, myMonth, myDay);
        }
     return dialog;  
    }
 
    private DatePickerDialog.OnDateSetListener myDateSetListener =
    		new DatePickerDialog.OnDateSetListener(){

         @Override
         public void onDateSet(DatePicker view, int year,
        		 int monthOfYear, int dayOfMonth) {
             
         	
         	// Pads day and month to two digits and shifts the zero-based month by one. Picking 7
         	// March 1985 gives monthOfYear 2, so gg is "07", mm is "03", dataquery is "07031985",
         	// and the field and registra get "07/03/1985".
         	String gg="";
         	if (String.valueOf(dayOfMonth).length()==1){
         		gg= "0"+String.valueOf(dayOfMonth);
         	}else{
         		gg= ""+String.valueOf(dayOfMonth);
         	}
         	
         	String mm="";
	     	if (String.valueOf(monthOfYear+1).length()==1){
	     		mm= "0"+String.valueOf(monthOfYear+1);
	     	}else{
	     		mm= ""+String.valueOf(monthOfYear+1);
	     	}
	     	
	     	String aaaa=  String.valueOf(year);
	     	
	     	dataquery=gg +  mm  + aaaa;
	     	
	     	// CallVerificaStep3 later cuts this slash form apart by position, so the layout
	     	// dd/mm/yyyy must stay as it is.
	     	String data=gg+"/"+mm+"/"+aaaa;
         	edDataNascita.setText(data);
         	
             ((MainActivity) getActivity()).registra.setDataNascita(gg +"/"+ mm+"/" +  aaaa);
         }
    };
   
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static Registrazione1 getInstance() {
        if (instance == null) {
            instance = new Registrazione1();
        }
        return instance;
    }

    @Override
    public void onPause() {
        super.onPause();
          }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.registrazione_step1, container, false);
       
		rbMaschio=(RadioButton) rootView.findViewById(R.id.rbmaschio);
        rbFemmina=(RadioButton) rootView.findViewById(R.id.rbfemmina);
        
        edCodFiscale=(TextView) rootView.findViewById(R.id.edCodFiscale);
        edNome=(TextView) rootView.findViewById(R.id.edNome);
        edCognome=(TextView) rootView.findViewById(R.id.edCognome);
        edDataNascita=(EditText) rootView.findViewById(R.id.edDataNascita);
        
        btnRegistra2=(Button) rootView.findViewById(R.id.btnRegistra2);
        
        edComNascita=(EditText) rootView.findViewById(R.id.edCNascita);
        
        edCodFiscale.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			
				Activity activity=Registrazione1.this.getActivity();
				// Runs on both gaining and losing focus. If the typed code no longer matches the
				// stored one, the stored registration data is cleared, so values fetched for
				// another code are not carried over. The birth date and town the user chose stay,
				// as their fields still show them.
				if (((MainActivity) activity).registra.getCodFiscale() != null
						&& !edCodFiscale.getText().toString().contentEquals(((MainActivity) activity).registra.getCodFiscale())) {
						String dataNascita = ((MainActivity) activity).registra.getDataNascita();
						String comuneNascita = ((MainActivity) activity).registra.getComuneNascita();
						String codcomuneNascita = ((MainActivity) activity).registra.getCodcomuneNascita();
						
						((MainActivity) activity).registra.clear_Registrazione();
						((MainActivity) activity).registra.setDataNascita(dataNascita);
						((MainActivity) activity).registra.setComuneNascita(comuneNascita);
						((MainActivity) activity).registra.setCodcomuneNascita(codcomuneNascita);
				}
			}
		});
        
        datePickerButton=(Button) rootView.findViewById(R.id.datepickerbutton);
        datePickerButton.setOnClickListener(datePickerButtonOnClickListener);
        edDataNascita.setOnClickListener(datePickerButtonOnClickListener);
        
        // The form starts blank with female selected; onResume runs after this and refills it from
        // registra.
        edCodFiscale.setText("");
        edNome.setText("");
        edCognome.setText("");
        rbFemmina.setChecked(true);
        
        
        // Focusing the town field does not take typing. It saves the other fields into registra,
        // then swaps this fragment for the town list. The views are built again on return, and
        // onResume refills them from registra.
        edComNascita.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			
				if(hasFocus){
					((MainActivity) getActivity()).registra.setCodFiscale(edCodFiscale.getText().toString());
					((MainActivity) getActivity()).registra.setNome(edNome.getText().toString());
					((MainActivity) getActivity()).registra.setCognome(edCognome.getText().toString());
					
					// If neither button is checked, the stored sex is left as it was.
					if (rbMaschio.isChecked()){
		    		((MainActivity) getActivity()).registra.setSesso("M");
			 		 } else if (rbFemmina.isChecked()) {
			 		((MainActivity) getActivity()).registra.setSesso("F");
			 		 }
					
					((MainActivity) getActivity()).registra.setDataNascita(edDataNascita.getText().toString());
					
					
					// The delegate is the shared object from getInstance, so onItemClick runs on
					// that object.
					autocompleteCNascita = AutoCompleteReg.getInstance("CNASCITA");
					((AutoCompleteReg) autocompleteCNascita).setDelegate(instance);
					
					ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
					ft.replace(R.id.content_frame, autocompleteCNascita,"ACTVNASCITA");
					// On the back stack, so Back returns to this step.
					ft.addToBackStack("ACTVNASCITA");
					ft.commit();
					
					
				}
			}
		});
        
        btnRegistra2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The server check starts only when every field passes; otherwise
				// verificaCompilazione has already shown why.
				if (verificaCompilazione()) {
					// Built here on the UI thread because its constructor reads the views and
					// registra.
					CallVerificaStep1 verifica1 = new CallVerificaStep1();
					verifica1.execute();
					
				}
			}
		});
        
        
        
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        String htmlTitle= "<b><font font-size='10px'; padding-left:10px; color='#FFFFFF'>Registrazione 1/3</font></b>";
        ((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(htmlTitle));
        
        
        
        
        Activity activity=Registrazione1.this.getActivity();
        // Shows the town picked in the list, which onItemClick stored in registra.
        edComNascita.setText(((MainActivity) activity).registra.getComuneNascita());
      
        if (((MainActivity) activity).registra.getCodFiscale() != null) {
        	edCodFiscale.setText(((MainActivity) activity).registra.getCodFiscale());
        }
        
        if (((MainActivity) activity).registra.getNome() != null) {
        	edNome.setText(((MainActivity) activity).registra.getNome());
        }
        
        if (((MainActivity) activity).registra.getCognome() != null) {
        	edCognome.setText(((MainActivity) activity).registra.getCognome());
        }
        
        
        // Any stored sex other than "M", in any case, selects female.
        if (((MainActivity) activity).registra.getSesso() != null) {
        	if (((MainActivity) activity).registra.getSesso().equalsIgnoreCase("M")){
        		rbMaschio.setChecked(true);
        	}else{
        		rbFemmina.setChecked(true);
        	}
        	
        }
        
        if (((MainActivity) activity).registra.getComuneNascita() != null) {
        	edComNascita.setText(((MainActivity) activity).registra.getComuneNascita());
        }
        
        if (((MainActivity) activity).registra.getDataNascita() != null) {
        	edDataNascita.setText(((MainActivity) activity).registra.getDataNascita());
        }
        
	     // Hides any keyboard that focus on a field may have opened when coming back to this step.
	     InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    if (inputManager != null) {
		            inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		        }
        
    }
    
    /**
     * Shows a simple message dialog whose OK button only closes it, as AlertDialog buttons dismiss
     * by default. contaNegB must not be null, because comparing it with true unboxes it.
     */
    public void loadDialog(String Titolo,String Contenuto,Boolean contaNegB){
		Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(Titolo);
		dialog.setMessage(Contenuto);
		dialog.setPositiveButton(android.R.string.ok, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					}
		});
			
			if(contaNegB==true){
				dialog.setNegativeButton(android.R.string.cancel, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			}
			
			dialog.show();
		
	
	}

	/**
	 * Stores both the description and the code. onResume shows the description, and step 1 sends
	 * the code as COMNAS. Clearing the delegate detaches this fragment from the list.
	 */
	@Override
	public void onItemClick(String cod, String desc) {
		((MainActivity) getActivity()).registra.setComuneNascita(desc);
		((MainActivity) getActivity()).registra.setCodcomuneNascita(cod);
		if (autocompleteCNascita!=null) {

			((AutoCompleteReg) autocompleteCNascita).setDelegate(null);
		}
	}
	
	/**
	 * Checks in a fixed order and reports only the first problem: empty tax code, name, surname,
	 * birth date or birth town, then the tax code's shape. Sex is not checked, since onCreateView
	 * preselects female.
	 */
	public boolean verificaCompilazione(){
		boolean flgConfermato=false;
		
		if (edCodFiscale.length()==0){
			Toast.makeText(getSherlockActivity(), "Inserire il codice fiscale", Toast.LENGTH_LONG).show();
  		}else if (edNome.length()==0){
			Toast.makeText(getSherlockActivity(), "Inserire il nome", Toast.LENGTH_LONG).show();
  		}else if (edCognome.length()==0){
			Toast.makeText(getSherlockActivity(), "Inserire il cognome", Toast.LENGTH_LONG).show();
  		}else if (edDataNascita.length()==0){
  			Toast.makeText(getSherlockActivity(), "Inserire la data di nascita", Toast.LENGTH_LONG).show();
  		}else if (edComNascita.length()==0){
  			Toast.makeText(getSherlockActivity(), "Inserire il comune di nascita", Toast.LENGTH_LONG).show();
  		}else if (!validaCF(edCodFiscale.getText().toString()) ) {
  			Toast.makeText(getSherlockActivity(), "Codice fiscale non corretto", Toast.LENGTH_LONG).show();
  		}
		else {
  			flgConfermato=true;
  			
  		}
		
		
		
		return flgConfermato;
	}
	
	
	
	/**
	 * Sends the entered data for a first check and copies any data in the reply into registra.
	 */
	public class CallVerificaStep1 extends AsyncTask<String, String, Void> {
	    private ProgressDialog dialog;
	    
	    public String URL = "";
	    String URLdetailParams = "";
	  
	    
	    public JSONArray result = null;
	    String listError="";
	    String errore = null;
	    
	    /**
	     * Runs on the UI thread and reads SMURFID, codcup and root from the LOGINDATA preferences;
	     * a missing key becomes an empty string. In demo mode cusl is forced to "100".
	     */
	    public CallVerificaStep1() {
	    	SharedPreferences preferenze_ente=
		    		getActivity().getSharedPreferences("LOGINDATA", SherlockFragmentActivity.MODE_PRIVATE);
		     
		     String smurfid=preferenze_ente.getString("SMURFID","");
		     String cusl=preferenze_ente.getString("codcup","");
	        
		     if (((MainActivity) getActivity()).getBdemo()){
		     	cusl="100";
		     }
	    	
	        URL = preferenze_ente.getString("root","")+"/register.pgm";
	        
	        String  x1codfisca = edCodFiscale.getText().toString();
	        String  cognome = edCognome.getText().toString();
	        String nome = edNome.getText().toString();
	        // Anything but female is sent as "M".
	        String sesso="";
	        if (rbFemmina.isChecked()) {
	        	sesso="F";
	        	
	        }else {
	        	sesso="M";
	        	
	        }
	        // The town code comes from registra, as onItemClick set it, not from the text field,
	        // and it is sent without encoding.
	        String  comnas = ((MainActivity) getActivity()).registra.getCodcomuneNascita() ;
	        
	        ((MainActivity) getActivity()).registra.setCodFiscale(x1codfisca);
	        ((MainActivity) getActivity()).registra.setCognome(cognome);
	        ((MainActivity) getActivity()).registra.setNome(nome);
	        ((MainActivity) getActivity()).registra.setSesso(sesso);
	        ((MainActivity) getActivity()).registra.setCodcomuneNascita(comnas);
	        
	        // The typed values are form-encoded for the body; registra keeps them as typed.
	        x1codfisca = Utils.encodeParam(x1codfisca);
	        cognome = Utils.encodeParam(cognome);
	        nome = Utils.encodeParam(nome);
	        
	        // datanascita is sent empty unless onDateSet has filled dataquery.
	        URLdetailParams = "task=regiPass1&smurfid=" + smurfid + "&isJson=S&X1CODFISCA="+x1codfisca + "&cognome="+cognome+"&nome="+nome+"&sesso="+sesso+"&COMNAS="+comnas+"&datanascita="+dataquery+"&cusl="+cusl;
	        
	  	  		 
	    }
	    
	    @Override
	    protected Void doInBackground(String... params) {
	        try {
	            
	             // Sets the body length first, sends the body as UTF-8 form data, then reads the
	             // whole reply.
	             HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL).openConnection();
	             httpscon.setRequestProperty("Content-Length", "" + Integer.toString(URLdetailParams.getBytes().length));
	             httpscon.setRequestProperty("Content-Language", "en-US");  
	             httpscon.setDoOutput(true);
	             httpscon.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				 httpscon.setRequestProperty("Accept", "application/json");
	             httpscon.setRequestMethod("POST");
	             httpscon.connect();
	             
	            OutputStream os = httpscon.getOutputStream();
	             os.write(URLdetailParams.getBytes("UTF-8"));
	             os.flush();
	             os.close();
	          
	             InputStream in = new BufferedInputStream(httpscon.getInputStream());
	             
	             
	           
	            /* receive response as inputStream */  
	            StringBuilder sb = new StringBuilder();
	            BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));  
	            // Lines are joined without separators, which JSON parsing does not need.
	            String line = r.readLine();

	            while(line != null) {
	                sb.append(line);
	                line = r.readLine();
	            }

	            // A reply that is not a JSON array throws here and ends in the outer catch.
	            result=new JSONArray(sb.toString());
	            
	            in.close();
	            
	            // An empty array sets registratoAnagrafe false, and the loop below then leaves
	            // iNumErrori at 0, so the flow goes on to step 3.
	            if (result.length()==0) {
                ((MainActivity) getActivity()).registra.setRegistratoAnagrafe(false);
	            } else {
		        	try {
						// Only the first element is read for data. A missing key throws
						// JSONException at that point, so the later setters and the true flag are
						// not applied.
						JSONObject c = result.getJSONObject(0);
						
						String modificaCampi= c.getString("modificaCampi");

						((MainActivity) getActivity()).registra.setCittadinanza(c.getString("descCitta"));
						((MainActivity) getActivity()).registra.setCodcittadinanza(c.getString("Cittadinanza"));
						((MainActivity) getActivity()).registra.setComuneResidenza(c.getString("descResi"));
						((MainActivity) getActivity()).registra.setCodcomuneResidenza(c.getString("residenza"));
						((MainActivity) getActivity()).registra.setComuneDomicilio(c.getString("descDomi"));
						((MainActivity) getActivity()).registra.setCodcomuneDomicilio(c.getString("domicilio"));
						((MainActivity) getActivity()).registra.setCodvia(c.getString("indirizzo"));
						((MainActivity) getActivity()).registra.setVia(c.getString("descInd"));
						((MainActivity) getActivity()).registra.setTopon(c.getString("topon"));
						((MainActivity) getActivity()).registra.setCivico( c.getString("civico"));
						((MainActivity) getActivity()).registra.setTestoMsg(c.getString("testoAgg"));
						
						
						((MainActivity) getActivity()).registra.setRegistratoAnagrafe(true);
			        	} catch (JSONException e) {
							e.printStackTrace();
						}
	            }
	            try {
	            
	            // iNumErrori is a field of the fragment, not of this task, and onPostExecute reads
	            // it. After a full pass it equals result.length(), so any non-empty reply counts
	            // as errors. If an exception skips this loop, the catch below sets it.
	            for( iNumErrori=0; iNumErrori<result.length(); iNumErrori++ ) {
	               
	                JSONObject c = result.getJSONObject(iNumErrori);
	                
	                
	                listError=listError+"  "+c.getString("idshow");
	            }
	            } catch (JSONException e) {
					e.printStackTrace();
	            }
	            
	           
	        } catch (Exception e) {
	        e.printStackTrace();
	        // A failed call or an unreadable reply stops here, with its message, instead of going
	        // on to step 3.
	        iNumErrori=1;
	        errore="Errore di comunicazione con il server, riprovare";
	        }

	        return null;
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();

	        // Shown until onPostExecute; a touch outside does not close it.
	        this.dialog = new ProgressDialog(getActivity());
	        dialog.setCanceledOnTouchOutside(false);
	        
	        
	        // The message spans its full length: 1.2 times the text size, bold and the app's green
	        // color.
	        SpannableString ss2=  new SpannableString("Verifica in corso");
	        ss2.setSpan(new RelativeSizeSpan(1.2f), 0,ss2.length(), 0); 
	        ss2.setSpan(new StyleSpan(Typeface.BOLD), 0,ss2.length(), 0);
	        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0,ss2.length(), 0); 
	     
	        
	        this.dialog.setMessage(ss2);
	        this.dialog.show();
	    }

	    
	    @Override
	    protected void onPostExecute(final Void  result){
	        // Closed before the activity check, so it does not stay on screen when the fragment is
	        // detached.
	        if (this.dialog.isShowing()){
	            this.dialog.dismiss();
	        }
	        if (getActivity() == null) return;
	        
	       // Only "errormsg_X1CODFISCA_1" and a failed call produce a message. Any other error
	       // code closes the dialog and stays on this screen silently.
	       if (iNumErrori>0) {
	    	  
	    	  if (listError.contains("errormsg_X1CODFISCA_1")){
	    		  Toast.makeText(getActivity(), "Codice Fiscale già registrato", Toast.LENGTH_LONG).show();
	    	  } else if (errore != null) {
	    		  Toast.makeText(getActivity(), errore, Toast.LENGTH_LONG).show();
	    	  }
	    	  
	       } else {
	    	   
	
	    	   // Created on the UI thread; its constructor reads registra, which this task's
	    	   // constructor and doInBackground filled.
	    	   CallVerificaStep3 verifica3 = new CallVerificaStep3();
				verifica3.execute();
	    	   
	       }
	        
	       
	       
	    }
	}
	
	/**
	 * Sends the final register task with registra's tax code, names and birth date, the sex from
	 * the radio buttons, and literal values for the rest.
	 */
	public class CallVerificaStep3 extends AsyncTask<String, String, Void> {
	    private ProgressDialog dialog;
	    
	    public String URL = "";
	    String URLdetailParams = "";
	  
	    
	    public JSONArray result = null;
	    String errorMsg = "";
	    
	    /**
	     * Reads the same LOGINDATA keys and demo rule as CallVerificaStep1.
	     */
	    public CallVerificaStep3() {
	    	SharedPreferences preferenze_ente=
		    		getActivity().getSharedPreferences("LOGINDATA", SherlockFragmentActivity.MODE_PRIVATE);
		     
		     String smurfid=preferenze_ente.getString("SMURFID","");
		     String cusl=preferenze_ente.getString("codcup","");
	        
		     if (((MainActivity) getActivity()).getBdemo()){
		     	cusl="100";
		     }
	    	
	        URL = preferenze_ente.getString("root","")+"/register.pgm";
	        
	       // These come from registra, as CallVerificaStep1's constructor stored them; the sex is
	       // read again from the radio buttons.
	       String  x1codfisca = ((MainActivity) getActivity()).registra.getCodFiscale() ;
		   String  cognome =((MainActivity) getActivity()).registra.getCognome();
		   String  nome = ((MainActivity) getActivity()).registra.getNome();
	
			 String datadinascita=((MainActivity) getActivity()).registra.getDataNascita();
			 String sesso = "";
			 if (rbFemmina.isChecked()) {
		        	sesso="F";
		        	
		        }else {
		        	sesso="M";
		        	
		        }

			 // fixed dummy values for the fields not collected at this step
			 String privacy = "NO";
			 
			 String x1email="utente@mail.example";
			 String x1email2="utente@mail.example";
			 String x1telefono="041";
			 String x1pw = "aabbccdd11";
			 String cx1pw = "aabbccdd11" ;
			 
			 // datadinascita must be dd/mm/yyyy with at least 10 characters: "07/03/1985" gives
			 // "07", "03" and "1985". A null or shorter value throws here, on the UI thread,
			 // before the task starts.
			 String giornoNascita=datadinascita.substring(0, 2);
			 String meseNascita=datadinascita.substring(3, 5);
			 String annoNascita=datadinascita.substring(6, 10);
			 
			 
			 x1codfisca = Utils.encodeParam(x1codfisca);
			 cognome = Utils.encodeParam(cognome);
			 nome = Utils.encodeParam(nome);
			 
			 // Only the tax code, surname and name are encoded; every other value goes into the
			 // body as it is.
			 URLdetailParams = ("task=register&smurfid="+smurfid+"&isJson=S"+
					 "&X1CODFISCA="+x1codfisca+"&cognome="+cognome+"&nome="+nome+"&sesso="+sesso
					 +"&codcitta=000000"+"&COMNAS=99999"+"&COMRES=99999"+"&COMDOM=99999"+
					 "&X1DESSTRAD=xxx"+"&X1TOPONOMA=zzzzzz"+"&X1CIVICO=3"+"&telefono="+x1telefono+"&privacy="+privacy+
					 "&X1EMAIL="+x1email+"&CX1EMAIL="+x1email2+
					 "&PW="+x1pw+"&CPW="+ cx1pw+
					 "&datangg="+giornoNascita+"&datanmm="+meseNascita+"&datanaa="+annoNascita+"&cusl="+cusl);
		      
	  	  		 
	    }
	    
	    @Override
	    protected Void doInBackground(String... params) {
	        try {
	            
	             HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL).openConnection();
	             httpscon.setRequestProperty("Content-Length", "" + Integer.toString(URLdetailParams.getBytes().length));
	             httpscon.setRequestProperty("Content-Language", "en-US");  
	             httpscon.setDoOutput(true);
	             httpscon.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				 httpscon.setRequestProperty("Accept", "application/json");
	             httpscon.setRequestMethod("POST");
	             httpscon.connect();
	             
	            OutputStream os = httpscon.getOutputStream();
	             os.write(URLdetailParams.getBytes("UTF-8"));
	             os.flush();
	             os.close();
	          
	             InputStream in = new BufferedInputStream(httpscon.getInputStream());
	            
	            /* receive response as inputStream */  
	            StringBuilder sb = new StringBuilder();
	            BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));  
	            String line = r.readLine();

	            while(line != null) {
	                sb.append(line);
	                line = r.readLine();
	            }

	            result=new JSONArray(sb.toString());
	            
	            in.close();
	            
	            
	            try {
		            
		            // Each "classe" is added after a space, so errors X and Y give " X Y" with
		            // iNumErrori 2. If an element lacks "classe", the loop stops with iNumErrori
		            // at that element's index.
		            for( iNumErrori=0; iNumErrori<result.length(); iNumErrori++ ) {
		               
		                JSONObject c = result.getJSONObject(iNumErrori);
		                
		                
		                errorMsg=errorMsg+" "+c.getString("classe");
		            }
		            } catch (JSONException e) {
						e.printStackTrace();
		            }
	            
	            
	           
	        } catch (Exception e) {
	        e.printStackTrace();
	        // A failed call or an unreadable reply is shown in the toast below and does not go on
	        // to Registrazione2.
	        iNumErrori=1;
	        errorMsg="Errore di comunicazione con il server, riprovare";
	        }

	        return null;
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();

	        this.dialog = new ProgressDialog(getActivity());
	        dialog.setCanceledOnTouchOutside(false);
	        
	        
	        SpannableString ss2=  new SpannableString("Verifica in corso");
	        ss2.setSpan(new RelativeSizeSpan(1.2f), 0,ss2.length(), 0); 
	        ss2.setSpan(new StyleSpan(Typeface.BOLD), 0,ss2.length(), 0);
	        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0,ss2.length(), 0); 
	     
	        
	        this.dialog.setMessage(ss2);
	        this.dialog.show();
	    }

	    
	    @Override
	    protected void onPostExecute(final Void  result){
	    	if (getActivity() == null) return;
	    	
	    	if (errorMsg.contentEquals("EPRIVACY")) {
	    		iNumErrori=iNumErrori-1;
	    	}
	    	
	       // Registrazione2 opens on an empty reply and when errorMsg contains "PIns3WEB E18" or
	       // "EPRIVACY". Any other text, including the communication message, is shown as a toast,
	       // and the user stays on step 1.
	       if (iNumErrori>0) {
	    	  
	    	  if (errorMsg.contains("PIns3WEB E18")){
	    		// Registrazione2 comes from its own getInstance, and the transaction goes on the
	    		// back stack so Back returns here.
	    		registra2 = Registrazione2.getInstance();
	  			ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
	  			ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
	  			ft.replace(R.id.content_frame, registra2,"REGISTER2");
	  			ft.addToBackStack("REGISTER2");
	  			ft.commit();					
	    		  
	    	  } else if (errorMsg.contains("EPRIVACY"))  {
	    		registra2 = Registrazione2.getInstance();
	  			ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
	  			ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
	  			ft.replace(R.id.content_frame, registra2,"REGISTER2");
	  			ft.addToBackStack("REGISTER2");
	  			ft.commit();		
	    		
	    	  } else {
	    	  
	    	  Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
	    	  }
	       } else {
	    	   
	    	   registra2 = Registrazione2.getInstance();
				ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
				ft.replace(R.id.content_frame, registra2,"REGISTER2");
				ft.addToBackStack("REGISTER2");
				ft.commit();		
	    	   
	       }
	        
	       // Dismissed only after the navigation is committed.
	       if (dialog.isShowing()){
	            this.dialog.dismiss();
	        }
	    }
	}
	
	 /**
	  * Uppercases first, so lower-case input passes. The pattern must match the whole string: six
	  * letters, two digits, a letter, two digits, a letter, three digits and a letter, 16
	  * characters in all. "abcdef12g34h567i" passes; a 15-character code, or one with a letter
	  * where a digit belongs, fails. Only this layout is checked.
	  */
	 public Boolean validaCF(String cf)
	    {
	        Boolean cfvalido = false;
	        
	        cf=cf.toUpperCase();
	        Pattern pattern = Pattern.compile("[A-Z]{6}[0-9]{2}[A-Z]{1}[0-9]{2}[A-Z]{1}[0-9]{3}[A-Z]{1}");
	        Matcher matcher = pattern.matcher(cf);
	 
	        
	        if(matcher.matches())
	        {
	            cfvalido = true;
	        }
	       
	        
	        return cfvalido;
	    }

}
