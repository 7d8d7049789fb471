/*
 * Shows the home screen's central menu as a list fragment. On resume it reads the session key and
 * code from the "LOGINDATA" preferences; if the host activity reports a network, CallMenuCentrale
 * posts a query to servApp.pgm and parses the JSON array into titleMenu, subtitleMenu, icon and
 * listaVociMenuCentrale. After a successful request, setMenuCentrale installs the adapter and
 * click listener, then starts CallLoadNome, which fetches the profile from profilo.pgm, stores
 * name and address in preferences and shows a greeting in the action bar. A click passes the id of
 * the entry at that position to MainActivity.selectItem, and without a network a DialogNetworkDown
 * offers a retry that reruns the menu request. The host activity must be MainActivity, since every
 * callback casts to it.
 */
package com.symenex.icup.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.adapters.MenuCentraleListAdapter;
import com.symenex.icup.android.http.DoneHandlerInputStream;
import com.symenex.icup.android.multi.R;
import com.symenex.icup.android.utils.ContextHelp;
import com.symenex.icup.android.utils.DialogNetworkDown;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomePage extends SherlockListFragment implements
		ContextHelp.ContextHelpCloseDelegate, DialogNetworkDown.DialogNetworkDownDelegate {

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	MenuCentraleListAdapter mMenuCentAdapter;
	AsyncTask<Void, Void, Void> mRegisterTask;
	public ImageView imgLogo;

	ListView lv;
	private DialogNetworkDown networkFailure;
	/**
	 * One map per visible menu entry, in adapter row order, with "id", "desc" and, when the
	 * description had subtitle parts, "desc_submenu".
	 */
	public final ArrayList<HashMap<String, String>> listaVociMenuCentrale = new ArrayList<HashMap<String, String>>();
	String sessionkey;
	String[] titleMenu;
	String[] subtitleMenu;
	int[] icon;
	String descVocemenuCentrale = "";
	String codUsl = "";
	/**
	 * Maps each two-digit menu id string to its drawable; it is filled in onCreateView and read by
	 * the parse loop in CallMenuCentrale.
	 */
	Map<String, Integer> mapIcons = new HashMap<String, Integer>();
	private static WelcomePage instance = null;

	/**
	 * Lazily creates one shared instance on the first call and returns it on later calls; the
	 * public constructor can still create others.
	 */
	public static WelcomePage getInstance() {

		if (instance == null) {
			instance = new WelcomePage();
		}
		return instance;

	}

	public WelcomePage() {

	}

	public void onResume() {

		super.onResume();

		SharedPreferences prefs = getActivity().getSharedPreferences(
				"LOGINDATA", Context.MODE_PRIVATE);
		sessionkey = "";
		// An empty default stands for "no session" and makes the menu request below be skipped.
		sessionkey = prefs.getString("SMURFID", "");
		codUsl = prefs.getString("codcup", "");
		// Demo mode overrides the stored code after it has been read, so every later request in
		// this pass uses "100".
		if (((MainActivity) getActivity()).getBdemo())
			codUsl = "100";

		// The network flag belongs to the host activity; when it is false only the failure dialog
		// is shown and onCloseDialogRetry takes over.
		if (!((MainActivity) getActivity()).bNetworkActive) {

			networkFailure = new DialogNetworkDown(getActivity(),
					R.layout.network_down);
			networkFailure.setDelegate(this);
			networkFailure.onLoad();
		}

		else {
			if (!sessionkey.contentEquals(""))
				lanciaMenuCentrale("task=getmenucen&smurfid=" + sessionkey
						+ "&cusl=" + codUsl);
			((MainActivity) getActivity()).setDescVocemenuPrincipale("Home");

			// prenotazioni
			if (MainActivity.getbPendingNotification()
					|| MainActivity.getParamPrenotaz() != null) {

				// A pending notification or saved booking parameter opens the booking screen;
				// clearing the parameter and the flag stops the next onResume from opening it
				// again.
				MainActivity.LoadPrenotazioneFromNotification(MainActivity
						.getParamNotif());
				MainActivity.setParamPrenotaz(null);
				((MainActivity) getActivity())
						.setDescVocemenuPrincipale("Gestione prenotazioni");
				MainActivity.setbPendingNotification(false);
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.welcome, container, false);

		codUsl = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE).getString(
				"codcup", "");
		// One-element placeholders until CallMenuCentrale replaces them with arrays sized to the
		// visible entries.
		subtitleMenu = new String[] { "" };
		icon = new int[] { R.drawable.empty };

		// Every id the server marks visible needs an entry here, because the parse loop unboxes
		// the lookup straight into an int slot.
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

		imgLogo = (ImageView) rootView.findViewById(R.id.pathimg);
		// The logo is chosen from the stored code before the demo override below, so demo mode
		// changes codUsl for requests but not the logo picked here.
		if (codUsl.equalsIgnoreCase("6")) {
			imgLogo.setBackgroundResource(R.drawable.logo006);
		} else if (codUsl.equalsIgnoreCase("10")) {
			imgLogo.setBackgroundResource(R.drawable.logo010);

		} else if (codUsl.equalsIgnoreCase("12")) {
			imgLogo.setBackgroundResource(R.drawable.logo012b);
		} else if (codUsl.equalsIgnoreCase("100")) {
			imgLogo.setBackgroundResource(R.drawable.logo100);
		}

		if (((MainActivity) getActivity()).getBdemo())
			codUsl = "100";
		lv = (ListView) rootView.findViewById(android.R.id.list);

		return rootView;
	}

	public void setAdapter(ListAdapter adapter) {
		setListAdapter(adapter);
	}

	public void setMenuCentrale(String[] riga1, String[] riga2, int[] icon) {

		// -------Intercettazione azioni menu principale
		if (lv != null) {
			// The clicked row position is used directly as an index into listaVociMenuCentrale.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					selectItemMenuCentrale(position);
				}
			});
		}

		mMenuCentAdapter = new MenuCentraleListAdapter(getSherlockActivity(),
				riga1, riga2, icon);
		if (mMenuCentAdapter != null)
			setAdapter(mMenuCentAdapter);

		((MainActivity) getSherlockActivity()).setMenuScelto("HELP_WELCOME");

		// Each menu rebuild also refetches the user name and repeats the push-notification login
		// on the host.
		CallLoadNome getNome = new CallLoadNome();
		getNome.execute(new String[] {});
		((MainActivity) getActivity()).pushNotificationLogin();
	}

	public void lanciaMenuCentrale(String queryMenu) {
		CallMenuCentrale getmyCentralMenu = new CallMenuCentrale(
				getSherlockActivity(), queryMenu);
		getmyCentralMenu.execute(new String[] {});
	}

	/**
	 * Fetches the user profile, saves "nome" and "indirizzo" into the login preferences and puts a
	 * greeting in the action bar.
	 */
	public class CallLoadNome extends AsyncTask<String, String, Void> {

		private ProgressDialog dialog;
		SharedPreferences.Editor prefsMod;
		public String URL = "";
		String URLdetailParams = "";
		SharedPreferences login_data;
		public JSONObject resultJson = null;
		String nome;

		public CallLoadNome() {

			// Runs in the constructor on the calling thread, so the URL and body are fixed before
			// doInBackground starts.
			SharedPreferences login_data_prefs = getActivity()
					.getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			String smurfid = login_data_prefs.getString("SMURFID", "");

			String codEnte = login_data_prefs.getString("codcup", "");
			if (((MainActivity) getActivity()).getBdemo())
				codEnte = "100";

			URL = login_data_prefs.getString("root", "") + "/profilo.pgm";

			// Form body with no leading "?"; it is written as the POST payload, not appended to
			// the URL.
			URLdetailParams = "&smurfid=" + smurfid + "&isJson=S&cusl="
					+ codEnte;

		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				URL url = new URL(URL);
				HttpsURLConnection httpscon = (HttpsURLConnection) url
						.openConnection();
				String query = URLdetailParams;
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
				StringBuilder sb = new StringBuilder();
				BufferedReader r = new BufferedReader(new InputStreamReader(
						new DoneHandlerInputStream(in)));
				// Lines are joined without separators; the JSON parser does not need the line
				// breaks.
				String line = r.readLine();
				while (line != null) {
					sb.append(line);
					line = r.readLine();
				}

				resultJson = new JSONObject(sb.toString());
				in.close();
				login_data = getSherlockActivity().getSharedPreferences(
						"LOGINDATA", Context.MODE_PRIVATE);
				prefsMod = login_data.edit(); // recupero il set parametri delle
												// sharedPrefs

				prefsMod.putString("nome", resultJson.getString("Nome"));
				// The address joins descInd, civico and descResi with single spaces; a missing key
				// throws before commit, so no partial profile is stored.
				prefsMod.putString(
						"indirizzo",
						resultJson.getString("descInd") + " "
								+ resultJson.getString("civico") + " "
								+ resultJson.getString("descResi"));

				nome = resultJson.getString("Nome");
				prefsMod.commit();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final Void result) {
			// If the request failed, nome was never assigned and is concatenated as it stands.
			String htmlTitle = "<b><font font-size='10px'; padding-left:10px; color='#FFFFFF'>Ciao "
					+ nome + "</font></b>";
			MainActivity tempAct = (MainActivity) getActivity();
			// The fragment may be detached by the time the task finishes, so the greeting is set
			// only while an activity is attached.
			if (tempAct != null) {
				tempAct.getSupportActionBar().setTitle(
						Html.fromHtml(htmlTitle));
			}
		}

	}

	/**
	 * Posts the menu query, builds the menu arrays and a fresh entry list off the UI thread, and
	 * hands them to setMenuCentrale on success.
	 */
	public class CallMenuCentrale extends AsyncTask<String, String, Void> {

		private ProgressDialog dialog;
		public String URL = "";
		public JSONArray result = null;
		private Activity frag_activity;
		private String query;
		Boolean connectionError = false;
		private final ArrayList<HashMap<String, String>> nuovaLista = new ArrayList<HashMap<String, String>>();

		public CallMenuCentrale(Activity act, String queryRequest) {
			SharedPreferences preferenze_ente = getActivity()
					.getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
			URL = preferenze_ente.getString("root", "") + "/servApp.pgm";

			this.frag_activity = act;
			this.query = queryRequest;
			// The progress dialog is built here, so the task must be constructed where an activity
			// context is available.
			dialog = new ProgressDialog(this.frag_activity);
			connectionError = false;

		}

		@Override
		protected Void doInBackground(String... params) {
			try {

				// A description may carry a title and up to two subtitle lines separated by this
				// tag.
				String delimiter = "<br />";

				URL url = new URL(URL);
				HttpsURLConnection httpscon = (HttpsURLConnection) url
						.openConnection();
				String query = this.query;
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
				StringBuilder sb = new StringBuilder();
				BufferedReader r = new BufferedReader(new InputStreamReader(
						new DoneHandlerInputStream(in)));
				String line = r.readLine();
				while (line != null) {

					sb.append(line);
					line = r.readLine();
				}
				result = new JSONArray(sb.toString());
				in.close();

				JSONObject c;

				// count the visible entries to size the menu arrays
				int inumVociVisibili = 0;
				// The first pass only counts entries with VISIB "1", so the arrays below are sized
				// exactly; for example, five entries with three visible give length 3.
				for (int i = 0; i < result.length(); i++) {
					c = result.getJSONObject(i);
					if (c.getString("VISIB").contentEquals("1")) {
						inumVociVisibili += 1;
					}
				}

				// These are fragment fields written from the background thread and read again in
				// onPostExecute.
				titleMenu = new String[inumVociVisibili];
				subtitleMenu = new String[inumVociVisibili];
				icon = new int[inumVociVisibili];
				int indiceVoceMenu = 0;

				try {
					for (int i = 0; i < result.length(); i++) {

						c = result.getJSONObject(i);

						String desc = c.getString("desc");
						// Replaces an undecodable character at the end of "...ibilit" with an
						// accented "à".
						desc = desc.replace("ibilit\ufffd", "ibilit\u00e0");

						String menu_visibile = c.getString("VISIB");

						String id = c.getString("id");

						if (menu_visibile.contentEquals("1")) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", id);

							String[] temp;
							// For "A<br />B<br />C" the title is "A" and the subtitle is "B\r\nC";
							// with one part the subtitle slot stays null and no "desc_submenu" is
							// stored; with more than three parts only the title is set.
							temp = desc.split(delimiter);

							titleMenu[indiceVoceMenu] = temp[0];

							map.put("desc", titleMenu[indiceVoceMenu]);
							if (temp.length == 2) {
								subtitleMenu[indiceVoceMenu] = temp[1];
								map.put("desc_submenu",
										subtitleMenu[indiceVoceMenu]);
							} else if (temp.length == 3) {
								subtitleMenu[indiceVoceMenu] = temp[1] + "\r\n"
										+ temp[2];
								map.put("desc_submenu",
										subtitleMenu[indiceVoceMenu]);
							}
							icon[indiceVoceMenu] = mapIcons.get(id);
							// The index advances only for visible entries, keeping the arrays,
							// nuovaLista and adapter rows aligned.
							indiceVoceMenu += 1;

							nuovaLista.add(map);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				// Any network or top-level parse failure marks the task failed, and onPostExecute
				// then leaves the current menu untouched.
				connectionError = true;
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}

			}
			return null;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			// The wait message is shown in larger bold text in the app's green colour for as long
			// as the request runs.
			SpannableString ss2 = new SpannableString("Attendere prego");
			ss2.setSpan(new RelativeSizeSpan(1.2f), 0, ss2.length(), 0); // set
																			// size
			ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
			ss2.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.sysCupGreen)), 0, ss2.length(), 0);
			this.dialog.setMessage(ss2);
			this.dialog.show();
		}

		@Override
		protected void onPostExecute(final Void result) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			// Once the fragment is detached there is no activity to build the adapter with, so the
			// result is dropped.
			if (getActivity() == null)
				return;
			// The menu is built only when the whole request and parse succeeded. Only then is the
			// list replaced, on the UI thread, together with the adapter: its positions must match
			// the adapter rows, because selectItemMenuCentrale indexes it by clicked position.
			if (!connectionError) {
				listaVociMenuCentrale.clear();
				listaVociMenuCentrale.addAll(nuovaLista);
				setMenuCentrale(titleMenu, subtitleMenu, icon);
			}

		}

	}

	/**
	 * Sends the entry at the clicked position to the host; the id is parsed as a decimal int, so
	 * "02" becomes 2 and "20" becomes 20.
	 */
	private void selectItemMenuCentrale(int position) {

		((MainActivity) getActivity()).setbSceltaMenuPrincipale(true);
		HashMap<String, String> voceMenuCentrale = listaVociMenuCentrale
				.get(position);
		descVocemenuCentrale = voceMenuCentrale.get("desc");
		((MainActivity) getActivity())
				.setDescVocemenuPrincipale(descVocemenuCentrale);

		String id_azione = voceMenuCentrale.get("id");
		((MainActivity) getActivity()).selectItem(Integer.parseInt(id_azione),
				descVocemenuCentrale, false);

	}

	/**
	 * Closing the failure dialog without retrying leaves the menu empty and asks the host to
	 * update its menu with a null argument.
	 */
	@Override
	public void onCloseDialog() {
		((MainActivity) getActivity()).hideshowMenu(null);

	}

	@Override
	public void onCloseDialogRetry() {
		// Detaches from the dialog before retrying; the retry does not recheck the host's network
		// flag and runs only with a non-empty session key.
		networkFailure.setDelegate(null);
		if (!sessionkey.contentEquals(""))
			lanciaMenuCentrale("task=getmenucen&smurfid=" + sessionkey
					+ "&cusl=" + codUsl);
		((MainActivity) getActivity()).setDescVocemenuPrincipale("Home");

	}

}
