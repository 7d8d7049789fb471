/*
 * Searches services as the user types in a filter box and lets them pick one into the selection
 * that MainActivity keeps. A text change whose end reaches offset three URL-encodes the text,
 * cancels any search still running and starts CallListaPrestazioniSSN. That task posts a form to
 * CUPAUTCOM.pgm off the UI thread and parses the JSON array into nuovaLista. Back on the UI thread
 * it copies the rows into listaPrestazioni and binds a fresh SimpleAdapter through setAdapter. A
 * row click checks MainActivity's count, duplicate and branca rules, may add the row, and pops
 * this fragment off the back stack; without network a DialogNetworkDown is shown instead of
 * searching.
 */
package com.symenex.icup.android.activity.ricetta_rossa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.DialogNetworkDown;
import com.symenex.icup.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActvSSN extends SherlockListFragment implements
        DialogNetworkDown.DialogNetworkDownDelegate {
    // UI
    TextView listEmpty;
    /**
     * Spun by onPreExecute while a search runs and released by onPostExecute.
     */
    ImageView rotateImg;

    /**
     * Shared by every getInstance call and created on the first one.
     */
    private static ActvSSN instance = null;

    /**
     * The adapter bound by the latest finished search, null before the first one; onResume
     * notifies it after emptying the list it reads.
     */
    ListAdapter adapter = null;

    // tastiera
    InputMethodManager imm;

    /**
     * Read by the adapter and the click handler, and changed on the UI thread only: cleared in
     * onResume, refilled by each search's onPostExecute with the rows that search read.
     */
    final public ArrayList<HashMap<String, String>> listaPrestazioni = new ArrayList<HashMap<String, String>>();

    /**
     * The last form body built by loadListaPrestazioni, kept public after the task has been
     * started with it.
     */
    public String urlParameters = "";
    /**
     * Parallel arrays: each key in from fills the view whose id sits at the same index in to, so
     * "label" lands in descssn. The "branca" and "value" entries stay in the row map without being
     * displayed.
     */
    String[] from = { "id", "label" };
    int[] to = { R.id.idssn, R.id.descssn };
    public EditText edFiltro = null;
    View rootView;

    /**
     * The search in flight, kept so the next qualifying keystroke can cancel it before starting
     * another.
     */
    CallListaPrestazioniSSN getPrestazSSN = null;

    /**
     * Returns the one shared fragment, creating it on the first call; later calls return that same
     * object.
     */
    public static ActvSSN getInstance() {
        if (instance == null)
            instance = new ActvSSN();

        return instance;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting empty text fires onTextChanged with start 0 and count 0, so 0 + 0 < 3 and no
        // search starts.
        edFiltro.setText("");
        listaPrestazioni.clear();
        // The adapter of the last search may still be attached to this list.
        if (adapter != null) ((SimpleAdapter) adapter).notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.ricetta_rossa_actv_ssn, container,
                false);
        /*
         * 
         * UI
         */

        edFiltro = (EditText) rootView.findViewById(R.id.edFiltraPresta);
        // keyboard
        imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open as the search screen appears.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        listEmpty = (TextView) rootView.findViewById(R.id.empty_list_view);
        rotateImg = (ImageView) rootView.findViewById(R.id.imageRotate);

        edFiltro.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // start + count is where the changed text ends, not the whole length. Typing the
                // third letter gives 2 + 1 = 3 and searches. Deleting the last letter of "abcd"
                // gives 3 + 0 and searches "abc". Deleting down to "ab" gives 2 and does not
                // search.
                if ((start + count) >= 3) {
                    if (getPrestazSSN != null) {
                        // cancel(true) keeps the older task from reaching onPostExecute, so its
                        // rows cannot overwrite those of a newer search.
                        getPrestazSSN.cancel(true);
                    }
                    String texttofind = s.toString();
                    // The term goes into the form body URL-encoded.
                    texttofind = Utils.encodeParam(texttofind);
                    ((MainActivity) getActivity()).setSearchFilter(texttofind);
                    loadListaPrestazioni(texttofind);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return rootView;
    }

    public void setAdapter(ListAdapter _adapter) {
        // Runs once per finished search, so the empty view and the click listener are set again
        // with each new adapter.
        setListAdapter(_adapter);

        ListView lv = getListView();
        lv.setEmptyView(listEmpty);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {

                final Activity mainActivity = getActivity();
                // Toggles the keyboard again before the screen is left.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                // position indexes listaPrestazioni directly because the bound adapter is built
                // over that same list.
                HashMap<String, String> dettagliPrestazioneSSN = listaPrestazioni
                        .get(position);

                // At most 8 rows: with 7 already chosen a click still adds one, with 8 it only
                // warns.
                if (((MainActivity) mainActivity)
                        .countItem_Lista_Prestazione_SSN() < 8) {
                    if (((MainActivity) mainActivity)
                            .cercaPrestazione_Lista_Prestazione_SSN(dettagliPrestazioneSSN.get("id"))) {
                        // A duplicate id is not added; this dialog also offers cancel, though both
                        // of its buttons only close it.
                        loadDialog(
                                "Attenzione",
                                "La prestazione è già stata inserita",
                                true);
                    } else {
                        // A different branca only warns when something is already chosen, and the
                        // row is still added below. The first pick, with count 0, never warns.
                        if (!((MainActivity) mainActivity)
                                .cercaBranca_Lista_Prestazione_SSN(dettagliPrestazioneSSN.get("branca"))
                                && ((MainActivity) mainActivity)
                                        .countItem_Lista_Prestazione_SSN() > 0) {
                            loadDialog(
                                    "Attenzione",
                                    "La prestazione non è della stessa branca",
                                    false);
                        }
                        ((MainActivity) mainActivity)
                                .add_Lista_Prestazione_SSN(dettagliPrestazioneSSN);
                        ((MainActivity) mainActivity)
                                .addBrancaSSN(dettagliPrestazioneSSN.get("branca"));
                    }
                } else {
                    loadDialog("Attenzione",
                            "Sono previste al massimo 8 prestazioni", false);
                }
                // torno indietro
                getFragmentManager().popBackStack();
            }

        });
    }

    public void loadListaPrestazioni(String term) {

        // No search runs without network; this fragment becomes the dialog's delegate.
        if (!((MainActivity) getActivity()).bNetworkActive) {
            networkFailure = new DialogNetworkDown(getActivity(),
                    R.layout.network_down);
            networkFailure.setDelegate(this);
            networkFailure.onLoad();
        } else {

            SharedPreferences preferenze_ente = getActivity()
                    .getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);

            // Missing preferences become empty strings in the body.
            String codEnte = preferenze_ente.getString("codcup", "");
            // Demo mode replaces the stored code with a fixed one.
            if (((MainActivity) getActivity()).getBdemo()) codEnte = "100";

            String smurf = preferenze_ente.getString("SMURFID", "");

            // Form body for CUPAUTCOM. The term comes URL-encoded from onTextChanged.
            urlParameters = "cupr=VISITA" + "&task=DEFAULT" + "&smurfid="
                    + smurf + "&cusl=" + codEnte + "&term=" + term;

            // listaPrestazioni keeps the last rows until this search's onPostExecute replaces
            // them.
            getPrestazSSN = new CallListaPrestazioniSSN(getSherlockActivity(),
                    urlParameters);
            getPrestazSSN.execute();

        }
    }

    /**
     * negBtn must not be null, since the if unboxes it. The OK button and, when requested, the
     * cancel button both only close the dialog.
     */
    public  void loadDialog(String title, String msg, Boolean negBtn ){
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setTitle( title );
        builder.setMessage( msg );
        builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which) {
                // Do nothing but close the dialog
            }
        } );


        if ( negBtn )
            builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            } );

        // build and show the dialog
        builder.show();
    }

    private DialogNetworkDown    networkFailure;
    @Override
    public void onCloseDialogRetry() {
        // Detaches this fragment from the dialog; no search is retried from here.
        networkFailure.setDelegate(null);
    }

    /**
     * Ricerca delle prestazioni SSN
     * */
    public class CallListaPrestazioniSSN extends AsyncTask<String, String, Void> {

        public String URL = "";
        public JSONArray result = null;
        private String query;
        private Activity frag_activity;
        private ProgressDialog dialog;
        /** The rows this search read, moved into listaPrestazioni by onPostExecute. */
        private final ArrayList<HashMap<String, String>> nuovaLista = new ArrayList<HashMap<String, String>>();

        /**
         * The root URL is read from preferences now, through the outer getActivity(), so the task
         * must be built while the fragment is attached.
         */
        public CallListaPrestazioniSSN(Activity act, String queryRequest) {

            SharedPreferences preferenze_ente = getActivity()
                    .getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);

            URL = preferenze_ente.getString("root", "") + "/CUPAUTCOM.pgm";
            frag_activity = act;
            query = queryRequest;
            dialog = new ProgressDialog(act);
        }

        @Override
        protected Void doInBackground(String... args) {

            try {
                // A task cancelled before this point makes no request.
                if (!isCancelled()) {

                    HttpsURLConnection httpscon;
                    httpscon = (HttpsURLConnection) new URL(URL)
                            .openConnection();
                    httpscon.setRequestProperty("Content-Length", ""
                            + Integer.toString(query.getBytes().length));
                    httpscon.setRequestProperty("Content-Language", "en-US");
                    httpscon.setDoOutput(true);
                    httpscon.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    httpscon.setRequestProperty("Accept", "application/json");
                    httpscon.setRequestMethod("POST");
                    // Connecting and each read are limited to 5 s. The SocketTimeoutException catch
                    // below covers both.
                    httpscon.setConnectTimeout(5000);
                    httpscon.setReadTimeout(5000);
                    httpscon.connect();
                    OutputStream os = httpscon.getOutputStream();
                    os.write(query.getBytes("UTF-8"));
                    os.flush();
                    os.close();
                    InputStream in = new BufferedInputStream(
                            httpscon.getInputStream());

                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(new DoneHandlerInputStream(in)));
                    line = reader.readLine();
                    // Lines are joined without separators, which JSON parsing does not need.
                    while (line != null) {
                        sb.append(line);
                        line = reader.readLine();
                    }
                    // The body must be a JSON array; anything else throws and is caught below with
                    // nuovaLista still empty.
                    result = new JSONArray(sb.toString());

                    in.close();
                    try {
                        // Each element needs all four string keys. A missing one throws
                        // JSONException, which ends the loop and keeps only the rows read before
                        // it.
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject c = result.getJSONObject(i);

                            String id = c.getString("id");
                            String branca = c.getString("branca");
                            String label = c.getString("label");
                            String value = c.getString("value");

                            // skip the entry with both id and branca set to '0'
                            if (!id.contentEquals("0")
                                    || !branca.contentEquals("0")) {
                                // A row is kept when either value differs from "0": id "0" with
                                // branca "12" stays.
                                HashMap<String, String> map = new HashMap<String, String>();
                                // adding each child node to HashMap key =>
                                // value
                                map.put("id", id);
                                map.put("branca", branca);
                                map.put("label", label);
                                map.put("value", value);

                                nuovaLista.add(map);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } catch (SocketTimeoutException ex) {
                /* network not responding within 5 seconds connect or read timeout */
                if (dialog.isShowing()) dialog.dismiss();
            } catch (EOFException ex) {
                /* end of stream unexpectly reached*/
                if (dialog.isShowing()) dialog.dismiss();
            } catch (Exception ex) {
                // Every failure, a timeout included, leaves nuovaLista holding the rows read so
                // far, often none. onPostExecute then shows exactly those, and an empty list
                // brings up the empty view.
                if (dialog.isShowing()) dialog.dismiss();
            }
            // The result travels through nuovaLista, not the return value.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setCanceledOnTouchOutside(true);
            SpannableString ss2 = new SpannableString("Ricerca in corso");
            ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
            ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
            ss2.setSpan(
                    new ForegroundColorSpan(
                            getResources().getColor(R.color.sysCupGreen)), 0,
                    ss2.length(), 0);

            dialog.setMessage(ss2);

            // rotazione icona
            RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(700);

            rotateImg.startAnimation(anim);

        }

        @Override
        protected void onPostExecute(Void unused) {

            // The user may have left the screen while the search ran.
            if (getActivity() == null) return;
            // Refilling the same list object keeps it the one the adapter and the click handler
            // read.
            listaPrestazioni.clear();
            listaPrestazioni.addAll(nuovaLista);

            // A new adapter for each search; setAdapter also re-registers the click listener on
            // it.
            adapter = new SimpleAdapter(frag_activity, listaPrestazioni,
                    R.layout.ricetta_rossa_rec_prestazione_actv, from, to);

            setAdapter(adapter);
            rotateImg.setAnimation(null);
            if (dialog.isShowing()) dialog.dismiss();

        }

    }

}
