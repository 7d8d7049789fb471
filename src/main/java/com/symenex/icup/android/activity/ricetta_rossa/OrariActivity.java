/*
 * Shows a month calendar whose marked days have free booking slots, plus a horizontal strip of the
 * free times on a chosen day, and leads from a tapped time to a booking, rescheduling or
 * private-practice step. Month and slot data come from HTTPS POST requests. Each request uses a
 * link that MainActivity holds (its date link or time link) and the "root" address saved in the
 * LOGINDATA preferences. CallDataCalendario fills listaDate and the next/previous month links.
 * Tapping a listed day stores that day's link in MainActivity and runs CallOreCalendario, which
 * fills listaOre and rebinds the strip. getInstance must run before the view is built, and
 * setCalendarAdapterDate must run before any CallDataCalendario is constructed, because that
 * constructor clears items.
 */
package com.symenex.icup.android.activity.ricetta_rossa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.devsmart.android.ui.HorizontalListView;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.adapters.CalendarAdapter;
import com.symenex.icup.android.activity.gestione_prenotazioni.RiepilogoSpostamento;
import com.symenex.icup.android.activity.libera_professione.Medico;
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
import java.util.Calendar;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment handed out as one shared instance; its static fields carry the first-available date and
 * the list fragment that opened it, while its instance lists are filled by the background tasks
 * and read by the adapters and click handlers.
 */
public class OrariActivity extends SherlockFragment implements DialogNetworkDown.DialogNetworkDownDelegate {

    public static final String URL = "";
    public CalendarAdapter adapter;
    /**
     * Path part (before the '?') of the last link that a request task split; every task
     * constructor except ResetOreCalendario overwrites it.
     */
    public static String urlPgm;
    private DialogNetworkDown networkFailure;
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static OrariActivity instance = null;
    /**
     * Caller list fragment; CallLinkRedirect casts it to Medico, so in the PRENOTALP flow it must
     * be a Medico.
     */
    public static SherlockListFragment instMedico;
    /**
     * First-available year, month (1-based, since setCalendarAdapterDate subtracts one) and day. A
     * 0 in any of them leaves the calendar on today's month. CallOreCalendario overwrites them
     * from the first slot it receives.
     */
    public static int aaPDisp;
    public static int mmPDisp;
    public static int ggPDisp;

    /**
     * Positioned on the shown month; the arrows move it to day 1 of the target month, and day taps
     * read its YEAR and MONTH.
     */
    public Calendar month;

    public GridView gridview;
    public GridView griddays;
    public ArrayList<String> items; // container to store calendar items which needs showing the event marker

    public TextView giornoScelto;
    /**
     * Weekday and date of the picked day, e.g. "lunedi 07/03/YYYY", which the confirmation dialogs
     * put before the time; it is emptied on a month change or when a day has no slots.
     */
    public String haiScelto;
    /**
     * Next and previous month links, taken from "succ" and "prec" of each month response and
     * handed to MainActivity when an arrow is tapped.
     */
    public String lnkMeseSucc;
    public String lnkMesePrec;
    /**
     * Link of the last tapped time slot, passed to the summary fragments or posted by
     * CallLinkRedirect.
     */
    public String linkPrenota;
    public String dataPrimaDisponibilita="";
    /**
     * The short names label the header grid, and the long names are picked by position % 7 for the
     * chosen-day text, so both must follow the same Monday-first order.
     */
    public String[] ggSett = {"Lun", "Mar", "Mer", "Gio", "Ven","Sab","Dom"};
    public String[] ggSettLong = {"lunedi", "martedi", "mercoledi", "giovedi", "venerdi","sabato","domenica"};

    public ImageView previous;
    public ImageView next;

    /**
     * Adapter over listaOre for the time strip; null until the first slot or reset task finishes.
     */
    ListAdapter adapterOre;
    View v;

    private ListView lv;
    private HorizontalListView hlv;
    /**
     * Binds each slot map's "orario" value to the tvOrario view of calendar_ora_item.
     */
    String[] from = {"orario"};
    int[] to = {R.id.tvOrario};

