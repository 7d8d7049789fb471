/*
 * Shared key strings and one int code, declared as public static final constants and grouped under
 * the section comments. The String values are compile-time constants, so javac copies them into
 * every class that uses them. After changing a value, recompile all callers.
 */
package com.symenex.icup.android.utils;

public class Constants {
	/**
	 * PRIMO_AVVIO has a lowercase value with an underscore, while SCELTO_ENTE's value is
	 * uppercase. String comparisons and map lookups are case-sensitive, so keep each value exactly
	 * as written.
	 */
	public static final String PRIMO_AVVIO = "primo_avvio"; 
	
	public static final String SCELTO_ENTE = "SCELTO_ENTE";
	/**
	 * GETBARCODE is the only int constant here; every other member is a String.
	 */
	public static final int GETBARCODE = 999;
	
	/**
	 * The keys from NOME to OKINFORMATIVA are lowercase, with underscores between words. For
	 * example, DATANASCITA is data_nascita and CODFISCALE is codice_fiscale.
	 */
	public static final String NOME = "nome";
	public static final String COGNOME = "cognome";
	public static final String DATANASCITA = "data_nascita";
	public static final String COMUNENASCITA = "comune_nascita";
	public static final String SESSO = "sesso";
	public static final String COMUNERESIDENZA = "comune_residenza";
	public static final String COMUNEDOMICILIO = "comune_domicilio";
	public static final String VIA = "via";
	public static final String CIVICO = "civico";
	public static final String CODFISCALE = "codice_fiscale";
	public static final String CITTADINANZA = "cittadinanza";
	/**
	 * INDIRIZZO is lowercase indirizzo, while TAG_GESTIONE_PRENOTAZIONI_PRESTA_INDIRIZZO is
	 * capitalised Indirizzo, so the two never match in a case-sensitive comparison.
	 */
	public static final String INDIRIZZO = "indirizzo";
	public static final String TELEFONO = "telefono";
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	public static final String OKINFORMATIVA = "ok_informativa";
	//TAG json path root
	public static final String TAG_PATH_JSON = "root";
	public static final String TAG_PATHIMG = "pathimg";
	//ID TAG menu
	public static final String TAG_MENU_ID = "id";
	/**
	 * desc is also the value of TAG_DESC, TAG_PRONTADISP_DESC, TAG_PD_MEDICI_PRESTA_DESC,
	 * TAG_PD_SPECIALITA_DESC, TAG_PRESTAZIONI_SSN_DESC and TAG_TOTALI_SSN_DESC.
	 * TAG_RIEP_RICETTA_BIANCA_PRESTAZIONI_DESC is uppercase DESC and is a different key.
	 */
	public static final String TAG_MENU_DESC = "desc";
	/**
	 * The value is VISIB, not the full word in the constant's name.
	 */
	public static final String TAG_MENU_VISIBILE = "VISIB";
	//sub description TAG
	public static final String TAG_SUB_MENU_DESC = "desc_submenu";
	
	//REGIONI
	public static final String TAG_REG_ID = "id";
	/**
	 * The values id, label and value of this group repeat as TAG_SSN_ID, TAG_SSN_LABEL and
	 * TAG_SSN_VALUE, and id also as TAG_MENU_ID and TAG_VERIFICA_SSN_ID. Each constant is
	 * separate, so changing one leaves the others unchanged.
	 */
	public static final String TAG_REG_LABEL = "label";
	public static final String TAG_REG_VALUE = "value";
	public static final String TAG_REG_PROV = "prov";
	
	//TAGS iscrizioni
	public static final String TAG_USER = "USER";
	/**
	 * Like TAG_USER above, these keys are uppercase, except TAG_WEB, whose value is lowercase web.
	 */
	public static final String TAG_PWD = "PWD";
	public static final String TAG_SMURFID = "SMURFID";
	public static final String TAG_CODICE_PRENOTAZIONE = "CODPRE";
	public static final String TAG_EMAIL = "EMAIL";
	public static final String TAG_LOGES = "LOGES";
	public static final String TAG_WEB = "web";
	
