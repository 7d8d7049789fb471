/*
 * Shows the summary of a prescription looked up by its NRE and lets the user go on to the next
 * screen with the chosen service codes. Each time the view is built, a CallRicettaBianca task
 * POSTs to the configured server over HTTPS. It parses the JSON reply into string fields and into
 * presta, riepilogoPrestazione and riepilogoScelte, which are kept in the same order. On the UI
 * thread it fills the text views and adds one row with a tagged spinner per service. Procedi reads
 * those spinners back by tag, appends their codes to linkRicettaBianca, hands that link to
 * MainActivity and swaps in the ListaSSNBianca_Activity fragment.
 */
package com.symenex.icup.android.activity.ricetta_bianca;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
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

public class RiepilogoRicettaBianca extends SherlockFragment
{
  /**
   * A single shared fragment, created by getInstance, so the public fields below keep their values
   * between visits until the next load clears or overwrites them.
   */
  private static RiepilogoRicettaBianca instance = null;
  
  /**
   * Replaced on every getInstance call, even when the instance already exists.
   */
  public static String 		    urlQuery;
  
  /* Strutture dati comuni */
  public Bundle     svInstance;

  /**
   * Prestazioni array from the last reply; loadLayoutPrestazioni loops over its length, so both
   * lists below must hold at least that many entries.
   */
  public JSONArray  presta   = null;
  /**
   * SCELTA array of the service being parsed; it holds meaning only while doInBackground runs its
   * loop.
   */
  public JSONArray  scelta   = null;
  
  TextView tv_cognome;
  TextView tv_nome;
  TextView tv_datanascita;
  TextView tv_sesso;
  TextView tv_codfiscale;
  TextView tv_mpi;
  TextView tv_codassistito;
  
  TextView tv_nre;
  TextView tv_dataricetta;
  TextView tv_priorita;
  TextView tv_suggerita;
  TextView tv_esenzione;
  TextView tv_quesito;
  TextView tv_medico;
  TextView tv_tipomendico;
  TextView msgErroreNonPrenotabile;

  LinearLayout lytFuoriulss1;
  LinearLayout lytAlloca;
  
  LinearLayout layout_presta;
  
  Button btnBack;
  Button btnProcedi;

  String lnkIndietro;
  String lnkConferma;

  ProgressDialog dialogPdf;

  /**
   * One map per service with the keys NTR, CVP and DESC, in the same order as presta.
   */
  public ArrayList<HashMap<String, String>> riepilogoPrestazione               = new ArrayList<HashMap<String, String>>();
  /**
   * One list per service: index 0 is the "..." placeholder with an empty CODINTES, followed by the
   * server's choices. A spinner position is used directly as an index into this list.
   */
  public ArrayList<ArrayList<HashMap<String, String>>> riepilogoScelte         = new ArrayList<ArrayList<HashMap<String, String>>>();
  
  Fragment detailsDispo    = null;
  
  View v;
  
  Boolean bErroreRicetta = false;
  
  /**
   * Base link taken from the server's "link" field; Procedi appends the PRE_n parameters to it.
   */
  public String linkRicettaBianca = "";
 
  /**
   * Creates the fragment on the first call only and returns that same object on every later call.
   */
  public static RiepilogoRicettaBianca getInstance(String query)
  {
    if (instance == null)
      instance = new RiepilogoRicettaBianca();

    urlQuery = query;
    
    return instance;
  }
  
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  { 
    super.onCreate(savedInstanceState);
    this.svInstance = savedInstanceState;
  }
 
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    v = inflater.inflate(R.layout.ricetta_bianca_riepilogo, container, false);
    
        tv_cognome = (TextView) v.findViewById(R.id.cognome);
        tv_nome = (TextView) v.findViewById(R.id.nome);
        tv_datanascita = (TextView) v.findViewById(R.id.datanascita);
        tv_sesso = (TextView) v.findViewById(R.id.sesso);
        tv_codfiscale = (TextView) v.findViewById(R.id.codfisc);
        tv_mpi = (TextView) v.findViewById(R.id.mpi);
        tv_codassistito = (TextView) v.findViewById(R.id.acodice);
        
