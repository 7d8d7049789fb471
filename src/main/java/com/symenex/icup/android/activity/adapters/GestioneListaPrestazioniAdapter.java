package com.symenex.icup.android.activity.adapters;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The services of one booking in the booking details. The rows bind "prestazione", "branca",
 * "localita" and "luogo" and leave clicks to the list, whose item click shows the "avvertenze".
 */
public class GestioneListaPrestazioniAdapter extends SimpleAdapter {

	public GestioneListaPrestazioniAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