	//VERIFICA SSN
	public static final String TAG_VERIFICA_SSN_ID = "id";
	/**
	 * msg is also the value of TAG_CALENDARIO_SSN_MSG.
	 */
	public static final String TAG_VERIFICA_SSN_MSG = "msg";
	public static final String TAG_VERIFICA_SSN_ERRORI = "errori";
	
	//PRE LOGIN JSON PATH MENU
	public static final String TAG_LOGGED_STATE = "LOGGED";
	public static final String TAG_PRESTAZIONI_LP_DELETE = "elimina";
	
	//GESTIONE PRENOTAZIONI
	public static final String TAG_GESTIONE_PRENOTAZIONI_PRENOTAZIONI = "prenotazioni"; 
	/**
	 * Most keys in this group are lowercase, but cambiaData, codiceBarre and desAmbul are camel
	 * case, and Pagamento, DatiPagamento and Indirizzo start with a capital. Copy each value
	 * exactly when adding a sibling key.
	 */
	public static final String TAG_GESTIONE_PRENOTAZIONI_STATO = "stato";
	/**
	 * data is shared with TAG_ARRAY_DISPONIB and TAG_PD_MEDICI_DATA, while
	 * TAG_APPUNTAMENTO_SSN_DATA is capitalised Data.
	 */
	public static final String TAG_GESTIONE_PRENOTAZIONI_DATA = "data";
	public static final String TAG_GESTIONE_PRENOTAZIONI_PAGATO = "pagato";
	public static final String TAG_GESTIONE_PRENOTAZIONI_NUMEROP = "numerop";
	public static final String TAG_GESTIONE_PRENOTAZIONI_ORA = "ora";
	public static final String TAG_GESTIONE_PRENOTAZIONI_DETTAGLIO = "dettaglio";
	/**
	 * indiceriga is shared with TAG_PRONTADISP_INDEX and TAG_PD_MEDICI_PRESTA_INDEX.
	 */
	public static final String TAG_GESTIONE_PRENOTAZIONI_INDEX = "indiceriga";
	public static final String TAG_GESTIONE_PRENOTAZIONI_DETTAGLIO_ANNULLA = "annullamento";
	public static final String TAG_GESTIONE_PRENOTAZIONI_DETTAGLIO_CAMBIADATA = "cambiaData";
	public static final String TAG_GESTIONE_PRENOTAZIONI_DETTAGLIO_BARRE = "codiceBarre";
	public static final String TAG_GESTIONE_PRENOTAZIONI_DETTAGLIO_MAPPA = "mappa";
	public static final String TAG_GESTIONE_PRENOTAZIONI_DETTAGLIO_RISTAMPA = "ristampa";
	/**
	 * Pagamento is shared with TAG_RIEPILOGO_PAGAMENTO.
	 */
	public static final String TAG_GESTIONE_PRENOTAZIONI_DETTAGLIO_PAGA = "Pagamento";
	public static final String TAG_GESTIONE_PRENOTAZIONI_DETTAGLIO_DATIPAGA = "DatiPagamento";
	public static final String TAG_GESTIONE_PRENOTAZIONI_DESAMBUL = "desAmbul";
	/**
	 * This is lowercase prestazioni, whereas TAG_APPUNTAMENTO_SSN_PRESTAZIONI and
	 * TAG_RIEP_RICETTA_BIANCA_PRESTAZIONI_HEADER are capitalised Prestazioni.
	 */
	public static final String TAG_GESTIONE_PRENOTAZIONI_PRESTA = "prestazioni";
	/**
	 * Lowercase prestazione, distinct from TAG_DESC_PRESTAZIONE's capitalised Prestazione.
	 */
	public static final String TAG_GESTIONE_PRENOTAZIONI_PRESTA_PRESTAZIONE = "prestazione";
	public static final String TAG_GESTIONE_PRENOTAZIONI_PRESTA_LOCALITA = "localita";
	/**
	 * branca is shared with TAG_PRONTADISP_BRANCA and TAG_SSN_BRANCA.
	 */
	public static final String TAG_GESTIONE_PRENOTAZIONI_PRESTA_BRANCA = "branca";
	public static final String TAG_GESTIONE_PRENOTAZIONI_PRESTA_AVVERTENZA = "avvertenze";
	public static final String TAG_GESTIONE_PRENOTAZIONI_PRESTA_PREPARAZIONE = "preparazione";
	public static final String TAG_GESTIONE_PRENOTAZIONI_PRESTA_INDIRIZZO = "Indirizzo";
	public static final String TAG_GESTIONE_PRENOTAZIONI_PRESTA_LUOGO = "luogo";
	public static final String TAG_GESTIONE_PRENOTAZIONI_IMPORTO = "importo";
	