        tv_nre = (TextView) v.findViewById(R.id.nre);
        tv_dataricetta = (TextView) v.findViewById(R.id.datarice);
        tv_priorita = (TextView) v.findViewById(R.id.prio);
        tv_suggerita = (TextView) v.findViewById(R.id.suggerita);
        tv_esenzione = (TextView) v.findViewById(R.id.esenzione);
        tv_quesito = (TextView) v.findViewById(R.id.quesito);
        tv_medico = (TextView) v.findViewById(R.id.medico);
        tv_tipomendico = (TextView) v.findViewById(R.id.tipomedico);
        
        msgErroreNonPrenotabile = (TextView) v.findViewById(R.id.txtMsg);
        
        lytFuoriulss1 = (LinearLayout) v.findViewById(R.id.lytfuoriUlss1);
        // Both panels start hidden; onPostExecute shows them only when the reply asks for it.
        lytFuoriulss1.setVisibility(LinearLayout.GONE);
        
        lytAlloca = (LinearLayout) v.findViewById(R.id.lytAlloca);
        lytAlloca.setVisibility(LinearLayout.GONE);
                
        layout_presta = (LinearLayout) v.findViewById(R.id.prestazRicettaBianca);
        
        btnBack = (Button) v.findViewById(R.id.btnBack);
        // Back removes this screen from the back stack and returns to the previous fragment.
        btnBack.setOnClickListener(new View.OnClickListener()
        {        
          @Override
          public void onClick(View arg0)
          {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStack();
          }
        });

        btnProcedi = (Button) v.findViewById(R.id.btnProcedi);
        btnProcedi.setOnClickListener(new View.OnClickListener()
        {        
          @Override
          public void onClick(View arg0)
          {
            // Walks the spinners by their tags spin_id_0, spin_id_1 and so on, stopping at the
            // first tag that is missing, so cnt ends equal to the number of rows built. Example:
            // with two services it reads both spinners, ends with cnt 2 and builds "&PRE_1=<code
            // of row 0>&PRE_2=<code of row 1>".
            String spinnerTag;
            int cnt;
            String linkparams;
            Spinner s;
          
            linkparams = "";
            boolean trovato = true;
            boolean non_abbinato = false;
            
            cnt = 0;
            do
            {
              spinnerTag = "spin_id_" + cnt;
              s = (Spinner) v.findViewWithTag(spinnerTag);
              if (s != null)
              {
                // Position 0 is the placeholder, so a row left on "..." marks the selection as
                // incomplete.
                if (riepilogoScelte.get(cnt).get(s.getSelectedItemPosition()).get("DESES").contentEquals("..."))
                  non_abbinato = true;
                
                trovato = true;
                // Parameter numbers are 1-based while tags and list indexes are 0-based.
                linkparams +=  "&PRE_" + String.valueOf(cnt+1)+ "=" + riepilogoScelte.get(cnt).get(s.getSelectedItemPosition()).get("CODINTES");
                cnt++;
              }
              else
                trovato = false;
            }
            while (trovato);
            
            // Procedi is blocked only when some row is still on the placeholder. With no spinners
            // at all, linkparams stays empty and the bare server link is passed on.
            if (non_abbinato && (cnt >= 1))
              Toast.makeText(getActivity(), "Controllare abbinamento prestazioni prima di procedere.", Toast.LENGTH_LONG).show();
            else
            {              
              // Appending to the field means MainActivity receives the server link followed by
              // every PRE_n parameter.
              linkRicettaBianca += linkparams;
              ((MainActivity)getActivity()).setLinkRicettaBianca( linkRicettaBianca );
              
              showListaBiancaSSN();
            }
          }
        });
        
