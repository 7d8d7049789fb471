/*
 * Handles the tap on a booking notification: when started with an action containing OPENPDF, it
 * passes the booking number and entity code on in a SET_NOTIFICATION_TASK broadcast and closes
 * itself. With any other action it just shows its layout and menu.
 */
package com.symenex.icup.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.symenex.icup.android.multi.R;

public class DetailsPrenotaActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details_prenota);
		Intent intent = getIntent();
		if (intent.getAction().contains("OPENPDF")) {
			String numPrenotaz = intent.getStringExtra("NUMPRENOTAZIONE");
			String codente = intent.getStringExtra("CODENTE");
			Intent taskIntent = new Intent();
			taskIntent.setAction("SET_NOTIFICATION_TASK");
			taskIntent.putExtra("NUMPRENOTAZIONE", numPrenotaz);
			taskIntent.putExtra("CODENTE", codente);
			// finish() only marks the activity for closing, so the broadcast below is still sent.
			finish();
			sendBroadcast(taskIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.details_prenota, menu);
		return true;
	}

}
