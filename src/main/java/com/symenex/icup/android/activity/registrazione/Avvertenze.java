package com.symenex.icup.android.activity.registrazione;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.symenex.icup.android.multi.R;

/**
 * The notices of the chosen ente: the page whose address was saved as "web" in the "LOGINDATA"
 * preferences when the ente was chosen.
 */
public class Avvertenze extends SherlockFragment {

	private static Avvertenze instance = null;

	public static Avvertenze getInstance() {
		if (instance == null) instance = new Avvertenze();
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.avvertenze, container, false);
		WebView webView = (WebView) rootView.findViewById(R.id.avvertenzeWeb);
		webView.setWebViewClient(new WebViewClient());
		SharedPreferences preferenze_ente = getActivity().getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
		webView.loadUrl(preferenze_ente.getString("web", ""));
		return rootView;
	}
}
