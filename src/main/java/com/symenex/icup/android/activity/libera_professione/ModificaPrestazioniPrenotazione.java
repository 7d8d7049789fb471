/*
 * Runs the screen where the user reviews the services of a pending booking, changes them and then
 * confirms it. Each server call is an AsyncTask inner class. It posts the query part of a link,
 * meaning the text after '?', as form data to a path under the root URL saved in the LOGINDATA
 * preferences, then writes the reply into this fragment's shared fields and lists. The summary
 * load fills the header, the service and totals lists, and the links that the later steps follow.
 * Adding services posts the chosen codes and reloads the summary; deleting a service reloads it or
 * leaves the screen; confirming shows a popup that offers the PDF, the booking details, the home
 * page or the calendar. The fragment is kept as one static instance, and the static urlQuery set
 * through getInstance is the query that the next view creation loads.
 */
package com.symenex.icup.android.activity.libera_professione;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.adapters.CheckedLPAdapter;
import com.symenex.icup.android.activity.adapters.DeletePrestaLPAdapter;
import com.symenex.icup.android.activity.gestione_prenotazioni.GestionePrenotazione;
import com.symenex.icup.android.activity.gestione_prenotazioni.ListaPrenotazioniDetails;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the PDF-download and network-failure callbacks, so DownloadFile and loadRiepilogo can
 * pass this fragment to CallLoadPdf and DialogNetworkDown as their delegate.
 */
