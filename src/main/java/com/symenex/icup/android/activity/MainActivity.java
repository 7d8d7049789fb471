/*
 * Runs the app's single activity: a navigation drawer whose entries come from a server menu
 * request, plus a content frame where the booking, reservation, profile, login and entity-choice
 * fragments are swapped in. Session data lives in the LOGINDATA SharedPreferences (LOGGED, codcup,
 * root, SMURFID) and in many public and static fields that other screens read and write through
 * the getters and setters. At start-up, onCreate calls checkLoadEnti, which picks the first
 * fragment from the stored LOGGED state. lanciaMenu then starts CallMenu, and its result rebuilds
 * the drawer adapter. Notification taps arrive as an intent extra or a broadcast and are checked
 * against the loaded codcup before a reservation is loaded. A seven-minute inactivity timer,
 * restarted on every touch, offers a return to the login screen.
 */
package com.symenex.icup.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.symenex.icup.android.activity.adapters.MenuListAdapter;
import com.symenex.icup.android.activity.gestione_prenotazioni.FiltraListaPrenotazioni;
import com.symenex.icup.android.activity.gestione_prenotazioni.GestionePrenotazione;
import com.symenex.icup.android.activity.gestione_prenotazioni.ListaPrenotazioniDetails;
import com.symenex.icup.android.activity.help.HelpActivity;
import com.symenex.icup.android.activity.libera_professione.Specialita;
import com.symenex.icup.android.activity.lista_enti.EntiActivity;
import com.symenex.icup.android.activity.login.LoginActivity;
import com.symenex.icup.android.activity.login.Profilo;
import com.symenex.icup.android.activity.prime_disponibilita.PrestazioniPrenotabiliActivity;
import com.symenex.icup.android.activity.registrazione.Avvertenze;
import com.symenex.icup.android.activity.registrazione.GestioneRegistrazione;
import com.symenex.icup.android.activity.registrazione.Segnalazione;
import com.symenex.icup.android.activity.ricetta_bianca.DeallocaRicettaBianca;
import com.symenex.icup.android.activity.ricetta_bianca.PrenotaSSN_BIANCA;
import com.symenex.icup.android.activity.ricetta_rossa.PrenotaSSN;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.CallLoadPdf;
import com.symenex.icup.android.utils.ConnectionDetector;
import com.symenex.icup.android.utils.ContextHelp;
import com.symenex.icup.android.utils.DialogNetworkDown;
import com.symenex.icup.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three delegate interfaces let helpers call back into this activity: CallLoadPdf calls
 * onFinishedDownload, ContextHelp calls onCloseDialog and DialogNetworkDown calls
 * onCloseDialogRetry.
 */