	//TAG PAG. DISPONIBILITA' (tabella)
	public static final String TAG_PRESIDIO = "presidio";
	/**
	 * TAG_PRESIDIO and TAG_UBICAZIONE are lowercase, like TAG_SSN_PRESIDIO_BIANCA and
	 * TAG_SSN_UBICAZIONE_BIANCA. The TAG_PD_MEDICI_ and TAG_SSN_ versions are capitalised Presidio
	 * and Ubicazione.
	 */
	public static final String TAG_UBICAZIONE = "ubicazione";
	public static final String TAG_DESC = "desc";
	/**
	 * prima is shared with TAG_SSN_PRIMA_BIANCA.
	 */
	public static final String TAG_PRIMA = "prima";
	public static final String TAG_PRENOTABILE = "prenotabile";
	public static final String TAG_INTESTAZIONI_DISPONIB = "intestazioni";
	public static final String TAG_PAGPREC_DISPONIB = "PagPrec";
	public static final String TAG_PAGSUCC_DISPONIB = "PagSucc";
	public static final String TAG_ARRAY_DISPONIB = "data";
	public static final String TAG_DISPONIB_ICUP = "icup";
	public static final String TAG_DISPONIB_SPORTELLO = "sportello";
	public static final String TAG_DISPONIB_TELEFONICA = "tel";
	public static final String TAG_DISPONIB_PREPARAZIONE = "ipreparazione";
	/**
	 * link is also the value of TAG_PD_SPECIALITA_SLINK, TAG_CALENDARIO_SSN_LINK and
	 * TAG_RIEP_RICETTA_BIANCA_LINK.
	 */
	public static final String TAG_LINK_ORARI = "link";
	public static final String TAG_LNK_PREN = "lnkpren";
	/**
	 * table is shared with TAG_PD_MEDICI_TABLE.
	 */
	public static final String TAG_TABLE_DISPONIB = "table";
	
	//TAGS PRONTA DISPONIBILITA'
	public static final String TAG_PRONTADISP_RRNTT = "RRNTT";
	/**
	 * presta is shared with TAG_PD_MEDICI_PRESTA.
	 */
	public static final String TAG_PRONTADISP_PRESTA = "presta";
	public static final String TAG_PRONTADISP_DESC = "desc";
	public static final String TAG_PRONTADISP_PRIO = "prio";
	public static final String TAG_PRONTADISP_PRERIC = "preRic";
	public static final String TAG_PRONTADISP_BRANCA = "branca";
	public static final String TAG_PRONTADISP_INDEX = "indiceriga";
	/**
	 * codice is shared with TAG_PD_SPECIALITA_CODICE and TAG_PRESTAZIONI_SSN_CODICE.
	 */
	public static final String TAG_PRONTADISP_CODICE = "codice";
	
	//PRENOTA BIANCA FINE
	public static final String TAG_PRENOTA_FINE_TESTO = "testo";
	public static final String TAG_PRENOTA_FINE_TESTO2 = "testo2";
	public static final String TAG_PRENOTA_FINE_PAGA = "paga";
	public static final String TAG_PRENOTA_FINE_NUMP = "Nump";
	public static final String TAG_PRENOTA_FINE_LINKPDF = "lnkpdf";
	
