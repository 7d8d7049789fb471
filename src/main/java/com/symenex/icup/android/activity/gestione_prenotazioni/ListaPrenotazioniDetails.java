/*
 * Shows one booking's details and runs its follow-up actions: cancelling, changing the date,
 * reprinting the PDF receipt, showing a barcode, opening a map and adding a calendar event. The
 * static getInstance stores the booking data in static fields, and loadPrestazioniPrenotate later
 * reads them to fill the list and the text views. It then keeps each server link the booking
 * offers and turns the buttons on or off by whether the link is empty. Cancelling is two HTTPS
 * POSTs in a row: CallPreAnnullamentoPrenotazione gets a confirmation link, and CallAnnullamento
 * posts to that link and returns a text and a PDF path. Changing the date posts once through
 * CallCambioData, then opens the time-slot fragment.
 */
package com.symenex.icup.android.activity.gestione_prenotazioni;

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
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.zxing.client.android.encode.EncodeActivity;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.adapters.GestioneListaPrestazioniAdapter;
import com.symenex.icup.android.activity.ricetta_rossa.OrariActivity;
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
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Every server call and PDF download first reads the "root" entry of the "LOGINDATA" preferences,
 * then appends "/" and a relative link taken from the booking.
 */
public class ListaPrenotazioniDetails extends SherlockListFragment implements CallLoadPdf.CallLoadPdfDelegate, DialogNetworkDown.DialogNetworkDownDelegate{

    Button btnMappa;
    Button btnAnnulla;
    Button btnRistampa;
    Button btnCambiaData;
    Button btnBarCode;
    Button btnBack;
    Button btnAgenda;

    public TextView dateEdit;
    TextView tvDataOra;
    TextView tvNumPrenotaz;
    TextView tvImporto;
    TextView tvPagato;

    ListView lvMain;

    /**
     * Set only by getInstance and read from the button handlers, so it is the booking of the most
     * recent getInstance call, whichever fragment reads it.
     */
    public static GestionePrenotazione objPrenotaz;

    /**
     * The bare booking number: it builds the reprint and cancellation PDF file names such as
     * "rist" + number + ".pdf".
     */
    public static String numPrenotazione;
    String lnkbtnMappa;
    String lnkbtnAnnulla;
    String lnkbtnRistampa;
    String lnkbtnCambiaData;
    String lnkbtnBarCode;
    String lnkbtnPaga;
    /**
     * Filled from "testoConferma" by CallAnnullamento and shown by dialogAvviso, so it is only
     * meaningful after a successful cancellation.
     */
    String codAnnullamento = "";
    /**
     * Relative path from the cancellation reply; dialogAvviso prefixes it with the root URL when
     * the user asks to view the PDF.
     */
    String pdfAnnulla = "";
    /**
     * Written by CallPreAnnullamentoPrenotazione from the "linkConf" reply key and posted by
     * CallAnnullamento when the user confirms.
     */
    public String lnkConfermaAnnullamento;
    /**
     * Written by CallCambioData from the "cambiaDataDate" reply key and handed to MainActivity
     * before the time-slot screen opens.
     */
    public String lnkConfermaCambioData;

    /**
     * Paired by index with toPrestazioni: the value under key i of each row map goes to view id i,
     * so both arrays must keep the same length and order.
     */
    String[] fromPrestazioni={"prestazione", "branca", "localita", "luogo"};
    int[] toPrestazioni={R.id.prestazione, R.id.branca, R.id.localita, R.id.luogo};


    /**
     * The rows the adapter shows; each map must hold an "avvertenze" key, because the item click
     * handler calls isEmpty on its value.
     */
    public static ArrayList <HashMap<String,String>> listViewPrestazioniPrenotate = new ArrayList<HashMap<String, String>>();
    public Bundle svInstance;
    /**
     * The single fragment that getInstance hands out, and the one getOrari passes to the time-slot
     * fragment.
     */
    private static ListaPrenotazioniDetails instance = null;
    public static String numPren;
    /**
     * Same value as numPrenotazione; it is the data encoded into the CODE_39 barcode.
     */
    public static String numCodBarre;
    /**
     * Chooses the back button's label and what it does: true pops the back stack, false goes
     * toward the home page.
     */
    public static Boolean popBack;
    public static String oraApp;
    public static String dataPrenotaz;
    /**
     * Weekday name plus the booking date, which loadPrestazioniPrenotate completes with " alle ore
     * " and the time.
     */
    public static String dataOra;
    public static String giornoSettimana;

