/*
 * Shows the prestazioni held in MainActivity.elencoPrestazioni_SSN through DeletePrestaSSNAdapter
 * and rebuilds the adapter on every resume. The add button opens ActvSSN. The next button reads
 * MainActivity's count and either warns that at least one prestazione is needed or asks for
 * confirmation before opening PrenotaSSN2. Both moves replace content_frame with a named back
 * stack entry, so Back returns here and onResume refreshes the list.
 */
package com.symenex.icup.android.activity.ricetta_rossa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.MainActivity;
import com.symenex.icup.android.activity.adapters.DeletePrestaSSNAdapter;
import com.symenex.icup.android.multi.R;

import java.util.HashMap;

public class PrenotaSSN extends SherlockListFragment{

	// Istanza unica del fragment
	private static PrenotaSSN instance = null;

	/**
	 * Creates the fragment on the first call and returns the same object on every later call.
	 */
	public static PrenotaSSN getInstance(){
		if (instance == null) {
			instance = new PrenotaSSN();
		}

		return instance;
	}
	

	public SherlockListFragment autocompleteSSN = null;
	public SherlockFragment prenota2 = null;
	/**
	 * Shared by both navigation paths. Each click begins a fresh transaction and stores it here.
	 */
	FragmentTransaction ft = null; 					// Transazione di Fragment
	public ListAdapter adapter = null;
	public TextView dateEdit;


	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.ricetta_rossa_prenota_ssn1, container, false);

		((SherlockFragmentActivity) getActivity()).getSupportActionBar()
				.setTitle(Html.fromHtml("<b><font padding-left:5px; color='#FFFFFF'>Prenota con ricetta</font></b>"));


		Button btnAddPresta = (Button) rootView.findViewById(R.id.addPrestaz);
		btnAddPresta.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				autocompleteSSN = ActvSSN.getInstance();
				ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_left,R.anim.slide_right);
				ft.replace(R.id.content_frame,autocompleteSSN, "ACTVSSN");
				// A named entry, so Back leaves ActvSSN and resumes this fragment, which rebuilds
				// the list.
				ft.addToBackStack("ACTVSSN");
				ft.commit();

			}
		});

		Button btnNext = (Button) rootView.findViewById(R.id.btnPrenotaSSN2);
		btnNext.setOnClickListener (new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				// A count of zero opens an alert with only OK. Any other count asks for
				// confirmation through loadDialogAvanti.
				int countlista = ((MainActivity) activity).countItem_Lista_Prestazione_SSN();
				if(countlista == 0){
					// alert
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("ATTENZIONE");
					builder.setMessage("E' necessario inserire almeno una prestazione");

					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

								}
							});

					builder.show();
				} else {

					// load dialogo
					loadDialogAvanti("Attenzione", "Sei sicuro di aver inserito tutte le prestazioni?", true);

				}
			}
		});

		return rootView;	
	}

	public void onResume(){
		super.onResume();

		Activity activity = getActivity();
		// Rebuilt on each resume, so changes made to MainActivity's list while another fragment
		// was shown appear on return. Row keys "id" and "label" fill idssn and descssn.
		adapter = new DeletePrestaSSNAdapter(getSherlockActivity(), ((MainActivity)activity).elencoPrestazioni_SSN,
				R.layout.ricetta_rossa_rec_prestazione_ssn, from,
				to, activity);

		setAdapter(adapter);

	}

	public void setAdapter( ListAdapter adapter){
		setListAdapter(adapter);
		// getListView needs the fragment's view to exist, which holds here because the only caller
		// is onResume.
		ListView lv = getListView();


		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);

			}
		});

	}

	String[] from = { "id", "label"};
	// ids of xml
	int[] to = { R.id.idssn, R.id.descssn};
	
	/**
	 * negBtn true adds a NO button that only dismisses, while false leaves SI as the only choice.
	 * A null negBtn throws when it is unboxed.
	 */
	public void loadDialogAvanti(String title, String msg, Boolean negBtn){

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getSherlockActivity(),R.style.AlertDialogCustom));
		builder.setTitle(title);
		builder.setMessage(msg);
		
		
		builder.setPositiveButton("SI",
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// SI swaps in the shared PrenotaSSN2 instance under a named back stack entry, so
				// Back returns to this list.
				prenota2 = PrenotaSSN2.getInstance();
				ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_left,R.anim.slide_right);
				ft.replace(R.id.content_frame, prenota2 , "PRENOTASSN2");
				ft.addToBackStack("PRENOTASSN2");
				ft.commit();
			}
		});
		
		if (negBtn){
			builder.setNegativeButton("NO",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		builder.show();
		
	}

}