    String[] fromMsg = {"msg"};
    int[] toMsg = {R.id.tvMsg};

    /**
     * One map per bookable day of the shown month, with keys anno, mese, giorno and link, holding
     * the strings exactly as the server sent them.
     */
    public ArrayList<HashMap<String, String>> listaDate = new ArrayList<HashMap<String, String>>();
    /**
     * One map per free time of the chosen day: anno/mese/giorno copied from the first slot, plus
     * orario and link.
     */
    public ArrayList<HashMap<String, String>> listaOre = new ArrayList<HashMap<String, String>>();
    /**
     * Filled only by ResetOreCalendario.
     */
    public ArrayList<HashMap<String, String>> msg = new ArrayList<HashMap<String, String>>();


    /**
     * Each call overwrites the static date and caller, so onCreateView uses the values of the
     * latest call even when an existing instance is returned.
     */
    public static OrariActivity getInstance(int aa, int mm, int gg, SherlockListFragment inst) {
        if (instance == null) {
            instance = new OrariActivity();
        }
        aaPDisp = aa;
        mmPDisp = mm;
        ggPDisp = gg;
        instMedico = inst;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The rescheduling flow skips this first slot load; other flows start fetching times for
        // MainActivity's current time link as soon as the fragment is created.
        if (((MainActivity) getActivity()).menuScelto.contentEquals("GESTIONEPRENOTAZIONI")==false)
        loadDisponibilitaGiorno();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.calendar, container, false);

        // Starts on today; setCalendarAdapterDate below moves it to the first-available date only
        // when all three parts are non-zero.
        month = Calendar.getInstance();