    Map mappa;

    AlertDialog startAddDialog;

    public static CallLoadPdf loadingPdf;
    ProgressDialog dialogPdf;
    private DialogNetworkDown networkFailure;



    /**
     * Returns the same fragment on every call and overwrites the shared static state with the new
     * booking. `data` must look like dd?MM?yyyy with digits at those positions, or getDayofWeek
     * throws.
     */
    public static ListaPrenotazioniDetails getInstance(ArrayList <HashMap<String,String>> lvPresta, String num, String data, String ora, GestionePrenotazione Prenotazione, Boolean back){
        if (instance == null){
            instance = new ListaPrenotazioniDetails();
        }
        listViewPrestazioniPrenotate.clear();
        // A copy: the caller keeps its list, and the next call clears only this one.
        listViewPrestazioniPrenotate = new ArrayList<HashMap<String, String>>(lvPresta);
        numPren = "Prenotazione numero: "+num;
        numPrenotazione = num;
        popBack = back;
        numCodBarre = num;
        dataPrenotaz = data;
        // getDayofWeek reads digits at fixed offsets 0-2, 3-5 and 6-10, so a shorter or
        // differently laid out string throws here, before any field after this one is set.
        giornoSettimana = getDayofWeek(data);
        // Uppercases only the first character, so a lowercase weekday such as "martedì" becomes
        // "Martedì"; an empty weekday name would throw on substring(0, 1).
        giornoSettimana = giornoSettimana.substring(0, 1).toUpperCase()+giornoSettimana.substring(1);
        oraApp = ora;
        dataOra = giornoSettimana + " " + data;
        objPrenotaz = Prenotazione;
        return instance;
    }