public class ModificaPrestazioniPrenotazione extends SherlockFragment implements
		CallLoadPdf.CallLoadPdfDelegate, DialogNetworkDown.DialogNetworkDownDelegate {

	/**
	 * The single shared instance: getInstance creates it on first use and returns the same object
	 * on every later call, so its fields live on between uses of the screen.
	 */
	private static ModificaPrestazioniPrenotazione instance = null;
	/**
	 * urlQuery is the summary link loaded when the view is created, and it is reused to refresh
	 * after a delete; urlPgm receives the program path that FinePrenotazioneLP splits off the
	 * confirm link.
	 */
	public static String urlQuery, urlPgm;
	/**
	 * PDF path relative to the root URL, set by FinePrenotazioneLP and joined to the root by the
	 * first popup button.
	 */
	public String lnkPdf = "";

	
	/**
	 * Booking objects filled by CallConsolePrenotazioni; the first entry pairs with the first row
	 * of listViewPrenotazioni.
	 */
	public ArrayList<GestionePrenotazione> dettagliPrenota = null;
	public final ArrayList<HashMap<String, String>> listViewPrenotazioni = new ArrayList<HashMap<String, String>>();
	GestionePrenotazione objPrenota = null;
	/**
	 * Saved state kept from onCreate and passed to getLayoutInflater when the popups are inflated.
	 */
	public Bundle svInstance;
	/**
	 * Booking number taken from the confirm reply; it names the PDF file and selects the booking
	 * whose details are loaded.
	 */
	public String numPrenotazione;
	private DialogNetworkDown networkFailure;
	/**
	 * Last summary query, reloaded when the network dialog offers a retry; the marker
	 * CANCELLAZIONE stops that retry once a delete has started.
	 */
	String qryRefresh = "";

	/**
	 * Service rows use the keys indiceriga, codice, desc, costo and elimina, and totals rows use
	 * desc and costo; CallRiepilogo replaces both contents on the UI thread.
	 */
	public ArrayList<HashMap<String, String>> riepilogoPrestazioniLP = new ArrayList<HashMap<String, String>>();
	public ArrayList<HashMap<String, String>> riepilogoTotaliLP = new ArrayList<HashMap<String, String>>();
	/**
	 * Services that can be added, with keys checkPresta, desc, costo and indiceriga; positions
	 * here match the positions in both add dialogs.
	 */
	public ArrayList<HashMap<String, String>> listaAltrePrestazioniMedico = new ArrayList<HashMap<String, String>>();
	
	ListView prestList;
	AlertDialog helpDialog;
	ProgressDialog dialogPdf;
	/**
	 * Row index set by getInstance and passed on when the add dialog is shown.
	 */
	static int rigaMedicoScelto;
	/**
	 * Base add link taken from the indir key of the add-list reply; the selected checkPresta
	 * parameters are appended to it.
	 */
	String urlAggiungi;

	/**
	 * Header text and links written by CallRiepilogo's background step; amb is the clinic text
	 * with its whitespace runs collapsed.
	 */
	String sede, presso, ambulatorio, data, ora, lnkConferma, lnkIndietro, 
	lnkAltre, lnkPaga, lnkDelete, amb, totaliDesc, totaliCosto;
	String codicePrestazione, descrizionePrestazione, costoPrestazione;
	public String urlCancellazionePrestazione;

	TextView tv_sede, tv_presso, tv_ambulatorio, tv_data, tv_ora;
		
	View v;
	public static CallLoadPdf loadingPdf;
	
	private ListView lv1;
	private ListView lv2;

	Button btnAggPrestaz, btnPrenota, btnIndietro;
	
	/**
	 * Each from array pairs a row-map key with the view id at the same position in the matching to
	 * array: desc goes to the first view and costo to the second.
	 */
	String[] fromPrestazioni = { "desc", "costo" };
	int[] toPrestazioni = { R.id.descPrestaPrenotata, R.id.costoPrestaPrenotata };

	ListAdapter adapterPrestaz;
	ListAdapter adapterTotali;

	String[] fromTotali = { "desc", "costo" };
	int[] toTotali = { R.id.descTotali, R.id.costoTotali };

	String[] fromListaSpec = { "desc", "costo" };
	int[] toListaSpec = { R.id.desc, R.id.costo };


	/**
	 * Sets the static query and row on every call, even when the instance already exists, so the
	 * next onCreateView loads the new url. Example: getInstance(u, 3) after getInstance(t, 1)
	 * returns the same object with urlQuery u and row 3.
	 */
	public static ModificaPrestazioniPrenotazione getInstance(String url, int riga) {
		if (instance == null) {
			instance = new ModificaPrestazioniPrenotazione();
		}
		urlQuery = url;
		rigaMedicoScelto = riga;
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		svInstance = savedInstanceState;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The view fields are bound before the summary load starts, because its onPostExecute
		// writes into them.
		v = inflater.inflate(R.layout.libera_professione_modifica_prestazioni, container, false);

		tv_sede = (TextView) v.findViewById(R.id.sede);
		tv_presso = (TextView) v.findViewById(R.id.presso);
		tv_ambulatorio = (TextView) v.findViewById(R.id.ambulatorio);
		tv_data = (TextView) v.findViewById(R.id.data);
		tv_ora = (TextView) v.findViewById(R.id.ora);

		lv1 = (ListView) v.findViewById(R.id.listViewPrestazioni);
		lv2 = (ListView) v.findViewById(R.id.listViewTotali);

		btnAggPrestaz = (Button) v.findViewById(R.id.addPrestaz);
		btnAggPrestaz.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// lnkAltre is set only once a summary load has finished, so this button depends on
				// that load.
				loadAltrePrestaz(lnkAltre);
			}
		});

		btnPrenota = (Button) v.findViewById(R.id.btnEndPrenota);
		btnPrenota.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogTerminaPrenotazione("ATTENZIONE", "OK termina la prenotazione");
			}
		});

		btnIndietro = (Button) v.findViewById(R.id.btnBackPrenota);
		btnIndietro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogBackPrenotazione("ATTENZIONE", "Sei sicuro di tornare indietro?");
			}
		});
		
		// Recorded before loading, so a network-failure retry repeats this same query.
		qryRefresh = urlQuery;
		loadRiepilogo(urlQuery);
			
		return v;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onResume() {
		super.onResume();
	}

		
	public void setAdapter(ListAdapter adapter1, ListAdapter adapter2) {
		lv1.setAdapter(adapter1);
		lv2.setAdapter(adapter2);
		// The height helpers run only after each list has its new adapter.
		Utils.setListViewHeightPrestazioni(lv1, getActivity());
		Utils.setListViewHeightTotaliLP(lv2, getActivity());
	}


	public void loadRiepilogo(String urlQuery) {
		
		// With the network flag off, no request is sent; the failure dialog later calls
		// onCloseDialogRetry, which reloads qryRefresh.
		if (!((MainActivity) getActivity()).bNetworkActive) {
			
			networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
			networkFailure.setDelegate(this);
			networkFailure.onLoad();
			
		} else {
			
			// Only the text after the first '?' is posted, so the link must contain one. Example:
			// 'x.pgm?a=1&b=2' splits into 'x.pgm' and 'a=1&b=2', and CallRiepilogo posts 'a=1&b=2'
			// to lib.pgm under the root, whatever path the link names.
			String[] urlCompleto = urlQuery.split("\\?");
			String formData = urlCompleto[1];
			CallRiepilogo getRiepilogo = new CallRiepilogo(getSherlockActivity(), formData);
			getRiepilogo.execute();
		} 
	}

	
	public void loadDelete(String delete) {
		
		// Set first, even when the network is up, so a retry from the failure dialog does not
		// reload the summary while this marker is in place.
		qryRefresh = "CANCELLAZIONE";

		if (!((MainActivity) getActivity()).bNetworkActive) {
			
			networkFailure = new DialogNetworkDown(getActivity(), R.layout.network_down);
			networkFailure.setDelegate(this);
			networkFailure.onLoad();
			
		} else {
			
			// Kept in a field because the confirm dialog's OK listener reads it later.
			urlCancellazionePrestazione = delete;
			
			// The count is that of the rows shown. With a single row the message warns that the
			// screen will be left, which matches CallDeletePrestaz: it pops two back-stack entries
			// when the list held one row.
			if (riepilogoPrestazioniLP.size() > 1) {
				dialogCancellaPrestazione("ATTENZIONE", "Confermi la cancellazione della prestazione?");
			} else {
				dialogCancellaPrestazione("ATTENZIONE", "Confermi la cancellazione dell'ultima prestazione? Verrai indirizzato all'elenco delle specialità");
			}
		} 
	}
	
		
	public void dialogTerminaPrenotazione(String titolo, String corpo) {
		
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setTitle(titolo);
		ad.setMessage(corpo);
		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// lnkConferma comes from the last summary load; FinePrenotazioneLP posts its query
				// to the path that the link itself names.
				FinePrenotazioneLP endLP = new FinePrenotazioneLP(getSherlockActivity(), lnkConferma);
				endLP.execute();
				}});

		ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		ad.show();
	}


	public void dialogCancellaPrestazione(String titolo, String corpo) {
		
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setTitle(titolo);
		ad.setMessage(corpo);
		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
				// Same split as in loadRiepilogo: the part after '?' becomes the body of the
				// delete request.
				String[] urlCompleto = urlCancellazionePrestazione.split("\\?");
				String formData = urlCompleto[1];
				CallDeletePrestaz getDelete = new CallDeletePrestaz(getSherlockActivity(), formData);
				getDelete.execute();
				}});

		ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		ad.show();
	}


	/**
	 * Shows the closing popup after a confirmed booking; the texts and labels come from
	 * FinePrenotazioneLP, and the button actions read the booking number, PDF link and header
	 * fields stored by the earlier tasks.
	 */
	public void showDlgMenuPdfPaga(String testo1, String testo2, String btn1, String btn2, String btn3, String btn4) {
		
		// The user's name saved under LOGINDATA is added to the title; when no name is saved, only
		// the greeting word is shown.
		SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
		String nome = preferenze_ente.getString("nome", "");
			
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.AlertDialogCustom));
		helpBuilder.setTitle("COMPLIMENTI " + nome);
		View popupLayout = getLayoutInflater(svInstance).inflate(R.layout.activity_popup_end_prenotazione, null);
		helpBuilder.setView(popupLayout);
		// The popup cannot be cancelled: only the second and third buttons close it, and the first
		// and fourth leave it open so the user can take more than one action.
		helpBuilder.setCancelable(false);
		
		helpDialog = helpBuilder.create();
		helpDialog.show();
				
		Button button1 = (Button) popupLayout.findViewById(R.id.idBtn1);
		Button button2 = (Button) popupLayout.findViewById(R.id.idBtn2);
		Button button3 = (Button) popupLayout.findViewById(R.id.idBtn3);
		Button button4 = (Button) popupLayout.findViewById(R.id.idBtn4);
		
		TextView txtMessage1 = (TextView) popupLayout.findViewById(R.id.text1);
		TextView txtMessage2 = (TextView) popupLayout.findViewById(R.id.text2);
				
		txtMessage1.setText(testo1);
		txtMessage2.setText(testo2);
		button1.setText(btn1);
		button2.setText(btn2);
		button3.setText(btn3);
		button4.setText(btn4);
		
		button1.setOnClickListener(new Button.OnClickListener() {
 
			public void onClick(View v) {
				SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
				// The PDF URL is the saved root, a slash and lnkPdf. The local file is named after
				// the booking number: number 1234 gives riep1234.pdf.
				String URLDownload = preferenze_ente.getString("root", "") + "/";
				DownloadFile(URLDownload + lnkPdf, "riep" + numPrenotazione + ".pdf");
			}
		});

		button2.setOnClickListener(new Button.OnClickListener() {
			 
			public void onClick(View v) {
				helpDialog.cancel();
				LoadPrenotazione(numPrenotazione);
			}
		});
		
		button3.setOnClickListener(new Button.OnClickListener() {
			 
			public void onClick(View v) {
				helpDialog.cancel();
				((MainActivity) getActivity()).gotoHomePage(true);
			}
		});
		
		button4.setOnClickListener(new Button.OnClickListener() {
			 
			public void onClick(View v) {
				
				String title = "Prenotazione num. "+ numPrenotazione;
		        String desc = "";
				// Keeps the second word of a two-word date and the first word otherwise. The field
				// itself is overwritten, so a second tap finds a single word and keeps it as it
				// is.
				String[] parts = data.split(" ");
				
				if(parts.length == 2){
					data = parts[1];
				} else {
					data = parts[0];
				}
				
				String loc = sede;
		        
				for (int i = 0; i < riepilogoPrestazioniLP.size(); i++) {	
					// Each service becomes its description left-aligned in 35 characters, a
					// newline, then its cost right-aligned in 9 characters with the euro sign and
					// a blank line. Example: cost '50,00' gets four leading spaces.
					desc += String.format("%-35s\nCosto: %9s €\n\n", riepilogoPrestazioniLP.get(i).get("desc"), riepilogoPrestazioniLP.get(i).get("costo"));	
				}

				MainActivity.pushAppointmentsToCalender(title, desc, loc, data, ora);
			}
		});
}
	
	
	public void dialogBackPrenotazione(String titolo, String corpo) {
		
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setTitle(titolo);
		ad.setMessage(corpo);
		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
				// lnkIndietro must be set before this runs, whatever the menu; the '?' it must
				// contain is read only in the PRENOTASSN branch.
				String[] urlConferma = lnkIndietro.split("\\?");

				// Only these two menu values act; for any other value the dialog closes and
				// nothing else happens.
				if (((MainActivity) getActivity()).getMenuScelto().contentEquals("PRENOTASSN")) {

					// BackPrenotazione's onPostExecute does no UI work, so this branch leaves the
					// screen as it is.
					BackPrenotazione backPrenota = new BackPrenotazione(getSherlockActivity(), urlConferma[1]);
					backPrenota.execute();
					
				} else if (((MainActivity) getActivity()).getMenuScelto().contentEquals("PRENOTALP")) {
					
					((MainActivity) getActivity()).gotoLP();
				}
			}
			});

		ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		ad.show();
	}
	

	public void refreshListPresta(String newUrl) {
		
		// Drops everything from the first checkPresta parameter on and appends aggiungi=SI.
		// Example: 'x.pgm?a=1&checkPresta=P1&checkPresta=P2' keeps 'x.pgm?a=1' and loads
		// 'x.pgm?a=1&aggiungi=SI'. A url without checkPresta is kept whole.
		String[] urlsenzacheckPresta = newUrl.split("\\&checkPresta=");
		qryRefresh = urlsenzacheckPresta[0] + "&aggiungi=SI";
		loadRiepilogo(urlsenzacheckPresta[0] + "&aggiungi=SI");
	}

	
	/**
	 * Returns the delete link of a shown row; riga must be a valid row index, or the list lookup
	 * throws.
	 */
	public String getLnkDelete(int riga) {
		return riepilogoPrestazioniLP.get(riga).get("elimina");
	}

	
	/**
	 * Checkable-list variant of the add dialog: the chosen positions come from MainActivity
	 * instead of from a local array.
	 */
	public void showPopUpAggiungiAltrePrestazioni(int riga) {
		
		Activity mainActivity = getActivity();

		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.AlertDialogCustom));
		helpBuilder.setTitle(((MainActivity) mainActivity).getMedicoScelto());

		helpBuilder.setPositiveButton("Procedi", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Each key of the array from MainActivity is read as a position in
				// listaAltrePrestazioniMedico, and that row's checkPresta value is appended in key
				// order.
				SparseBooleanArray checked = ((MainActivity) getActivity()).getSelectedIds();
				String urlPrestaz = "";
				for (int i = 0; i < checked.size(); i++) {
					String paramPresta = "&checkPresta=" + listaAltrePrestazioniMedico.get(checked.keyAt(i)).get("checkPresta");
					urlPrestaz += paramPresta;
				}
				// Loads the add link with the chosen codes appended, then reloads the summary.
				showBackToModificaPrestazioniLP(urlAggiungi + urlPrestaz);
			}
		});

		helpBuilder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				}
		});

		View popupLayout = getLayoutInflater(svInstance).inflate(R.layout.libera_professione_popup_prestaz_medico, null);
		helpBuilder.setView(popupLayout);
		helpBuilder.setCancelable(false);
		AlertDialog helpDialog = helpBuilder.create();

		helpDialog.show();

		prestList = (ListView) popupLayout.findViewById(R.id.listPrestMedLP);

		// The adapter receives the same activity whose getSelectedIds the Procedi button reads.
		ListAdapter sd = new CheckedLPAdapter(getActivity(), listaAltrePrestazioniMedico,
				R.layout.libera_professione_popup_prestaz_medico_details, fromListaSpec, toListaSpec, mainActivity);

		prestList.setAdapter(sd);
		prestList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	
	/**
	 * Add dialog that CallVisualizzaAltrePrestazioni shows whenever the list of addable services
	 * is not empty.
	 */
	public void showDialogListaAggiungiAltrePrestazioni(int index) {
		
		// items and itemsChecked share the indexing of listaAltrePrestazioniMedico, so a checked
		// position leads straight to that row's checkPresta.
		int numeroPrestaz = listaAltrePrestazioniMedico.size();
		final String[] items = new String[numeroPrestaz];
		final boolean[] itemsChecked = new boolean[numeroPrestaz];

		for (int i = 0; i < numeroPrestaz; i++) {
			String formattedString = String.format("%s\nCosto: %8s", listaAltrePrestazioniMedico.get(i).get("desc"), listaAltrePrestazioniMedico.get(i).get("costo"));
			// Label: the description, a newline, then 'Costo:' with the cost right-aligned in 8
			// characters, and the euro sign after it.
			items[i] = formattedString + " €";
		}

		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(), R.style.AlertDialogCustom));
		helpBuilder.setTitle("Seleziona le prestazioni di : " + ((MainActivity) getActivity()).getMedicoScelto());

		helpBuilder.setPositiveButton("Aggiungi", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				String selectedTech = "Selected Tech - ";
				String urlPrestaz = "";

				for (int i = 0; i < items.length; i++) {
					if (itemsChecked[i]) {
						
						// Codes are appended in list order: with rows 0 and 2 checked, the result
						// is '&checkPresta=' and row 0's code, then '&checkPresta=' and row 2's
						// code.
						String paramPresta = "&checkPresta=" + listaAltrePrestazioniMedico.get(i).get("checkPresta");
						urlPrestaz += paramPresta;
						selectedTech += items[i] + " ";
						itemsChecked[i] = false;
						
					}
				}
				showBackToModificaPrestazioniLP(urlAggiungi + urlPrestaz);
			}
		});

		helpBuilder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// The dialog opens with every row unchecked; the listener copies each tap into
		// itemsChecked, which the Aggiungi button reads.
		helpBuilder.setMultiChoiceItems(items, new boolean[numeroPrestaz], new DialogInterface.OnMultiChoiceClickListener() {

			public void onClick(DialogInterface dialog, int position, boolean isChecked) {
				itemsChecked[position] = isChecked;
			}
		});

		helpBuilder.show();
	}

	
	public void showPdf(String fileToOpen) {
		
		// Looks the file up under icup on external storage and hands it to whichever app views
		// PDFs.
		File targetFile = new File(Environment.getExternalStorageDirectory() + "/icup/" + fileToOpen);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri data = Uri.fromFile(targetFile);
		intent.setDataAndType(data, "application/pdf");
		startActivity(intent);
	}

	
	/**
	 * Downloads fileURL through CallLoadPdf and opens it as fileToOpen when the download ends.
	 */
	public void DownloadFile(String fileURL, String fileToOpen) {

		PackageManager pm = getActivity().getPackageManager();
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setType("application/pdf");
		// First checks that some installed app handles PDFs, so no download starts when nothing
		// could open the file.
		List<ResolveInfo> lstApps = pm.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);

		if (lstApps.size() == 0) {

			Utils.dialogDownloadPDFReader("ATTENZIONE", "Non è stata trovata alcuna applicazione che possa aprire documenti PDF",
					(MainActivity) getActivity());

		} else {

			dialogPdf = new ProgressDialog(getActivity());
			dialogPdf.setMessage("Download PDF in corso ...");
			dialogPdf.setCanceledOnTouchOutside(false);
			dialogPdf.show();

			loadingPdf = new CallLoadPdf(fileURL, fileToOpen, getActivity());
			// The delegate is the shared instance, which is this same fragment, so
			// onFinishedDownload runs here.
			loadingPdf.setDelegate(instance);
			loadingPdf.execute();

		}
	}

	
	@Override
	public void onFinishedDownload(String fileToOpen, Boolean bError) {
			
			// On success the file is opened. In both cases the progress dialog is closed and the
			// delegate is cleared, so the finished task no longer refers to this fragment.
			if (!bError) {
				showPdf(fileToOpen);
			} else {
				Toast.makeText(getActivity(), "ERRORE durante il download del file PDF", Toast.LENGTH_LONG).show();
			}
			if (dialogPdf.isShowing()) {
				dialogPdf.dismiss();
			}
			loadingPdf.setDelegate(null);
	}
	

	public void loadAltrePrestaz(String urlQuery) {
		
		// Unlike loadRiepilogo, no network check is made here; only the text after '?' is posted.
		String[] urlCompleto = urlQuery.split("\\?");
		String formData = urlCompleto[1];
		CallVisualizzaAltrePrestazioni getAltrePrestaz = new CallVisualizzaAltrePrestazioni(getSherlockActivity(),formData);
		getAltrePrestaz.execute();
	}
 
	
	public void showBackToModificaPrestazioniLP(String urlQuery) {

		// Returns this same object; the call stores the new link in the static urlQuery, which the
		// refresh after a delete reuses.
		ModificaPrestazioniPrenotazione.getInstance(urlQuery, rigaMedicoScelto);
		// Example: add link 'x.pgm?a=1' with codes P1 and P3 loads
		// 'x.pgm?a=1&checkPresta=P1&checkPresta=P3&aggiungi=SI', so the posted body is
		// 'a=1&checkPresta=P1&checkPresta=P3&aggiungi=SI'.
		qryRefresh = urlQuery + "&aggiungi=SI";
		loadRiepilogo(urlQuery + "&aggiungi=SI");
	}

	
	/**
	 * Requests the details of one booking; the task opens them when the reply arrives.
	 */
	public void LoadPrenotazione(String numeroPren) {
		
			CallConsolePrenotazioni getPrenotaz = new CallConsolePrenotazioni(numeroPren);
			getPrenotaz.execute();
	}
	
	
	public void LoadListaPrenotazioni(ArrayList<HashMap<String, String>> listViewPrestazioni, String nump, String data, String ora, GestionePrenotazione objPrenota) {
		 	
	        // Swaps this screen in content_frame for the booking details and adds the change to
	        // the back stack, so Back returns here.
	        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
	        FragmentTransaction ft = fragmentManager.beginTransaction();
                
	        Fragment consolePrenotaz = ListaPrenotazioniDetails.getInstance(listViewPrestazioni, nump, data, ora, objPrenota, false);
	                
	        ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
			ft.replace(R.id.content_frame, consolePrenotaz, "CONSOLEPRENOTAZIONI");
			ft.addToBackStack("CONSOLEPRENOTAZIONI");
			ft.commit();
	}

	
	@Override
	public void onCloseDialogRetry() {
		// Clears the delegate, then reloads the last summary query unless a delete has started.
		networkFailure.setDelegate(null);
		if (!qryRefresh.contentEquals("CANCELLAZIONE")) {
			loadRiepilogo(qryRefresh);
		}
	}

	
	/**
	 * Posts the summary query and fills the header fields, the service rows and the totals. The
	 * rows are read into the task's own lists and replace the shown ones in onPostExecute, on the
	 * UI thread, so rows from an earlier load never mix with new ones.
	 */
	public class CallRiepilogo extends AsyncTask<String, String, Void> {
		
		public String URL = "";
		public JSONObject appuntamento = null;
		public JSONObject result = null;
		public JSONArray prestazioni = null;
		public JSONArray totali = null;
		public Activity frag_activity;

		private String query;
		private ProgressDialog dialog;
		private ArrayList<HashMap<String, String>> nuovoRiepilogoPrestazioni = new ArrayList<HashMap<String, String>>();
		private ArrayList<HashMap<String, String>> nuovoRiepilogoTotali = new ArrayList<HashMap<String, String>>();
		private String errore;

		public CallRiepilogo(Activity activity, String queryRequest) {
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			// Every summary request goes to lib.pgm under the root URL saved in LOGINDATA.
			URL = preferenze_ente.getString("root", "") + "/lib.pgm";
			this.frag_activity = activity;
			query = queryRequest;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				URL url = new URL(URL);
				HttpsURLConnection httpscon = (HttpsURLConnection) url.openConnection();
				// All request properties and the method must be set before connect, because
				// HttpURLConnection rejects changes once it is connected.
				httpscon.setRequestProperty("Content-Length", "" + Integer.toString(query.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json");
				httpscon.setRequestMethod("POST");
				httpscon.connect();

				// The body is the form query encoded as UTF-8; the stream is closed before the
				// reply is read.
				OutputStream os = httpscon.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.flush();
				os.close();

				InputStream in = new BufferedInputStream(httpscon.getInputStream());

				if (in != null) {

					StringBuilder sb = new StringBuilder();
					String line = null;
					BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));

					// Lines are joined with no separator, which keeps the JSON valid because raw
					// line breaks can only occur between tokens.
					while ((line = r.readLine()) != null) {
						sb.append(line);
					}

					result = new JSONObject(sb.toString());
					in.close();

					// A missing Appuntamento or link key stops parsing here. The outer catch then
					// sets errore, and onPostExecute shows it instead of the summary.
					appuntamento = result.getJSONObject("Appuntamento");

					// Header text and links go straight into the fragment's fields on the worker
					// thread, before the row lists are parsed.
					sede = appuntamento.getString("Sede");
					presso = appuntamento.getString("Presso");
					presso = presso.replace('\uFFFD', '°'); // the server sends a replacement character for the degree sign
					ambulatorio = appuntamento.getString("Ambulatorio");

					// Collapses each run of whitespace into a single space, so 'Amb  1\n   B'
					// becomes 'Amb 1 B'; the raw text stays in ambulatorio.
					Pattern whitespace = Pattern.compile("\\s+");
					Matcher matcher = whitespace.matcher(ambulatorio);
					amb = matcher.replaceAll(" ");

					data = appuntamento.getString("Data");
					ora = appuntamento.getString("Ora");
		
					lnkConferma = result.getString("Conferma");
					lnkIndietro = result.getString("indietro");
					lnkAltre = result.getString("AggiungiAltre");
					lnkPaga = result.getString("Pagamento");
						
					// A missing Prestazioni array or a bad entry only logs the error: rows read
					// before it are kept, and the totals are still parsed.
					try {
						
						prestazioni = appuntamento.getJSONArray("Prestazioni");
												
						for (int i = 0; i < prestazioni.length(); i++) {

							JSONObject c = prestazioni.getJSONObject(i);

							codicePrestazione = c.getString("codice");
							descrizionePrestazione = c.getString("desc");
							costoPrestazione = c.getString("costo");
							lnkDelete = c.getString("elimina");
														
							HashMap<String, String> map = new HashMap<String, String>();
								
							// indiceriga is the row's position in the reply, counting from 0.
							map.put("indiceriga", i+ "");
							map.put("codice", codicePrestazione);
							map.put("desc", descrizionePrestazione);
							map.put("costo", costoPrestazione);
							map.put("elimina", lnkDelete);

							nuovoRiepilogoPrestazioni.add(map);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					} try {
						
						// A missing Totali array leaves the totals list empty and does not set
						// errore.
						totali = appuntamento.getJSONArray("Totali");

						for (int i = 0; i < totali.length(); i++) {
						
							JSONObject c = totali.getJSONObject(i);
						
							totaliDesc = c.getString("desc");
							totaliCosto = c.getString("costo");
																												
							HashMap<String, String> mapTotali = new HashMap<String, String>();
							mapTotali.put("desc", totaliDesc);
							mapTotali.put("costo", totaliCosto);

							nuovoRiepilogoTotali.add(mapTotali);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				errore = "Errore di comunicazione con il server, riprovare";
			}
			return null;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// Built on the activity given at construction.
			dialog = new ProgressDialog(frag_activity);
		    dialog.getWindow().setGravity(Gravity.CENTER);		
			SpannableString ss2 = new SpannableString("Generazione riepilogo");
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
			ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
			dialog.setMessage(ss2);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// The user may have left this screen while the summary was loading.
			if (getView() == null) return;
			// Without the summary its links are missing too, so the error is shown and the screen
			// is left.
			if (errore != null) {
				Toast.makeText(getActivity(), errore, Toast.LENGTH_LONG).show();
				getActivity().getSupportFragmentManager().popBackStack();
				return;
			}

			// The shown lists are replaced only here, on the UI thread and after the error check.
			riepilogoPrestazioniLP.clear();
			riepilogoPrestazioniLP.addAll(nuovoRiepilogoPrestazioni);
			riepilogoTotaliLP.clear();
			riepilogoTotaliLP.addAll(nuovoRiepilogoTotali);

			tv_sede.setText(sede);
			tv_presso.setText(presso);
			tv_ambulatorio.setText(amb);
			tv_data.setText(data);
			tv_ora.setText(ora);

			// The service adapter receives the fragment instance; the totals use a plain
			// SimpleAdapter over the fromTotali keys.
			adapterPrestaz = new DeletePrestaLPAdapter(this.frag_activity, riepilogoPrestazioniLP,
				R.layout.libera_professione_rec_prestazioni_modificabili, fromPrestazioni, toPrestazioni, instance);

			adapterTotali = new SimpleAdapter(this.frag_activity, riepilogoTotaliLP,
				R.layout.libera_professione_rec_totali, fromTotali, toTotali);

			setAdapter(adapterPrestaz, adapterTotali);
		}
	}

	
/**
 * Loads the services that can still be added. Rows go into listaAltrePrestazioniMedico straight
 * from the worker thread, and onPreExecute empties that list first on the UI thread, so each load
 * starts with no rows.
 */
public class CallVisualizzaAltrePrestazioni extends AsyncTask<String, String, Void> {
		
		public String URL = "";
		public JSONObject appuntamento = null;
		public JSONObject result = null;
		public JSONArray prestazioni = null;
		public JSONArray totali = null;
		public Activity frag_activity;

		private String query;
		private ProgressDialog dialog;

		public CallVisualizzaAltrePrestazioni(Activity activity, String queryRequest) {
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			URL = preferenze_ente.getString("root", "") + "/lib.pgm";
			this.frag_activity = activity;
			query = queryRequest;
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
		
				if (in != null) {
		
					StringBuilder sb = new StringBuilder();
					String line = null;
					BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
		
					while ((line = r.readLine()) != null) {
						sb.append(line);
					}
		
					result = new JSONObject(sb.toString());
					in.close();				
					// A missing indir key stops parsing and sets errore, so urlAggiungi changes
					// only when the reply contains it.
					urlAggiungi = result.getString("indir");
					
					// A missing presta array only logs the error and leaves the list empty;
					// onPostExecute then reports that every service was already added.
					try {
						
						prestazioni = result.getJSONArray("presta");
												
						for (int i = 0; i < prestazioni.length(); i++) {

							JSONObject c = prestazioni.getJSONObject(i);

							checkPresta = c.getString("checkPresta");
							descPresta = c.getString("desc");
							costoPresta = c.getString("costo");					
								
							HashMap<String, String> map = new HashMap<String, String>();
														
							map.put("checkPresta", checkPresta);
							map.put("desc", descPresta);
							map.put("costo", costoPresta);	
							// indiceriga is the position in the reply, which is also the position
							// in the add dialog.
							map.put("indiceriga", i + "");
							
							listaAltrePrestazioniMedico.add(map);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
		
			} catch (Exception e) {
				e.printStackTrace();
				errore = "Errore di comunicazione con il server, riprovare";
			}
			return null;
		}
	
		/**
		 * Scratch fields for the entry being parsed, plus the error message that onPostExecute
		 * reads.
		 */
		String checkPresta;
		String descPresta;
		String costoPresta;
		String errore;
		
		protected void onPreExecute() {
			
			super.onPreExecute();
			listaAltrePrestazioniMedico.clear();
			dialog = new ProgressDialog(getActivity());
		    dialog.getWindow().setGravity(Gravity.CENTER);		
			SpannableString ss2 = new SpannableString("Generazione riepilogo");
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
			ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
			dialog.setMessage(ss2);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	
		@Override
		protected void onPostExecute(Void result) {
	
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Once the fragment is detached, it returns without any UI work.
			if (getActivity() == null) return;
			
			// A failed request shows its error. An empty list shows the all-added message instead
			// of the dialog.
			if (errore != null) {
				Toast.makeText(getSherlockActivity(), errore, Toast.LENGTH_LONG).show();
			} else if (listaAltrePrestazioniMedico.size() != 0) {
		      showDialogListaAggiungiAltrePrestazioni(rigaMedicoScelto);
		    } else {
				Toast.makeText(getSherlockActivity(), "Hai aggiunto tutte le prestazioni disponibili", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	/**
	 * Posts a delete request. The response is read but not parsed: only a failed request is
	 * reported, and the screen then stays as it is. Otherwise the screen is either closed or
	 * refreshed.
	 */
	public class CallDeletePrestaz extends AsyncTask<String, String, Void> {
		
		public String URL = "";
		public Activity frag_activity;

		private String query;
		private ProgressDialog dialog;
		private String errore;

		public CallDeletePrestaz(Activity activity, String queryRequest) {
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			URL = preferenze_ente.getString("root", "") + "/lib.pgm";
			this.frag_activity = activity;
			query = queryRequest;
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
					
				if (in != null) {
     	
					StringBuilder sb = new StringBuilder();
					String line = null;
					BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));

					while ((line = r.readLine()) != null) {
						sb.append(line);
					}

					in.close();
				}
	
			} catch (Exception e) {
				e.printStackTrace();
				errore = "Errore di comunicazione con il server, riprovare";
			}
			return null;
		}
	
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
		    dialog.getWindow().setGravity(Gravity.CENTER);		
			dialog.setCanceledOnTouchOutside(false);
			SpannableString ss2 = new SpannableString("Cancellazione in corso");
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
			ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
			dialog.setMessage(ss2);
			dialog.show();
		}
	
		@Override
		protected void onPostExecute(Void result) {
					
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Once the fragment is detached, it returns without any UI work.
			if (getActivity() == null) return;
			if (errore != null) {
				Toast.makeText(getActivity(), errore, Toast.LENGTH_LONG).show();
				return;
			}
			
			// The count still reflects the list before the delete. When one row was shown, two
			// back-stack entries are popped; otherwise the summary reloads from urlQuery with its
			// checkPresta parameters removed.
			if (lv1.getCount() == 1) { // torno alla scelta del settore
				FragmentManager fm = getActivity().getSupportFragmentManager();
				fm.popBackStack();
				fm.popBackStack();
			} else {
				refreshListPresta(urlQuery);
			}
		}
	}
	
	
/**
 * Fetches the booking list from visprest.pgm for one booking number and opens the details of the
 * first booking returned.
 */
public class CallConsolePrenotazioni extends AsyncTask<String, String, Void> {
		
		public String URL = "";
		/**
		 * Fixed prefix; the constructor appends numpf and smurfid, so number 77 with id S1 gives
		 * 'task=default&isJson=S&numpf=77&smurfid=S1'.
		 */
		public String urlParameters = "task=default&isJson=S";
		public JSONObject result = null;
		public JSONArray data = null;
		public JSONArray presta = null;

		private ProgressDialog dialog;

		private String query;
				
		public CallConsolePrenotazioni(String nump) {
			
			SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			String smurfid = preferenze_ente.getString("SMURFID", "");
			URL = preferenze_ente.getString("root", "") + "/visprest.pgm";

			// Created here; onPreExecute only styles and shows it.
			this.dialog = new ProgressDialog(getSherlockActivity());
			
			
			// Both lists are reset before the request, so the check in onPostExecute sees only the
			// bookings from this reply.
			listViewPrenotazioni.clear();
			dettagliPrenota = new ArrayList<GestionePrenotazione> ();
			
			String formData = "&numpf=" + nump + "&smurfid=" + smurfid;
			urlParameters += formData;	
			
		}
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				URL url = new URL(URL);
				HttpsURLConnection httpscon = (HttpsURLConnection) url.openConnection();
				httpscon.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json");
				httpscon.setRequestMethod("POST");
				httpscon.connect();
	
				OutputStream os = httpscon.getOutputStream();
				os.write(urlParameters.getBytes("UTF-8"));
				os.flush();
				os.close();
	
				InputStream in = new BufferedInputStream(httpscon.getInputStream());
	
				if (in != null) {
	
					StringBuilder sb = new StringBuilder();
					String line = null;
					BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
	
					while ((line = r.readLine()) != null) {
						sb.append(line);
					}
					
					result = new JSONObject(sb.toString());
					// A missing prenotazioni array reaches the outer catch and leaves
					// dettagliPrenota empty.
					data = result.getJSONArray("prenotazioni");
					
					in.close();
	
					try {
						
						for (int i = 0; i < data.length(); i++) {
	
							JSONObject c = data.getJSONObject(i);
							String numerop = c.getString("numerop");
							// From this declaration on, data in the loop body is the entry's date
							// string; the loop test and the getJSONObject call before it still use
							// the task's JSONArray field.
							String data = c.getString("data");
							String ora = c.getString("ora");
							String desAmbul = c.getString("desAmbul");
							String importo = c.getString("importo");
							String pagato = c.getString("pagato");
							String stato = c.getString("stato");
							
							JSONObject dettaglio = c.getJSONObject("dettaglio");
							String ristampa = dettaglio.getString("ristampa");	
							String mappa = dettaglio.getString("mappa");	
							String codiceBarre = dettaglio.getString("codiceBarre");
							String annullamento = dettaglio.getString("annullamento");
							String cambiaData = dettaglio.getString("cambiaData");
							String pagamento = dettaglio.getString("Pagamento");
							String datiPagamento = dettaglio.getString("DatiPagamento");							
						
							HashMap<String, String> mapPrenotazione = new HashMap<String, String>();
							
							mapPrenotazione.put("numerop", numerop);
							mapPrenotazione.put("data", data);
							mapPrenotazione.put("ora", ora);
							mapPrenotazione.put("desAmbul", desAmbul);
							mapPrenotazione.put("importo", importo);	
							mapPrenotazione.put("indiceriga", i+"");	

							// The summary row is added before the services are parsed, so a
							// failure later in this entry can leave listViewPrenotazioni one row
							// longer than dettagliPrenota. Index 0 of both still names the same
							// booking whenever dettagliPrenota is not empty.
							listViewPrenotazioni.add(mapPrenotazione);
							
							presta = dettaglio.getJSONArray("prestazioni");
							
							ArrayList<HashMap<String, String>> listaPrestazioniPrenotazione = new ArrayList<HashMap<String, String>>();
	                        						
							for (int j = 0; j < presta.length(); j++) {
								
								JSONObject presttJsonObj = presta.getJSONObject(j);
								
								String prestazione = presttJsonObj.getString("prestazione");
								String branca = presttJsonObj.getString("branca");
								String localita = presttJsonObj.getString("localita");
								String luogo = presttJsonObj.getString("luogo");
								String indirizzo = presttJsonObj.getString("Indirizzo");
								String preparazione = presttJsonObj.getString("preparazione");
								String avvertenze = presttJsonObj.getString("avvertenze");
								
								ArrayList<HashMap<String,String>> note = new ArrayList<HashMap<String,String>>();


							HashMap<String, String> mapPrestaz = new HashMap<String, String>();
								
								mapPrestaz.put("prestazione", prestazione);
								mapPrestaz.put("branca", branca);
								mapPrestaz.put("localita", localita);	
								mapPrestaz.put("luogo", luogo);	
								mapPrestaz.put("Indirizzo", indirizzo);	
								mapPrestaz.put("preparazione", preparazione);	
								mapPrestaz.put("avvertenze", avvertenze);	

								listaPrestazioniPrenotazione.add(mapPrestaz);
		
							}	

							objPrenota = new GestionePrenotazione(numerop, data, ora, desAmbul, importo, pagato, stato, ristampa, mappa,
									codiceBarre, annullamento, cambiaData, pagamento, datiPagamento, 
									listaPrestazioniPrenotazione);
						
							dettagliPrenota.add(objPrenota);
								
						} 
					
					} catch (JSONException e) {
						// A bad entry ends the loop; bookings parsed before it are kept.
						e.printStackTrace();
					}
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	
		
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setCanceledOnTouchOutside(false);
			SpannableString ss2 = new SpannableString("Accesso ai dettagli");
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
			ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
			dialog.setMessage(ss2);
			dialog.show();
		}
	
		@Override
		protected void onPostExecute(Void result) {
			
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Once the fragment is detached, it returns without any UI work.
			if (getActivity() == null) return;
			// A failed request, or an answer without the booking, leaves the list empty: the error
			// is shown instead of the details.
			if (dettagliPrenota.isEmpty()) {
				Toast.makeText(getActivity(), "Errore di comunicazione con il server, riprovare", Toast.LENGTH_LONG).show();
				return;
			}

			((MainActivity) getActivity()).setMenuScelto("GESTIONEPRENOTAZIONI");
			
			// Only the first booking in the response is shown.
			LoadListaPrenotazioni(dettagliPrenota.get(0).getListaPrestazioniPrenotazione(), listViewPrenotazioni.get(0).get("numerop"),
					listViewPrenotazioni.get(0).get("data"), listViewPrenotazioni.get(0).get("ora"), dettagliPrenota.get(0));
		}
	}
	
/**
 * Posts the back link's query to lib.pgm and parses the reply into result; onPreExecute and
 * onPostExecute do no UI work, and failures are only logged.
 */
public class BackPrenotazione extends AsyncTask<String, String, Void> {
	
	public String URL = "";
	public JSONObject result = null;

	private String query;
	private Activity frag_activity;

	public BackPrenotazione(Activity activity, String queryRequest) {
		
		SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
		URL = preferenze_ente.getString("root", "") + "/lib.pgm";
		frag_activity = activity;
		query = queryRequest;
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
	
			if (in != null) {
	
				StringBuilder sb = new StringBuilder();
				String line = null;
				BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));
	
				while ((line = r.readLine()) != null) {
					sb.append(line);
				}
	
				result = new JSONObject(sb.toString());
				in.close();
	
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Void result) {
		             
	}
}


/**
 * Posts the confirm link, then keeps the booking number, the popup texts and the PDF link from the
 * reply for showDlgMenuPdfPaga.
 */
public class FinePrenotazioneLP extends AsyncTask<String, String, Void> {
	
	public String URL = "";
	public JSONObject appuntamento = null;
	public JSONObject result = null;
	private Activity frag_activity;
	private String query;
	private ProgressDialog dialog;
	
	String lnkPagamento;
	String testo, testo2;
	String errore;

	public FinePrenotazioneLP(Activity activity, String queryRequest) {
		SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
		// Unlike the other tasks, the path comes from the link itself. Example: 'conf.pgm?x=1'
		// gives the URL root + '/conf.pgm' and the body 'x=1', and the path is also stored in the
		// static urlPgm.
		URL = preferenze_ente.getString("root", "") + "/";
		String[] urlPrenotazione = queryRequest.split("\\?");
		frag_activity = activity;
		urlPgm = urlPrenotazione[0];
		URL += urlPgm;
		query = urlPrenotazione[1];
		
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

			if (in != null) {

				StringBuilder sb = new StringBuilder();
				String line = null;
				BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));

				while ((line = r.readLine()) != null) {
					sb.append(line);
				}
				
				result = new JSONObject(sb.toString());
				
				in.close();
			
				
				// numPrenotazione and lnkPdf are the fragment's fields, written on the worker
				// thread and read later by the popup buttons; a missing key here, paga included,
				// sets errore.
				numPrenotazione = result.getString("Nump");
				testo = result.getString("testo");
				testo2 = result.getString("testo2");

				// the server sends a replacement character where an accented letter is expected
				testo = testo.replace('\uFFFD', 'è');
				testo2 = testo2.replace('\uFFFD', 'è');
				
				lnkPdf = result.getString("lnkpdf");
				lnkPagamento = result.getString("paga");

			}

		} catch (Exception e) {
			e.printStackTrace();
			errore = "Errore di comunicazione con il server, riprovare";
		}
		return null;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(frag_activity);
	    dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setCanceledOnTouchOutside(false);

		SpannableString ss2 = new SpannableString("Invio dei dati della prenotazione");
		ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
		ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
		ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
		dialog.setMessage(ss2);
		dialog.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		// Once the fragment is detached, it returns without any UI work.
		if (getActivity() == null) return;
		
		// A failed request, or an answer without the booking's fields, shows the error instead of
		// the popup.
		if (errore != null) {
			Toast.makeText(getActivity(), errore, Toast.LENGTH_LONG).show();
			return;
		}
		// In order, the labels match the popup's download, details, home and calendar actions.
		showDlgMenuPdfPaga(testo, testo2, "Visualizza Riepilogo PDF", "Gestione Prenotazione", "Torna al Menu'", "Aggiungi al Calendario");
	}
}
}