        gridview = (GridView) v.findViewById(R.id.gridview);
        griddays = (GridView) v.findViewById(R.id.gridDays);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getSherlockActivity(),
                R.layout.calendar_ggweek, R.id.tvWeek, ggSett);
        griddays.setAdapter(arrayAdapter);

        setCalendarAdapterDate(aaPDisp, mmPDisp, ggPDisp);
        giornoScelto = (TextView) v.findViewById(R.id.txtDispo);
        // The static values are shown unpadded, e.g. day 7 and month 3 give "7/3/...", unlike the
        // zero-padded form built on a day tap.
        giornoScelto.setText("Lista prime disponibilità : " + ggPDisp + "/" + mmPDisp + "/" + aaPDisp);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(android.text.format.DateFormat.format("MMMM yyyy", month));
        // Until a day is tapped, the dialogs put this first-available date before the time.
        haiScelto = ggPDisp + "/" + mmPDisp + "/" + aaPDisp;
        previous = (ImageView) v.findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mv) {
                // controllo la disponibilità della rete prima di effettuare qualsivoglia operazione di rete
                if (((MainActivity) getActivity()).bNetworkActive == false) {
                    // With no network, a DialogNetworkDown is shown with this fragment as
                    // delegate, no request is made, and the delegate is detached again in
                    // onCloseDialogRetry.
                    networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
                    networkFailure.setDelegate(OrariActivity.this);
                    networkFailure.onLoad();
                } else {
                    ((MainActivity) getActivity()).setGgmmaaCalendar("01/01/1980");
                    // MainActivity's stored day has just been overwritten with a fixed literal;
                    // the time list is emptied as well, so no earlier choice survives the month
                    // change.
                    deleteClocks();
                    giornoScelto.setText("Scegliere il giorno per ottenere la disponibilità");
                    // Going back from the first month wraps to the last month of the previous
                    // year, on day 1. Otherwise the month moves back one, also on day 1.
                    if (month.get(Calendar.MONTH) == month
                            .getActualMinimum(Calendar.MONTH)) {
                        month.set((month.get(Calendar.YEAR) - 1), month
                                .getActualMaximum(Calendar.MONTH), 1);
                    } else {
                        month.set(month.get(Calendar.YEAR),
                                month.get(Calendar.MONTH) - 1, 1);
                    }
                    ((MainActivity) getActivity()).setLnkCambioDataSSN(lnkMesePrec);
                    haiScelto = "";
                    refreshCalendar(v);
                }
            }
        });

        next = (ImageView) v.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mv) {
                // controllo la disponibilità della rete prima di effettuare qualsivoglia operazione di rete
                if (((MainActivity) getActivity()).bNetworkActive == false) {
                    networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
                    networkFailure.setDelegate(OrariActivity.this);
                    networkFailure.onLoad();
                } else {
                    ((MainActivity) getActivity()).setGgmmaaCalendar("01/01/1980");
                    deleteClocks();
                    giornoScelto.setText("Scegliere il giorno per ottenere la disponibilità");
                    // Mirror of the previous arrow: from the last month index (11) it wraps to
                    // index 0 of the next year, otherwise it adds one, landing on day 1 either
                    // way.
                    if (month.get(Calendar.MONTH) == month
                            .getActualMaximum(Calendar.MONTH)) {
                        month.set((month.get(Calendar.YEAR) + 1), month
                                .getActualMinimum(Calendar.MONTH), 1);
                    } else {
                        month.set(month.get(Calendar.YEAR),
                                month.get(Calendar.MONTH) + 1, 1);
                    }
                    ((MainActivity) getActivity()).setLnkCambioDataSSN(lnkMeseSucc);
                    haiScelto = "";
                    refreshCalendar(v);
                }
            }
        });
        // Loads the marked days for the current date link; it runs after setCalendarAdapterDate so
        // that items exists when the task constructor clears it.
        loadCalendario();

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // controllo la disponibilità della rete prima di effettuare qualsivoglia operazione di rete
                if (((MainActivity) getActivity()).bNetworkActive == false) {
                    networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
                    networkFailure.setDelegate(OrariActivity.this);
                    networkFailure.onLoad();
                } else {
                    // Filler cells with empty text fall through, and so do cells without a date
                    // view, because instanceof is false for null; in both cases nothing happens.
                    TextView date = (TextView) v.findViewById(R.id.date);
                    if (date instanceof TextView && !date.getText().equals("")) {
                        String day = date.getText().toString();
                        Boolean bTrovatoGiorno = false;
                        // Builds the zero-padded day and month that listaDate is compared with.
                        // For example, day "7" in Calendar month index 2 gives "07" and "03". The
                        // server values must use the same padding, because contentEquals compares
                        // exactly.
                        if (day.length() == 1)
                            day = "0" + day;
                        String anno_scelto = month.get(Calendar.YEAR) + "";
                        String mese_scelto = month.get(Calendar.MONTH) + 1 + "";
                        if (mese_scelto.length() == 1)
                            mese_scelto = "0" + mese_scelto;
                        String giorno_scelto = day;
                        // choosenDay is stored on MainActivity even when the day turns out to have
                        // no slots.
                        String choosenDay = day + "/" + (mese_scelto) + "/" + anno_scelto;
                        ((MainActivity) getActivity()).setGgmmaaCalendar(choosenDay);
                        for (int i = 0; i < listaDate.size(); i++) {
                            // cerco per ogni giorno della lista dei giorni se è stata richiesta la disponibilità e poi cerco l'ora se presente
                            if (listaDate.get(i).get("anno").contentEquals(anno_scelto) && listaDate.get(i).get("mese").contentEquals(mese_scelto) && listaDate.get(i).get("giorno").contentEquals(giorno_scelto)) {
                                // On the first match, the old times are cleared, MainActivity's
                                // time link becomes this day's link and CallOreCalendario runs
                                // with it; the loop then stops.
                                deleteClocks();
                                ((MainActivity) getActivity()).setLnkCambioOraSSN(listaDate.get(i).get("link"));
                                loadDisponibilitaGiorno();
                                bTrovatoGiorno = true;
                                // position % 7 is taken as the weekday column of the grid,
                                // indexing ggSettLong in the same order as the header labels.
                                giornoScelto.setText("Orari disponibili per "  + ggSettLong[position%7] + " " + choosenDay) ;
                                haiScelto = ggSettLong[position%7] + " " + choosenDay;
                                break;
                            }
                        }
                        if (!bTrovatoGiorno) {
                            deleteClocks();
                            giornoScelto.setText("Nessuna disponibilità nel giorno : " + choosenDay);
                        }
                        // The grid is redrawn after every tap on a real day, matched or not.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        hlv = (HorizontalListView) v.findViewById(R.id.listview);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is created in onCreateView, which runs before onResume.
        adapter.notifyDataSetChanged();
    }

    /**
     * Empties the shared slot list and, if the strip already has an adapter, notifies it so the
     * strip shows no times.
     */
    public void deleteClocks() {
        listaOre.clear();
        refreshEmptyHours();
    }

    public void refreshEmptyHours() {
        if (adapterOre != null)
            ((SimpleAdapter) adapterOre).notifyDataSetChanged();
    }


    /**
     * Rebuilds the days of the current month, then posts MainActivity's date link with "&isJson=S"
     * appended. The marked days arrive later through CallDataCalendario, while the title is set at
     * once from month.
     */
    public void refreshCalendar(View v) {
        TextView title = (TextView) v.findViewById(R.id.title);
        adapter.refreshDays();
        adapter.notifyDataSetChanged();
        String lnkCambioData = ((MainActivity) getActivity()).getLnkCambioDataSSN();
        String urlParameters = lnkCambioData + "&isJson=S";
        CallDataCalendario getData = new CallDataCalendario(getSherlockActivity(), urlParameters);
        getData.execute();
        title.setText(android.text.format.DateFormat.format("MMMM yyyy", month));
    }

    /**
     * Binds the strip and replaces its click listener on each call; taps index listaOre directly,
     * which lines up because every adapter passed here is built over that same list.
     */
    public void setAdapter(ListAdapter adapter) {
        hlv.setAdapter(adapter);

        hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An empty list means there is nothing to book, so taps are ignored.
                if (listaOre.size() != 0) {
                    HashMap<String, String> oraScelta = listaOre.get(position);
                    String hhmm = oraScelta.get("orario");

                    linkPrenota = oraScelta.get("link");
                    // Outside the rescheduling flow, the booking dialog shows e.g. "lunedi
                    // 07/03/YYYY - ore: 09:30"; in GESTIONEPRENOTAZIONI the move dialog joins the
                    // same parts with " alle ".
                    if (((MainActivity) getActivity()).menuScelto.contentEquals("GESTIONEPRENOTAZIONI")==false) {
                        dialogPrenota("Vai al riepilogo della prenotazione", haiScelto + " - ore: " + hhmm);
                    } else {
                        dialogSposta("Conferma il cambio data/ora", haiScelto + " alle " + hhmm);
                    }
                }
            }
        });
    }

    /**
     * Unlike refreshCalendar, this posts the date link as stored, without appending "&isJson=S".
     */
    public void loadCalendario() {
        String urlParametersData = ((MainActivity) getActivity()).getLnkCambioDataSSN();
        CallDataCalendario getData = new CallDataCalendario(getSherlockActivity(), urlParametersData);
        getData.execute();
    }

    /**
     * Posts MainActivity's current time link; the CallOreCalendario constructor requires that link
     * to contain a '?'.
     */
    public void loadDisponibilitaGiorno() {
        String urlParametersOre = ((MainActivity) getActivity()).getLnkCambioOraSSN();
        CallOreCalendario getOre = new CallOreCalendario(getSherlockActivity(), urlParametersOre);
        getOre.execute();
    }

    /**
     * Creates items on first use and moves month only when all three parts are non-zero. mm is
     * 1-based, so (aa, 3, 15) sets Calendar month index 2, day 15. Each call builds a new
     * CalendarAdapter over month and puts it on the grid.
     */
    public void setCalendarAdapterDate(int aa, int mm, int gg) {
        if (items == null) {
            items = new ArrayList<String>();
        }
        if (!(aa == 0 || mm == 0 || gg == 0)) {
            month.set(aa, mm - 1, gg);
        }
        adapter = new CalendarAdapter(getSherlockActivity(), month);
        gridview.setAdapter(adapter);
    }

    // Enables or disables the next/prev buttons
    public void enableNextPrev(Boolean abilitato) {

        // The arrows are disabled while a month request runs so that a second month change cannot
        // start; only a successful response enables them again.
        previous.setEnabled(abilitato);
        next.setEnabled(abilitato);
    }

    /**
     * OK routes by MainActivity.menuScelto: both SSN modes open the booking summary for
     * linkPrenota, PRENOTALP resolves a redirect for the doctor row MainActivity holds, and any
     * other mode just closes the dialog.
     */
    public void dialogPrenota(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setMessage(msg);

        // Set the alert dialog positive button
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (((MainActivity) getActivity()).menuScelto.contentEquals("PRENOTASSN")) {
                            showRiepilogoSSN();
                        } else if (((MainActivity) getActivity()).menuScelto.contentEquals("PRENOTASSN_BIANCA")) {
                            showRiepilogoSSN();
                        } else if (((MainActivity) getActivity()).menuScelto.contentEquals("PRENOTALP")) {
                            String rowIndex = ((MainActivity) getActivity()).getRowMedicoLP();
                            // The row index is kept on MainActivity as a string and must be a
                            // decimal integer, or parseInt throws NumberFormatException here on
                            // the UI thread.
                            getLinkRedirectLP(Integer.parseInt(rowIndex));
                        }
                    }
                });
        // Set the alert dialog cancel button
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Confirmation for moving an existing booking; OK acts only while the menu is still
     * GESTIONEPRENOTAZIONI.
     */
    public void dialogSposta(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setMessage(msg);

        // Set the alert dialog positive button
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (((MainActivity) getActivity()).menuScelto.contentEquals("GESTIONEPRENOTAZIONI")) {
                            showRiepilogoSpostamento();
                        }
                    }
                });
        // Set the alert dialog cancel button
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }


    /**
     * Replaces the content frame with the summary for the tapped slot under the tag RIEPDISPOSSN;
     * the back-stack entry lets Back return to this calendar.
     */
    public void showRiepilogoSSN() {
        SherlockFragment riepilogoSSNFragment = RiepilogoPrenotazione.getInstance(linkPrenota);

        FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();

        ft.addToBackStack(null);
        ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
        ft.replace(R.id.content_frame, riepilogoSSNFragment, "RIEPDISPOSSN");
        ft.commit();

    }

    /**
     * Same transaction as showRiepilogoSSN, but with the rescheduling summary and the tag
     * RIEPSPOSTASSN.
     */
    public void showRiepilogoSpostamento() {
        SherlockFragment riepilogoSpostamentoFragment = RiepilogoSpostamento.getInstance(linkPrenota);
        FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
        ft.replace(R.id.content_frame, riepilogoSpostamentoFragment, "RIEPSPOSTASSN");
        ft.commit();
    }

    /**
     * Posts the tapped slot's link in the background; when the request finishes, the returned
     * redirect goes to MainActivity and the Medico list opens its popup for row iRigamed.
     */
    public void getLinkRedirectLP(int iRigamed) {
        CallLinkRedirect getLnkRedir = new CallLinkRedirect(getSherlockActivity(), linkPrenota, iRigamed);
        getLnkRedir.execute();
    }

    @Override
    public void onCloseDialogRetry() {
        // Drops the dialog's reference back to this fragment once the dialog is closed.
        this.networkFailure.setDelegate(null);
    }

    /**
     * Fetches one month of bookable days. The constructor resolves the endpoint and body,
     * onPreExecute blocks the arrows and shows a progress dialog at the top, doInBackground fills
     * listaDate and the month links, and onPostExecute marks the days in the grid or shows the
     * server error.
     */
    public class CallDataCalendario extends AsyncTask<String, String, Void> {

        public String URL = "";
        private ProgressDialog dialog;
        public JSONObject result = null;
        public JSONArray data = null;

        private Activity frag_activity;
        private String query;
        /**
         * Set when any exception escapes the request or the "succ"/"prec" reads; errJSON then
         * holds the server's "errore" text when it can be read.
         */
        public Boolean bErroriJson = false;
        public String errJSON = "";

        public CallDataCalendario(Activity act, String queryRequest) {
            // The base address is the saved "root" plus "/". A link with no '?' is posted whole as
            // the body to lib.pgm, while "path?body" posts body to root/path; for example,
            // "x.pgm?a=1" posts "a=1" to root/x.pgm.
            SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", android.content.Context.MODE_PRIVATE);
            URL = preferenze_ente.getString("root", "") + "/";
            String[] urlPrenotazione = queryRequest.split("\\?");
            frag_activity = act;
            if (urlPrenotazione.length == 1) {
                URL += "lib.pgm";
                query = urlPrenotazione[0];
            } else {
                if (urlPrenotazione.length == 2) {
                    urlPgm = urlPrenotazione[0];
                    URL += urlPgm;
                    query = urlPrenotazione[1];
                }
            }
            // Clearing here requires items to exist already, which setCalendarAdapterDate ensures.
            listaDate.clear();
            items.clear();
            bErroriJson = false;
        }

        protected Void doInBackground(String... params) {

            try {

                //Connect
                HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL).openConnection();
                // Form-encoded POST that asks for JSON back; Content-Length is set from the body's
                // byte count before the body is written as UTF-8.
                httpscon.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
                httpscon.setRequestProperty("Content-Language", "en-US");
                httpscon.setDoOutput(true);
                httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpscon.setRequestProperty("Accept", "application/json");

                httpscon.setRequestMethod("POST");
                httpscon.connect();

                //Write
                OutputStream os = httpscon.getOutputStream();
                os.write(query.getBytes("UTF-8"));
                os.flush();
                os.close();

                InputStream in = new BufferedInputStream(httpscon.getInputStream());

                StringBuilder sb = new StringBuilder();


                // Lines are joined without separators, which keeps the JSON intact because line
                // breaks between JSON tokens are only whitespace.
                BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
                String line = r.readLine();
                while (line != null) {
                    sb.append(line);
                    line = r.readLine();
                }

                result = new JSONObject(sb.toString());
                in.close();
                // "succ" and "prec" are required: if either is missing, the JSONException reaches
                // the outer catch, which flags the error and looks for "errore".
                lnkMeseSucc = result.getString("succ");
                lnkMesePrec = result.getString("prec");
                // A missing or malformed "date" array is only logged. listaDate keeps whatever was
                // added, and the month is still treated as valid, possibly with no marked days.
                try {
                    data = result.getJSONArray("date");
                    String annoCalendario;
                    String meseCalendario;
                    String giornoCalendario;
                    String linkCalendario;
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject c = data.getJSONObject(i);
                        annoCalendario = c.getString("anno");
                        meseCalendario = c.getString("mese");
                        giornoCalendario = c.getString("giorno");
                        linkCalendario = c.getString("link");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("anno", annoCalendario);
                        map.put("mese", meseCalendario);
                        map.put("giorno", giornoCalendario);
                        map.put("link", linkCalendario);
                        listaDate.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
                bErroriJson = true;
                // "No value for" is the org.json message for a missing key, so only a response
                // that parsed but lacked a key gets its "errore" text; network and parse failures
                // leave errJSON empty.
                if (e.toString().contains("No value for")) {
                    try {
                        errJSON = result.getString("errore");
                    } catch (Exception e1) {
                    }
                }
            }

            return null;

        }

        @Override
        protected void onPreExecute() {


            // The lists are cleared again on the UI thread right before the request, and the
            // arrows stay disabled until a successful response enables them.
            listaDate.clear();
            items.clear();
            enableNextPrev(false);
            super.onPreExecute();
            dialog = new ProgressDialog(getActivity());
            dialog.getWindow().setGravity(Gravity.TOP);
            dialog.setCanceledOnTouchOutside(false);
            SpannableString ss2 = new SpannableString("Cerco giornate disponibili");
            ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
            ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
            ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
            dialog.setMessage(ss2);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Each day becomes "gg/mm/aa" built from the server strings, e.g. giorno "07" and mese
            // "03" give "07/03/...", and the list goes to the adapter so that those days are
            // marked.
            if (bErroriJson == false) {
                items.clear();
                for (int i = 0; i < listaDate.size(); i++) {
                    String aa = listaDate.get(i).get("anno");
                    String mm = listaDate.get(i).get("mese");
                    String gg = listaDate.get(i).get("giorno");
                    items.add(gg + "/" + mm + "/" + aa);
                }
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                enableNextPrev(true);
            } else {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                bErroriJson = false;
                showPopUpNoDispo(errJSON);
                errJSON = "";
            }
            // The success path dismisses here; the error path has already dismissed, and isShowing
            // keeps this from dismissing twice.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }

/**
 * Non-cancelable message carrying the server error text; OK pops the fragment back stack instead
 * of staying on the calendar.
 */
private void showPopUpNoDispo(String msg){
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity());

    // set dialog message
    alertDialogBuilder
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // if this button is clicked, go back to the previous screen
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.popBackStack();
                }
            });

    // create alert dialog
    AlertDialog alert = alertDialogBuilder.create();

    // show alert
    alert.show();

}
    /**
     * Fetches the free times of one day and rebinds the strip. It POSTs the body after the '?' to
     * root/path, parses "orari" into listaOre and shows a progress dialog at the bottom while it
     * runs.
     */
    public class CallOreCalendario extends AsyncTask<String, String, Void> {

        public String URL = "";
        private ProgressDialog dialog;
        public JSONObject result = null;
        public JSONArray data = null;
        private String query;
        private Activity frag_activity;

        public CallOreCalendario(Activity act, String queryRequest) {
            SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", android.content.Context.MODE_PRIVATE);
            URL = preferenze_ente.getString("root", "") + "/";
            String[] urlPrenotazione = queryRequest.split("\\?");
            // Index 1 is read unconditionally, so the link must contain a '?', otherwise the
            // constructor throws ArrayIndexOutOfBoundsException.
            urlPgm = urlPrenotazione[0];
            URL += urlPgm;
            query = urlPrenotazione[1];
            frag_activity = act;
            listaOre.clear();
        }

        protected Void doInBackground(String... params) {
            try {
                String annoCalendario = "";
                String meseCalendario = "";
                String giornoCalendario = "";
                String orarioCalendario;
                String linkCalendario;

                //Connect
                HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL).openConnection();
                httpscon.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
                httpscon.setRequestProperty("Content-Language", "en-US");
                httpscon.setDoOutput(true);
                httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpscon.setRequestProperty("Accept", "application/json");
                httpscon.setRequestMethod("POST");
                httpscon.connect();

                //Write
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

                result = new JSONObject(sb.toString());
                in.close();
                try {
                    // Only the first entry's anno/mese/giorno are read, and every slot map gets
                    // that date; the statics also take it, so mese "03" stores mmPDisp 3. A
                    // non-numeric value throws NumberFormatException, which skips the
                    // JSONException catch and is logged by the outer one, leaving listaOre with
                    // the entries added before it.
                    data = result.getJSONArray("orari");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject c = data.getJSONObject(i);
                        if (i == 0) {
                            annoCalendario = c.getString("anno");
                            meseCalendario = c.getString("mese");
                            giornoCalendario = c.getString("giorno");
                            aaPDisp = Integer.parseInt(annoCalendario);
                            mmPDisp = Integer.parseInt(meseCalendario);
                            ggPDisp = Integer.parseInt(giornoCalendario);
                        }
                        orarioCalendario = c.getString("orario");
                        linkCalendario = c.getString("link");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("anno", annoCalendario);
                        map.put("mese", meseCalendario);
                        map.put("giorno", giornoCalendario);
                        map.put("orario", orarioCalendario);
                        map.put("link", linkCalendario);
                        listaOre.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Network or parse failures are only logged; the strip is still rebuilt from
                // whatever listaOre holds.
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listaOre.clear();
            dialog = new ProgressDialog(getActivity());
            SpannableString ss2 = new SpannableString("Cerco orari disponibili");
            ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
            ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
            ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(ss2);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // views may only be touched on the UI thread
            if (listaOre.size() == 0) {
                // An empty result, whether the server returned no slots or the request failed,
                // clears haiScelto and says the day has no availability.
                haiScelto = "";
                giornoScelto.setText("Nessuna disponibilità per il giorno selezionato");
            }

            // A new adapter over listaOre is built with the Activity given to the constructor and
            // bound through setAdapter, so taps index the same list.
            adapterOre = new SimpleAdapter(frag_activity, listaOre, R.layout.calendar_ora_item, from, to);
            setAdapter(adapterOre);

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }

    /**
     * Resolves the private-practice redirect for a chosen slot by POSTing the body of the slot
     * link to root/path and reading "indir"; no progress dialog is shown.
     */
    public class CallLinkRedirect extends AsyncTask<String, String, Void> {

        public String URL = "";
        public JSONObject result = null;
        public Activity frag_activity;
        private String query;
        String lnkIndir;

        int rigaMedico;

        public CallLinkRedirect(Activity act, String queryRequest, int iRiga) {
            SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", android.content.Context.MODE_PRIVATE);
            URL = preferenze_ente.getString("root", "") + "/";
            String[] urlPrenotazione = queryRequest.split("\\?");
            urlPgm = urlPrenotazione[0];
            URL += urlPgm;
            query = urlPrenotazione[1];
            rigaMedico = iRiga;
            frag_activity = act;
        }

        protected Void doInBackground(String... params) {

            try {
                //Connect
                HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL).openConnection();
                httpscon.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
                httpscon.setRequestProperty("Content-Language", "en-US");
                httpscon.setDoOutput(true);
                httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpscon.setRequestProperty("Accept", "application/json");

                httpscon.setRequestMethod("POST");
                httpscon.connect();

                //Write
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
                result = new JSONObject(sb.toString());
                in.close();
                // If the request or the "indir" read fails, lnkIndir stays null and onPostExecute
                // still passes it on.
                lnkIndir = result.getString("indir");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Stores the redirect on MainActivity, then asks the Medico list fragment to show its
         * popup for the saved row; instMedico must be a Medico or the cast throws
         * ClassCastException.
         */
        @Override
        protected void onPostExecute(Void result) {
            ((MainActivity) getActivity()).setLnkRiepilogoModificaLP(lnkIndir);
            ((Medico) instMedico).showPopupPrestazioniLP(rigaMedico);
        }

    }


    /**
     * Empties the time strip: the constructor clears msg and listaOre on the calling thread, and
     * onPostExecute binds a new adapter over the emptied list.
     */
    public class ResetOreCalendario extends AsyncTask<String, String, Void> {


        private ProgressDialog dialog;
        private String query;
        private Activity frag_activity;

        public ResetOreCalendario(Activity act, String queryRequest) {
            frag_activity = act;
            msg.clear();
            listaOre.clear();
        }

        protected Void doInBackground(String... params) {
            // The same map instance, with an empty "orari" value, is added to msg once for each
            // entry in listaOre at this point.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("orari", "");
            for (int i = 0; i < listaOre.size(); i++) {
                msg.add(map);
            }
            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void result) {
            // Rebinding goes through setAdapter, so the strip's click listener keeps indexing
            // listaOre.
            adapterOre = new SimpleAdapter(frag_activity, listaOre, R.layout.calendar_ora_item, from, to);
            setAdapter(adapterOre);
        }

    }
}
