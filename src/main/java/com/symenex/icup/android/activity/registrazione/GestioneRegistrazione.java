package com.symenex.icup.android.activity.registrazione;

/**
 * The data of one registration (MainActivity.registra) or of the profile being edited
 * (MainActivity.modificaProfilo), filled and read step by step by the screens. Every value starts
 * null except privacy, which starts "" (the "not yet read" state of Registrazione3).
 */
public class GestioneRegistrazione {

	private String codFiscale;
	private String nome;
	private String cognome;
	private String sesso;
	private String dataNascita;
	private String comuneNascita;
	private String codcomuneNascita;
	private String cittadinanza;
	private String codcittadinanza;
	private String comuneResidenza;
	private String codcomuneResidenza;
	private String comuneDomicilio;
	private String codcomuneDomicilio;
	private String telefono;
	private String via;
	private String topon;
	private String civico;
	private String email;
	private String confermaEmail;
	private String password;
	private String confermaPassword;
	private String codvia;
	private String privacy = "";
	private String testoMsg;
	private boolean registratoAnagrafe = false;

	/**
	 * Forgets everything entered so far, back to the start state.
	 */
	public void clear_Registrazione() {
		codFiscale = null;
		nome = null;
		cognome = null;
		sesso = null;
		dataNascita = null;
		comuneNascita = null;
		codcomuneNascita = null;
		cittadinanza = null;
		codcittadinanza = null;
		comuneResidenza = null;
		codcomuneResidenza = null;
		comuneDomicilio = null;
		codcomuneDomicilio = null;
		telefono = null;
		via = null;
		topon = null;
		civico = null;
		email = null;
		confermaEmail = null;
		password = null;
		confermaPassword = null;
		codvia = null;
		privacy = "";
		testoMsg = null;
		registratoAnagrafe = false;
	}

	public String getCodFiscale() {
		return codFiscale;
	}

	public void setCodFiscale(String codFiscale) {
		this.codFiscale = codFiscale;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCognome() {
		return cognome;
	}

	public void setCognome(String cognome) {
		this.cognome = cognome;
	}

	public String getSesso() {
		return sesso;
	}

	public void setSesso(String sesso) {
		this.sesso = sesso;
	}

	public String getDataNascita() {
		return dataNascita;
	}

	public void setDataNascita(String dataNascita) {
		this.dataNascita = dataNascita;
	}

	public String getComuneNascita() {
		return comuneNascita;
	}

	public void setComuneNascita(String comuneNascita) {
		this.comuneNascita = comuneNascita;
	}

	public String getCodcomuneNascita() {
		return codcomuneNascita;
	}

	public void setCodcomuneNascita(String codcomuneNascita) {
		this.codcomuneNascita = codcomuneNascita;
	}

	public String getCittadinanza() {
		return cittadinanza;
	}

	public void setCittadinanza(String cittadinanza) {
		this.cittadinanza = cittadinanza;
	}

	public String getCodcittadinanza() {
		return codcittadinanza;
	}

	public void setCodcittadinanza(String codcittadinanza) {
		this.codcittadinanza = codcittadinanza;
	}

	public String getComuneResidenza() {
		return comuneResidenza;
	}

	public void setComuneResidenza(String comuneResidenza) {
		this.comuneResidenza = comuneResidenza;
	}

	public String getCodcomuneResidenza() {
		return codcomuneResidenza;
	}

	public void setCodcomuneResidenza(String codcomuneResidenza) {
		this.codcomuneResidenza = codcomuneResidenza;
	}

	public String getComuneDomicilio() {
		return comuneDomicilio;
	}

	public void setComuneDomicilio(String comuneDomicilio) {
		this.comuneDomicilio = comuneDomicilio;
	}

	public String getCodcomuneDomicilio() {
		return codcomuneDomicilio;
	}

	public void setCodcomuneDomicilio(String codcomuneDomicilio) {
		this.codcomuneDomicilio = codcomuneDomicilio;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getVia() {
		return via;
	}

	public void setVia(String via) {
		this.via = via;
	}

	public String getTopon() {
		return topon;
	}

	public void setTopon(String topon) {
		this.topon = topon;
	}

	public String getCivico() {
		return civico;
	}

	public void setCivico(String civico) {
		this.civico = civico;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getConfermaEmail() {
		return confermaEmail;
	}

	public void setConfermaEmail(String confermaEmail) {
		this.confermaEmail = confermaEmail;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getConfermaPassword() {
		return confermaPassword;
	}

	public void setConfermaPassword(String confermaPassword) {
		this.confermaPassword = confermaPassword;
	}

	public void setCodvia(String codvia) {
		this.codvia = codvia;
	}

	public String getPrivacy() {
		return privacy;
	}

	public void setPrivacy(String privacy) {
		this.privacy = privacy;
	}

	public String getTestoMsg() {
		return testoMsg;
	}

	public void setTestoMsg(String testoMsg) {
		this.testoMsg = testoMsg;
	}

	public boolean isRegistratoAnagrafe() {
		return registratoAnagrafe;
	}

	public void setRegistratoAnagrafe(boolean registratoAnagrafe) {
		this.registratoAnagrafe = registratoAnagrafe;
	}
}
