package com.symenex.icup.android.utils;

import android.content.Context;

public class ConnectionDetector {

	private Context _context;

	public ConnectionDetector(Context context) {
		this._context = context;
	}

	/**
	 * True when the device has a connected network, the same test as Utils.isNetworkAvailable.
	 */
	public boolean isConnectingToInternet() {
		return Utils.isNetworkAvailable(_context);
	}
}