    /**
     * Keeps only view references and listeners here; the data is filled later in
     * onActivityCreated, because getListView needs the created view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
        svInstance = savedInstanceState;
        View v = inflater.inflate(R.layout.gestione_prenotazioni_console, container, false);
        tvDataOra = (TextView) v.findViewById(R.id.tvDataOra);
        tvNumPrenotaz = (TextView) v.findViewById(R.id.tvNumPrenotaz);
        tvImporto = (TextView) v.findViewById(R.id.tvImporto);
        tvPagato = (TextView) v.findViewById(R.id.tvPagato);
        btnMappa = (Button) v.findViewById(R.id.btnMappa);
        btnAnnulla = (Button) v.findViewById(R.id.btnAnnulla);
        btnRistampa = (Button) v.findViewById(R.id.btnRistampa);
        btnCambiaData = (Button) v.findViewById(R.id.btnCambiodata);
        btnBarCode = (Button) v.findViewById(R.id.btnBarcode);
        btnBack = (Button) v.findViewById(R.id.btnBackList);
        btnAgenda = (Button) v.findViewById(R.id.btnAgenda);
        // popBack is a Boolean object, so unboxing here throws if getInstance was never called.
        if (popBack){
            btnBack.setText("Torna alle Prenotazioni");
        }else{
            btnBack.setText("Torna al men\u00f9 principale");
        }
        btnMappa.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // With GPS off, the user is asked to enable it first; either way the flow reaches
                // showDlgStartAddress unless they go to settings.
                LocationManager lm = (LocationManager)getSherlockActivity().getSystemService(Context.LOCATION_SERVICE);
                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    showGPSDisabledAlertToUser();
                } else {
                    showDlgStartAddress();
                }
            }
        });
        btnAnnulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Annulla, Ristampa and Cambia data all use this same check of MainActivity's
                // bNetworkActive flag; when it is off they show the network-down dialog and send
                // no request.
                if (!((MainActivity)getActivity()).bNetworkActive){
                    networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
                    networkFailure.setDelegate(ListaPrenotazioniDetails.this);
                    networkFailure.onLoad();
                }else{
                    CallPreAnnullamentoPrenotazione annullaP = new CallPreAnnullamentoPrenotazione(getSherlockActivity(), lnkbtnAnnulla);
                    annullaP.execute();
                }
            }
        });
        btnRistampa.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!((MainActivity)getActivity()).bNetworkActive){
                    networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
                    networkFailure.setDelegate(ListaPrenotazioniDetails.this);
                    networkFailure.onLoad();
                }else{
                    SharedPreferences preferenze_ente=getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
                    // A missing "root" gives just "/" and the download URL becomes a relative
                    // path.
                    String URL = preferenze_ente.getString("root", "")+"/";
                    // The file name "rist" + number + ".pdf" does not contain "ann" for a numeric
                    // booking number, so onFinishedDownload stays on this screen after a reprint.
                    DownloadFile(URL + lnkbtnRistampa, "rist"+numPrenotazione+".pdf");
                }
            }

        });
        btnCambiaData.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!((MainActivity)getActivity()).bNetworkActive){
                    networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
                    networkFailure.setDelegate(ListaPrenotazioniDetails.this);
                    networkFailure.onLoad();
                }else{
                    CallCambioData chgData = new CallCambioData(getSherlockActivity(), lnkbtnCambiaData);
                    chgData.execute();
                }
            }

        });
        btnBarCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                barCodeInstalled();
            }

        });
        btnAgenda.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Event text comes from objPrenotaz's own service list, not from
                // listViewPrestazioniPrenotate.
                String title = numPren;
                String addInfo = "";
                String place = objPrenotaz.getMappa();
                String data = objPrenotaz.getData();
                String ora = oraApp;
                // Each service adds "prestazione\nluogo\n\n", so two services A at X and B at Y
                // give "A\nX\n\nB\nY\n\n".
                for (int index = 0; index < objPrenotaz.getListaPrestazioniPrenotazione().size(); index++){
                    addInfo += String.format("%s\n%s\n\n",
                            objPrenotaz.getListaPrestazioniPrenotazione().get(index).get("prestazione"),
                            objPrenotaz.getListaPrestazioniPrenotazione().get(index).get("luogo"));
                }
                MainActivity.pushAppointmentsToCalender(title, addInfo, place, data, ora);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // When the details were not opened from the bookings list, the top back-stack
                // entry decides: "WELCOME" goes home if the user was logged in and pops otherwise,
                // any other tag goes home, and an empty stack does nothing.
                if (popBack){
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.popBackStack();
                }
                else{
                    Fragment fragmentBeforeBackPress = getCurrentFragment();
                    if (fragmentBeforeBackPress != null){
                        if (fragmentBeforeBackPress.getTag().contentEquals("WELCOME")){
                            MainActivity act = (MainActivity)getActivity();
                            if (act.getWasLogged()){
                                ((MainActivity)getActivity()).gotoHomePage(true);
                            }
                            else{
                                act = (MainActivity)getActivity();
                                if (!act.getWasLogged()){
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    fm.popBackStack();
                                }
                            }
                        }
                        else{
                            ((MainActivity)getActivity()).gotoHomePage(true);
                        }
                    }
                }
            }
        });

        return v;
    }
    /**
     * Looks up the fragment whose tag equals the name of the top back-stack entry; this relies on
     * transactions using the same string for both, as getOrari does with "ORARI". Returns null if
     * the stack is empty or no fragment has that tag.
     */
    private Fragment getCurrentFragment(){
        Fragment currentFragment = null;
        FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0){
            String fragmentTag = fragmentManager.getBackStackEntryAt((fragmentManager.getBackStackEntryCount() -1 )).getName();
            currentFragment = getActivity().getSupportFragmentManager().findFragmentByTag(fragmentTag);
        }

