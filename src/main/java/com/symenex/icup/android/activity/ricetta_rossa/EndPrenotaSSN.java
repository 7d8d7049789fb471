/*
 * Sends the completion data of a booking, then offers what to do next. getInstance stores the
 * query in static state and re-arms a send flag. The first onCreateView after that posts the part
 * after '?' to dispope.pgm through FinePrenotazione, whose onPostExecute shows either an error
 * toast or a popup built from the server's texts. The popup's first button downloads the summary
 * PDF through CallLoadPdf, whose callback opens it in an app that views PDFs, and another button
 * sends MainActivity back to its home page. lnkPdf is shared: FinePrenotazione clears and then
 * sets it, and the download button reads it.
 */
package com.symenex.icup.android.activity.ricetta_rossa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.CallLoadPdf;
import com.symenex.icup.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class EndPrenotaSSN extends SherlockFragment implements
        CallLoadPdf.CallLoadPdfDelegate {
    // UI
    private static EndPrenotaSSN instance = null;
    View rootView;
    /**
     * Kept from onCreate so showDlgMenuPdfPaga can get a layout inflater from it.
     */
    public Bundle svInstance;
    public TextView txtTesto;
    public TextView txtTesto2;
    public String lnkPdf = "";

    /**
     * The running download. Its delegate is cleared once it reports back.
     */
    public static CallLoadPdf loadingPdf;
    ProgressDialog dialogPdf;
    /**
     * The booking query, replaced at each getInstance call.
     */
    public static String urlQuery;
    /**
     * Set once the completion data for urlQuery is posted; getInstance clears it for the next query.
     */
    private static boolean bInviata = false;
    AlertDialog helpDialog;

    /**
     * Each call, even one returning the existing fragment, stores the new query and re-arms the
     * send, so the next onCreateView posts it.
     */
    public static EndPrenotaSSN getInstance(String query) {
        if (instance == null)
            instance = new EndPrenotaSSN();

        urlQuery = query;
        bInviata = false;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        svInstance = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.ricetta_rossa_end_prenota_ssn,
                container, false);

        txtTesto = (TextView) rootView.findViewById(R.id.testo);
        txtTesto2 = (TextView) rootView.findViewById(R.id.testo2);

        // urlQuery must contain '?'. Only the text between the first and second '?' is posted:
        // "x.pgm?a=1&b=2" sends "a=1&b=2". Without a '?', index 1 throws
        // ArrayIndexOutOfBoundsException.
        // It is posted once per getInstance: recreating the view (for example coming back from
        // the back stack, or a rotation) does not send the completion data again.
        if (!bInviata) {
            bInviata = true;
            String[] urlConferma = urlQuery.split("\\?");

            FinePrenotazione endPrenota = new FinePrenotazione(getSherlockActivity(),
                    urlConferma[1]);
            endPrenota.execute();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void showPdf(String name) {

        // Opens the named file in the icup folder of external storage, where the download is
        // expected to have saved it. The viewer intent relies on the PDF handler check made in
        // DownloadFile.
        File file = new File(Environment.getExternalStorageDirectory()
                + "/icup/" + name);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        Uri uri = Uri.fromFile(file);

        intent.setDataAndType(uri, "application/pdf");
        startActivity(intent);
    }

    public void DownloadFile(String fileURL, String name) {

        PackageManager packageManager = getActivity().getPackageManager();
        // must have to see app (any) reacts to pdfs
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        List<ResolveInfo> list = packageManager.queryIntentActivities(
                testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // When no app resolves a PDF view, the user is pointed to a reader and nothing is
        // downloaded.
        if (list.size() == 0) {

            Utils.dialogDownloadPDFReader(
                    "ATTENZIONE",
                    "Non è stata trovata alcuna applicazione che possa aprire documenti PDF",
                    ((MainActivity) getActivity()));
        } else {
            dialogPdf = new ProgressDialog(getActivity());
            dialogPdf.setMessage("Download PDF in corso ...");
            // Stays on screen until onFinishedDownload dismisses it.
            dialogPdf.setCanceledOnTouchOutside(false);
            dialogPdf.show();

            loadingPdf = new CallLoadPdf(fileURL, name, getActivity());
            // The delegate is the static instance, which is this fragment when it came from
            // getInstance.
            loadingPdf.setDelegate(instance);
            loadingPdf.execute();
        }
    }

    @Override
    public void onFinishedDownload(String name, Boolean bError) {

        // The fragment may have left its activity while the file downloaded: then neither the
        // viewer nor the toast is shown.
        if (getActivity() != null) {
            if (!bError) {
                showPdf(name);
            } else {
                Toast.makeText(getActivity(),
                        "ERRORE durante il download del file PDF", Toast.LENGTH_LONG).show();
            }
        }
        // The progress dialog is dismissed and the delegate cleared even when the fragment is
        // detached, so the callback leaves nothing behind.
        if (dialogPdf.isShowing()) dialogPdf.dismiss();
        loadingPdf.setDelegate(null);

    }

    public void showDlgMenuPdfPaga(String lblTesto, String lblTesto2,
            String lblBtn1, String lblBtn2, String lblBtn3, String lblBtn4) {
        SharedPreferences prefs = getActivity().getSharedPreferences("LOGINDATA",
                Context.MODE_PRIVATE);
        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(getSherlockActivity(),
                        R.style.AlertDialogCustom));
        // The title ends with the stored name, or with nothing when none is stored.
        helpBuilder.setTitle("COMPLIMENTI " + prefs.getString("nome", ""));

        View popupLayout = getLayoutInflater(svInstance).inflate(
                R.layout.activity_popup_end_prenotazione, null);

        helpBuilder.setView(popupLayout);

        helpDialog = helpBuilder.create();
        helpDialog.show();

        // The buttons are wired after show(). Clicks reach them on the UI thread, so they can only
        // arrive after this method returns.
        Button btn1 = (Button) popupLayout.findViewById(R.id.idBtn1);
        Button btn2 = (Button) popupLayout.findViewById(R.id.idBtn2);
        Button btn3 = (Button) popupLayout.findViewById(R.id.idBtn3);
        Button btn4 = (Button) popupLayout.findViewById(R.id.idBtn4);

        TextView msg1 = (TextView) popupLayout.findViewById(R.id.text1);
        TextView msg2 = (TextView) popupLayout.findViewById(R.id.text2);

        msg1.setText(lblTesto);
        msg2.setText(lblTesto2);

        btn1.setText(lblBtn1);
        btn2.setText(lblBtn2);
        btn3.setText(lblBtn3);
        btn4.setText(lblBtn4);

        btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                SharedPreferences preferenze_ente = getActivity()
                        .getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
                // Root plus "/" plus lnkPdf: root "R" with lnkPdf "P" gives "R/P", saved as
                // riepilogo.pdf. lnkPdf comes from the last FinePrenotazione and is empty if it
                // has not set one.
                String UrlRiepilogo = preferenze_ente.getString("root", "") + "/";

                DownloadFile(UrlRiepilogo + lnkPdf, "riepilogo.pdf");

                helpDialog.cancel();
            }
        });
        // Buttons 2 and 4 only close the popup.
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                helpDialog.cancel();
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Closes the popup, then returns MainActivity to its home page.
                helpDialog.cancel();
                ((MainActivity) getActivity()).gotoHomePage(true);
            }
        });

        btn4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                helpDialog.cancel();
            }
        });

    }

    /**
     * Invio dei dati di fine prenotazione: riceve i testi di conferma, il link
     * al PDF di riepilogo e il link di pagamento.
     * */
    public class FinePrenotazione extends AsyncTask<String, String, Void> {

        public String URL = "";
        public JSONObject result = null;
        public JSONObject appuntamento = null;
        private String query;
        private Activity frag_activity;
        private ProgressDialog dialog;
        String numPrenotazione;
        String testo;
        String testo2;
        String lnkPagamento;
        String errore = "";

        public FinePrenotazione(Activity act, String queryRequest) {

            SharedPreferences preferenze_ente = getActivity()
                    .getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);

            // The root is read when the task is built, so it must be built while the fragment is
            // attached.
            URL = preferenze_ente.getString("root", "") + "/dispope.pgm";
            frag_activity = act;
            query = queryRequest;
            // Cleared here so a request that fails does not leave the download button pointing at
            // the previous booking's link.
            lnkPdf = "";
        }

        @Override
        protected Void doInBackground(String... args) {

            try {

                HttpsURLConnection httpscon;
                httpscon = (HttpsURLConnection) new URL(URL).openConnection();
                httpscon.setRequestProperty("Content-Length",
                        "" + Integer.toString(query.getBytes().length));
                httpscon.setRequestProperty("Content-Language", "en-US");
                httpscon.setDoOutput(true);
                httpscon.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                httpscon.setRequestProperty("Accept", "application/json");
                httpscon.setRequestMethod("POST");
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
                while (line != null) {

                    sb.append(line);

                    line = reader.readLine();
                }

                // The body must be a JSON object. Otherwise every field below stays unset and the
                // catch records the error.
                result = new JSONObject(sb.toString());

                in.close();

                // Read in order. If a key is missing, the fields before it keep their values and
                // the rest stay null, and the catch takes over. A body {"errore":"E"} fails at
                // "Nump" and sets errore to "E".
                numPrenotazione = result.getString("Nump");
                testo = result.getString("testo");
                testo2 = result.getString("testo2");
                // U+FFFD is the character the reader puts in for bytes it cannot decode; each one
                // becomes 'è'.
                testo = testo.replace('\uFFFD', 'è');
                testo2 = testo2.replace('\uFFFD', 'è');
                lnkPdf = result.getString("lnkpdf");

                lnkPagamento = result.getString("paga");

            } catch (Exception e) {
                e.printStackTrace();
                // The server's own error text when it sent one, else a generic one: onPostExecute
                // shows it instead of the popup.
                errore = result != null ? result.optString("errore", "") : "";
                if (errore.isEmpty()) errore = "Errore di comunicazione con il server, riprovare";
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(frag_activity);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.setCanceledOnTouchOutside(false);

            SpannableString ss2 = new SpannableString(
                    "Invio dei dati della prenotazione in corso");
            ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
            ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
            ss2.setSpan(
                    new ForegroundColorSpan(
                            getResources().getColor(R.color.sysCupGreen)), 0,
                    ss2.length(), 0);

            dialog.setMessage(ss2);
            dialog.show();

        }

        @Override
        protected void onPostExecute(Void unused) {

            // Dismissed before the activity check, so the progress dialog goes away even when the
            // fragment has left.
            if (dialog.isShowing()) dialog.dismiss();

            if (getActivity() == null) return;

            // A failed request shows its error instead of the popup.
            if (!errore.isEmpty()) {
                Toast.makeText(getActivity(), errore, Toast.LENGTH_LONG).show();
                return;
            }
            // The labels are fixed. Only the first and third buttons do more than close the popup.
            showDlgMenuPdfPaga(testo, testo2, "Visualizza Riepilogo PDF",
                    "Gestione Prenotazione", "Torna al Menu'",
                    "Aggiungi al Calendario");
        }
    }

}
