/*
 * Fixed two-digit string codes, one per menu entry. Each value is distinct: they run from 00 to
 * 10, then jump to 20 and 21, so a code can be matched against incoming menu identifiers with
 * equals.
 */
package com.symenex.icup.android.utils;

public class MenuStrings {
	
	public static final String HOME = "00";
	public static final String CONSULTAZIONE_DISPO = "01";
	public static final String PRENOTAZIONE_SSN = "02";
	public static final String PRENOTAZIONE_LP = "03";
	public static final String GESTIONE_PRENOTAZIONI = "04";
	public static final String PROFILO = "05";
	public static final String AVVERTENZE = "06";
	public static final String SEGNALAZIONE = "07";
	public static final String HELP = "08";
	public static final String LISTA_ENTI = "09";
	public static final String LOGIN_LOGOUT = "10";
	public static final String PRENOTAZIONE_SSN_WHITE = "20";
	public static final String RILASCIA_RICETTA = "21";
}
