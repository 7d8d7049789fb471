/*
 * Holds one booking as a set of string values, such as the number, date, time, clinic, amount,
 * payment state and status, together with the links for reprinting, the map, the barcode,
 * cancelling, changing the date and paying. It also keeps the booking's list of services as maps
 * of strings. Every value comes from the constructor, and some of the fields can be changed later
 * through setters.
 */
package com.symenex.icup.android.activity.gestione_prenotazioni;

import java.util.ArrayList;
import java.util.HashMap;

public class GestionePrenotazione {
	
	private String numerop;
	private String data;
	private String ora;
	private String desAmbul;
	private String importo;
	private String pagato;
	private String stato;
	private String ristampa;
	private String mappa; 
	private String codiceBarre;
	private String annullamento;
	private String cambiaData;
	private String pagamento;
	private String datiPagamento;
	/**
	 * Each entry describes one service in the booking, as a map from string keys to string values.
	 */
	private ArrayList<HashMap<String,String>> listaPrestazioniPrenotazione;	
	
	

	/**
	 * The cambiadata parameter fills the cambiaData field. The list is kept by reference, not
	 * copied, so later changes the caller makes to it show through
	 * getListaPrestazioniPrenotazione.
	 */
	public GestionePrenotazione(String numerop,String data,String ora,String desAmbul,String importo, String pagato, String stato, String ristampa, String mappa, String codiceBarre, String annullamento, String cambiadata,String pagamento, String datiPagamento,ArrayList<HashMap<String,String>> listaprestazioni) {
		
		this.numerop=numerop;
		this.data=data;
		this.ora=ora;
		this.desAmbul = desAmbul;
		this.importo=importo;
		this.pagato=pagato;
		this.stato=stato;
		this.ristampa=ristampa;
		this.mappa=mappa;
		this.codiceBarre=codiceBarre;
		this.annullamento=annullamento;
		this.cambiaData=cambiadata;
		this.pagamento=pagamento;
		this.datiPagamento = datiPagamento;
		this.listaPrestazioniPrenotazione=listaprestazioni;
		
	}
	
	
	public String getPagato() {
		return pagato;
	}

	public String getImporto() {
		return importo;
	}

	public String getDesAmbul() {
		return desAmbul;
	}

	public void setDesAmbul(String desAmbul) {
		this.desAmbul = desAmbul;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getStato() {
		return stato;
	}

	public void setStato(String stato) {
		this.stato = stato;
	}

	public String getRistampa() {
		return ristampa;
	}

	public void setRistampa(String ristampa) {
		this.ristampa = ristampa;
	}

	public String getMappa() {
		return mappa;
	}

	public void setMappa(String mappa) {
		this.mappa = mappa;
	}

	public String getCodiceBarre() {
		return codiceBarre;
	}

	public void setCodiceBarre(String codiceBarre) {
		this.codiceBarre = codiceBarre;
	}

	public String getAnnullamento() {
		return annullamento;
	}

	public void setAnnullamento(String annullamento) {
		this.annullamento = annullamento;
	}

	public String getCambiaData() {
		return cambiaData;
	}

	public void setCambiaData(String cambiaData) {
		this.cambiaData = cambiaData;
	}


	public String getPagamento() {
		return pagamento;
	}


	public void setPagamento(String pagamento) {
		this.pagamento = pagamento;
	}


	/**
	 * Returns the same list object passed to the constructor, so a caller that changes it also
	 * changes this booking's data.
	 */
	public ArrayList<HashMap<String, String>> getListaPrestazioniPrenotazione() {
		return listaPrestazioniPrenotazione;
	}
	
}