	//RIEPILOGO
	public static final String TAG_RIEPILOGO_SPOSTA = "Sposta";
	/**
	 * The value is title, which does not follow the constant's name, and TAG_RIEPILOGO_SSN_TITLE
	 * has the same value.
	 */
	public static final String TAG_RIEPILOGO_SPOSTAMENTO = "title";
	public static final String TAG_RIEPILOGO_CONFERMA = "Conferma";
	public static final String TAG_RIEPILOGO_INDIETRO = "indietro";
	public static final String TAG_RIEPILOGO_PAGAMENTO = "Pagamento";
	public static final String TAG_RIEPILOGO_ALTRE = "AggiungiAltre";
	
	//PD TAG (prenota disponibilita' medici specialisti)
	public static final String TAG_PD_MEDICI_TABLE = "table";
	public static final String TAG_PD_MEDICI_DATA = "data";
	/**
	 * Values may hold spaces and an apostrophe, as in Prima disponibilita', which TAG_SSN_PRIMA
	 * also uses, so match them character for character.
	 */
	public static final String TAG_PD_MEDICI_PDISP = "Prima disponibilita'";
	public static final String TAG_PD_MEDICI_PRESIDIO = "Presidio";
	public static final String TAG_PD_MEDICI_UBICAZIONE = "Ubicazione";
	public static final String TAG_PD_MEDICI_SPECIALISTA = "Specialista";
	public static final String TAG_PD_MEDICI_SELEZIONA = "Seleziona";
	/**
	 * CambioDataDate, CambioDataOre and Seleziona here equal TAG_SSN_CAMBIODATADATE,
	 * TAG_SSN_CAMBIODATAORE and TAG_SSN_SELEZIONA.
	 */
	public static final String TAG_PD_MEDICI_CAMBIODATADATE = "CambioDataDate";
	public static final String TAG_PD_MEDICI_CAMBIODATAORE = "CambioDataOre";
	public static final String TAG_PD_MEDICI_PRESTA = "presta";
	public static final String TAG_PD_MEDICI_PRESTA_CHECKPRESTA = "checkPresta";
	public static final String TAG_PD_MEDICI_PRESTA_INDEX = "indiceriga";
	public static final String TAG_PD_MEDICI_PRESTA_DESC = "desc";
	/**
	 * costo is shared with TAG_PRESTAZIONI_SSN_COSTO and TAG_TOTALI_SSN_COSTO.
	 */
	public static final String TAG_PD_MEDICI_PRESTA_COSTO = "costo";
	public static final String TAG_PD_MEDICI_AGG_PRESTA_LNK = "indir";
	
	//PD SPECIALITA' TAG
	public static final String TAG_PD_SPECIALITA_SPECIA = "specia";
	public static final String TAG_PD_SPECIALITA_DESC = "desc";
	public static final String TAG_PD_SPECIALITA_SLINK = "link";
	public static final String TAG_PD_SPECIALITA_CODICE = "codice";
	
	
	
	//SSN PRESTAZIONI ETC..
	public static final String TAG_SSN_BRANCA = "branca";
	/**
	 * Capitalised Ambulatorio, while TAG_SSN_AMBULATORIO_BIANCA and TAG_AMBULATORIO are lowercase
	 * ambulatorio.
	 */
	public static final String TAG_SSN_AMBULATORIO = "Ambulatorio";
	public static final String TAG_SSN_PRESIDIO = "Presidio";
	public static final String TAG_SSN_UBICAZIONE = "Ubicazione";
	public static final String TAG_SSN_PRIMA = "Prima disponibilita'";
	public static final String TAG_SSN_CAMBIODATADATE = "CambioDataDate";
	public static final String TAG_SSN_CAMBIODATAORE = "CambioDataOre";
	public static final String TAG_SSN_SELEZIONA = "Seleziona";
	public static final String TAG_SSN_ID = "id";
	public static final String TAG_SSN_LABEL = "label";
	public static final String TAG_SSN_VALUE = "value";
	/**
	 * The _BIANCA variants have values unlike their plain TAG_SSN_ counterparts. For example,
	 * TAG_SSN_PRIMA is Prima disponibilita' but TAG_SSN_PRIMA_BIANCA is prima, and
	 * TAG_SSN_SELEZIONA is Seleziona but TAG_SSN_SELEZIONA_BIANCA is lnkSel.
	 */
	public static final String TAG_SSN_PRIMA_BIANCA = "prima";
	public static final String TAG_SSN_SELEZIONA_BIANCA = "lnkSel";
	public static final String TAG_SSN_AMBULATORIO_BIANCA = "ambulatorio";
	public static final String TAG_SSN_UBICAZIONE_BIANCA = "ubicazione";
	public static final String TAG_SSN_PRESIDIO_BIANCA = "presidio";
	public static final String TAG_SSN_CAMBIODATAORE_BIANCA = "lnkdataora";
	public static final String TAG_SSN_CAMBIODATADATE_BIANCA = "lnkdate";
	
	
	
