/*
 * Mutable holder for five strings that travel together: three link values, a first-availability
 * date and a row index. All are set at once by the constructor and each has a getter and setter.
 * Nothing is validated, so any field may be null or empty.
 */
package com.symenex.icup.android.utils;

public class TagOrari {
	
	private String lnkdataData;
	private String lnkdataOre;
	private String dataPrimaDispo;
	private String lnkPrenotazione;
	private String rowIndex;
		
	/**
	 * Arguments map in order: lnkData, lnkOre, prima, lnkPrenota, row.
	 */
	public TagOrari(String lnkData, String lnkOre, String prima, String lnkPrenota, String row)
	{
		this.lnkdataData = lnkData;
		this.lnkdataOre = lnkOre;
		this.dataPrimaDispo = prima;
		this.lnkPrenotazione = lnkPrenota;
		this.rowIndex = row;
	}

	public String getRowIndex() {
		return rowIndex;
	}


	public void setRowIndex(String rowIndex) {
		this.rowIndex = rowIndex;
	}


	public String getLnkPrenotazione() {
		return lnkPrenotazione;
	}


	public void setLnkPrenotazione(String lnkPrenotazione) {
		this.lnkPrenotazione = lnkPrenotazione;
	}


	public String getLnkdataData() {
		return lnkdataData;
	}


	public void setLnkdataData(String lnkdataData) {
		this.lnkdataData = lnkdataData;
	}


	public String getLnkdataOre() {
		return lnkdataOre;
	}


	public void setLnkdataOre(String lnkdataOre) {
		this.lnkdataOre = lnkdataOre;
	}


	public String getDataPrimaDispo() {
		return dataPrimaDispo;
	}


	public void setDataPrimaDispo(String dataPrimaDispo) {
		this.dataPrimaDispo = dataPrimaDispo;
	}

}
