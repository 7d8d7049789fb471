/*
 * Shows the first step of the SSN booking flow: a list of the services held by MainActivity, a
 * button that opens ActvSSN in the content frame, and a button that reports to the host activity.
 * The list adapter is built in onActivityCreated from MainActivity's elencoPrestazioni_SSN and
 * rebuilt by resetAdapter. Both paths go through setAdapter, which needs the fragment's view to
 * exist.
 */
package com.symenex.icup.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.symenex.icup.android.activity.ricetta_rossa.ActvSSN;
import com.symenex.icup.android.multi.R;

@SuppressWarnings("deprecation")
public class Page1Fragment extends SherlockListFragment {
	/**
	 * Set once by getInstance and never cleared here, so every caller gets the same fragment
	 * object.
	 */
	private static Page1Fragment instance = null;
	Button btnWrite, btnAddPrestaz;
	Fragment actv_ssn =null;
	public String ptext="..PAGE 1..";

	/**
	 * In each row, key id is bound to R.id.idssn and key label to R.id.descssn.
	 */
	String[] from   = new String[]{"id", "label"};
	int[] to        = new int[]{R.id.idssn, R.id.descssn};


	public ListAdapter adapter = null;

	private OnPageListener pageListener;

	// Interface to register with activity to receive events
	public interface OnPageListener {
		public void onPage1(String link);
	}

	public static Page1Fragment getInstance() {
		if (instance==null)
		{
			instance = new Page1Fragment();
		}
		return instance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("EVENT-onAttach", "onAttach");

		// A host that does not implement OnPageListener gets a fallback that only logs, so
		// pageListener is never null once the fragment is attached.
		if (activity instanceof OnPageListener) {
			pageListener = (OnPageListener) activity;
		} else {
			pageListener = new OnPageListener() {
				@Override
				public void onPage1(String message) {
					Log.d("PAG1", "Button event from page 1 : "+message);
				}
			};
		}
	}

	@Override
	public void onResume() {
		Log.d("EVENT-onResume", "onResume");
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be MainActivity, whose elencoPrestazioni_SSN supplies the
		// rows as maps keyed by the names in from.
		adapter = new SimpleAdapter(getSherlockActivity(), ((MainActivity)getActivity()).elencoPrestazioni_SSN, R.layout.ricetta_rossa_rec_prestazione_ssn, from, to);
		setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("EVENT-onCreateView", "onCreateView");
		View view = inflater.inflate(R.layout.step1_ssn, container, false);
		btnWrite = (Button) view.findViewById(R.id.btnSucc1);
		btnAddPrestaz = (Button) view.findViewById(R.id.btnActv);
		btnAddPrestaz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fman = Page1Fragment.this.getFragmentManager();
				FragmentTransaction ft = fman.beginTransaction();
				actv_ssn = ActvSSN.getInstance();
				ActvSSN fb = new ActvSSN();
				// Replaces the whole content frame with a new ActvSSN and records the transaction
				// as PRENOTASSN, so Back restores this page.
				ft.replace(R.id.content_frame, fb);
				ft.addToBackStack("PRENOTASSN");
				ft.commit();
			}
		});
		btnWrite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageListener.onPage1("Page 1 to");
			}
		});
		return view;
	}

	public void setText(String item) {
	}

	/**
	 * getListView needs the fragment's view to be created, so this must run after onCreateView, as
	 * it does when called from onActivityCreated.
	 */
	public void setAdapter(ListAdapter adapter)
	{
		setListAdapter(adapter);
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	/**
	 * Builds a fresh adapter over the current elencoPrestazioni_SSN so the list shows its present
	 * contents; the same precondition as setAdapter applies.
	 */
	public void resetAdapter()
	{
		adapter = new SimpleAdapter(getSherlockActivity(), ((MainActivity)getActivity()).elencoPrestazioni_SSN, R.layout.ricetta_rossa_rec_prestazione_ssn, from, to);
		setAdapter(adapter);
	}

}