@SuppressLint("NewApi")
public class MainActivity extends SherlockFragmentActivity implements
		CallLoadPdf.CallLoadPdfDelegate, ContextHelp.ContextHelpCloseDelegate, DialogNetworkDown.DialogNetworkDownDelegate {
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	ActionBarDrawerToggle mDrawerToggle;
	MenuListAdapter mMenuAdapter;
	/**
	 * Parallel arrays handed to MenuListAdapter, where one index holds the title, subtitle and
	 * icon of one visible drawer row. onCreate seeds them with one empty row, and each CallMenu
	 * replaces all three.
	 */
	String[] titleMenu;
	String[] subtitleMenu;
	int[] icon;
	ProgressDialog dialogPdf;
	/**
	 * The download task most recently started by DownloadFile. onFinishedDownload detaches its
	 * delegate through this field, so the field must be set before that callback arrives.
	 */
	public static CallLoadPdf loadingPdf;
	/**
	 * When false, checkLoadEnti forces setEnte with CODICE_AZIENDA on every start, CallMenu hides
	 * the menu entry with id 09, and setABLogo picks the per-entity splash image. The field is
	 * true here and is never reassigned in this class.
	 */
	private static Boolean bMultiAzienda=true;
	/**
	 * Entity code that setEnte receives only when bMultiAzienda is false.
	 */
	private String CODICE_AZIENDA="6";
	private String PLAYSTORE_PACKAGE_NAME="com.symenex.icup.android.multi";
	/**
	 * When true, menu, registration and notification checks use codcup 100 instead of the codcup
	 * stored in LOGINDATA.
	 */
	private Boolean bdemo=false;

	/**
	 * Both receivers are null until the first onResume. Each resume unregisters the previous pair
	 * before registering new ones, and onDestroy releases the last pair.
	 */
	MyBroadcastReceiver receiver = null;
	MyNetworkReceiver receiverNetChange = null;
	/**
	 * Reservation number taken from the launching intent's NUMPRENOTAZIONE extra; it is re-read on
	 * every resume.
	 */
	String param = "";
	/**
	 * Lets onResume act on the launching intent's notification only once per activity instance,
	 * because the extra stays on the intent across resumes.
	 */
	Boolean bAvvio = true;
	/**
	 * Reservation number of the latest notification. While it is non-empty, the next selectItem
	 * call keeps the back stack instead of clearing it, then resets this field to empty.
	 */
	public static String paramNotif = "";
	/**
	 * Set when an accepted notification is waiting to be shown; it is set both when the user is
	 * logged in and when login is still required.
	 */
	public static Boolean bPendingNotification=false;
	/**
	 * Records whether the user was logged in (LOGGED other than LOGIN) when the latest accepted
	 * notification arrived.
	 */
	public static Boolean wasLogged=false;
	public static String paramPrenotaz=null;

	public static Boolean getWasLogged() {
		return wasLogged;
	}

	public static void setWasLogged(Boolean wasLogged) {
		MainActivity.wasLogged = wasLogged;
	}

	public static String getParamPrenotaz() {
		return paramPrenotaz;
	}

	public static void setParamPrenotaz(String paramPrenotaz) {
		MainActivity.paramPrenotaz = paramPrenotaz;
	}

	public static Boolean getbPendingNotification() {
		return bPendingNotification;
	}

	public static void setbPendingNotification(Boolean bPendingNotification) {
		MainActivity.bPendingNotification = bPendingNotification;
	}

	public static String getParamNotif() {
		return paramNotif;
	}

	/**
	 * Full reservations parsed by CallConsolePrenotazioniFromNotification, in the same order as
	 * the rows of listViewPrenotazioni; each construction of that task replaces this list with a
	 * new one.
	 */
	public static ArrayList<GestionePrenotazione> dettagliPrenota=null;
	
	/**
	 * Row summaries with keys numerop, data, ora, desAmbul, importo and indiceriga for the same
	 * reservations. The task constructor clears this list in place rather than replacing it, so
	 * references held elsewhere see the change.
	 */
	public static ArrayList<HashMap<String, String>> listViewPrenotazioni = new ArrayList<HashMap<String, String>>();

	public ListView getmDrawerList() {
		return mDrawerList;
	}

	public void setmDrawerList(ListView mDrawerList) {
		this.mDrawerList = mDrawerList;
	}

	public Boolean getBdemo() {
		return bdemo;
	}

	public void setBdemo(Boolean bdemo) {
		this.bdemo = bdemo;
	}

	public String getLinkRicettaBianca() {
		return linkRicettaBianca;
	}

	public void setLinkRicettaBianca(String linkRicettaBianca) {
		this.linkRicettaBianca = linkRicettaBianca;
	}

	public String getPrestazioneRicetta() {
		return prestazioneRicetta;
	}

	public void setPrestazioneRicetta(String prestazioneRicetta) {
		this.prestazioneRicetta = prestazioneRicetta;
	}

	/**
	 * Set in onCreate to the running instance. The static calendar helper, the notification entry
	 * point, the receivers and the registration tasks reach preferences, dialogs and startActivity
	 * through it, so none of them may run before onCreate.
	 */
	public static Activity activityPrincipale;

	public Activity getActivityPrincipale() {
		return activityPrincipale;
	}

	public void setActivityPrincipale(Activity activityPrincipale) {
		MainActivity.activityPrincipale = activityPrincipale;

	}

	public String getPasswordLogin() {
		return passwordLogin;
	}

	public void setPasswordLogin(String passwordLogin) {
		this.passwordLogin = passwordLogin;
	}

	public String getRicettaSuggerita() {
		return ricettaSuggerita;
	}

	public void setRicettaSuggerita(String ricettaSuggerita) {
		this.ricettaSuggerita = ricettaSuggerita;
	}

	public String getEsenzioneRicetta() {
		return esenzioneRicetta;
	}

	public void setEsenzioneRicetta(String esenzioneRicetta) {
		this.esenzioneRicetta = esenzioneRicetta;
	}

	public String getPrioritaRicetta() {
		return prioritaRicetta;
	}

	public void setPrioritaRicetta(String prioritaRicetta) {
		this.prioritaRicetta = prioritaRicetta;
	}

	public String getDataRicetta() {
		return dataRicetta;
	}

	public void setDataRicetta(String dataRicetta) {
		this.dataRicetta = dataRicetta;
	}

	public String getQuesitoD() {
		return quesitoD;
	}

	public void setQuesitoD(String quesitoD) {
		this.quesitoD = quesitoD;
	}

	public String getNumRicetta1() {
		return numRicetta1;
	}

	public String getNumRicetta2() {
		return numRicetta2;
	}

	public String getNumNre() {
		return numNre;
	}

	public String getNumNre1() {
		return numNre1;
	}

	public String getNumNre2() {
		return numNre2;
	}

	public void setNumRicetta1(String numRicetta1) {
		this.numRicetta1 = numRicetta1;
	}

	public void setNumRicetta2(String numRicetta2) {
		this.numRicetta2 = numRicetta2;
	}

	public void setNumNre(String numNre) {
		this.numNre = numNre;
	}


	public void setNumNre1(String numNre1) {
		this.numNre1 = numNre1;
	}

	public void setNumNre2(String numNre2) {
		this.numNre2 = numNre2;
	}

	public String getSearchFilter() {
		return searchFilter;
	}

	public void setSearchFilter(String searchFilter) {
		this.searchFilter = searchFilter;
	}

	public String getGgmmaaCalendar() {
		return ggmmaaCalendar;
	}

	public void setGgmmaaCalendar(String ggmmaaCalendar) {
		this.ggmmaaCalendar = ggmmaaCalendar;
	}

	public String getDescVocemenuPrincipale() {
		return descVocemenuPrincipale;
	}

	public void setDescVocemenuPrincipale(String descVocemenuPrincipale) {
		this.descVocemenuPrincipale = descVocemenuPrincipale;
	}

	public String getPrenIcup() {
		return prenIcup;
	}

	public void setPrenIcup(String prenIcup) {
		this.prenIcup = prenIcup;
	}

	public String getPrenSportello() {
		return prenSportello;
	}

	public void setPrenSportello(String prenSportello) {
		this.prenSportello = prenSportello;
	}

	public String getPrenTelefonica() {
		return prenTelefonica;
	}

	public void setPrenTelefonica(String prenTelefonica) {
		this.prenTelefonica = prenTelefonica;
	}

	/**
	 * The list helpers below index straight into their backing lists, so an index outside the
	 * current size throws IndexOutOfBoundsException. The lists are emptied only through the
	 * matching clear methods.
	 */
	public String get_Item_ListaCittad(Integer index) {
		return listCittad.get(index);
	}

	public void add_Item_ListaCittad(String cittad) {
		listCittad.add(cittad);
	}

	public void clear_Lista_Cittad() {
		listCittad.clear();
	}

	public String get_Item_ListaTopo(Integer index) {
		return listTopo.get(index);

	}

	public void add_Item_ListaTopo(String cittad) {
		listTopo.add(cittad);
	}

	public void clear_Lista_Topo() {
		listTopo.clear();
	}

	public HashMap<String, String> get_Item_ListaT(Integer index) {
		return listaT.get(index);
	}

	public void add_Item_ListaT(HashMap<String, String> toponom) {
		listaT.add(toponom);
	}

	public void clear_Lista_T() {
		listaT.clear();
	}

	public HashMap<String, String> get_Item_ListaC(Integer index) {
		return listaC.get(index);
	}

	public void add_Item_ListaC(HashMap<String, String> cittad) {
		listaC.add(cittad);
	}

	public void clear_Lista_C() {
		listaC.clear();
	}

	public Boolean getbAvvioApp() {
		return bAvvioApp;
	}

	public void setbAvvioApp(Boolean bAvvioApp) {
		this.bAvvioApp = bAvvioApp;
	}

	/**
	 * SparseBooleanArray.get returns false for an absent key, so toggling an unselected position
	 * selects it. mSelectedItemsIds has no initializer, so removeSelection must run before the
	 * first toggle or select, or this throws NullPointerException.
	 */
	public void toggleSelection(int position) {
		selectView(position, !mSelectedItemsIds.get(position));
	}

	/**
	 * Equals the number of selected positions, because deselection deletes the key instead of
	 * storing false.
	 */
	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	/**
	 * Stores only true values. For example, selectView(3, true) then selectView(3, false) leaves
	 * the array empty and getSelectedCount returns 0.
	 */
	public void selectView(int position, boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);
	}

	/**
	 * Replaces the array instead of clearing it, so a reference obtained earlier from
	 * getSelectedIds keeps the old selection.
	 */
	public void removeSelection() {
		mSelectedItemsIds = new SparseBooleanArray();
	}

	public SparseBooleanArray getSelectedIds() {

		return mSelectedItemsIds;
	}

	public String getMeseFiltroPrenotazione() {
		return meseFiltroPrenotazione;
	}

	public void setMeseFiltroPrenotazione(String meseFiltroPrenotazione) {
		this.meseFiltroPrenotazione = meseFiltroPrenotazione;
	}

	public String getAnnoFiltroPrenotazione() {
		return annoFiltroPrenotazione;
	}

	public void setAnnoFiltroPrenotazione(String annoFiltroPrenotazione) {
		this.annoFiltroPrenotazione = annoFiltroPrenotazione;
	}

	public String getPrioritaPD() {
		return prioritaPD;
	}

	public void setPrioritaPD(String prioritaPD) {
		this.prioritaPD = prioritaPD;
	}

	public String getRrntt() {
		return rrntt;
	}

	public void setRrntt(String rrntt) {
		this.rrntt = rrntt;
	}

	public String getMenuScelto() {
		return menuScelto;
	}

	public void setMenuScelto(String menuScelto) {
		this.menuScelto = menuScelto;
	}

	public String getLnkRiepilogoModificaLP() {
		return lnkRiepilogoModificaLP;
	}

	public void setLnkRiepilogoModificaLP(String lnkRiepilogoModificaLP) {
		this.lnkRiepilogoModificaLP = lnkRiepilogoModificaLP;
	}

	public String getMedicoScelto() {
		return medicoScelto;
	}

	public void setMedicoScelto(String medicoScelto) {
		this.medicoScelto = medicoScelto;
	}

	public String getSpecialitaScelta() {
		return specialitaScelta;
	}

	public void setSpecialitaScelta(String specialitaScelta) {
		this.specialitaScelta = specialitaScelta;
	}

	public String getRowMedicoLP() {
		return rowMedicoLP;
	}

	public void setRowMedicoLP(String rowMedicoLP) {
		this.rowMedicoLP = rowMedicoLP;
	}

	public String getLnkPrenotazioneSSN() {
		return lnkPrenotazioneSSN;
	}

	public void setLnkPrenotazioneSSN(String lnkPrenotazioneSSN) {
		this.lnkPrenotazioneSSN = lnkPrenotazioneSSN;
	}

	public String getLnkCambioDataSSN() {
		return lnkCambioDataSSN;
	}

	public void setLnkCambioDataSSN(String lnkCambioDataSSN) {
		this.lnkCambioDataSSN = lnkCambioDataSSN;
	}

	public String getLnkCambioOraSSN() {
		return lnkCambioOraSSN;
	}

	public void setLnkCambioOraSSN(String lnkCambioOraSSN) {
		this.lnkCambioOraSSN = lnkCambioOraSSN;
	}

	public String getDataPrimaDisponibilitaSSN() {
		return dataPrimaDisponibilitaSSN;
	}

	public void setDataPrimaDisponibilitaSSN(String dataPrimaDisponibilitaSSN) {
		this.dataPrimaDisponibilitaSSN = dataPrimaDisponibilitaSSN;
	}

	public Boolean getbEsitoVerificaSSN() {
		return bEsitoVerificaSSN;
	}

	public void setbEsitoVerificaSSN(Boolean bEsitoVerificaSSN) {
		this.bEsitoVerificaSSN = bEsitoVerificaSSN;
	}

	public String getBrancaSSN(int index) {
		return brancaSSN.get(index);
	}

	public void addBrancaSSN(String branca) {
		brancaSSN.add(branca);
	}

	public void clearBrancaSSN() {
		brancaSSN.clear();
	}

	public boolean isbSceltaMenuPrincipale() {
		return bSceltaMenuPrincipale;
	}

	public void setbSceltaMenuPrincipale(boolean bSceltaMenuPrincipale) {
		this.bSceltaMenuPrincipale = bSceltaMenuPrincipale;
	}

	public boolean isbSceltaMenuCentrale() {
		return bSceltaMenuCentrale;
	}

	public void setbSceltaMenuCentrale(boolean bSceltaMenuCentrale) {
		this.bSceltaMenuCentrale = bSceltaMenuCentrale;
	}

	public String getCodicePrimeDispo() {
		return codicePrimeDispo;
	}

	public void setCodicePrimeDispo(String codicePrimeDispo) {
		this.codicePrimeDispo = codicePrimeDispo;
	}

	public String getDescPrimeDispo() {
		return descPrimeDispo;
	}

	public void setDescPrimeDispo(String descPrimeDispo) {
		this.descPrimeDispo = descPrimeDispo;
	}

	public Fragment getPrenotaSSN2() {
		return prenotaSSN2;
	}

	public void setPrenotaSSN2(Fragment prenotaSSN2) {
		this.prenotaSSN2 = prenotaSSN2;
	}

	/**
	 * Results of activities started from the fragment stored by setPrenotaSSN2 arrive at this
	 * activity first, so they are forwarded to that fragment when one is set.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (getPrenotaSSN2() != null) {
			getPrenotaSSN2().onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * mCountDown is created in onCreate, so it exists here. unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered, for example when onResume
	 * never ran and the fields are still null; the empty catch absorbs that case.
	 */
	@Override
	protected void onDestroy() {
		mCountDown.cancel();
		try{
			unregisterReceiver(receiver);
			unregisterReceiver(receiverNetChange);
		} catch (IllegalArgumentException e){

		}
		super.onDestroy();

	}

	private CountDownTimer mCountDown ;

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Every touch or key press restarts the full 420000 ms countdown, so the session timeout fires
	 * only after seven minutes without interaction. The countdown's first start also happens here,
	 * not in onCreate.
	 */
	@Override
	public void onUserInteraction() {
	    super.onUserInteraction();
	    mCountDown.cancel();
	    mCountDown.start();
	}


	private DialogNetworkDown networkFailure;

	/**
	 * Re-registers the notification and network receivers, then handles a notification carried by
	 * the launching intent once per instance: it compares the intent's entity code with the stored
	 * codcup and records whether login is still needed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		// The action name must match the one used by whatever sends the notification broadcast;
		// MyBroadcastReceiver checks the same string.
		intentFilter.addAction("SET_NOTIFICATION_TASK");
		// The receivers stay registered while paused (a notification tap broadcasts then); the
		// ones of the previous resume are released before new ones are registered.
		if (receiver != null)
			unregisterReceiver(receiver);
		receiver = new MyBroadcastReceiver();
		MainActivity.this.registerReceiver(receiver, intentFilter);

		IntentFilter netFailedIntentFilter=new IntentFilter();
		netFailedIntentFilter.addAction("MY_NETWORK_NOT_ACTIVE");
		netFailedIntentFilter.addAction("MY_NETWORK_ACTIVE");
		if (receiverNetChange != null)
			unregisterReceiver(receiverNetChange);
		receiverNetChange = new MyNetworkReceiver();
		MainActivity.this.registerReceiver(receiverNetChange, netFailedIntentFilter);

		// getIntent returns the intent that created the activity, so the same extra is seen on
		// every resume; the bAvvio test below keeps it from being handled twice.
		param =getIntent().getStringExtra("NUMPRENOTAZIONE");
		if (param!=null && bAvvio ){
			paramNotif = param;
			paramPrenotaz=param;
			// The code assumes CODENTE is present whenever NUMPRENOTAZIONE is; a null CODENTE
			// would throw NullPointerException at contentEquals below.
			String codEnteMsg=getIntent().getStringExtra("CODENTE");
			SharedPreferences preferenze_ente = MainActivity.activityPrincipale.getSharedPreferences("LOGINDATA", MODE_PRIVATE);
			String enteCaricato= preferenze_ente.getString("codcup", "");
			bAvvio=false;
			// Unlike MyBroadcastReceiver, this path compares with the stored codcup even in demo
			// mode, without substituting 100.
			if (!codEnteMsg.contentEquals(enteCaricato)) {
				dialogInfo("Attenzione","Non abilitato ad accedere alla notifica");
			}else {

				// Only the state LOGIN counts as logged out. An empty state, ENTE or LOGGED all
				// take the else branch. For example, LOGGED="ENTE" gives setWasLogged(true) and
				// leaves bPendingNotification unchanged.
				String stato_logged=preferenze_ente.getString("LOGGED", "");
				if (stato_logged.contentEquals("LOGIN")) {
					dialogInfo("ATTENZIONE","Devi essere autenticato per poter accedere ai dati della prenotazione");
					setWasLogged(false);
					bPendingNotification=true;
				}else {
					setWasLogged(true);
				}
			}
			
		}		
	};

	/**
	 * Sender id passed to gcm.register in registerInBackground.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	String regid;
	AlertDialog.Builder builderTo;
	AlertDialog alert;
	AlertDialog alertTo;
	/**
	 * Request code given to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Key of the push registration id inside the LOGINDATA preferences.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Key of the versionCode stored with the registration id, so getRegistrationId can discard an
	 * id saved by a different build.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	static final String TAG = "ICUP LOG";
	/**
	 * Application context set in onCreate and handed to CallLoadPdf, so the download does not hold
	 * the activity itself.
	 */
	public static Context ctx;
	/**
	 * Set in onCreate from Utils.isNetworkAvailable and afterwards only by MyNetworkReceiver;
	 * selectItem reads it before opening the profile.
	 */
	public Boolean bNetworkActive=false;

	/**
	 * Cleared by both buttons of dialogCloseApp.
	 */
	Boolean bAvvioApp=true;
	
	/**
	 * Visible menu entries in drawer order. Each holds id and desc, plus desc_submenu when desc
	 * has a second part. selectItem maps a drawer position to an action through this list. Each
	 * CallMenu constructor clears it, and its background thread fills it again.
	 */
	public final ArrayList<HashMap<String, String>> listaVociMenu = new ArrayList<HashMap<String, String>>();
	public String annoFiltroPrenotazione;
	public String meseFiltroPrenotazione;
	public SparseBooleanArray mSelectedItemsIds;
	/**
	 * Fragment whose onActivityResult receives the results forwarded by this activity; null means
	 * results stop here.
	 */
	public Fragment prenotaSSN2 = null;	
	/*
	 * variabile boolean che vale true se ho scelto una voce del menu
	 * dall'icona menu' e non dalla scelta dell'elemento sulla pagina
	 * centrale. In questo modo rientro da una situazione nella quale il
	 * focus è sul bordo
	 * */
	public boolean bSceltaMenuPrincipale = false;

	// variabile che mi dice se ho scelto un item del menu dal centro della
	// pagina
	// usato quasi solo per la home page
	public boolean bSceltaMenuCentrale = false;
	/**
	 * Fields from here on are shared state that the booking fragments write and read through the
	 * getters and setters above; selectItem resets the relevant ones when a section starts.
	 */
	public String codicePrimeDispo = "";
	public String descPrimeDispo = "";
	public String rrntt = "";
	/**
	 * Priority default restored whenever a prescription booking starts.
	 */
	public String prioritaPD="P";
	public String prestazioneRicetta = "";
	public String linkRicettaBianca = "";
	public GestioneRegistrazione registra = new GestioneRegistrazione();
	public GestioneRegistrazione modificaProfilo = new GestioneRegistrazione();
	/**
	 * Services chosen for a prescription booking, each a map carrying at least an id key. Search
	 * and delete compare on that key, and cases 2 and 20 of selectItem empty the list.
	 */
	public ArrayList<HashMap<String, String>> elencoPrestazioni_SSN = new ArrayList<HashMap<String, String>>();	
	/**
	 * Branches of the chosen services. While empty, cercaBranca_Lista_Prestazione_SSN accepts any
	 * branch.
	 */
	public ArrayList<String> brancaSSN = new ArrayList<String>();
	public String passwordLogin = "";

	// legata alla verifica che non scelgo prestazioni di branche diverse
	// in accoppiata con le prestazioni inserite nell'elenco
		Boolean bEsitoVerificaSSN = false;
		// variabili che contengono i link per cambiare data e ora della prestazione
		// prenotata
		public String lnkCambioDataSSN = "";
		public String lnkCambioOraSSN = "";
		public String dataPrimaDisponibilitaSSN = "";
		public String lnkPrenotazioneSSN = "";

		// variabili private che mi giungono dalla richiesta al server di primeDisponibilità di
		// primeDisponibilità libera professione
		public String rowMedicoLP = "";
		public String lnkRiepilogoModificaLP = "";

		// Variabili coinvolte nelle prenotazioni
		public String prenIcup = "";
		public String prenSportello = "";
		public String prenTelefonica = "";

		// variabile che tiene traccia della scelta di menuitem, usato quando gestisco lo
		// stack del fragment
		public String menuScelto = "";
		public String specialitaScelta = "";
		public String medicoScelto = "";

		// stringa che contiene cosa ho digitato nella searchview
		public String searchFilter = "";

		// variabile contenente la data selezionata dal calendario come ggmmaa
		public String ggmmaaCalendar = "01/01/1980";

		/**
		 * Address lookup lists filled and emptied through the add and clear helpers.
		 */
		public ArrayList<HashMap<String, String>> listaT = new ArrayList<HashMap<String, String>>();
		public ArrayList<HashMap<String, String>> listaC = new ArrayList<HashMap<String, String>>();
		public List<String> listCittad = new ArrayList<String>();
		public List<String> listTopo = new ArrayList<String>();

		// mi salvo le informazioni nel caso in cui la prestazione
		// abbia radice SSN

		public String numRicetta1 = "";
		public String numRicetta2 = "";
		public String numNre1 = "";
		public String numNre2 = "";
		public String numNre = "";
		public String dataRicetta = "";
		public String quesitoD = "";
		public String prioritaRicetta="P";
		public String esenzioneRicetta = "";
		/**
		 * Default N, restored by selectItem at the start of each prescription booking.
		 */
		public String ricettaSuggerita = "N";
		/**
		 * Maps a server menu id to its drawer icon; onCreate fills it before any CallMenu runs.
		 * For an id absent here, mapIcons.get returns null, unboxing it in CallMenu throws
		 * NullPointerException, and the outer catch there ends parsing with the entries read so
		 * far.
		 */
		Map<String, Integer> mapIcons = new HashMap<String, Integer>();
		
	Fragment fragment2 = null;
	/**
	 * Created once at field initialization; case 0 of selectItem uses WelcomePage.getInstance
	 * instead.
	 */
	Fragment welcomePage = new WelcomePage();
	/**
	 * Single help instance reused by every GUIDA choice in selectItem.
	 */
	Fragment hlpList = HelpActivity.getInstance();
	public Fragment prenotaSSN = null;
	public Fragment rilasciaSSN_BIANCA=null;
	public Fragment prenotaSSN_BIANCA = null;
	Fragment listaEnti = null;
	Fragment login = null;
	Fragment primedisponibilita = null;
	Fragment liberaProfessione = null;
	Fragment pager_SSN = null;
	Fragment avvertenze = null;
	Fragment segnala = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One empty row gives the drawer an adapter before the server menu arrives; CallMenu later
		// replaces the three arrays.
		titleMenu = new String[] { "" };
		subtitleMenu = new String[] { "" };
		icon = new int[] { R.drawable.empty };
		// Sets the action-bar logo from the stored codcup and shows the splash; on a first run
		// codcup is empty, so neither happens.
		setABLogo(true);
		// Keys are the menu ids the server sends. Ids 20 and 21 share the prescription icon of 02.
		mapIcons.put("00", R.drawable.mnu_home);
		mapIcons.put("01", R.drawable.mnu_primedispo);
		mapIcons.put("02", R.drawable.mnu_rr);
		mapIcons.put("20", R.drawable.mnu_rr);
		mapIcons.put("21", R.drawable.mnu_rr);
		mapIcons.put("03", R.drawable.mnu_prv);
		mapIcons.put("04", R.drawable.mnu_rieppresta);
		mapIcons.put("05", R.drawable.mnu_profiloutente);
		mapIcons.put("06", R.drawable.mnu_avver);
		mapIcons.put("07", R.drawable.mnu_invia);
		mapIcons.put("08", R.drawable.mnu_help);
		mapIcons.put("10", R.drawable.mnu_esci);
		mapIcons.put("09", R.drawable.mnu_azienda);
		setContentView(R.layout.drawer_main);
		// The screen is locked to portrait, so onConfigurationChanged mostly sees changes other
		// than rotation.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);	
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		//il menu laterale occupa tutta la larghezza dello schermo meno 40 pixel
		Display display = getWindowManager().getDefaultDisplay();		
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// With a 1080-pixel-wide screen, the drawer becomes 1040 pixels wide; the subtraction is
		// in raw pixels, not density-independent units.
		ViewGroup.LayoutParams params = mDrawerList.getLayoutParams();
		params.width= outMetrics.widthPixels - 40;
		mDrawerList.setLayoutParams(params);
		
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_green, Gravity.START);
		// When offline at start, the network dialog is shown, but start-up continues underneath
		// it; its retry calls onCloseDialogRetry.
		bNetworkActive = Utils.isNetworkAvailable(this);
		if (!bNetworkActive){
			networkFailure = new DialogNetworkDown(this, R.layout.network_down);
			networkFailure.setDelegate(this);
			networkFailure.onLoad();
		}
		// Installs the placeholder adapter so the list is never without one.
		setMenuFromJson(titleMenu, subtitleMenu, icon);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());		

		ctx = this.getApplicationContext();
		// The toggle drives the action-bar drawer icon; onPostCreate and onConfigurationChanged
		// keep its state in sync.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer_big, R.string.drawer_open,
				R.string.drawer_close) {

			// Reloads the logo from codcup, without a splash, each time the drawer closes, so a
			// change of entity shows up after navigation.
			public void onDrawerClosed(View view) {
				setABLogo(false);
				super.onDrawerClosed(view);
				
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>ICUP</font>"));
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFF1A935B));
		
		// Must be set before the getBdemo cast below and before any receiver, task or static
		// helper reads the static field.
		activityPrincipale = this;
		// The menu is requested and the home button enabled only when checkLoadEnti returns true:
		// no stored state, LOGIN or LOGGED. With ENTE, the entity list is shown and the menu waits
		// for setEnte.
		if (checkLoadEnti()){
			SharedPreferences prefs = getSharedPreferences("LOGINDATA", MODE_PRIVATE);
			if (((MainActivity)activityPrincipale).getBdemo()){		
				// With SMURFID empty and codcup 6 outside demo mode, the body sent is
				// task=getmenu&smurfid=&cusl=6. In demo mode cusl is always 100.
				lanciaMenu("task=getmenu&smurfid="
				+ prefs.getString("SMURFID", "") + "&cusl="+100);
			}else{
				lanciaMenu("task=getmenu&smurfid="
						+ prefs.getString("SMURFID", "") + "&cusl="+ prefs.getString("codcup", ""));
			}
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);				
		}
		// timeout di inattività della sessione: 7 minuti
		mCountDown=
				new CountDownTimer(420000, 420000) {
					@Override
					public void onTick(long seconds) {
					}

					@Override
					public void onFinish() {
						// When the login screen is on top, or when LOGGED is not LOGGED ignoring
						// case, the timeout passes silently.
						Fragment fragmentBeforeBackPress = getCurrentFragment();
						if (!(fragmentBeforeBackPress!=null && fragmentBeforeBackPress.getTag().contentEquals("LOGIN"))) {
							SharedPreferences preferenze = getSharedPreferences("LOGINDATA",MODE_PRIVATE);
							String stato=preferenze.getString("LOGGED", "");
							if (stato.equalsIgnoreCase("LOGGED")){
					// dialog timeout standard
								dialogTimeOut("Attenzione",
										"È stato superato il tempo di inattività della sessione.");
							}

						}

					}
				};

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * The home button only toggles the drawer; the event is still passed to super, and its result
	 * is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (mDrawerLayout.isDrawerOpen(mDrawerList))
				mDrawerLayout.closeDrawer(mDrawerList);
			else
				mDrawerLayout.openDrawer(mDrawerList);

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Drawer taps pass a drawer position with bMenuPrincipale true, and the action id is read from
	 * listaVociMenu at that position. Other callers pass the action id itself as position, with
	 * bMenuPrincipale false and their own description. The outer test drops drawer positions past
	 * the loaded menu, such as a tap on the placeholder row before CallMenu finishes.
	 */
	public void selectItem(int position,String descVoce, Boolean bMenuPrincipale) {
		if ((position<listaVociMenu.size() )|| !bMenuPrincipale){
			String id_azione="";
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The first flag is always set. bSceltaMenuCentrale records whether the call came from
			// outside the drawer, and onBackPressed uses it to choose between the quit dialog and
			// the home-or-quit dialog.
			setbSceltaMenuPrincipale(true);
			bSceltaMenuCentrale = !bMenuPrincipale;
			if (!bMenuPrincipale) {
				id_azione=position+"";
				descVocemenuPrincipale = descVoce;
			}
			HashMap<String, String> voceMenu;
			// Actions 20 and 21 read entries 3 and 4. For every other id the lookup uses position
			// directly. The map is only used when bMenuPrincipale is true, yet the lookup always
			// runs. Central calls therefore need more loaded entries than the action id, or than 4
			// for 20 and 21, otherwise get throws IndexOutOfBoundsException.
			if (id_azione.contentEquals("20")){
				voceMenu = listaVociMenu.get(3);				
			} else if (id_azione.contentEquals("21")){
				voceMenu = listaVociMenu.get(4);				
			} else {
				voceMenu = listaVociMenu.get(position);
			}
			if (bMenuPrincipale){
				id_azione=voceMenu.get("id"); 
				descVocemenuPrincipale = voceMenu.get("desc");
			}
			
			// Server ids are two-digit strings: 02 parses to 2 and 20 to 20. A non-numeric id
			// throws NumberFormatException. An id with no case still reaches setItemChecked and
			// closeDrawer below.
			switch (Integer.parseInt(id_azione)) {
				// Home is pushed without clearing the back stack, so Back can return to the
				// previous screen.
				case 0:// "HOME":
					Fragment homepage = WelcomePage.getInstance();
			        ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
					ft.replace(R.id.content_frame, homepage, "WELCOME");
					ft.addToBackStack("");
					ft.commit();
					menuScelto = "HOME";
					break;				
				case 1:// "PRIME DISPO
					// With a notification pending, the back stack is kept and paramNotif is then
					// emptied, so only the first choice after a notification skips the clearing.
					if (paramNotif.contentEquals("")) {
						clearStack();
					}
					paramNotif="";
					
					menuScelto = "PRIMEDISPO";
					primedisponibilita = PrestazioniPrenotabiliActivity
							.getInstance();
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
					getSupportActionBar()
							.setTitle(
									Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Prime disponibilità</font></b>"));
					ft.replace(R.id.content_frame, primedisponibilita,
							"PRIMEDISPO");
					ft.addToBackStack("PRIMEDISPO");
					ft.commit();
					rrntt = "";
					break;
				case 2:// "PRENOTAZIONE RICETTA");
					if (paramNotif.contentEquals("")) {
						clearStack();
					}
					paramNotif="";
					// Starting a new prescription booking drops the services, branches and
					// prescription fields of the previous one and restores the defaults P and N.
					// Unlike case 20, brancaSSN is cleared here while numNre1 and numNre2 are
					// kept.
					elencoPrestazioni_SSN.clear();
					brancaSSN.clear();
					rrntt = "";
					numRicetta1 = "";
					numRicetta2 = "";
					numNre = "";
					quesitoD = "";
					dataRicetta = "";
					esenzioneRicetta = "";
					ricettaSuggerita = "N";
					prioritaRicetta="P";
					prestazioneRicetta = "";
					menuScelto = "PRENOTASSN";
					searchFilter = "";
					prenotaSSN = PrenotaSSN.getInstance();
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
					getSupportActionBar()
							.setTitle(
									Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Prenota con ricetta</font></b>"));
					ft.replace(R.id.content_frame, prenotaSSN, "PRENOTASSN");
					ft.addToBackStack("PRENOTASSN");
					ft.commit();
					break;
				case 20:// "PRENOTAZIONE RICETTA BIANCA"
					if (paramNotif.contentEquals("")) {
						clearStack();
					}
					paramNotif="";
					// The white-prescription booking resets the same fields as case 2 plus numNre1
					// and numNre2, but leaves brancaSSN as it was.
					elencoPrestazioni_SSN.clear();
					rrntt = "";
					numRicetta1 = "";
					numRicetta2 = "";
					numNre = "";
					numNre1 = "";
					numNre2 = "";
					quesitoD = "";
					dataRicetta = "";
					esenzioneRicetta = "";
					ricettaSuggerita = "N";
					prioritaRicetta="P";
					prestazioneRicetta = "";
					menuScelto = "PRENOTASSN_BIANCA";
					searchFilter = "";
					prenotaSSN_BIANCA = PrenotaSSN_BIANCA.getInstance();
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
					getSupportActionBar()
							.setTitle(
									Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Prenota con ricetta BIANCA</font></b>"));
					ft.replace(R.id.content_frame, prenotaSSN_BIANCA, "PRENOTASSN_BIANCA");
					ft.addToBackStack("PRENOTASSN_BIANCA");
					ft.commit();
					break;
				case 21:// "RILASCIO RICETTA BIANCA"
					if (paramNotif.contentEquals("")) {
						clearStack();	
					}
					paramNotif="";				
					menuScelto = "RILASCIA_RICETTA_BIANCA";
					// Release of a white prescription starts from a cleared stack but resets none
					// of the prescription fields.
					rilasciaSSN_BIANCA= DeallocaRicettaBianca.getInstance();
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
					getSupportActionBar().setTitle(Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Rilascia ricetta BIANCA</font></b>"));
					ft.replace(R.id.content_frame, rilasciaSSN_BIANCA, "RILASCIA_RICETTA_BIANCA");
					ft.addToBackStack("RILASCIA_RICETTA_BIANCA");
					ft.commit();
					break;
				
				case 3:// PRENOTAZIONE LIBERA PROFESSIONE");
					if (paramNotif.contentEquals("")) {
						clearStack();
					}
					paramNotif="";
					getSupportActionBar()
							.setTitle(
									Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Prenota visita privata</font></b>"));
					liberaProfessione = Specialita.getInstance();
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
					ft.replace(R.id.content_frame, liberaProfessione,
							"PRENOTALP");
					ft.addToBackStack("PRENOTALP");
					ft.commit();
					rrntt = "";
					menuScelto = "PRENOTALP";
					break;
				case 4:// "GESTIONE PRENOTAZIONI
					if (paramNotif.contentEquals("")) {
						clearStack();						
					}
					paramNotif="";
					getSupportActionBar()
							.setTitle(
									Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Gestione prenotazioni</font></b>"));
					Fragment gestPrenotaz = FiltraListaPrenotazioni.getInstance();
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
					ft.replace(R.id.content_frame, gestPrenotaz,
							"GESTIONEPRENOTAZIONI");
					ft.addToBackStack("GESTIONEPRENOTAZIONI");
					ft.commit();
					menuScelto = "GESTIONEPRENOTAZIONI";
					break;
				case 5:// "PROFILO");
					if (paramNotif.contentEquals("")) {
						clearStack();
					}
					paramNotif="";	
					// Uses the flag kept by MyNetworkReceiver instead of probing the network. When
					// offline, the stack has already been cleared, the dialog appears and ft is
					// never committed.
					if (!bNetworkActive){
						networkFailure = new DialogNetworkDown(this, R.layout.network_down);
						networkFailure.setDelegate(this);
						networkFailure.onLoad();
					}else {
					
					// A null tax code presumably tells the profile screen to reload it; the field
					// is reset before the fragment opens.
					modificaProfilo.setCodFiscale(null);
					getSupportActionBar()
							.setTitle(
									Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Profilo</font></b>"));
					Fragment profilo = Profilo.getInstance();
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
					ft.replace(R.id.content_frame, profilo, "PROFILO");
					ft.addToBackStack("PROFILO");
					ft.commit();
					menuScelto = "PROFILO";
					}
					break;
				case 6:// "AVVERTENZE";
					if (paramNotif.contentEquals("")) {
						clearStack();						
					}
					paramNotif="";			
					
					getSupportActionBar()
							.setTitle(
									Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Avvertenze</font></b>"));
					avvertenze = Avvertenze.getInstance();
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
					ft.replace(R.id.content_frame, avvertenze, "AVVERTENZE");
					ft.addToBackStack("AVVERTENZE");
					ft.commit();
					break;
				case 7:// "INVII SEGNALAZIONE");
					if (paramNotif.contentEquals("")) {
						clearStack();
					}
					paramNotif="";
					getSupportActionBar()
							.setTitle(
									Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Invia segnalazione</font></b>"));
					
					segnala = Segnalazione.getInstance();
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);

					FragmentTransaction ftrans = getSupportFragmentManager().beginTransaction();
					ftrans.replace(R.id.content_frame, segnala, "SEGNALA");
					ftrans.addToBackStack("SEGNALA");
					ftrans.commit();
					break;
				// Help is neither stack-clearing nor notification-aware: paramNotif is left
				// untouched, and the one shared help instance is pushed again.
				case 8:// "GUIDA");
					getSupportActionBar()
							.setTitle(
									Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Guida</font></b>"));

					ft.replace(R.id.content_frame, hlpList, "GUIDA");
					ft.addToBackStack("GUIDA");
					ft.commit();
					menuScelto = "GUIDA";

					break;
				// Forgets SMURFID and nome but keeps codcup and root, then sets state ENTE so the
				// next start opens the entity list. The ENTI screen is not added to the back
				// stack.
				case 9:// Scelta Ente
					
					SharedPreferences login_data_prefs = this
							.getSharedPreferences("LOGINDATA", MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = login_data_prefs
							.edit();
					prefsEditor.putString("SMURFID", "");
					prefsEditor.putString("nome", "");
					prefsEditor.commit();
					if (paramNotif.contentEquals("")) {
						clearStack();						
					}
					paramNotif="";					
					setSessionState("ENTE");
					
					getSupportActionBar()
							.setTitle(
									Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Benvenuto</font></b>"));
					Fragment enti = EntiActivity.getInstance();
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
					ft.replace(R.id.content_frame, enti, "ENTI");
					ft.commit();
					menuScelto = "ENTI";
					break;
				case 10:// ESCI");
					// Runs before SMURFID is cleared below, because the constructor of
					// CallUNRegisterOnServer reads SMURFID synchronously.
					pushNotificationLogout();
					SharedPreferences login_data_prefs1 = this
							.getSharedPreferences("LOGINDATA", MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor1 = login_data_prefs1
							.edit();
					prefsEditor1.putString("SMURFID", "");
					prefsEditor1.putString("nome", "");
					prefsEditor1.putString("PWD", "");
					// LOGIN makes the next start, the notification checks and setEnte all treat
					// the user as logged out.
					prefsEditor1.putString("LOGGED", "LOGIN");
					prefsEditor1.commit();
					if (paramNotif.contentEquals("")) {
						clearStack();
					}
					paramNotif="";
					// The menu is requested again without a smurfid, which yields the entries for
					// a user who is not logged in.
					if (((MainActivity)activityPrincipale).getBdemo()){
						lanciaMenu("task=getmenu&smurfid=&cusl="+100);
					}else{
						lanciaMenu("task=getmenu&smurfid=&cusl="+login_data_prefs1.getString("codcup", ""));
					}
					getSupportActionBar()
							.setTitle(
									Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Login</font></b>"));
					
					setSessionState("LOGIN");
					menuScelto = "LOGIN";
					descVocemenuPrincipale="Login";
					login = LoginActivity.getInstance();
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
					ft.replace(R.id.content_frame, login, "LOGIN");
					ft.addToBackStack("LOGIN");
					ft.commit();
					break;
			}
			// Checks the drawer row whose index equals the action id, not the tapped row. With
			// hidden entries the two can differ.
			mDrawerList.setItemChecked(Integer.parseInt(id_azione), true);
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);		
		// Must run after onCreate has restored the drawer, so the toggle icon reflects whether the
		// drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle recompute its drawable after a configuration change.
		mDrawerToggle.onConfigurationChanged(newConfig);

	}

	/**
	 * Chooses the first content screen from LOGGED and returns whether the caller should request
	 * the menu. Empty state gives the entity list (multi) or login; ENTE gives the entity list and
	 * false; LOGIN and LOGGED give login; any other value commits an empty transaction and returns
	 * false.
	 */
	private Boolean checkLoadEnti(){
		Boolean ret=false;
		SharedPreferences preferenze = this.getSharedPreferences("LOGINDATA",MODE_PRIVATE);
		String stato=preferenze.getString("LOGGED", "");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();	
	  

		// stato was read before setEnte runs, so with a fixed entity the branches below still
		// follow the state stored before this call.
		if (bMultiAzienda==false){
			//con azienda fissa si sovrascrivono i dati dell'ente salvati
			setEnte(CODICE_AZIENDA,stato);
			}
		  
		  //se non ci sono dati presenti in preferenze
		  
		if (stato.isEmpty()){
			if (bMultiAzienda==true){
				//richiedo la scelta delle aziende
				Fragment enti= EntiActivity.getInstance();		
				ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
				ft.replace(R.id.content_frame, enti, "ENTI");
				ft.commit();
				descVocemenuPrincipale="Benvenuto";
				ret=true;
			}else{
				//devo richiedere il login dell'utente
				Fragment login= LoginActivity.getInstance();		
				ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);				
				ft.replace(R.id.content_frame, login, "LOGIN");	
				ft.addToBackStack("LOGIN");
				ft.commit();
				descVocemenuPrincipale="Login";
				ret=true;
				}
		}else{
			if (stato.contentEquals("ENTE") && (bMultiAzienda==true)){
				//ho un ente caricato, ma non ho effettuato il login
				Fragment enti= EntiActivity.getInstance();		
				ft.replace(R.id.content_frame, enti, "ENTI");	
				ft.commit();
				descVocemenuPrincipale="Benvenuto";
				ret=false;
			}else{
				if (stato.contentEquals("LOGIN")){
					//ho un ente caricato, ma non ho effettuato il login
					Fragment login= LoginActivity.getInstance();		
					ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
					ft.replace(R.id.content_frame, login, "LOGIN");
					ft.commit();
					descVocemenuPrincipale="Login";
					ret=true;
				}else{
					// Even a logged-in state reopens the login screen, here added to the back
					// stack, unlike the LOGIN case.
					if (stato.contentEquals("LOGGED")){
						//ho un ente caricato,e ho effettuato il login
						Fragment login= LoginActivity.getInstance();		
						ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
						ft.replace(R.id.content_frame, login, "LOGIN");
						ft.addToBackStack("LOGIN");
						ft.commit();
						descVocemenuPrincipale="Login";
						ret=true;
					
					}
				}
			}
		}
		
		return ret;
	}
// gestisco il caso sulla pressione del tasto back
	@Override
	public void onBackPressed() {
		// With one back-stack entry or none, a drawer choice leads to the quit dialog and a
		// central choice to the home-or-quit dialog. With a deeper stack, WELCOME ignores the key,
		// CONSOLEPRENOTAZIONI jumps home with a stack reset, and anything else pops normally.
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() <= 1 && !bSceltaMenuCentrale) {
					dialogCloseApp("ATTENZIONE",
							"Sei sicuro di terminare l'applicazione?");
		} else {
				if (fm.getBackStackEntryCount() <= 1 && bSceltaMenuCentrale) {
					dialogBackHomePage("ATTENZIONE",
							"Cosa vuoi fare?");
				}else{
		
					Fragment fragmentBeforeBackPress = getCurrentFragment();
					if (fragmentBeforeBackPress != null) {
						// The fragment was found by this tag, so the tag equals the top entry's
						// name and is not null here.
						String tagFragment=fragmentBeforeBackPress.getTag();
						if (tagFragment.contentEquals("WELCOME")){
							return;
						}else{
							if (tagFragment.contentEquals("CONSOLEPRENOTAZIONI")){
								gotoHomePage(true);
								return;
							}


						}

					}		
					super.onBackPressed();
				}
		}
	}

	/**
	 * Click handler that receives the clicked view; it toggles the drawer exactly like the
	 * action-bar home button.
	 */
	public void hideshowMenu(View btn) {
		if (mDrawerLayout.isDrawerOpen(mDrawerList))
			mDrawerLayout.closeDrawer(mDrawerList);
		else
			mDrawerLayout.openDrawer(mDrawerList);
	}
	public void setIconMenu(View btn){
	}

	/**
	 * Builds a new adapter each time instead of updating the old one. It runs on the UI thread,
	 * from onCreate and CallMenu.onPostExecute.
	 */
	public void setMenuFromJson(String[] riga1, String[] riga2, int[] icon) {
		mMenuAdapter = new MenuListAdapter(this, riga1, riga2,
				icon, this);
		mDrawerList.setAdapter(mMenuAdapter);

	}

	/**
	 * commit writes synchronously, so a start that follows at once already reads the new state in
	 * checkLoadEnti.
	 */
	public void setSessionState(String state) {
		SharedPreferences login_data_prefs = this.getSharedPreferences(
				"LOGINDATA", MODE_PRIVATE);
		
		SharedPreferences.Editor prefsEditor = login_data_prefs.edit();
		prefsEditor.putString("LOGGED", state);
		prefsEditor.commit();
	}

	/**
	 * Finds a fragment only when the top back-stack entry's name equals a fragment tag, as in the
	 * drawer cases. Entries pushed with a null name yield null. Refreshing the drawer adapter is a
	 * side effect every caller gets.
	 */
	private Fragment getCurrentFragment() {
		Fragment currentFragment = null;
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0) {
			String fragmentTag = fragmentManager.getBackStackEntryAt(
					fragmentManager.getBackStackEntryCount() - 1).getName();
			currentFragment = getSupportFragmentManager().findFragmentByTag(
					fragmentTag);
		}
		if (mMenuAdapter != null)
			mMenuAdapter.notifyDataSetChanged();
		return currentFragment;
	}



	/**
	 * Each call builds a new CallMenu, because an AsyncTask runs only once. Its constructor
	 * empties listaVociMenu at once, so drawer taps are ignored until the new menu arrives.
	 */
	public void lanciaMenu(String queryMenu) {
		CallMenu getmyMenu = new CallMenu(this, queryMenu);		
		getmyMenu.execute();
	}

	/* public metodi di gestione della memoria */
	public HashMap<String, String> get_Item_Lista_Prestazione_SSN(Integer index) {
		return elencoPrestazioni_SSN.get(index);
	}

	public void add_Lista_Prestazione_SSN(
			HashMap<String, String> prestazione_SSN) {
		elencoPrestazioni_SSN.add(prestazione_SSN);
	}

	public void clear_Lista_Prestazione_SSN() {
		elencoPrestazioni_SSN.clear();
	}

	/**
	 * Removes only the first entry whose id matches. Every entry must carry an id, or
	 * contentEquals throws NullPointerException.
	 */
	public void deleteItem_Lista_Prestazione_SSN(String codPresta) {
		for (int i = 0; i < elencoPrestazioni_SSN.size(); i++) {
			if (elencoPrestazioni_SSN.get(i).get("id").contentEquals(codPresta)) {
				elencoPrestazioni_SSN.remove(i);
				break;
			}
		}
	}

	public int countItem_Lista_Prestazione_SSN() {
		return elencoPrestazioni_SSN.size();
	}

	/**
	 * Linear scan on the id key with the same null rule as deleteItem_Lista_Prestazione_SSN.
	 */
	public Boolean cercaPrestazione_Lista_Prestazione_SSN(String item) {
		for (int i = 0; i < elencoPrestazioni_SSN.size(); i++) {
			if (elencoPrestazioni_SSN.get(i).get("id").contentEquals(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty list accepts any branch, so the first chosen service sets the branch. Afterwards
	 * only listed branches pass: with [X], X gives true and Y gives false.
	 */
	public Boolean cercaBranca_Lista_Prestazione_SSN(String item) {
		if (!brancaSSN.isEmpty()) {
			return brancaSSN.contains(item);
		} else {
			return true;
		}
	}

	/**
	 * Posts the menu query to servApp.pgm under the stored root, then parses a JSON array of
	 * entries with desc, VISIB and id. It fills the drawer arrays and listaVociMenu with the
	 * visible entries. The arrays are sized for all entries, so slots after the last visible one
	 * stay null or 0.
	 */
	public class CallMenu extends AsyncTask<String, String, Void> {
		private Activity frag_activity;
		private ProgressDialog dialog;
		public JSONArray result = null;
		public String URL = "";
		private String query;
		public String errString = "";

		public CallMenu(Activity act, String queryRequest) {
			SharedPreferences preferenze_ente = getSharedPreferences(
					"LOGINDATA", MODE_PRIVATE);
			// An empty root leaves a URL without a scheme; new URL then throws
			// MalformedURLException, which the outer catch absorbs, and the old arrays are shown
			// again.
			URL = preferenze_ente.getString("root", "")
					+ "/servApp.pgm";
			frag_activity = act;
			query = queryRequest;
			dialog = new ProgressDialog(frag_activity);
			// Runs on the UI thread when the task is created, before the request is sent.
			listaVociMenu.clear();
		}

		protected Void doInBackground(String... params) {
			try {
				// A desc may hold up to three parts separated by this marker: the first becomes
				// the title, and the rest join into the subtitle.
				String delimiter = "<br />";
				HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL)
				.openConnection();
				httpscon.setRequestProperty("Content-Length", ""
						+ Integer.toString(query.getBytes().length));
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
				/*
				 * Read responses
				 */
				StringBuilder sb = new StringBuilder();
				
				BufferedReader r = new BufferedReader(new InputStreamReader(
						new DoneHandlerInputStream(in)));

				String line = r.readLine();
				while (line != null) {
					sb.append(line);
					line = r.readLine();
				}
				// Lines are joined without separators and parsed as one JSON array. A response
				// that is not an array throws JSONException, which the outer catch handles,
				// leaving the fields as they were.
				result = new JSONArray(sb.toString());
				in.close();
				try {
					// The fields are replaced on the background thread before onPostExecute reads
					// them; the adapter keeps the previous arrays until it is rebuilt.
					titleMenu = new String[result.length()];
					subtitleMenu = new String[result.length()];
					icon = new int[result.length()];
					// Counts visible entries only, so it is both the next free slot and the drawer
					// row of the entry; listaVociMenu stays aligned with it.
					int indiceVoceMenu = 0;
					for (int i = 0; i < result.length(); i++) {
						JSONObject c = result.getJSONObject(i);
						String desc = c.getString("desc");
						String menu_visibile = c.getString("VISIB");
						String id = c.getString("id");
						// With a fixed entity, the entity-choice entry (id 09) is hidden whatever
						// the server sends.
						if (bMultiAzienda==false){
							if (id.contentEquals("09")){
								menu_visibile ="0";
							}
						}
						if (menu_visibile.contentEquals("1")) {							
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", id);
							String[] temp;
							// A desc of A<br />B<br />C gives title A and subtitle B, then CR LF,
							// then C. With no marker the subtitle slot stays null, and with four
							// or more parts it is also left unset. The map keeps the full desc.
							temp = desc.split(delimiter);
							titleMenu[indiceVoceMenu] = temp[0];
							map.put("desc", desc);
							if (temp.length == 2) {
								subtitleMenu[indiceVoceMenu] = temp[1];
								map.put("desc_submenu", subtitleMenu[indiceVoceMenu]);
							} else {
								if (temp.length == 3) {
									subtitleMenu[indiceVoceMenu] = temp[1]
											+ "\r\n" + temp[2];
									map.put("desc_submenu", subtitleMenu[indiceVoceMenu]);
								}
							}

							icon[indiceVoceMenu] = mapIcons.get(id);
							indiceVoceMenu++;
							listaVociMenu.add(map);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	

			} catch (Exception e) {
				e.printStackTrace();
				// Only a certificate validation failure sets errString. Any other error leaves it
				// empty, so onPostExecute rebuilds the drawer from whatever the arrays hold.
				if (e.toString().contains("Could not validate certificate:")){
					errString="Connessione SSL non effettuata, non è stato possibile verificare i certificati di sicurezza";
				}
			}

			return null;
		}

		protected void onPreExecute() {
			// Cleared here on the UI thread so a message from an earlier run cannot trigger the
			// exit dialog.
			errString="";
			super.onPreExecute();
			SpannableString ss2 = new SpannableString("Attendere prego");
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0);
			ss2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
					ss2.length(), 0);
			ss2.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.sysCupGreen)), 0, ss2.length(), 0);
			dialog.setMessage(ss2);
			// Touches outside do not dismiss the wait dialog; it is closed only in onPostExecute.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// After a certificate failure the only choice offered is to terminate; otherwise the
			// drawer adapter is rebuilt from the new arrays.
			if (errString.length()>0){
				MainActivity.this.dialogExit("Attenzione", errString);
			}else{
				setMenuFromJson(titleMenu, subtitleMenu, icon);
			}
			
		}

	}

	/**
	 * Asks an external market-query service for the published version of the given package. In
	 * onPostExecute it offers an update when that version differs from the installed versionName.
	 */
	public class CallQueryPlayStoreVersion extends AsyncTask<String, String, Void> {
		private ProgressDialog dialog;
		public JSONObject resultJson = null;
		public String URL = "";
		SharedPreferences login_data;
		String URLdetailParams = "";
		String nome;
		SharedPreferences.Editor prefsMod;
		String storeVersion;

		public CallQueryPlayStoreVersion(String playstore_pkg_name) {
			URL = "https://androidquery.appspot.com/api/market/?app=" + playstore_pkg_name;
			URLdetailParams = "";
		}

		protected Void doInBackground(String... params) {
			try {
				HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL)
				.openConnection();
				// The POST carries an empty body, so Content-Length is 0.
				httpscon.setRequestProperty("Content-Length", ""
						+ Integer.toString(URLdetailParams.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json");
				httpscon.setRequestMethod("POST");
				httpscon.connect();
				OutputStream os = httpscon.getOutputStream();
				os.write(URLdetailParams.getBytes("UTF-8"));
				os.flush();
				os.close();

				InputStream in = new BufferedInputStream(
						httpscon.getInputStream());
				StringBuilder sb = new StringBuilder();
				
				BufferedReader r = new BufferedReader(new InputStreamReader(
						new DoneHandlerInputStream(in)));

				String line = r.readLine();
				while (line != null) {
					sb.append(line);
					line = r.readLine();
				}
				resultJson = new JSONObject(sb.toString());
				in.close();
				// A response without version throws JSONException, which leaves storeVersion null
				// so no update is offered.
				storeVersion = resultJson.getString("version");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			String versionName = "";
			try {
				versionName = getPackageManager()
						.getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// propone l'aggiornamento se la versione sullo store è diversa da quella installata
			if (storeVersion != null && !storeVersion.contentEquals("null") && !storeVersion.contentEquals(versionName)) {
				dialogUpdateApp("Attenzione", "Un aggiornamento dell'applicazione è disponibile");
			}
		}
	}

	/**
	 * Sends addCell with the stored SMURFID, the registration id and an appid made of ICUP plus
	 * codcup (100 in demo). All values are read in the constructor, so the state at construction
	 * time is what gets sent. The parsed response is kept in resultJson and otherwise not acted
	 * on.
	 */
	public class CallRegisterOnserver extends AsyncTask<String, String, Void> {
		private ProgressDialog dialog;
		public JSONObject resultJson = null;
		public String URL = "";
		SharedPreferences login_data;
		String URLdetailParams = "";
		String nome;
		SharedPreferences.Editor prefsMod;

		public CallRegisterOnserver(String regId) {

			SharedPreferences login_data_prefs = getSharedPreferences(
					"LOGINDATA", MODE_PRIVATE);
			String smurfid = login_data_prefs.getString("SMURFID", "");
			String codente = login_data_prefs.getString("codcup", "");
			if (((MainActivity)MainActivity.activityPrincipale).getBdemo()){		
				codente="100";
			}
			URL = login_data_prefs.getString("root", "")
					+ "/servApp.pgm";
			
			// With SMURFID empty, id R and codcup 6, the body is
			// task=addCell&smurfid=&TIPCELL=ANDROID&CHIAVECELL=R&appid=ICUP6.
			URLdetailParams = "task=addCell&smurfid=" + smurfid
					+ "&TIPCELL=ANDROID&CHIAVECELL=" + regId + "&appid=ICUP" + codente;
		}

		protected Void doInBackground(String... params) {
			try {
				HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL)
				.openConnection();
				httpscon.setRequestProperty("Content-Length", ""
						+ Integer.toString(URLdetailParams.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json");
				httpscon.setRequestMethod("POST");
				httpscon.connect();
				OutputStream os = httpscon.getOutputStream();
				os.write(URLdetailParams.getBytes("UTF-8"));
				os.flush();
				os.close();

				InputStream in = new BufferedInputStream(
						httpscon.getInputStream());
				/*
				 * Read responses
				 */
				StringBuilder sb = new StringBuilder();
				
				BufferedReader r = new BufferedReader(new InputStreamReader(
						new DoneHandlerInputStream(in)));

				String line = r.readLine();
				while (line != null) {
					sb.append(line);
					line = r.readLine();
				}
				resultJson = new JSONObject(sb.toString());
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends remCell with the same parameters as CallRegisterOnserver; the response is read to its
	 * end and discarded.
	 */
	public class CallUNRegisterOnServer extends AsyncTask<String, String, Void> {
		private ProgressDialog dialog;
		public JSONObject resultJson = null;
		public String URL = "";
		SharedPreferences login_data;
		String URLdetailParams = "";
		String nome;
		SharedPreferences.Editor prefsMod;

		public CallUNRegisterOnServer(String id) {

			SharedPreferences login_data_prefs = getSharedPreferences(
					"LOGINDATA", MODE_PRIVATE);
			String smurfid = login_data_prefs.getString("SMURFID", "");
			String codente = login_data_prefs.getString("codcup", "");
			if (((MainActivity)MainActivity.activityPrincipale).getBdemo()){		
				codente="100";
			}
			URL = login_data_prefs.getString("root", "")
					+ "/servApp.pgm";
			
			// The same field layout as addCell, so the server can match the pair by CHIAVECELL and
			// appid.
			URLdetailParams = "task=remCell&smurfid=" + smurfid
					+ "&TIPCELL=ANDROID&CHIAVECELL=" + id+ "&appid=ICUP" + codente;
		}

		protected Void doInBackground(String... params) {
			try {
				HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL)
				.openConnection();
				httpscon.setRequestProperty("Content-Length", ""
						+ Integer.toString(URLdetailParams.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");
				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json");
				httpscon.setRequestMethod("POST");
				httpscon.connect();
				OutputStream os = httpscon.getOutputStream();
				os.write(URLdetailParams.getBytes("UTF-8"));
				os.flush();
				os.close();
				InputStream in = new BufferedInputStream(
						httpscon.getInputStream());
				/*
				 * Read responses
				 */
				StringBuilder sb = new StringBuilder();
				
				BufferedReader r = new BufferedReader(new InputStreamReader(
						new DoneHandlerInputStream(in)));

				String line = r.readLine();
				while (line != null) {
					sb.append(line);
					line = r.readLine();
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}
	}

	/**
	 * popBackStack only queues the pop, so the entry count stays fixed during the loop and exactly
	 * one pop is queued per entry.
	 */
	public void clearFragmentStack() {
		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
			fm.popBackStack();
		}
	}

	/**
	 * ContextHelp's close callback; this activity has nothing to restore when that dialog closes.
	 */
	public void onCloseDialog() {

	}
	
	int totalsize;
	int downloadedSize = 0;
	float per = 0.0f;
	GestionePrenotazione objPrenota=null;

	/**
	 * Opens a file saved under icup on external storage with whichever activity handles
	 * application/pdf, using a file URI. DownloadFile checks for such an activity before any
	 * download starts.
	 */
	public void showPdf(String name) {
		File file = new File(Environment.getExternalStorageDirectory() + "/icup/"
				+ name);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "application/pdf");
		startActivity(intent);
	}

	/**
	 * When no activity handles application/pdf, Utils offers a reader and nothing is downloaded.
	 * Otherwise a progress dialog opens and CallLoadPdf runs with this activity as delegate;
	 * onFinishedDownload closes the dialog.
	 */
	public void DownloadFile(String fileURL, String name) {
		PackageManager packageManager = getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		testIntent.setType("application/pdf");
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				testIntent, PackageManager.MATCH_DEFAULT_ONLY);

		if (list.size() == 0) {
			Utils.dialogDownloadPDFReader(
					"ATTENZIONE",
					"Non è stata trovata alcuna applicazione che possa aprire documenti PDF",
					MainActivity.activityPrincipale);
		} else {
			dialogPdf = new ProgressDialog(this);
			dialogPdf.setMessage("Download PDF in corso ...");
			dialogPdf.setCanceledOnTouchOutside(false);
			dialogPdf.show();
			loadingPdf = new CallLoadPdf(fileURL, name, ctx);
			loadingPdf.setDelegate(this);
			loadingPdf.execute();
		}

	}

	/**
	 * Needs dialogPdf and loadingPdf as set by DownloadFile. Clearing the delegate stops the
	 * finished task from calling back into this activity again.
	 */
	public void onFinishedDownload(String name, Boolean bError) {
		if (!bError) {
			showPdf(name);
		} else {
			Toast.makeText(this, "ERRORE durante il download del file PDF",
					Toast.LENGTH_LONG).show();
		}
		if (dialogPdf.isShowing())
			dialogPdf.dismiss();
		loadingPdf.setDelegate(null);
	}

	/* Metodi per mostrare i dialog */
	public void dialogCloseApp(String title, String msg) {
		// Terminate stores the state LOGGED, so the next start's checkLoadEnti opens the login
		// screen on the back stack and asks for the menu. Both buttons clear bAvvioApp.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(msg);

		builder.setPositiveButton("Termina", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					Toast.makeText(MainActivity.this.getApplicationContext(),
							e.toString(), Toast.LENGTH_LONG).show();
				}
				setSessionState("LOGGED");
				bAvvioApp = false;
				clearStack();
				MainActivity.this.finish();

			}
		});
		builder.setNegativeButton("Annulla", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				bAvvioApp = false;
				
			}

		});
		builder.show();
	}

	/**
	 * A single OK dialog, used here for notification refusals and login-required notices.
	 */
	public void dialogInfo(String Titolo, String testo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(Titolo);
		builder.setMessage(testo);

		builder.setPositiveButton("OK", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		builder.show();

	}

	/**
	 * Aggiorna opens the store page and, only when an activity accepted the intent, clears the
	 * stack, stores LOGGED and finishes. Esci clears SMURFID, stores LOGIN and finishes.
	 */
	public void dialogUpdateApp(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(msg);

		builder.setPositiveButton("Aggiorna", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android&hl=it");
		           Intent DownloadZxing = new Intent(Intent.ACTION_VIEW, uri);
		           try 
		            {
		                startActivity(DownloadZxing);
		                SharedPreferences login_data_prefs = MainActivity.this
								.getSharedPreferences("LOGINDATA", MODE_PRIVATE);
						SharedPreferences.Editor prefsEditor = login_data_prefs
								.edit();						
						prefsEditor.commit();
						clearStack();
						setSessionState("LOGGED");
						dialog.dismiss();
		                MainActivity.this.finish();
		                
		            } 
		            catch (ActivityNotFoundException e) 
		            {
		            	// Shown when no activity accepts the store intent; the app then stays
		            	// open.
		            	Toast.makeText(activityPrincipale, "Google Play non è installato, aggiornamento non effettuato;",
								Toast.LENGTH_LONG).show();				
		            }
						
			}

		});
		builder.setNegativeButton("Esci", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences login_data_prefs = MainActivity.this
						.getSharedPreferences("LOGINDATA", MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = login_data_prefs
						.edit();
				prefsEditor.putString("SMURFID", "");				
				prefsEditor.commit();
				clearStack();
				setSessionState("LOGIN");
				dialog.dismiss();
				MainActivity.this.finish();
			}
		});
		builder.show();
	}

	/**
	 * Offered by onBackPressed at the bottom of a stack reached through a central choice: either
	 * finish with state LOGGED, or rebuild the stack with only the home page.
	 */
	public void dialogBackHomePage(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(msg);

		builder.setPositiveButton("Termina l'applicazione", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences login_data_prefs = MainActivity.this
						.getSharedPreferences("LOGINDATA", MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = login_data_prefs.edit();
				prefsEditor.commit();
				clearStack();
				setSessionState("LOGGED");
				dialog.dismiss();
				MainActivity.this.finish();
			}
		});
		builder.setNegativeButton("Vai alla Home Page", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				gotoHomePage(false);
				mMenuAdapter.notifyDataSetChanged();
			}
		});
		builder.show();
	}

	/**
	 * Cannot be cancelled, so the user must choose. builderTo and alertTo are shared with
	 * dialogExit, and the positive button dismisses through alertTo, which is the dialog created
	 * most recently by either method.
	 */
	public void dialogTimeOut(String title, String msg) {
		builderTo = new AlertDialog.Builder(this);
		builderTo.setTitle(title);
		builderTo.setMessage(msg);
		builderTo.setPositiveButton("Torna al Login", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				gotoLogin();
				mMenuAdapter.notifyDataSetChanged();
				alertTo.dismiss();
				
			}
		});
		builderTo.setNegativeButton("Termina", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences login_data_prefs = MainActivity.this
						.getSharedPreferences("LOGINDATA", MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = login_data_prefs.edit();
				prefsEditor.commit();
				clearStack();
				setSessionState("LOGGED");
				dialog.dismiss();
				MainActivity.this.finish();
			}
		});
		builderTo.setCancelable(false);
		alertTo = builderTo.create();
		// alertTo was just created, so isShowing is false and show always runs.
		if (!alertTo.isShowing()) {
			alertTo.show();
		}
	}
	/**
	 * Single-button exit dialog shown by CallMenu after a certificate failure. Like the others,
	 * Terminate stores the state LOGGED before finishing.
	 */
	public void dialogExit(String title, String msg) {
		builderTo = new AlertDialog.Builder(this);
		builderTo.setTitle(title);
		builderTo.setMessage(msg);
		builderTo.setPositiveButton("Termina", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences login_data_prefs = MainActivity.this
						.getSharedPreferences("LOGINDATA", MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = login_data_prefs.edit();
				prefsEditor.commit();
				clearStack();
				setSessionState("LOGGED");
				dialog.dismiss();
				MainActivity.this.finish();
			}
		});
		alertTo = builderTo.create();
		if (!alertTo.isShowing()) {
			alertTo.show();
		}
	}

	public void gotoHomePage(Boolean bResetStack) {
		setDescVocemenuPrincipale("Home");
		
		// A null name with INCLUSIVE empties the whole back stack synchronously; bResetStack
		// repeats the same pop.
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (bResetStack){
			clearStack();
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment homepage= WelcomePage.getInstance();
		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		ft.replace(R.id.content_frame, homepage,"WELCOME");
		// WELCOME goes on with a null entry name. The stack then holds one entry, so onBackPressed
		// treats it as the bottom, and getCurrentFragment returns null for it.
		ft.addToBackStack(null);
		ft.commit();
		descVocemenuPrincipale="Home";
	}
	
/**
 * Reached from the timeout dialog: empties the back stack, then pushes a fresh login screen under
 * a null entry name and sets title, menuScelto and section label.
 */
public void gotoLogin() {
	setDescVocemenuPrincipale("Login");	
	getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	getSupportActionBar()
	.setTitle(
			Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Login</font></b>"));
	menuScelto = "LOGIN";
	Fragment loginForced= LoginActivity.getInstance();
	ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
	ft.replace(R.id.content_frame, loginForced,"LOGIN");
	ft.addToBackStack(null);
	ft.commit();
	descVocemenuPrincipale="Login";
	}

	/**
	 * Same reset-and-push pattern as gotoLogin, opening the private-visit specialty list under the
	 * entry name PRENOTALP.
	 */
	public void gotoLP() {
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment lp= Specialita.getInstance();
		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		ft.replace(R.id.content_frame, lp,"PRENOTALP");
		ft.addToBackStack("PRENOTALP");
		ft.commit();
		menuScelto = "PRENOTALP";
		setDescVocemenuPrincipale("Prenotazione visita privata");
		descVocemenuPrincipale="Prenotazione visita privata";
		getSupportActionBar()
		.setTitle(
				Html.fromHtml("<b><font padding-left:10px; color='#FFFFFF'>Prenota visita privata</font></b>"));
	}
/**
 * Synchronous full pop, so fragments replaced right after it sit on an empty stack.
 */
public 	void clearStack() {	
		getSupportFragmentManager().popBackStackImmediate(null,  FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
    /**
     * Every drawer row goes through selectItem as a main-menu choice with its row position.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position,"",true);
        }
    }
    /**
     * Label of the current section, set by selectItem, checkLoadEnti and the goto methods.
     */
    String descVocemenuPrincipale="";

	/**
	 * Reads the date by fixed offsets: day at 0-1, month at 3-4, year at 6-9, so any separator
	 * works. A four-character time such as 9:30 gives hour 09 and minute 30; otherwise 14:30 gives
	 * 14 and 30. Months go in minus one because GregorianCalendar counts them from 0. Start and
	 * end are equal, and the result is always 0.
	 */
	public static long pushAppointmentsToCalender(String title,
			String additionalInfo, String place, String startDate,
			String startTime) 
			{
		String gg,mm,aa,ore,min;
		gg=startDate.substring(0,2);
		mm=startDate.substring(3,5);
		aa=startDate.substring(6,10);
		if (startTime.length()==4){
			ore=startTime.substring(0, 1);
			ore="0"+ore;
			min=startTime.substring(2,4);
				}
			else
			{	
				ore=startTime.substring(0, 2);
				min=startTime.substring(3,5);
			}
		GregorianCalendar stDate = new GregorianCalendar(Integer.parseInt(aa),Integer.parseInt(mm)-1,Integer.parseInt(gg),Integer.parseInt(ore),Integer.parseInt(min));
		GregorianCalendar endDate = new GregorianCalendar(Integer.parseInt(aa),Integer.parseInt(mm)-1,Integer.parseInt(gg),Integer.parseInt(ore),Integer.parseInt(min));

		// Below Ice Cream Sandwich an insert intent on the calendar events URI is sent and any
		// failure is absorbed. From Ice Cream Sandwich on, an edit intent of the event type is
		// sent without a catch, so a missing calendar app throws to the caller.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			Intent intent = new Intent(Intent.ACTION_INSERT)
			.setData(Uri.parse("content://com.android.calendar/events"))
			.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, stDate.getTimeInMillis())
			.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTimeInMillis())
			.putExtra(Events.TITLE, title)
			.putExtra(Events.DESCRIPTION, additionalInfo)
			.putExtra(Events.EVENT_LOCATION, place)
			.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY)
			.putExtra(Events.ALLOWED_REMINDERS, "METHOD_ALARM")
			.putExtra(Events.HAS_ALARM, true);
	
			try {
				activityPrincipale.startActivity(intent);
			} 
			catch (Exception e) 
				{
				}

		} 
		else 
		{
			Intent intent = new Intent(Intent.ACTION_EDIT);
		    intent.setType("vnd.android.cursor.item/event");
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
					stDate.getTimeInMillis());
			
			intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,endDate.getTimeInMillis());
			
			intent.putExtra(CalendarContract.Events.DESCRIPTION, additionalInfo);
            intent.putExtra(CalendarContract.Events.TITLE, title);
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, place);
			activityPrincipale.startActivity(intent);
		}

		return 0;
	}
	/**
	 * Shows the splash image as a long, full-screen toast inflated from splash_screen; setABLogo
	 * chooses the drawable.
	 */
	public void doSplashScreen(int id){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.splash_screen,
				(LinearLayout) findViewById(R.id.sscreen));
		ImageView imgSplash = (ImageView) layout
				.findViewById(R.id.splashLogo);
		imgSplash.setBackgroundDrawable(getResources().getDrawable(id));
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.FILL, 0, 0);
		toast.setView(layout);
		toast.show();
		toast.show();
		toast.show();
		toast.show();
	}

	/**
	 * Re-sends a stored registration id that is valid for the current versionCode. Otherwise it
	 * registers in the background, which sends and stores the new id. Without usable Play Services
	 * nothing is registered.
	 */
	public void pushNotificationLogin(){
		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(getApplicationContext());

			if (regid.isEmpty()) {
				registerInBackground();
			} else {
				sendRegistrationIdToBackend(regid);
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}
	
	/**
	 * With a stored id, the server is asked to remove it. With none, registerInBackground runs
	 * instead, which registers and sends addCell.
	 */
	public void pushNotificationLogout(){
		// Check device for Play Services APK. If check succeeds, the
		// registration ID is removed from the server.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(getApplicationContext());

			if (regid.isEmpty()) {
				registerInBackground();
			} else {
				CallUNRegisterOnServer delRegId = new CallUNRegisterOnServer(regid);
				delRegId.execute();
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}
	
	/**
	 * A recoverable problem shows the Play Services error dialog; an unsupported device finishes
	 * this activity. Both paths return false, so callers skip registration.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * The id and the current versionCode are written together, which lets getRegistrationId detect
	 * an id left by another build.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * An empty id makes getRegistrationId report no registration.
	 */
	private void deleteRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Deleting regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, "");
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Returns empty when no id was stored, or when it was stored under another versionCode. The
	 * default Integer.MIN_VALUE never matches a real versionCode, since version codes are
	 * positive.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// If the app version changed, the stored registration ID is discarded.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * gcm.register blocks, so it runs off the UI thread. The id is sent to the backend before it
	 * is stored; an IOException skips both, leaving nothing stored, so the next login tries again.
	 * The returned message is not used in onPostExecute.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(getApplicationContext());
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					Log.e("ERR", "Device registered");

					sendRegistrationIdToBackend(regid);

					// Persist the regID - no need to register again.
					storeRegistrationId(getApplicationContext(), regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	/**
	 * An app can always look up its own package, so the NameNotFoundException branch turns a case
	 * that cannot happen into a RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registration data share the LOGINDATA file of this activity with the session keys.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		SharedPreferences prefsA = getSharedPreferences("LOGINDATA",
				MODE_PRIVATE);
		return prefsA;
	}

	private void sendRegistrationIdToBackend(String regid) {
		CallRegisterOnserver setRegId = new CallRegisterOnserver(regid);	
		setRegId.execute();		
	}
	
	/**
	 * Static entry point that builds the inner task on the instance held in activityPrincipale,
	 * which must be a created MainActivity.
	 */
	public static void LoadPrenotazioneFromNotification(String numPrenotaz) {
		CallConsolePrenotazioniFromNotification getPrenotazfromNot=((MainActivity)activityPrincipale).new CallConsolePrenotazioniFromNotification(numPrenotaz);
		getPrenotazfromNot.execute();
		
	}
	
	/**
	 * Posts a reservation number to visprest.pgm and parses the prenotazioni array into
	 * listViewPrenotazioni and dettagliPrenota. It then shows the first reservation through
	 * LoadListaPrenotazioni.
	 */
	public class CallConsolePrenotazioniFromNotification extends AsyncTask<String, String, Void>
	{
		private String query;
		public String URL = "";
		/**
		 * The constructor appends the number and SMURFID. With number N and SMURFID S the body is
		 * task=default&isJson=S&numpf=N&smurfid=S.
		 */
		public String urlParameters = "task=default&isJson=S";
		
		public JSONObject result = null;
		public JSONArray data = null;
		public JSONArray presta = null;
		
		private ProgressDialog dialog;

		public CallConsolePrenotazioniFromNotification(String numPrenotazione) 
		{

			SharedPreferences preferenze_ente = MainActivity.activityPrincipale.getSharedPreferences("LOGINDATA", MODE_PRIVATE);
			String smurfid=preferenze_ente.getString("SMURFID", "");
			URL = preferenze_ente.getString("root", "") + "/visprest.pgm";
			
			dialog = new ProgressDialog(MainActivity.activityPrincipale);
			// Runs on the creating thread before the request starts, so both static lists hold
			// only this response's reservations.
			listViewPrenotazioni.clear();
			dettagliPrenota= new ArrayList<GestionePrenotazione>();
			
			urlParameters+="&numpf="+numPrenotazione+"&smurfid="+smurfid;
		}

		protected Void doInBackground(String... params) {
			
			try {
				HttpsURLConnection httpscon = (HttpsURLConnection) new URL(URL).openConnection();
				httpscon.setRequestProperty("Content-Length", ""+ Integer.toString(urlParameters.getBytes().length));
				httpscon.setRequestProperty("Content-Language", "en-US");

				httpscon.setDoOutput(true);
				httpscon.setRequestProperty("Content-Type",	"application/x-www-form-urlencoded");
				httpscon.setRequestProperty("Accept", "application/json");
				httpscon.setRequestMethod("POST");
				httpscon.connect();
				
				OutputStream os = httpscon.getOutputStream();
				os.write(urlParameters.getBytes("UTF-8"));

				os.flush();
				os.close();
				InputStream in = new BufferedInputStream(httpscon.getInputStream());
				/* Read responses */
				StringBuilder sb = new StringBuilder();
				
				BufferedReader r = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(in)));

				String line = r.readLine();
				while (line != null) {
					sb.append(line);
					line = r.readLine();
				}
				
				result = new JSONObject(sb.toString());
				// A response without prenotazioni throws JSONException into the outer catch,
				// leaving both lists empty, so onPostExecute shows nothing.
				data=result.getJSONArray("prenotazioni");
				in.close();
				// A malformed entry stops the loop but keeps the entries parsed before it.
				try{
				for (int i = 0; i < data.length(); i++) 
				{
					JSONObject c = data.getJSONObject(i);
					
					String numerop = c.getString("numerop");
					// Inside the body, data names the entry's date string and hides the JSONArray
					// field. The loop condition sits outside this scope and still reads the field.
					String data =  c.getString("data");
					String ora =  c.getString("ora");
					String desAmbul =  c.getString("desAmbul");
					String importo =  c.getString("importo");
					String pagato =  c.getString("pagato");
					String stato =  c.getString("stato");					
					JSONObject dettaglio = c.getJSONObject("dettaglio");
					String ristampa =  dettaglio.getString("ristampa");
					String mappa =  dettaglio.getString("mappa");
					String codiceBarre =  dettaglio.getString("codiceBarre");
					String annullamento =  dettaglio.getString("annullamento");
					String cambiaData =  dettaglio.getString("cambiaData");
					String pagamento =  dettaglio.getString("Pagamento");
					String datiPagamento =  dettaglio.getString("DatiPagamento");
					
					HashMap<String, String> mapPrenotazione = new HashMap<String, String>();
					mapPrenotazione.put("numerop", numerop);
					mapPrenotazione.put("data", data);
					mapPrenotazione.put("ora", ora);
					mapPrenotazione.put("desAmbul", desAmbul);
					mapPrenotazione.put("importo", importo);
					
					// The row's position in the response, stored as text.
					mapPrenotazione.put("indiceriga", i+"");

					// The summary is added before the service list is parsed, so an error below
					// leaves listViewPrenotazioni one entry longer than dettagliPrenota.
					listViewPrenotazioni.add(mapPrenotazione);
					
					presta=dettaglio.getJSONArray("prestazioni");
					ArrayList<HashMap<String, String>> listaPrestazioniPrenotazione = new ArrayList<HashMap<String, String>>();
					for (int j = 0; j < presta.length(); j++) 
					{
						JSONObject presttJsonObj = presta.getJSONObject(j);
						String prestazione=presttJsonObj.getString("prestazione");
						String branca=presttJsonObj.getString("branca");
						String localita=presttJsonObj.getString("localita");
						String luogo=presttJsonObj.getString("luogo");
						String indirizzo=presttJsonObj.getString("Indirizzo");
						String preparazione = presttJsonObj.getString("preparazione");
						String avvertenze = presttJsonObj.getString("avvertenze");
						HashMap<String, String> mapPrestaz=new HashMap<String, String>();
						
						mapPrestaz.put("prestazione", prestazione);
						mapPrestaz.put("branca", branca);
						mapPrestaz.put("localita", localita);
						mapPrestaz.put("luogo", luogo);
						mapPrestaz.put("Indirizzo", indirizzo);
						mapPrestaz.put("preparazione", preparazione);
						mapPrestaz.put("avvertenze", avvertenze);
						listaPrestazioniPrenotazione.add(mapPrestaz);
					}
					// A local that hides the objPrenota field; the field itself is not set here.
					GestionePrenotazione objPrenota= new GestionePrenotazione(numerop, data, ora, desAmbul, importo, pagato, stato, ristampa, mappa, codiceBarre, annullamento, cambiaData, pagamento, datiPagamento, listaPrestazioniPrenotazione);
					dettagliPrenota.add(objPrenota);
				}
				}catch (JSONException e) 
				{
					e.printStackTrace();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}

			return null;
		}

		@SuppressWarnings("unused")
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dialog.setCanceledOnTouchOutside(false);
			SpannableString ss2=  new SpannableString("Accesso ai dettagli");
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0); // set size
			ss2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, ss2.length(), 0);
			ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sysCupGreen)), 0, ss2.length(), 0);
			
			dialog.setMessage(ss2);
			dialog.show(); 
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			if (dialog.isShowing()) 
			{
				dialog.dismiss();
			}

		  //se lista è piena carica la lista delle prestazioni
			//e visualizza prestazioni....
			if ((!dettagliPrenota.isEmpty())&&(!listViewPrenotazioni.isEmpty())){
			// Only the first reservation is shown, even though every returned one is parsed.
			LoadListaPrenotazioni(dettagliPrenota.get(0).getListaPrestazioniPrenotazione(),listViewPrenotazioni.get(0).get("numerop"),listViewPrenotazioni.get(0).get("data"),listViewPrenotazioni.get(0).get("ora"),dettagliPrenota.get(0));
			}
		}
		
		
	}
	/**
	 * Replaces the content without a back-stack entry, under the tag CONSOLEPRENOTAZIONI that
	 * onBackPressed tests; the last getInstance argument is false.
	 */
	public void LoadListaPrenotazioni (ArrayList<HashMap<String, String>>lvPresta, String numpre, String data, String ora, GestionePrenotazione obj ) {
		FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		Fragment consolePrenotaz= ListaPrenotazioniDetails.getInstance(lvPresta, numpre, data, ora, obj,false);
		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		ft.replace(R.id.content_frame, consolePrenotaz, "CONSOLEPRENOTAZIONI");
		ft.commit();
	}
	/**
	 * Handles SET_NOTIFICATION_TASK while registered. It stores the reservation number, refuses
	 * when CODENTE differs from codcup (100 in demo mode), and otherwise marks the notification
	 * pending and records whether the user is logged in. It does not load the reservation itself.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver{
	    @Override
	    public void onReceive(Context context, Intent intent) {

	        if (intent.getAction().contentEquals("SET_NOTIFICATION_TASK")){
	        	String prenot=intent.getStringExtra("NUMPRENOTAZIONE");
	        	// paramNotif is set before the entity check, so even a refused notification makes
	        	// the next selectItem keep the back stack.
	        	paramNotif=prenot;

				SharedPreferences preferenze_ente = MainActivity.activityPrincipale.getSharedPreferences("LOGINDATA", MODE_PRIVATE);
				String codEnteMsg=intent.getStringExtra("CODENTE");
				String enteCaricato=preferenze_ente.getString("codcup", "");
				if (((MainActivity)MainActivity.activityPrincipale).getBdemo()){		
					enteCaricato="100";
				}				
				// A missing CODENTE extra is null, and contentEquals on it throws
				// NullPointerException.
				if (!codEnteMsg.contentEquals(enteCaricato)) {
					dialogInfo("Attenzione","Non abilitato ad accedere alla notifica");
				} else {
					
					String stato_logged = preferenze_ente.getString("LOGGED", "");

					bPendingNotification=true;
					if (stato_logged.contentEquals("LOGIN")) {

						dialogInfo("ATTENZIONE",
								"Devi essere autenticato per poter accedere ai dati della prenotazione");
						setWasLogged(false);
						bPendingNotification=true;
					} else {
						bPendingNotification=true;
						setWasLogged(true);
					}
					
				}
	        }
	    }

	
	}
	/**
	 * Mirrors the MY_NETWORK_ACTIVE and MY_NETWORK_NOT_ACTIVE broadcasts into bNetworkActive;
	 * other actions leave it unchanged.
	 */
	private class MyNetworkReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("MY_NETWORK_ACTIVE")){
				bNetworkActive=true;
			}else{
				if (intent.getAction().equals("MY_NETWORK_NOT_ACTIVE")){
					bNetworkActive=false;
				}
			}
		}
		
	}
	
	/**
	 * Builds the entity record for the known codes 10, 100, 6 and 12, then saves it through
	 * salvapreferenzeEnte with the given state. For any other code only codcup and LOGGED are set,
	 * and the null values remove desc, web, root and pathimg, because putString with null removes
	 * a key.
	 */
	public void setEnte(String codcupScelto,String stato) {

		HashMap<String, String> enteFixed = new HashMap<String, String>();
		
			
		enteFixed.put("codcup", codcupScelto);
		if (codcupScelto.contentEquals("10")) {
			enteFixed.put("desc", "Azienda Sanitaria Alfa");
			enteFixed.put("web","https://portal.cup-provider.example/cupweb/cupavv2.pgm?cusl=10");
			enteFixed.put("root", "https://portal.cup-provider.example/cupweb");
			enteFixed.put("pathimg", Integer.toString(R.drawable.logo010));
		} else {
			if (codcupScelto.contentEquals("100")) {
				enteFixed.put("desc", "iCup Fornitore Esempio Ambiente Demo");
				enteFixed.put("web","https://portal.cup-provider.example/cupweb/cupavv2.pgm?cusl=100");
				enteFixed.put("root", "https://portal.cup-provider.example/cupweb");
				enteFixed.put("pathimg", Integer.toString(R.drawable.logo100));
				
			}else{
				if (codcupScelto.contentEquals("6")) {
					enteFixed.put("desc", "Azienda Sanitaria Beta");				
					enteFixed.put("web","https://portal.health-district.example/cupweb/cupavv2.pgm?cusl=6");
					enteFixed.put("root", "https://portal.health-district.example/cupweb");				
					enteFixed.put("pathimg", Integer.toString(R.drawable.logo006));
					
				} else {
					if (codcupScelto.contentEquals("12")) {
						enteFixed.put("desc", "Azienda Sanitaria Gamma");
						enteFixed.put("web","https://portal.cup-provider.example/cupavv2.pgm?cusl=12");
						enteFixed.put("root", "https://portal.cup-provider.example/cupweb");
						enteFixed.put("pathimg", Integer.toString(R.drawable.logo012b));
						
					}
				}
			}
		}
		enteFixed.put("LOGGED", stato);
		salvapreferenzeEnte(enteFixed);
	}
	/**
	 * Writes the entity keys and clears SMURFID when the state is LOGIN. It then enables the home
	 * button, refreshes the logo with a splash, requests the menu for the new codcup and pushes a
	 * fresh login screen. A null LOGGED leaves the stored state unchanged.
	 */
	public void salvapreferenzeEnte(HashMap<String, String> ente) {
		SharedPreferences preferenze_ente = MainActivity.this
				.getSharedPreferences("LOGINDATA", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = preferenze_ente.edit();
		if (ente.get("LOGGED")!= null){
			prefsEditor.putString("LOGGED", ente.get("LOGGED"));
		}
		prefsEditor.putString("codcup", ente.get("codcup"));
		prefsEditor.putString("desc", ente.get("desc"));
		prefsEditor.putString("pathimg", ente.get("pathimg"));
		prefsEditor.putString("web", ente.get("web"));
		prefsEditor.putString("root", ente.get("root"));
		if (ente.get("LOGGED")!= null){
			if (ente.get("LOGGED").contentEquals("LOGIN")){
				prefsEditor.putString("SMURFID", "");
			}
		}		
		prefsEditor.commit();
		this.getSupportActionBar().setHomeButtonEnabled(true);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setABLogo(true);
		// codcup 6 gives task=getmenu&cusl=6. The request carries no smurfid, and no demo
		// substitution is made here.
		lanciaMenu("task=getmenu&cusl="+ente.get("codcup"));
		this.setIconMenu(null);
		Fragment login = new LoginActivity();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		ft.replace(R.id.content_frame, login, "LOGIN");
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Picks the action-bar logo from the trimmed codcup, ignoring case. With bMultiAzienda true
	 * every known entity gets the same splash, and an unknown or empty codcup changes nothing.
	 */
	public void setABLogo(Boolean showSplashScreen){
		
		String codEnte=getSharedPreferences("LOGINDATA", MODE_PRIVATE).getString("codcup", "");
		
		if (codEnte.trim().equalsIgnoreCase("6")){
			getSupportActionBar().setLogo(R.drawable.actionbar006);
			if (showSplashScreen){
				//splash di partenza
				if (bMultiAzienda){
					doSplashScreen(R.drawable.splash_multi_red);
				}else{
					doSplashScreen(R.drawable.splash_ulss6);
				}
				
						
			}
		}else{
			if (codEnte.trim().equalsIgnoreCase("10")){
				getSupportActionBar().setLogo(R.drawable.actionbar010);
				if (showSplashScreen){
					//splash di partenza
				
					if (bMultiAzienda){
						doSplashScreen(R.drawable.splash_multi_red);
					}else{
						doSplashScreen(R.drawable.splash_uls10v2);
					}
					
							
				}
			}else{
				if (codEnte.trim().equalsIgnoreCase("12")){
					getSupportActionBar().setLogo(R.drawable.actionbar012);
					if (showSplashScreen){
						//splash di partenza
						
						if (bMultiAzienda){
							doSplashScreen(R.drawable.splash_multi_red);
						}else{
							doSplashScreen(R.drawable.splash_ulss12);
						}
					}
				}else{
					if (codEnte.trim().equalsIgnoreCase("100")){
						getSupportActionBar().setLogo(R.drawable.actionbar100);
						if (showSplashScreen){
							//splash di partenza
						
							doSplashScreen(R.drawable.splash_multi_red);							
									
						}
					}
				}
			}
		}		
	}

	/**
	 * Retry from the network dialog. If still offline, a new dialog is shown with
	 * activityPrincipale as delegate. If online, onCreate's start-up path runs again
	 * (checkLoadEnti, then the menu with the demo rule), and the old dialog's delegate is cleared.
	 */
	@Override
	public void onCloseDialogRetry() {
		ConnectionDetector cd = new ConnectionDetector(
				this.getApplicationContext());
		Boolean isInternetPresent = cd.isConnectingToInternet();
		if (!isInternetPresent) {
			networkFailure = new DialogNetworkDown(this, R.layout.network_down);
			networkFailure.setDelegate((MainActivity)this.getActivityPrincipale());
			networkFailure.onLoad();
		} else {
			if (checkLoadEnti()){
				SharedPreferences prefs = getSharedPreferences("LOGINDATA", MODE_PRIVATE);
				if (((MainActivity)activityPrincipale).getBdemo()){
					lanciaMenu("task=getmenu&smurfid="
							+ prefs.getString("SMURFID", "") + "&cusl="+100);
				}else{
					lanciaMenu("task=getmenu&smurfid="
							+ prefs.getString("SMURFID", "") + "&cusl="+ prefs.getString("codcup", ""));	
				}				
				this.getSupportActionBar().setHomeButtonEnabled(true);
				this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			networkFailure.setDelegate(null);
		}

	}
}