        // The NRE is the two parts held by MainActivity, joined together. Because this runs in
        // onCreateView, coming back to this screen through the back stack fetches the prescription
        // again.
        LoadRicettaBianca( ((MainActivity)getActivity()).getNumNre1() + ((MainActivity)getActivity()).getNumNre2() ); 
      
        InputMethodManager inputManager = (InputMethodManager)
        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 

        // Hides the soft keyboard left open by the previous input screen (no view may hold focus
        // once that screen's fields are gone).
        if (getActivity().getCurrentFocus() != null)
        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0); 

    return v;
  }

  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
 
  }
  
  
  @Override
  public void onResume()
  {
    super.onResume();
  }

  
  /**
   * Builds a new task on each call, because an AsyncTask object can be executed only once.
   */
  public void LoadRicettaBianca(String numNre)
  {
    CallRicettaBianca getRicettaBianca = new CallRicettaBianca(numNre);
    getRicettaBianca.execute();
  }


  /**
   * Runs the request in doInBackground and writes the results into its fields and the fragment's
   * lists. onPostExecute reads them on the UI thread. An empty error means success; a non-empty
   * msg_error shows an alert and disables Procedi.
   */
  public class CallRicettaBianca extends AsyncTask<String, String, Void>
  {
    public String URL = "";
    /**
     * Base form body; the constructor appends the NRE, the session id and rrntt.
     */
    public String urlParameters = "task=getRiceDema&isJson=S";
    
    public  String    error = "";
    public  String    msg_error = "";
    public  String    declassamento = "";
    public  String    ricetta_allocata = "";
    public  String    cognome = "";
    public  String    nome = "";
    public  String    nascita = "";
    public  String    sesso = "";
    public  String    codfisca = "";
    public  String    mpi = "";
    public  String    acodice = "";
    public  String    nre = "";
    public  String    datarice = "";
    public  String    priorita = "";
    public  String    suggerita = "";
    public  String    esenzione = "";
    public  String    quesito = "";
    public  String    medico = "";
    public  String    tipomedico = "";
    
    public  JSONObject result = null;
    public  JSONObject ricetta = null;
    
    private ProgressDialog dialog;
    
    private String    query;
    
    /**
     * Runs on the UI thread when LoadRicettaBianca creates the task. The endpoint is built from
     * the "root" preference plus "/ssndema.pgm". The lists are cleared here so rows from an
     * earlier reply never mix with the new one.
     */
    public CallRicettaBianca(String numNre)
    {
      // loads application preferences
      SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
    
      String smurfid = preferenze_ente.getString("SMURFID", "");
      URL = preferenze_ente.getString("root", "") + "/ssndema.pgm";
      
      dialog = new ProgressDialog(getSherlockActivity());
      
      riepilogoPrestazione.clear();
      riepilogoScelte.clear();
      
      error = "";
      bErroreRicetta = false;
      // The body becomes, for example,
      // "task=getRiceDema&isJson=S&NUMNRE=<nre>&smurfid=<id>&rrntt=<value>".
      urlParameters += "&NUMNRE=" + numNre + "&smurfid=" + smurfid + "&rrntt=" + ((MainActivity)getActivity()).getRrntt();
    }

 
    @Override
    protected Void doInBackground(String... params)
    {
      try 
      {             
          java.net.URL url = new URL(URL);
          HttpsURLConnection httpscon = (HttpsURLConnection)url.openConnection();

          httpscon.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
          httpscon.setRequestProperty("Content-Language", "en-US");
          // setDoOutput is needed before getOutputStream can be used to write the form body.
          httpscon.setDoOutput(true);
          httpscon.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded"); 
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

          // Lines are joined without their newlines; for JSON this loses only whitespace.
          String line = r.readLine();
          while (line != null) 
          {
              sb.append(line);
              line = r.readLine();
          }
          
          // Analizzo dati restituiti in JSON
          result = new JSONObject(sb.toString());
          in.close();
 
          // getString and getJSONObject throw JSONException when a key is missing. The outer catch
          // then ends parsing and, unless the server already gave its own "errore", sets the
          // communication error, so onPostExecute leaves the screen with that message.
          error = result.getString("errore");
          ricetta = result.getJSONObject("Ricetta");
          declassamento = result.getString("Declassamento");        
          ricetta_allocata = result.getString("msgAlloca");
          // Overwritten on each load, so parameters added by an earlier Procedi do not pile up.
          linkRicettaBianca = result.getString("link");
          msg_error = result.getString("msgError");
          
          cognome = ricetta.getString("cognome");
          nome = ricetta.getString("nome");
          nascita = ricetta.getString("nascita");
          sesso = ricetta.getString("Sesso");
          codfisca = ricetta.getString("codfisca");
          mpi = ricetta.getString("MPI");
          acodice = ricetta.getString("ACODICE");
          nre = ricetta.getString("NRE");
          datarice = ricetta.getString("DATARICE");
          priorita = ricetta.getString("Priorita");
          suggerita = ricetta.getString("Suggerita");
          esenzione = ricetta.getString("Esenzione");
          quesito = ricetta.getString("Quesitodiagnostico");
          medico = ricetta.getString("Medico");
          tipomedico = ricetta.getString("TipoMedico");
 
          presta = ricetta.getJSONArray("Prestazioni");
          try 
          { 
            if (presta == null)
              error = "Nessuna prestazione";
            else
            {
              HashMap<String, String> mapPrestazione;
              
              for (int i = 0; i < presta.length(); i++)
              { 
                JSONObject dettaglio = presta.getJSONObject(i);
                // The value is not kept, but the call still throws JSONException when IDPRE is
                // missing, which ends parsing.
                dettaglio.getString("IDPRE");
                String    ntr   = dettaglio.getString("NTR");
                String    cvp   = dettaglio.getString("CVP");
                String    desc  = dettaglio.getString("DESC");               
               
                mapPrestazione = new HashMap<String, String>();
                mapPrestazione.put("NTR", ntr);
                mapPrestazione.put("CVP", cvp);
                mapPrestazione.put("DESC", desc);
                
                riepilogoPrestazione.add(mapPrestazione);
 
                scelta = dettaglio.getJSONArray("SCELTA");
                HashMap<String, String> mapScelta;
                
                ArrayList<HashMap<String, String>> listaScelte = new ArrayList<HashMap<String, String>>();
                
                // The placeholder goes in first, so it sits at spinner position 0 and carries the
                // "..." that Procedi checks for.
                mapScelta = new HashMap<String, String>();
                mapScelta.put("CNT", "");
                mapScelta.put("CODINTES", "");
                mapScelta.put("DESES", "...");
                listaScelte.add(mapScelta);
                
                for (int j = 0; j < scelta.length(); j++)
                {              
                  mapScelta = new HashMap<String, String>();
                  // dettaglio is reused for each choice object; the service's own fields and its
                  // SCELTA array were already read above.
                  dettaglio = scelta.getJSONObject(j);
                  String    cnt   = dettaglio.getString("CNT");
                  String    codintes   = dettaglio.getString("CODINTES");
                  String    deses   = dettaglio.getString("DESES");                
                 
                  mapScelta.put("CNT", cnt);
                  mapScelta.put("CODINTES", codintes);
                  mapScelta.put("DESES", deses);
                  
                  listaScelte.add(mapScelta);
                }
                
                riepilogoScelte.add(listaScelte);
              }
            }
          }
          catch (JSONException e1)
          {
            e1.printStackTrace();
            // A service that cannot be read leaves the lists shorter than presta.
            if (error.equals(""))
              error = "Errore di comunicazione con il server, riprovare";
          }  
      } 
      catch (Exception e)
      {
        e.printStackTrace();
        // A message already sent by the server takes priority over the generic communication
        // error.
        if (error.equals(""))
          error = "Errore di comunicazione con il server, riprovare";
        return null;
      }
      
      return null;
    }

    
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      // Text sized 1.2x, bold and green for the modal progress dialog. Touching outside the dialog
      // does not close it.
      SpannableString ss2 = new SpannableString("Accesso ai dati della ricetta");
      ss2.setSpan(new RelativeSizeSpan(1.2f), 0,ss2.length(), 0);
      ss2.setSpan(new StyleSpan(Typeface.BOLD), 0,ss2.length(), 0);
      ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
      
      dialog.setMessage(ss2);
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();        
    }

    
    @Override
    protected void onPostExecute(Void result)
    {  
      if (dialog.isShowing())
        dialog.dismiss();
      
      // The user may have left the screen while the request ran.
      if (getActivity() == null)
        return;
      
      // msg_error is checked on its own, so its alert can appear even when error also sends the
      // user back.
      if (!msg_error.contentEquals(""))
      {
        showErrorMessage("ATTENZIONE", msg_error);
        btnProcedi.setEnabled(false);
      }
      else
          btnProcedi.setEnabled(true);

        
      if (!error.equals(""))
      {
        // Turns these two sequences in the server message into accented letters before it is shown
        // in the toast.
        error = error.replace("&egrave", "è");
        error = error.replace("&agrave", "à");
        
        // On any error the screen pops itself off the back stack and the message appears as a
        // toast.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
        
        Toast.makeText(getSherlockActivity(), error, Toast.LENGTH_LONG).show();
      }
      else
      {
        tv_cognome.setText(cognome);
        tv_nome.setText(nome);
        tv_datanascita.setText(nascita);
        tv_sesso.setText(sesso);
        tv_codfiscale.setText(codfisca);
        tv_mpi.setText(mpi);
        tv_codassistito.setText(acodice);
        
        tv_nre.setText(nre);
        tv_dataricetta.setText(datarice);
        tv_priorita.setText(priorita);
        tv_suggerita.setText(suggerita);
        tv_esenzione.setText(esenzione);
        tv_quesito.setText(quesito);
        tv_medico.setText(medico);
        tv_tipomendico.setText(tipomedico);
      
        // Any non-empty Declassamento value shows lytFuoriulss1.
        if (!declassamento.equals(""))
          lytFuoriulss1.setVisibility(LinearLayout.VISIBLE);
        else
          lytFuoriulss1.setVisibility(LinearLayout.GONE);
          
        // Only the exact value "S" shows lytAlloca.
        if (ricetta_allocata.equals("S"))
          lytAlloca.setVisibility(LinearLayout.VISIBLE);
        else
          lytAlloca.setVisibility(LinearLayout.GONE);
          
        // Rows are built only on the success path, since after a parsing error the lists may be
        // shorter than presta.
        loadLayoutPrestazioni();
      }
    }
  }
  
  
  /**
   * For each service x, appends four views to layout_presta: a bold "NTR: a - CVP: b" header, the
   * description in bold red, a spinner of choice descriptions tagged spin_id_x, and a gray
   * divider. It indexes riepilogoPrestazione and riepilogoScelte by x, so both need at least
   * presta.length() entries.
   */
  public void loadLayoutPrestazioni()
  {
    for (int x = 0; x < presta.length(); x++)
    {
      List<String> spinnerArray =  new ArrayList<>();    
      for (int i = 0; i < riepilogoScelte.get(x).size(); i++)
      {
        spinnerArray.add(riepilogoScelte.get(x).get(i).get("DESES"));
      }  

      // Adapter items follow the order of riepilogoScelte.get(x), which keeps spinner positions in
      // line with the indexes Procedi reads.
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray); 

      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      View line = new View(getActivity());
      line.setBackgroundColor(Color.LTGRAY);
  
      TextView valueTV1 = new TextView(getActivity());
      TextView valueTV2 = new TextView(getActivity());
   
      Spinner spinner = new Spinner(getActivity());
      
      spinner.setAdapter(adapter); 
            
      String val_ntr = riepilogoPrestazione.get(x).get("NTR");
      String val_cvp = riepilogoPrestazione.get(x).get("CVP");
      String val_desc = riepilogoPrestazione.get(x).get("DESC");
    
      valueTV1.setText("NTR: " + val_ntr + " - CVP: " + val_cvp );
      valueTV1.setTypeface(Typeface.DEFAULT_BOLD);
      valueTV1.setId(x);
    
      valueTV2.setText(val_desc);
      valueTV2.setId(x);
      
      // Procedi looks these tags up in order from 0, so they must stay consecutive and begin at 0.
      spinner.setTag("spin_id_" + String.valueOf(x));
      
      // With at least one server choice after the placeholder, preselecting position 1 chooses the
      // first of them. The spinner then stays hidden, so the user never picks by hand here.
      if (riepilogoScelte.get(x).size() > 1)
      {
        spinner.setVisibility(LinearLayout.GONE);
        msgErroreNonPrenotabile.setVisibility(LinearLayout.GONE);
        spinner.setSelection(1);
      }
      else
      {  
        // Only the placeholder exists, so the spinner stays visible on "...". This shows the
        // not-bookable message and toast, and Procedi then refuses to continue.
        spinner.setVisibility(LinearLayout.VISIBLE);
        spinner.setSelection(0);
        msgErroreNonPrenotabile.setVisibility(LinearLayout.VISIBLE);
        Toast.makeText(getSherlockActivity(), "Ricetta NON PRENOTABILE tramite smartphone, rivolgersi direttamente allo SPORTELLO CUP", Toast.LENGTH_LONG).show();
      }
      
      LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                  
      // Left margin of 20. On API 17 and later a start margin of 10 is set as well, and once set,
      // the start margin is the one used when layout direction is resolved.
      param.setMargins(20,0,0,0);
      
      int currentapiVersion = android.os.Build.VERSION.SDK_INT;

      if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        param.setMarginStart(10);
      
      // The same padding is set again on each pass, so the result does not depend on how many rows
      // there are.
      layout_presta.setPadding(10, 5, 10, 5);
      
      // Full-width divider, 5 pixels high, placed under each service row.
      ViewGroup.LayoutParams paramLine = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);

      valueTV1.setLayoutParams(param);
      valueTV1.setPadding(25, 0, 0, 0);
    
      valueTV2.setPadding(25, 0, 0, 0);
      valueTV2.setTextColor(Color.RED);
      valueTV2.setTypeface(Typeface.DEFAULT_BOLD);
      valueTV2.setLayoutParams(param);
      
      line.setLayoutParams(paramLine);
      
      layout_presta.addView(valueTV1);
      layout_presta.addView(valueTV2);
      layout_presta.addView(spinner);
      
      layout_presta.addView(line);
    }
  }
  
  
  /**
   * Replaces content_frame with the list fragment, tagged LISTASSN_BIANCA. The transaction goes on
   * the back stack, so Back returns here, and this screen then reloads in onCreateView.
   */
  public void showListaBiancaSSN()
  {
     SherlockListFragment listaSSNBiancaFragment = ListaSSNBianca_Activity.getInstance();

     FragmentTransaction ft =  getSherlockActivity().getSupportFragmentManager().beginTransaction();
     ft.addToBackStack(null);
     ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);

     ft.replace(R.id.content_frame, listaSSNBiancaFragment, "LISTASSN_BIANCA"); 
     ft.commit();
  }
 
  
  /**
   * Plain alert with a title, a message and an OK button that only closes it.
   */
  private void showErrorMessage(String title, String msg)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(title);
    builder.setMessage(msg);
     
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int which) 
        {
          dialog.dismiss();
        }
    });
    
    builder.show();
  }
  
}