        return currentFragment;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the list view and the text views exist when they are filled.
        loadPrestazioniPrenotate();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * Every string getter of objPrenotaz read below must return non-null, since each link is
     * tested with isEmpty.
     */
    public  void loadPrestazioniPrenotate(){
        ListAdapter adapter = new GestioneListaPrestazioniAdapter(
                getSherlockActivity(),
                listViewPrestazioniPrenotate,
                R.layout.gestione_prenotazioni_prestazioni_details,
                fromPrestazioni, toPrestazioni);
        getListView().setAdapter(adapter);
        tvNumPrenotaz.setText(numPren);
        tvDataOra.setText(dataOra + " alle ore " + oraApp);
        tvImporto.setText("Importo: " + objPrenotaz.getImporto());
        // Only the exact value "NO" counts as unpaid; any other value, including an empty one,
        // shows "PAGATO".
        if (objPrenotaz.getPagato().contentEquals("NO")){
            tvPagato.setText("NON PAGATO");
        }else{
            tvPagato.setText("PAGATO");
        }
        // An empty link means the server offers no such action for this booking; the checks below
        // turn each button off on that basis.
        lnkbtnMappa = objPrenotaz.getMappa();
        lnkbtnAnnulla = objPrenotaz.getAnnullamento();
        lnkbtnRistampa = objPrenotaz.getRistampa();
        lnkbtnCambiaData = objPrenotaz.getCambiaData();
        lnkbtnBarCode = objPrenotaz.getCodiceBarre();
        lnkbtnPaga = objPrenotaz.getPagamento();
        lvMain = getListView();
        Utils.setListViewHeightBasedOnChildren(lvMain, getActivity());
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row shows its warnings as a long toast, or a fixed message when the
                // value is empty.
                String avvert = listViewPrestazioniPrenotate.get(position).get("avvertenze");
                if (!avvert.isEmpty()){
                    Toast.makeText(getActivity(), avvert, Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(getActivity(),"Nessuna avvertenza disponibile", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Annulla and Cambia data are also hidden when they have no link; barcode, map and reprint
        // stay visible but disabled.
        if (lnkbtnAnnulla.isEmpty()){
            btnAnnulla.setVisibility(View.GONE);
            btnAnnulla.setEnabled(false);
        }else{
            btnAnnulla.setVisibility(View.VISIBLE);
            btnAnnulla.setEnabled(true);
        }
        if (lnkbtnCambiaData.isEmpty()){
            btnCambiaData.setEnabled(false);
            btnCambiaData.setVisibility(View.GONE);
        }else{
            btnCambiaData.setVisibility(View.VISIBLE);
            btnCambiaData.setEnabled(true);
        }
        if (lnkbtnBarCode.isEmpty()){
            btnBarCode.setEnabled(false);
        }else{
            btnBarCode.setEnabled(true);
        }
        if (lnkbtnMappa.isEmpty()){
            btnMappa.setEnabled(false);
        }else{
            btnMappa.setEnabled(true);
        }
        if (lnkbtnRistampa.isEmpty()){
            btnRistampa.setEnabled(false);
        }else{
            btnRistampa.setEnabled(true);
        }
    }
    /**
     * Second step of cancelling: opened once the pre-check returns a confirmation link, and only
     * OK posts that link.
     */
    public void dialogAnnullaPrenotazione(String title, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // lnkConfermaAnnullamento is set by the preceding CallPreAnnullamentoPrenotazione,
                // which opens this dialog only when it got no error.
                CallAnnullamento annulla = new CallAnnullamento(getSherlockActivity(), lnkConfermaAnnullamento);
                annulla.execute();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    /**
     * Final step of the date change: OK stores the confirmation link on MainActivity and opens the
     * time-slot screen for the current booking date.
     */
    public void dialogCambioData(String title, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity)getActivity()).setLnkCambioDataSSN(lnkConfermaCambioData);
                // The link is stored on the activity before getOrari replaces this fragment, so
                // the next screen can read it from there.
                getOrari(dataPrenotaz);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Opens the file "icup/<name>" under external storage with whichever app handles PDFs.
     */
    public void showPdf(String name) {
        File file=new File(Environment.getExternalStorageDirectory()+ "/icup/"+name);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, "application/pdf");
        this.startActivity(intent);
    }
    /**
     * Checks first that some app can view PDFs, so no download starts that nothing could open;
     * with one present, it shows a non-dismissable progress dialog and starts CallLoadPdf.
     */
    public void DownloadFile(String fileURL, String name) {
        PackageManager packageManager = getActivity().getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // An empty result from queryIntentActivities means no activity accepts ACTION_VIEW on
        // "application/pdf".
        if (list.size() == 0){
            Utils.dialogDownloadPDFReader("ATTENZIONE", "Non \u00e8 stata trovata alcuna applicazione che possa aprire documenti PDF", (MainActivity)getActivity());
        }else{
            dialogPdf = new ProgressDialog(getActivity());
            dialogPdf.setMessage("Download PDF in corso ...");
            dialogPdf.setCanceledOnTouchOutside(false);
            dialogPdf.show();
            loadingPdf = new CallLoadPdf(fileURL, name, getActivity());
            // The callback goes to this fragment, also when the system recreated it (e.g. on rotation).
            loadingPdf.setDelegate(this);
            loadingPdf.execute();
        }
    }
    @Override
    public void onFinishedDownload(String name, Boolean bError) {
        if (!bError){
            showPdf(name);
        }else{
            Toast.makeText(getActivity(),
                    "ERRORE durante il download del file PDF", Toast.LENGTH_LONG).show();
        }
        // dialogPdf is the progress dialog made in DownloadFile, so the callback assumes a
        // download was started from this fragment.
        if (dialogPdf.isShowing())
            dialogPdf.dismiss();
        // Clears the delegate so the finished task keeps no reference to this fragment.
        loadingPdf.setDelegate(null);
        // Only the cancellation receipt, named "ann" + number + ".pdf" in dialogAvviso, leads back
        // to the home page, because the cancelled booking has nothing left to show.
        if (name.contains("ann")){
            ((MainActivity)getActivity()).gotoHomePage(true);
        }
    }
    /**
     * On API 14 and later the bundled EncodeActivity is started directly; older versions need the
     * separate ZXing app and fall back to its store page when it is missing.
     */
    public void barCodeInstalled(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            Intent intent = new Intent(getSherlockActivity(), EncodeActivity.class);
            intent.putExtra("ENCODE_FORMAT", "CODE_39");
            intent.putExtra("ENCODE_DATA", numCodBarre);
            intent.putExtra("ENCODE_SHOW_CONTENTS", true);
            intent.putExtra("ENCODE_TYPE", "Contents.Format.CODE_39");
            intent.setAction("com.google.zxing.client.android.ENCODE");
            startActivity(intent);
        }else{
            // getApplicationInfo throws NameNotFoundException for a package that is not installed;
            // that exception is the only sign used here.
            boolean isZxingInstalled;
            try {
                this.getActivity().getPackageManager().getApplicationInfo("com.google.zxing.client.android", 0);
                isZxingInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed
                isZxingInstalled = false;
            }
            if (isZxingInstalled) {
                Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
                intent.putExtra("ENCODE_FORMAT", "CODE_39");
                intent.putExtra("ENCODE_DATA", numCodBarre);
                intent.putExtra("ENCODE_SHOW_CONTENTS", true);
                intent.putExtra("ENCODE_TYPE", "Contents.Format.CODE_39");
                    startActivity(intent);
            } else {
                // If no activity handles the store URI, startActivity throws
                // ActivityNotFoundException, which the catch turns into a toast.
                Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android&hl=it");
                Intent DownloadZxing = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(DownloadZxing);
                } catch (ActivityNotFoundException anf) {
                    Toast.makeText(getSherlockActivity(), "Google Play non \u00e8 installato;", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Shows the server's cancellation text: OK goes to the home page, and the second button
     * downloads the cancellation PDF, after which onFinishedDownload also goes home.
     */
    public void dialogAvviso(String title, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((MainActivity)getActivity()).gotoHomePage(true);
            }
        });
        builder.setNegativeButton("Visualizza il PDF", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences preferenze_ente=getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
                String URL = preferenze_ente.getString("root", "")+"/";
                // The "ann" prefix in the file name is what onFinishedDownload checks to go home
                // after showing the PDF.
                DownloadFile(URL + pdfAnnulla, "ann"+numPrenotazione+".pdf");
                dialog.dismiss();
            }
        });
        builder.show();
    }
    /**
     * Splits `data` by fixed offsets as dd?MM?yyyy and passes the month as written, from 1 to 12,
     * with no zero-based shift.
     */
    public void getOrari(String data){
        FragmentManager mFragmentManager = ((MainActivity)getActivity()).getSupportFragmentManager();
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        int yYear = Integer.parseInt(data.substring(6,10));
        int mMonth = Integer.parseInt(data.substring(3,5));
        int dDay = Integer.parseInt(data.substring(0,2));
        // Passes the shared static instance, which is the fragment getInstance returned.
        Fragment orari = OrariActivity.getInstance(yYear, mMonth, dDay, ListaPrenotazioniDetails.instance);
        ft.setCustomAnimations(R.anim.slide_left,R.anim.slide_right);
        // The same "ORARI" string is both tag and back-stack name, which lets getCurrentFragment
        // find this fragment from the top entry.
        ft.replace(R.id.content_frame, orari, "ORARI");
        ft.addToBackStack("ORARI");
        ft.commit();
    }
    /**
     * Turns a dd?MM?yyyy string into the weekday name of the default locale.
     */
    public static String getDayofWeek(String data){
        String gg = data.substring(0, 2);
        String mm = data.substring(3, 5);
        String aa = data.substring(6, 10);
        // GregorianCalendar months start at zero, so a month written "03" becomes index 2.
        GregorianCalendar calendar = new GregorianCalendar(Integer.parseInt(aa), Integer.parseInt(mm) - 1, Integer.parseInt(gg));
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), which matches the indexes of
        // getWeekdays, whose element 0 is empty.
        return weekdays[calendar.get(Calendar.DAY_OF_WEEK)];
    }

    /**
     * First step of cancelling: posts the booking's cancel link and keeps the "linkConf" value of
     * the reply for the confirmation step.
     */
    public class CallPreAnnullamentoPrenotazione extends AsyncTask<String, String, Void> {
        public String URL = "";
        public JSONObject result = null;
        private String urlPgm;
        private String query;
        private ProgressDialog dialog;
        String errore = "";
        /**
         * queryRequest must contain "?": the part before it is appended to the root URL and the
         * part after it becomes the POST body. For "pgm?x=1" that is URL root + "/pgm" and body
         * "x=1"; without "?" reading index 1 throws, and text after a second "?" is dropped.
         */
        public CallPreAnnullamentoPrenotazione(Activity act, String queryRequest){
            SharedPreferences preferenze_ente=getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
            URL = preferenze_ente.getString("root", "")+"/";
            String [] urlPrenotazione = queryRequest.split("\\?");
            urlPgm = urlPrenotazione[0];
            URL = URL + urlPgm;
            query = urlPrenotazione[1];
            dialog = new ProgressDialog(act);
        }
        @Override
        protected Void doInBackground(String... params) {
            try {
                // A malformed URL or a non-HTTPS root (its connection is not an
                // HttpsURLConnection, so the cast fails) ends in the catch and gives the generic
                // error.
                URL url = new URL(URL);
                HttpsURLConnection httpscon = (HttpsURLConnection) url.openConnection();
                httpscon.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
                httpscon.setRequestProperty("Content-Language", "en-US");
                httpscon.setDoOutput(true);
                httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpscon.setRequestProperty("Accept", "application/json");
                httpscon.setRequestMethod("POST");
                httpscon.connect();
                OutputStream os = httpscon.getOutputStream();
                os.write(query.getBytes("UTF-8"));
                os.flush();
                os.close();

                // Reading the response throws IOException for an HTTP error status, which also
                // ends in the generic error.
                InputStream in = new BufferedInputStream(httpscon.getInputStream());
                StringBuilder sb = new StringBuilder();
                BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));

                // Lines are joined with no separator; that is harmless for JSON, where line breaks
                // are only whitespace.
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    sb.append(line);
                }
                result = new JSONObject(sb.toString());
                in.close();
                // getString throws if the key is missing, so a reply without "linkConf" counts as
                // a failure.
                lnkConfermaAnnullamento = result.getString("linkConf");
            } catch (Exception e) {
                e.printStackTrace();
                // Generic message when no JSON arrived; if the body parsed but lacked the expected
                // key, the server's own "errore" field replaces it when present.
                errore = "Errore di comunicazione con il server, riprovare";
                if (result != null) errore = result.optString("errore", errore);
            }
            return null;
        }
        /**
         * Builds the progress message bold, green and 1.2 times the size; this dialog, unlike the
         * one in CallAnnullamento, can be closed by tapping outside.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SpannableString ss2=  new SpannableString("Verifica in corso");
            ss2.setSpan(new RelativeSizeSpan(1.2f), 0,ss2.length(), 0);
            ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
            ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
            dialog.setMessage(ss2);
            dialog.show();
        }
        @Override
        protected void onPostExecute(Void unused) {
            if (dialog.isShowing())
                dialog.dismiss();
            // A failed request shows its error instead of the confirmation.
            if (!errore.isEmpty())
                Toast.makeText(getActivity(), errore, Toast.LENGTH_LONG).show();
            else
                dialogAnnullaPrenotazione("ANNULLAMENTO", "Sei sicuro di proseguire?");
        }
    }
    /**
     * Posts the confirmation link from the pre-check; its reply must hold both "testoConferma" and
     * "pdf", and a missing one turns the whole call into an error.
     */
    public class CallAnnullamento extends AsyncTask<String, String, Void> {
        public String URL = "";
        public JSONObject result = null;
        private String urlPgm;
        private String query;
        private ProgressDialog dialog;
        String errore = "";
        /**
         * Splits the link on "?" like CallPreAnnullamentoPrenotazione, with the same need for a
         * "?" in the link.
         */
        public CallAnnullamento(Activity act, String queryRequest){
            SharedPreferences preferenze_ente=getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
            URL = preferenze_ente.getString("root", "")+"/";
            String [] urlPrenotazione = queryRequest.split("\\?");
            urlPgm = urlPrenotazione[0];
            URL = URL + urlPgm;
            query = urlPrenotazione[1];
            dialog = new ProgressDialog(act);
        }
        @Override
        protected Void doInBackground(String... params) {
            try {
                URL url = new URL(URL);
                HttpsURLConnection httpscon = (HttpsURLConnection) url.openConnection();
                httpscon.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
                httpscon.setRequestProperty("Content-Language", "en-US");
                httpscon.setDoOutput(true);
                httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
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

                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    sb.append(line);
                }
                result = new JSONObject(sb.toString());
                in.close();
                codAnnullamento = result.getString("testoConferma");
                // Turns each U+FFFD replacement character, which a decoder puts in place of bytes
                // it cannot read, into "è".
                codAnnullamento = codAnnullamento.replace('\uFFFD', 'è');
                // Read after the confirmation text, so if "pdf" is missing, codAnnullamento is
                // already set but errore is set too and the text is never shown.
                pdfAnnulla = result.getString("pdf");
            } catch (Exception e) {
                e.printStackTrace();
                errore = "Errore di comunicazione con il server, riprovare";
                if (result != null) errore = result.optString("errore", errore);
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SpannableString ss2=  new SpannableString("Annullamento in corso");
            ss2.setSpan(new RelativeSizeSpan(1.2f), 0,ss2.length(), 0);
            ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
            ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
            dialog.setMessage(ss2);
            // The progress dialog cannot be closed by tapping outside while the cancellation
            // request runs.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        @Override
        protected void onPostExecute(Void unused) {
            if (dialog.isShowing())
                dialog.dismiss();
            // On success the server's confirmation text opens dialogAvviso, which leads to the
            // home page or the PDF.
            if (!errore.isEmpty())
                Toast.makeText(getActivity(), errore, Toast.LENGTH_LONG).show();
            else
                dialogAvviso("Attenzione", codAnnullamento);
        }
    }
    /**
     * Fetches the confirmation link for changing the date; there is no progress dialog, only a
     * short toast while it runs.
     */
    public class CallCambioData extends AsyncTask<String, String, Void> {
        public String URL = "";
        public JSONObject result = null;
        private String urlPgm;
        private String query;
        private ProgressDialog dialog;
        String errore = "";
        /**
         * Takes no ProgressDialog; its request handling matches the other two tasks, with the same
         * "?" split and error fallback.
         */
        public CallCambioData(Activity act, String queryRequest){
            SharedPreferences preferenze_ente=getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
            URL = preferenze_ente.getString("root", "")+"/";
            String [] urlPrenotazione = queryRequest.split("\\?");
            urlPgm = urlPrenotazione[0];
            URL = URL + urlPgm;
            query  = urlPrenotazione[1];
        }
        @Override
        protected Void doInBackground(String... params) {
            try {
                URL url = new URL(URL);
                HttpsURLConnection httpscon = (HttpsURLConnection) url.openConnection();
                httpscon.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
                httpscon.setRequestProperty("Content-Language", "en-US");
                httpscon.setDoOutput(true);
                httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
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

                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    sb.append(line);
                }
                result = new JSONObject(sb.toString());
                in.close();
                // An error leaves lnkConfermaCambioData unchanged and shows the error instead of
                // the confirmation dialog.
                lnkConfermaCambioData = result.getString("cambiaDataDate");
            } catch (Exception e) {
                e.printStackTrace();
                errore = "Errore di comunicazione con il server, riprovare";
                if (result != null) errore = result.optString("errore", errore);
            }
            return null;
        }
        /**
         * Runs on the UI thread before the request, so the toast appears at once.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(getActivity(), "Attendere prego ...", Toast.LENGTH_SHORT).show();
        }
        /**
         * On success the confirmation dialog opens, and its OK button goes on to the time-slot
         * screen.
         */
        @Override
        protected void onPostExecute(Void unused) {
            if (!errore.isEmpty())
                Toast.makeText(getActivity(), errore, Toast.LENGTH_LONG).show();
            else
                dialogCambioData("Cambio Data/Ora prestazione", "Sei sicuro di proseguire?");
        }
    }
    /**
     * "Si" only opens the location settings and does not go on to the map; "No" goes on to the
     * start-address choice with GPS still off.
     */
    private void showGPSDisabledAlertToUser(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity());
        alertDialogBuilder.setMessage("Il GPS è disabilitato. Vuoi abilitarlo per migliorare la precisione della rilevazione della tua posizione?")
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(callGPSSettingIntent);
                    }
                });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Declining GPS still leads to choosing a start point.
                showDlgStartAddress();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }
    /**
     * Both choices strip every "-" from the map link and pass it to Map.getInstance, one with the
     * "indirizzo" preference as the start and one with an empty start.
     */
    private void showDlgStartAddress(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity());
        alertDialogBuilder.setMessage("Da dove vuoi partire ?")
                .setCancelable(false)
                .setPositiveButton("Indirizzo di residenza", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The stripped value is written back to the field, so a second tap strips
                        // nothing more and gives the same string.
                        lnkbtnMappa = lnkbtnMappa.replace("-", "");
                        SharedPreferences prefs = getSherlockActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
                        mappa = Map.getInstance(prefs.getString("indirizzo", ""), lnkbtnMappa, getActivity());
                    }
        });
        alertDialogBuilder.setNegativeButton("Posizione corrente", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                lnkbtnMappa = lnkbtnMappa.replace("-", "");
                // An empty first argument is what separates this choice from the residence
                // address.
                mappa = Map.getInstance("", lnkbtnMappa, getActivity());
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Drops the delegate that each button handler set before showing the network-down dialog.
     */
    @Override
    public void onCloseDialogRetry() {
        networkFailure.setDelegate(null);
    }
}