	public static final String TAG_PREPARAZIONI = "preparazioni";
	public static final String TAG_PRESTAZIONI_SSN_CODICE = "codice";
	public static final String TAG_PRESTAZIONI_SSN_DESC = "desc";
	public static final String TAG_PRESTAZIONI_SSN_COSTO = "costo";
	
	
	public static final String TAG_TOTALI_SSN_TOTALI = "Totali";
	public static final String TAG_TOTALI_SSN_COSTO = "costo";
	public static final String TAG_TOTALI_SSN_DESC = "desc";
	
	//TAGS RIEPILOGO APPUNTAMENTO SSN
	public static final String TAG_RIEPILOGO_SSN_APPUNTAMENTO = "Appuntamento";
	public static final String TAG_RIEPILOGO_SSN_TITLE = "title";
	public static final String TAG_APPUNTAMENTO_SSN_AMBULATORIO = "Ambulatorio";
	public static final String TAG_APPUNTAMENTO_SSN_SEDE = "Sede";
	/**
	 * Capitalised Data, distinct from the lowercase data used by TAG_GESTIONE_PRENOTAZIONI_DATA.
	 */
	public static final String TAG_APPUNTAMENTO_SSN_DATA = "Data";
	public static final String TAG_APPUNTAMENTO_SSN_ORA = "Ora";
	public static final String TAG_APPUNTAMENTO_SSN_PRESSO = "Presso";
	public static final String TAG_APPUNTAMENTO_SSN_PRESTAZIONI = "Prestazioni";
	
	//TAGS PRENOTABILITA' SSN
	public static final String TAG_PRENOTABILITA = "Prenotabilita";
	
	//TAGS CALENDARIO SSN
	public static final String TAG_CALENDARIO_SSN_DATE = "date";
	public static final String TAG_CALENDARIO_SSN_MSG = "msg";
	public static final String TAG_CALENDARIO_SSN_ORARI = "orari";
	public static final String TAG_CALENDARIO_SSN_ORARIO = "orario";
	public static final String TAG_CALENDARIO_SSN_LINK = "link";
	public static final String TAG_CALENDARIO_SSN_MESE = "mese";
	public static final String TAG_CALENDARIO_SSN_ANNO = "anno";
	public static final String TAG_CALENDARIO_SSN_GIORNO = "giorno";
	public static final String TAG_CALENDARIO_SSN_BTN_SUCC = "succ";
	public static final String TAG_CALENDARIO_SSN_BTN_PREC = "prec";
	
	//RIEPILOGO RICETTA BIANCA
	public static final String TAG_RIEP_RICETTA_BIANCA_HEADER = "Ricetta";
	
	public static final String TAG_RIEP_RICETTA_BIANCA_CODFISCA = "codfisca";
	public static final String TAG_RIEP_RICETTA_BIANCA_COGNOME = "cognome";
	public static final String TAG_RIEP_RICETTA_BIANCA_NOME = "nome";
	/**
	 * Capitalised Sesso, distinct from SESSO's lowercase sesso.
	 */
	public static final String TAG_RIEP_RICETTA_BIANCA_SESSO = "Sesso";
	public static final String TAG_RIEP_RICETTA_BIANCA_NASCITA = "nascita";
	
	/**
	 * Casing in this group varies: NRE, ACODICE, DATARICE, MPI, CVP, DESC, IDPRE, NTR and the
	 * SCELTA keys are uppercase. Medico, TipoMedico and Priorita are capitalised, and msgError and
	 * msgAlloca are camel case.
	 */
	public static final String TAG_RIEP_RICETTA_BIANCA_NRE = "NRE";
	public static final String TAG_RIEP_RICETTA_BIANCA_LINK = "link";
	public static final String TAG_RIEP_RICETTA_BIANCA_MSGERROR = "msgError";
	public static final String TAG_RIEP_RICETTA_BIANCA_ACODICE = "ACODICE";
	public static final String TAG_RIEP_RICETTA_BIANCA_ALLOCAZIONE = "msgAlloca";
	public static final String TAG_RIEP_RICETTA_BIANCA_MEDICO = "Medico";
	public static final String TAG_RIEP_RICETTA_BIANCA_DATARICE= "DATARICE";
	public static final String TAG_RIEP_RICETTA_BIANCA_TIPOMEDICO = "TipoMedico";
	public static final String TAG_RIEP_RICETTA_BIANCA_SUGGERITA = "Suggerita";
	public static final String TAG_RIEP_RICETTA_BIANCA_QUESITO = "Quesitodiagnostico";
	public static final String TAG_RIEP_RICETTA_BIANCA_DECLASSAMENTO = "Declassamento";
	public static final String TAG_RIEP_RICETTA_BIANCA_PRIORITA = "Priorita"; 
	
	public static final String TAG_RIEP_RICETTA_BIANCA_MPI = "MPI";
	public static final String TAG_RIEP_RICETTA_BIANCA_ESENZIONE = "Esenzione";
	public static final String TAG_RIEP_RICETTA_BIANCA_PRESTAZIONI_HEADER = "Prestazioni";
	public static final String TAG_RIEP_RICETTA_BIANCA_PRESTAZIONI_CVP = "CVP";
	/**
	 * Uppercase DESC, not the lowercase desc used elsewhere in this class.
	 */
	public static final String TAG_RIEP_RICETTA_BIANCA_PRESTAZIONI_DESC = "DESC";
	public static final String TAG_RIEP_RICETTA_BIANCA_PRESTAZIONI_IDPRE = "IDPRE";
	public static final String TAG_RIEP_RICETTA_BIANCA_PRESTAZIONI_NTR = "NTR";
	
	public static final String TAG_RIEP_RICETTA_BIANCA_SCELTA_HEADER = "SCELTA";
	public static final String TAG_RIEP_RICETTA_BIANCA_SCELTA_CODINTES = "CODINTES";
	public static final String TAG_RIEP_RICETTA_BIANCA_SCELTA_DESES = "DESES";
	public static final String TAG_RIEP_RICETTA_BIANCA_SCELTA_CNT = "CNT";
	
	//TAGS RILASCIO RICETTA BIANCA
	public static final String TAG_RILASCIO_RICETTA_BIANCA_LNKRIL = "lnkril";
	public static final String TAG_RILASCIO_RICETTA_BIANCA_DTRICE = "dtrice";
	public static final String TAG_RILASCIO_RICETTA_BIANCA_DTORALLO = "dtorallo";
	public static final String TAG_RILASCIO_RICETTA_BIANCA_NUMRIP = "numrip";
	
	
	/**
	 * ambulatorio is shared with TAG_SSN_AMBULATORIO_BIANCA.
	 */
	public static final String TAG_AMBULATORIO = "ambulatorio";
	public static final String TAG_CODCUP = "codcup";
	public static final String TAG_DESC_PRESTAZIONE = "Prestazione";
	public static final String TAG_PDF_PREPARAZIONE = "link_preparazione";
}
