package palio.modules;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import jpalio.modules.PalioParam;

import palio.Constants;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.core.Module;
import palio.modules.itext.ITextDocument;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 * PDF generation using iText library.
 *
 */
public final class IText extends Module
                         implements Constants {


	public static final String VERSION = "1.4.1";

	 static {
		// Runs once when the class is loaded and registers it under the module name "itext".
		ModuleManager.registerModule("itext", IText.class, 2);
	 }


	 /**
	  * Konstruktor modu³u.
	  *
	  * @param instance Instancja systemu Palio.
	  * @param parameters Parametry modu³u.
	  */
	 public IText(Instance instance, Properties parameters){

		  super(instance, parameters);

	 }

	@Override
	public String getVersion() {
		return VERSION;
	}


	 /**
	  * Serves only as the receiver for Field.get in the named-size createDocument overloads.
	  * PageSize constants are static fields, so this object plays no part in the lookup.
	  */
	 private static final PageSize pageSize = new PageSize();

	 /**
	  * Tworzy dokument o domy¶lnym rozmiarze (A4).
	  */
	 public final void createDocument() throws DocumentException{

		  // Every createDocument overload stores a new ITextDocument for the current Instance
		  // under "itext.ITextDocument" and replaces any earlier one. All other methods reach the
		  // document only through this key, so a createDocument call must come first in the same
		  // instance.
		  Instance.getCurrent().setModuleData("itext.ITextDocument", new ITextDocument(instance, PageSize.A4));

	 }

	 /**
	  * Tworzy dokument w podanym rozmiarze.
	  *
	  * @param p_size A4,letter - format (wannie);
	  * @param p_islandscape true - orientacja pionowa (listowa), false -
	  *        orientacja pozioma (albumowa);
	  */
	 public final void createDocument(String p_size, Boolean p_islandscape, Object backgroundColor, String exportType) throws PalioException{

		  // The document is built from a named page size, optionally rotated, with an optional
		  // background colour and an export type.
		  try{

			// p_size must be the exact, case-sensitive name of a public PageSize field, such as
			// "A4" or "LETTER"; "a4" fails. The constants are read-only, so a copy takes the colour.
			Rectangle rectangle = new Rectangle((Rectangle) PageSize.class.getField(p_size).get(pageSize));
			
			if (backgroundColor != null)
				rectangle.setBackgroundColor(ITextDocument.extractColor(backgroundColor));
				
			// True keeps the page as the constant defines it. False rotates it, swapping width and
			// height, so A4's 595×842 points becomes 842×595.
			Instance.getCurrent().setModuleData("itext.ITextDocument",
						new ITextDocument(instance, (p_islandscape.booleanValue() ? rectangle : rectangle.rotate()), exportType));

		  }
		  catch(Exception e){

			  // Any failure in the block reports this same message and drops the original
			  // exception. That includes an unknown size, a null size or orientation, or a colour
			  // that extractColor rejects.
			  throw new PalioException("no field: "+p_size);
		  }

	 }


	/**
	 * Shorthand for the numerator/page-code overload with both left null.
	 */
	public final void addDocument(byte[] pdf) throws DocumentException, IOException, PalioException {
		getITextDocument().addDocument(pdf, null, null);
	}
	
	public void addDocument(byte[] pdf, String numerator, @PalioParam(meaning=PalioParamMeaning.PAGE_CODE) PalioCode pageCode) throws IOException, DocumentException, PalioException{
		getITextDocument().addDocument(pdf, numerator, pageCode);
	}
	
	public final void addDocument(String pdfPath) throws DocumentException, IOException, PalioException {
		getITextDocument().addDocument(pdfPath, null, null);
	}
	
	public void addDocument(String pdfPath, String numerator,
			@PalioParam(meaning=PalioParamMeaning.PAGE_CODE) PalioCode pageCode) throws IOException, DocumentException, PalioException {
		getITextDocument().addDocument(pdfPath, numerator, pageCode);
	}
	
	public Object[] readDocument(String pdfPath) throws IOException {
		return getITextDocument().readDocument(pdfPath);
	}

	public Object[] readDocument(byte[] pdfBytes) throws IOException {
		return getITextDocument().readDocument(pdfBytes);
	}
	
	public void addTemplate(Long x, Long y, Object[] transform, Object template) {
		getITextDocument().addTemplate(x, y, transform, template);
	}

	public void addTemplate(Long x, Long y, Object template) {
		getITextDocument().addTemplate(x, y, null, template);
	}

	 /**
	  * Tworzy dokument w podanym rozmiarze.
	  *
	  * @param p_size A4,letter - format (wannie);
	  * @param p_islandscape true - orientacja pionowa (listowa), false -
	  *        orientacja pozioma (albumowa);
	  */
	 public final void createDocument(String p_size, Boolean p_islandscape) throws PalioException{

		  // Delegates with no background colour. This path never passes an export type.
		  createDocument(p_size, p_islandscape, null);

	 }

	/**
	 * Tworzy dokument w podanym rozmiarze.
	 * 
	 * @param p_size
	 *            A4,letter - format (wannie)
	 * @param p_islandscape
	 *            true - orientacja pionowa, false - orientacja pozioma
	 * 
	 */
	public final void createDocument(String p_size, Boolean p_islandscape,
			Object backgroundColor) throws PalioException {
		// Same lookup, rotation and error handling as the four-argument overload, but no export
		// type reaches the document.
		try {
			Rectangle rectangle = new Rectangle((Rectangle) PageSize.class.getField(p_size)
					.get(pageSize));
			
			if (backgroundColor != null)
				rectangle.setBackgroundColor(ITextDocument.extractColor(backgroundColor));

			Instance.getCurrent().setModuleData(
							"itext.ITextDocument",
							new ITextDocument(instance, (p_islandscape
									.booleanValue() ? rectangle : rectangle
									.rotate())));
		} catch (Exception e) {
			// Every failure in the block gets this message, as in the export-type overload.
			throw new PalioException("no field: " + p_size);
		}

	}

	 /**
	  * Tworzy dokument w podanym rozmiarze.
	  *
	  * @param p_size A4,letter - format (wannie)
	  * @param p_orientation PORTRAIT - orientacja pionowa
	  * 	LANDSCAPE - orientacja pozioma
	  *
	  */
     public final void createDocument(String p_size, String p_orientation) throws PalioException{

    	 	createDocument(p_size, p_orientation, null);
     }
     
     public final void createDocument(String p_size, String p_orientation,
 			Object backgroundColor) throws PalioException {

 		// Matching is exact and case-sensitive. Null, "portrait" or any other value throws.
 		if ("PORTRAIT".equals(p_orientation)) {
 			createDocument(p_size, Boolean.TRUE, backgroundColor);
 		} else if ("LANDSCAPE".equals(p_orientation)) {
 			createDocument(p_size, Boolean.FALSE, backgroundColor);
 		} else {
 			throw new PalioException("invalid orientation: " + p_orientation);
 		}
 	}

	 /**
	  * Tworzy dokument w zadanym rozmiarze.
	  *
	  * @param p_width Szeroko¶æ w punktach (1/72 cala);
	  * @param p_height Wysoko¶æ w punktach (1/72 cala);
	  */
	 public final void createDocument(Long p_width, Long p_height) throws DocumentException,
																			  PalioException{

		  createDocument(p_width, p_height, null);
	 }

	 
	 public final void createDocument(Long p_width, Long p_height, Object backgroundColor) throws DocumentException,
	  PalioException{

		  // Width and height are in points (1/72 inch) and are converted to float; 595×842 gives
		  // an A4-sized page. This overload never rotates, and a null width or height throws
		  // NullPointerException on unboxing.
		  Rectangle rectangle = new Rectangle(p_width.floatValue(), p_height.floatValue());

		  if (backgroundColor != null)
				rectangle.setBackgroundColor(ITextDocument.extractColor(backgroundColor));			
		  
		  Instance.getCurrent().setModuleData("itext.ITextDocument",
					new ITextDocument(instance, rectangle));

	 }

	 /**
	  * Loguje zdarzenia generowania dokumentów. 
	  *
	  * @param service identyfikator us³ugi; jesli pusty lub null - wy³±cza logowanie;
	  * @param id unikatowy identyfikator operacji generowania dokumentu;
	  */
	 public void logDocumentEvents(String service, String id)   {

		  getITextDocument().logEvents(service, id);

	 }

	 /**
	  * Otwiera dokument.
	  */
	 public void openDocument()   {

		  getITextDocument().open();

	 }

	/**
	  * Ustala wcziêcia marginesów.
	  *
	  * @param p_leftmargin Lewy margines;
	  * @param p_rightmargin Prawy margines;
	  * @param p_topmargin Górny margines;
	  * @param p_bottommargin Dolny margines;
	  * @param p_mirrorMargins gdy true lewy i prawy margines sa wzajemnie lustrzane;
	  */  
	 public void setMargins(Long p_leftmargin, Long p_rightmargin,
													  Long p_topmargin, Long p_bottommargin,
													  Boolean p_mirrorMargins){

		  getITextDocument().setMargins(p_leftmargin, p_rightmargin,
											  p_topmargin, p_bottommargin,
											  p_mirrorMargins);

	 }

	 /**
	  * Ustala metadane.
	  *
	  * @param author Autor;
	  * @param title Tytu³;
	  */
  	 public void setMetaData(String author, String title)   {

		  getITextDocument().setMetaData(author, title, null, null);

	 }

 	 /**
 	  * Ustala metadane.
 	  *
 	  * @param author Autor;
 	  * @param title Tytu³;
 	  * @param subject Temat;
 	  * @param keywords Kluczowe s³owa;
 	  */
 	 public void setMetaData(String author, String title,
 											   String subject, String keywords)   {

 		  getITextDocument().setMetaData(author, title, subject, keywords);

 	 }
 	 
 	 /**
 	  * Ustawia osadzanie font'ow
 	  *
 	  * @param fontEmbedded
 	  */
 	 public void setFontEmbedding(Boolean fontEmbedded)   {

 		  getITextDocument().setFontEmbedding(fontEmbedded);

 	 }
 	 
 	 /**
 	  * Pobiera informacje o osadzaniu font'ow dokumentu
 	  *
 	  */
 	 public Boolean getFontEmbedding()   {

 		 return getITextDocument().getFontEmbedding();

 	 }

 	/**
 	  * Ustawia kodowanie domy¶lnych fontów
 	  *
 	  * @param encoding Kodowanie znaków;
 	  */
	 public void setDefaultEncoding(String encoding) {

		  getITextDocument().setDefaultEncoding(encoding);

	 }

	public String getDefaultFontEncoding() {

		return getITextDocument().getDefaultFontEncoding();

	}

	/**
 	  * Pobiera informacje o bie¿±cym numerze strony PDF.
 	  *
 	  * @return Numer strony;
 	 */
	 public Long getPageNumber()   {

		  return(getITextDocument().getPageNumber());

	 }

	 /**
	  * Pobiera wysoko¶æ tabeli.
	  *
	  * @return Wysoko¶æ tabeli.
	  */
	 public Long getTableTotalHeight()  throws PalioException, DocumentException {

		 return getITextDocument().getTableTotalHeight();
	 }

	 /**
	  * Ustala formatowanie (zmiana formatowania odnosi siê do tekstu
	  * na bie¿±cym poziomie).
	  *
	  * @param fontName Nazwa fontu. Je¶li argument jest poprzedzony
	  * gwizdk±, to wskazuje, ¿e aplikacja mo¿e wymagaæ osad¼ania, podczas gdy
	  * w konfiguracji ten parametr jest wy³±czony.
	  * @param fontSize Rozmiar (rozmiar równy 0 - najlepiej dopasowany);
	  */
	 public final void setFont(String fontName, Long fontSize)
												  throws DocumentException, IOException{

		  // The shorter setFont overloads leave encoding and embedding null, and they pass
		  // LONG_ZERO as the style when none is given.
		  getITextDocument().setFont(fontName, null, null, fontSize, Constants.LONG_ZERO, null);
	 }

	 /**
	  * Ustala formatowanie (zmiana formatowania odnosi siê do tekstu
	  * na bie¿±cym poziomie).
	  *
	  * @param fontName Nazwa fontu. Je¶li argument jest poprzedzony
	  * gwizdk±, to wskazuje, ¿e aplikacja mo¿e wymagaæ osad¼ania, podczas gdy
	  * w konfiguracji ten parametr jest wy³±czony.
	  * @param fontSize Rozmiar (rozmiar równy 0 - najlepiej dopasowany);
	  * @param fontStyle Styl czcionki (definicje stylów znajduj± siê w klasie
	  * Instance z prefisksem GENJAVA);
	  */
	 public final void setFont(String fontName, Long fontSize, Long fontStyle)
												  throws DocumentException, IOException{

		  getITextDocument().setFont(fontName, null, null, fontSize, fontStyle, null);
	 }


	 /**
	  * Ustala formatowanie (zmiana formatowania odnosi siê do tekstu
	  * na bie¿±cym poziomie).
	  *
	  * @param fontName Nazwa fontu. Je¶li argument jest poprzedzony
	  * gwizdk±, to wskazuje, ¿e aplikacja mo¿e wymagaæ osad¼ania, podczas gdy
	  * w konfiguracji ten parametr jest wy³±czony.
	  * @param fontSize Rozmiar (rozmiar równy 0 - najlepiej dopasowany);
	  * @param fontType Styl czcionki (definicje stylów znajduj± siê w klasie
	  * Instance z prefisksem GENJAVA);
	  * @param fontColor Kolor - trójka liczb zakresu 0..255 okre¶laj±ca sk³adowe RGB;
	  */
	 public final void setFont(String fontName, Long fontSize, Long fontType,
	 											 Object[] fontColor)
												  throws DocumentException, IOException{

		  getITextDocument().setFont(fontName, null, null, fontSize, fontType, fontColor);
	 }

	 /**
	  * Ustala formatowanie (zmiana formatowania odnosi siê do tekstu
	  * na bie¿±cym poziomie).
	  *
	  * @param fontName Nazwa fontu. Je¶li argument jest poprzedzony
	  * gwizdk±, to wskazuje, ¿e aplikacja mo¿e wymagaæ osad¼ania, podczas gdy
	  * w konfiguracji ten parametr jest wy³±czony.
	  * @param encoding Kodowanie chactersetu;
	  * @param embedding true - osadzenie fontu;
	  * @param fontSize Rozmiar (rozmiar równy 0 - najlepiej dopasowany);
	  * @param fontType Styl czcionki (definicje stylów znajduj± siê w klasie
	  * Instance z prefisksem GENJAVA);
	  * @param fontColor Kolor - trójka liczb zakresu 0..255 okre¶laj±ca sk³adowe RGB;
	  */
	 public final void setFont(String fontName, String encoding, Boolean embedding,
													  Long fontSize, Long fontType, Object[] fontColor)
												  throws DocumentException, IOException{

		  getITextDocument().setFont(fontName, encoding, embedding, fontSize,
										  fontType, fontColor);
	 }

	 /**
	  * Ustala formatowanie u¿ywaj±c niestandardowego fontu (zmiana formatowania 
	  * odnosi siê do tekstu na bie¿±cym poziomie).
	  *
	  * @param fontPath ¦cie¿ka do pliku ttf fontu. 
	  * @param encoding Kodowanie chactersetu;
	  * @param embedding true - osadzenie fontu;
	  * @param fontSize Rozmiar (rozmiar równy 0 - najlepiej dopasowany);
	  * @param fontType Styl czcionki (definicje stylów znajduj± siê w klasie
	  * Instance z prefisksem GENJAVA);
	  * @param fontColor Kolor - trójka liczb zakresu 0..255 okre¶laj±ca sk³adowe RGB;
	  */
	 public final void setCustomFont(String fontPath, String encoding, Boolean embedding,
																			Long fontSize, Long fontType, Object[] fontColor)
												  throws DocumentException, IOException{

		  getITextDocument().setFont(fontPath, encoding, embedding, fontSize,
										  fontType, fontColor);
	 }

	 /**
	  * Ustala kolor tla tekstu.
	  */
	 public final void setTextBackground(Object[] color)   {

		  getITextDocument().setTextBackground(color);

	 }

	 /**
	  * Ustala, czy tabela ma byæ rysowana w ca³o¶ci tylko, gdy
	  * wszystkie wiersze mieszcz± siê na aktualnej stronie.
	  *
	  * @param keepInOnePage false - jako wysoko¶æ tabeli przyjmowany jest
	  * wzglêdny rozmiar pierwszego wiersza.
	  */
	 public void setTableKeepTogether(Boolean keepInOnePage) throws PalioException, DocumentException  {
	   
		 getITextDocument().setTableKeepTogether(keepInOnePage);
		   
	 }

	 /**
	  * Dodaje dialog wyswiertlenia okna wydruku.
	  *
	  */
	 public void addPrintDialog()   {
	   
		 getITextDocument().addPrintDialog();
		   
	 }

	 /**
	  * Dodaje blok tekstu.
	  *
	  * @param code Kod generuj±cy zawartość bloku.
	  */
	 public final void addParagraph(PalioCode code) throws DocumentException, PalioException {

		  addParagraph(null, null, code);
	 }

	 /**
	  * Dodaje blok tekstu.
	  *
	  * @param text Tekst.
	  */
	 public final void addParagraph(String text) throws DocumentException, PalioException {

		  // The cast selects the String overload; a bare null would be ambiguous between the
		  // String and PalioCode versions.
		  addParagraph(null, (Object []) null, text);

	 }

	 /**
	  * Dodaje blok tekstu.
	  *
	  * @param alignment Wyrównanie (definicje wyrównañ znajduj± siê w klasie
	  * Instance, prefiks =GENJAVA;
	  * @param code Kod generuj±cy zawartość bloku.
	  */
	 public final void addParagraph(Long alignment, PalioCode code) throws DocumentException, PalioException {

		  addParagraph(alignment, null, code);

	 }

	 /**
	  * Dodaje blok tekstu.
	  *
	  * @param alignment Wyrównanie (definicje wyrównañ znajduj± siê w klasie
	  * Instance, prefiks =GENJAVA;
	  * @param text Tekst.
	  */
	 public final void addParagraph(Long alignment, String text) throws DocumentException, PalioException {

		  addParagraph(alignment, (Object []) null, text);

	 }


	 /**
	  * Dodaje blok tekstu.
	  *
		* @param alignment Wyrównanie (definicje wyrównañ znajduj± siê w klasie
		* Instance, prefiks =GENJAVA;
	  * @param leading Interlinia;
	  * @param text Tekst.
	  */
	 public final void addParagraph(Long alignment, Long leading, String text)
																  throws DocumentException, PalioException {

		  // The leading becomes the first entry of the extra parameters.
		  addParagraph(alignment, new Object[]{leading}, text);

	 }

     /**
	  * Dodaje blok tekstu.
	  *
	  * @param alignment Wyrównankie (definicje wyrównañ znajduj± siê w klasie
	  * Instance, prefiks =GENJAVA;
	  * @param extraParams Parametry dodatkowe;
	  * @param code Kod generuj±cy zawartość bloku.
	  */
	 public final void addParagraph(Long alignment, Object[] extraParams, PalioCode code)
												  throws DocumentException, PalioException {

		ITextDocument doc = getITextDocument();
		// Order matters: whatever the script code emits between startParagraph and stopParagraph
		// goes into this paragraph. If the code throws, stopParagraph is never reached and the
		// exception propagates.
		doc.startParagraph(alignment, extraParams);
		PalioCompiler.execute(code.code);
		doc.stopParagraph();

	}


     /**
	  * Dodaje blok tekstu.
	  *
	  * @param alignment Wyrównankie (definicje wyrównañ znajduj± siê w klasie
	  * Instance, prefiks =GENJAVA;
	  * @param extraParams Parametry dodatkowe;
	  * @param text Tekst.
	  */
	 public final void addParagraph(Long alignment, Object[] extraParams, String text)
												  throws DocumentException, PalioException {

		  ITextDocument doc = getITextDocument();
		  doc.startParagraph(alignment, extraParams);
		  // Plain text is added with no rise.
		  doc.addText(text, null);
		  doc.stopParagraph();
	 }

	/**
	  * Dodaje tabelê.
	  *
	  * @param columns Liczba kolumn (aby zdefiniowaæ ró¿ne
	  * szeroko¶ci kolum nale¿y skorzystaæ z metody setColumnWidths);
	  * @param alignment Wyrównanie (definicje wyrównañ znajduj± siê w klasie
	  * Instance, prefiks =GENJAVA;
	  */
 	 public final void addTable(Long columns, Long alignment, PalioCode code)
												  throws DocumentException, PalioException {

		  // The cast picks the Object[] overload, so no width entry is passed.
		  addTable(columns, alignment, (Object[]) null, code);

	 }

	/**
	  * Dodaje tabelê.
	  *
	  * @param columns Liczba kolumn (aby zdefiniowaæ ró¿ne
	  * szeroko¶ci kolum nale¿y skorzystaæ z metody setColumnWidths);
	  * @param alignment Wyrównanie (definicje wyrównañ znajduj± siê w klasie
	  * Instance, prefiks =GENJAVA;
	  * @param width Szeroko¶æ tabeli (w % szeroko¶ci dokumetnu).
	  */
 	 public final void addTable(Long columns, Long alignment, Long width, PalioCode code)
												  throws DocumentException, PalioException {

		  addTable(columns, alignment, new Object[]{width}, code);

	 }

	/**
	  * Dodaje tabelê.
	  *
	  * @param columns Liczba kolumn (aby zdefiniowaæ ró¿ne
	  * szeroko¶ci kolum nale¿y skorzystaæ z metody setColumnWidths);
	  * @param alignment Wyrównanie (definicje wyrównañ znajduj± siê w klasie
	  * Instance, prefiks =GENJAVA;
	  * @param extraParams Parametry dodatkowe.
	  */
 	 public final void addTable(Long columns, Long alignment,
	 											 Object[] extraParams, PalioCode code)
												  throws DocumentException, PalioException {

		ITextDocument doc = getITextDocument();

		// Same bracket as addParagraph: cells the code adds between startTable and stopTable
		// belong to this table, and an exception skips stopTable.
		doc.startTable(columns, alignment, extraParams);
		PalioCompiler.execute(code.code);
		doc.stopTable();


	}

	/**
	  * Dodaje komórkê tekstum.
	  *
	  * @param border Ramka;
	  * @param borderWidth Grubo¶æ ramki;
	  * @param text Tekst;
	  */
	 public final void addTableCell(Long border, Long borderWidth, String text) 
	 								  throws PalioException {

		  // Parameters are positional: border first, then border width. The three-value overloads
		  // add colspan as the third entry.
		  getITextDocument().addTableCell(new Object []{border, borderWidth}, text);
	
	}


	/**
	  * Dodaje komórkê tekstu.
	  *
	  * @param border Ramka;
	  * @param text Tekst;
	  */
	 public final void addTableCell(Long border, String text) 
	 								  throws PalioException {

		  getITextDocument().addTableCell(new Object []{border}, text);

	}

	/**
	  * Dodaje komórkê tekstu.
	  *
	  * @param text Tekst;
	  */
	 public final void addTableCell(String text) 
	 								  throws PalioException {

		  getITextDocument().addTableCell(null, text);

	}

	/**
	  * Dodaje komórkê tekstum.
	  *
	  * @param params Parametry dodatkowe;
	  * @param code Kod generuj±cy zawartość komórki.
	  */
	 public final void addTableCell(Object []params, PalioCode code)
	 								  throws PalioException {

		ITextDocument doc = getITextDocument();

		// Content produced by the code between startTableCell and stopTableCell fills this one
		// cell. An exception skips stopTableCell.
		doc.startTableCell(params);
		PalioCompiler.execute(code.code);
		doc.stopTableCell();
		
	}

	/**
	  * Dodaje komórkê tekstum.
	  *
	  * @param border Ramka;
	  * @param borderWidth Grubo¶æ ramki;
	  * @param colspan Liczba kolumn zajmowanych przez komórkê;
	  * @param code Kod generuj±cy zawartość komórki.
	  */
	 public final void addTableCell(Long border, Long borderWidth, Long colspan, PalioCode code)
	 								  throws PalioException {

		addTableCell(new Object []{border, borderWidth, colspan}, code);
			
	}

	/**
	  * Dodaje komórkê tekstum.
	  *
	  * @param params Parametry dodatkowe;
	  * @param text Tekst;
	  */
	 public final void addTableCell(Object []params, String text) 
	 								  throws PalioException {

		  getITextDocument().addTableCell(params, text);

	}

	/**
	  * Dodaje komórkê tekstum.
	  *
	  * @param border Ramka;
	  * @param borderWidth Grubo¶æ ramki;
	  * @param colspan Liczba kolumn zajmowanych przez komórkê;
	  * @param text Tekst.
	  */
	 public final void addTableCell(Long border, Long borderWidth, Long colspan,
	 								String text)
	 								  throws PalioException {

		  getITextDocument().addTableCell(new Object []{border, borderWidth, colspan}, text);

	}

	/**
	  * Dodaje komórki tekstu.
	  *
	  * @param cols Liczba komórek;
	  * @param params Parametry dodatkowe;
	  * @param text Tekst;
	  */
	 public final void addTableCells(Long cols, Object []params, String text) 
	 								  throws PalioException {

		  ITextDocument doc = getITextDocument();

		  // Counts down from cols, so zero or a negative value adds no cells. A null cols throws
		  // NullPointerException, and values beyond int range are truncated by intValue.
		  for(int a = cols.intValue(); a > 0; a--){

				doc.addTableCell(params, text);

		  }
	}

	/**
	  * Dodaje komórki tekstu.
	  *
	  * @param cols Liczba komórek;
	  * @param text Tekst;
	  */
	 public final void addTableCells(Long cols, String text) 
	 								  throws PalioException {

		  ITextDocument doc = getITextDocument();

		  for(int a = cols.intValue(); a > 0; a--){

				doc.addTableCell(null, text);

		  }
	}

	/**
	  * Dodaje komórki tekstu.
	  *
	  * @param params Parametry dodatkowe;
	  * @param text Wpócz±tkowe warto¶ci kolejnych komórek.
	  */
	 public final void addTableCells(Object []params, Object []text) 
	 								  throws PalioException {

		  ITextDocument doc = getITextDocument();

		  for(Object obj: text){

				// Null entries are passed on as null text, and all others go through toString. A
				// null text array throws.
				doc.addTableCell(params, (obj != null ? obj.toString() : null));

		  }
	}

	/**
	  * Dodaje rz±d komórek.
	  *
	  * @param extraParams Parametry dodatkowe;
     * @param values Lista warto¶ci kolejnych komórek.
	  */
	 public final void addTableRow(Object [] extraParams, Object []values)
	 								  throws PalioException {

		  getITextDocument().addTableRow(extraParams, values);

	}

	/**
	  * Ustawia szeroko¶ci kolumn.
	  *
	  * @param widths lista wag kolumn, np. dla widths={1,2,1}, odpowiednie
	  * szeroko¶ci j: 25%,50% oraz 25% szeroko¶ci tabeli.
	  */
 	 public final void setColumnWidths(Object[] widths)
												  throws DocumentException, PalioException {

		  getITextDocument().setColumnWidths(widths);

	 }

	/**
	  * Ustala nag³ówek.
	  *
	  * @param columns Liczba kolumn;
	  * @param code Zawarto¶æ nag³ówka.
	  */
	public final void setHeader(Long columns, PalioCode code) throws PalioException {

		ITextDocument doc = getITextDocument();
		// The column count and code are handed to stopHeader as well as startHeader. An exception
		// from the code skips stopHeader.
		doc.startHeader(columns);
		PalioCompiler.execute(code.code);
		doc.stopHeader(columns, code);
	}

	/**
	  * Ustala stopkê.
	  *
	  * @param columns Liczba kolumn;
	  * @param code Zawarto¶æ stopki.
	  */
	public final void setFooter(Long columns, PalioCode code) throws PalioException {

		ITextDocument doc = getITextDocument();

		// The column count and code are handed to stopFooter as well as startFooter. An exception
		// from the code skips stopFooter.
		doc.startFooter(columns);
		PalioCompiler.execute(code.code);
		doc.stopFooter(columns, code);
	}


	/**
	 * Dodaje listê elementów.
	 *
	 * @param symbol Symbol listy;
	 * @param indent Wcziêcie;
	 * @param extraParams Parametry dodatkowe;
	 * @param items Elementy listy.
	 */
 	 public void addList(String symbol, Long indent,
												 Object[] extraParams, Object[] items)
												  throws DocumentException, PalioException {

		ITextDocument doc = getITextDocument();
		doc.startList(symbol, indent, extraParams);

		for(Object item: items){

			// Each item goes through toString, so a null item throws NullPointerException here.
			// The LinkedList overload prints an empty string instead.
			doc.addText(item.toString(), null);

		} // for

		doc.stopList();


	 }

  	 /**
 	 * Dodaje listê elementów.
 	 *
 	 * @param symbol Symbol listy;
 	 * @param indent Wcziêcie;
 	 * @param extraParams Parametry dodatkowe;
 	 * @param items Elementy listy.
 	 */
  	 public void addList(String symbol, Long indent,
  										  Object[] extraParams, LinkedList items)
  										  throws DocumentException, PalioException {

  		  // No position is given, so record items are read at index 0.
  		  addList(symbol, indent, extraParams, items, null);

  	 }

 	 /**
 	  * Dodaje listê elementów.
 	  *
 	  * @param symbol Symbol listy;
 	  * @param indent Wcziêcie;
 	  * @param extraParams Parametry dodatkowe;
 	  * @param code Zawarto¶æ listy.
 	  */
   	 public void addList(String symbol, Long indent,
   										  Object[] extraParams, PalioCode code)
   										  throws PalioException, DocumentException {

		ITextDocument doc = getITextDocument();
		// Items the code adds between startList and stopList belong to this list. An exception
		// skips stopList.
		doc.startList(symbol, indent, extraParams);
		PalioCompiler.execute(code.code);
		doc.stopList();
		 
   	 }
   	 
     /**
 	  * Dodaje element do listy.
 	  *
 	  * @param alignment Wyrównanie;
 	  * @param params Parametry dodatkowe.
 	  * @param text Tekst elementu listy.
 	  */
  	 public void addListItem(Long alignment, Object []params, String text)
   										  throws PalioException {
 
 		  getITextDocument().addListItem(alignment, params, text);
 
  	 }

     /**
 	  * Dodaje element do listy.
 	  *
 	  * @param alignment Wyrównanie;
 	  * @param params Parametry dodatkowe.
 	  * @param code Zawarto¶æ elementu listy.
 	  */
  	 public void addListItem(Long alignment, Object []params, PalioCode code)
   										  throws PalioException {

 		ITextDocument doc = getITextDocument();
 		// Content emitted by the code between startListItem and stopListItem forms this single
 		// item.
 		doc.startListItem(alignment, params);
 		PalioCompiler.execute(code.code);
 		doc.stopListItem();
 		 
  	 }

     /**
 	  * Dodaje element do listy.
 	  *
 	  * @param alignment Wyrównanie;
 	  * @param text Tekst elementu listy.
 	  */
  	 public void addListItem(Long alignment, String text)
   										  throws PalioException {
 
 		  getITextDocument().addListItem(alignment, null, text);
 
  	 }
  	 
     /**
 	  * Dodaje element do listy.
 	  *
 	  * @param alignment Wyrównanie;
 	  * @param code Zawarto¶æ elementu listy.
 	  */
  	public void addListItem(Long alignment, PalioCode code) throws PalioException {

		ITextDocument doc = getITextDocument();
		doc.startListItem(alignment, null);
		PalioCompiler.execute(code.code);
		doc.stopListItem();
	}

 	/**
 	* Dodaje listê elementów.
 	*
 	* @param symbol Symbol listy;
 	* @param indent Wcziêcie;
 	* @param extraParams Parametry dodatkowe;
 	* @param items Elementy listy (rekordy).
    * @param pos Pozycja z rekordu, która ma byæ wydrukowana.
 	*/
	 public void addList(String symbol, Long indent,
										 Object[] extraParams, LinkedList items, Long pos)
										  throws DocumentException, PalioException {

		ITextDocument doc = getITextDocument();
		doc.startList(symbol, indent, extraParams);
		Iterator it = items.iterator();
		int a = 0;
		// Index into each record; defaults to 0 when pos is null.
		if (pos != null) {
			a = pos.intValue();
		}

		while (it.hasNext()) {
			Object obj = it.next();
			// Only Object[] items count as records and are reduced to the element at index a; any
			// other item is printed whole. An index outside a record throws
			// ArrayIndexOutOfBoundsException. Example: items [["x","y"], "z"] with pos 1 print
			// "y", then "z".
			if (obj instanceof Object[]) {
				obj = ((Object[]) obj)[a];
			}
			// A null item or a null picked element prints as an empty string.
			doc.addText((obj != null ? obj.toString() : ""), null);

		}

		doc.stopList();

	 }


	/**
	 * Dodaje fragment tekstu na zadanej pozycji w³asnej.
	 *
	 * @param posX Pozycja sk³adowej x;
	 * @param posY Pozycja sk³adowej y;
	 * @param text Tekst.
	 */
	public void addText(Long posX, Long posY, String text)   {

		// Positioned text without a transformation matrix.
		addText(posX, posY, null, text);

	}

	/**
	 * Dodaje fragment tekstu na zadanej pozycji w³asnej.
	 *
	 * @param posX Pozycja sk³adowej x;
	 * @param posY Pozycja sk³adowej y;
	 * @param transformMatrix Tablica wspó³czynników transformacji;
	 * @param text Tekst.
	 */
	public void addText(Long posX, Long posY, Object[] transformMatrix, String text)   {

		getITextDocument().addText(posX, posY, transformMatrix, text);

	}

	/**
	 * Dodaje wyrównany fragment tekstu na zadanej pozycji w³asnej.
	 *
	 * @param posX Pozycja sk³adowej x;
	 * @param posY Pozycja sk³adowej y;
	 * @param text Tekst.
	 * @param alignment Wyrównanie, domy¶lnie 0;
	 * @param rotation K±t rotacji, domy¶lnie 0;
	 * @param kerned Kerning, domy¶lnie false.
	 */
	public void addTextAligned(Long posX, Long posY, String text,
	                                           Long alignment, Long rotation, Boolean kerned)   {

		 // Null alignment and rotation default to 0, and null kerning defaults to false, before
		 // reaching the document.
		 getITextDocument().addTextAligned(posX, posY, text,
			 alignment == null ? 0l : alignment.longValue(),
			 rotation == null ? 0l : rotation.longValue(),
			 kerned == null ? false : kerned.booleanValue());

	}

    public final void addText(String text) throws DocumentException, PalioException {

		  getITextDocument().addText(text, null);

    }

	public final void addText(Long cols, String text) throws DocumentException, PalioException {

		  ITextDocument doc = getITextDocument();

		  // Adds the same text cols times. Zero or a negative value adds nothing, and null throws
		  // on unboxing.
		  for(int a = cols.intValue(); a > 0; a--){

				doc.addText(text, null);

		  }
	}
	
    public final void addText(String text, Long rise) throws DocumentException, PalioException {
		  
		getITextDocument().addText(text, rise);
    }

	public final void addText(Long cols, String text, Long rise) throws DocumentException, PalioException {

		  ITextDocument doc = getITextDocument();

		  for(int a = cols.intValue(); a > 0; a--){

				doc.addText(text, rise);

		  }
	}
	
	 /**
	  * Do³±cza obraz.
	  *
	  * @param url Adres obrazu;
	  * @param extraParams Parametry dodatkowe.
	  * @see ITextDocument
	  */
	public final void addImage(String url, Object[] extraParams)
			throws DocumentException, IOException, NoSuchFieldException,
			PalioException {

		// A null URL adds nothing and returns without touching the document.
		if (url == null) {
			return;
		}

		// Image.getInstance reads the image from the URL at this point. A malformed URL throws
		// MalformedURLException, which is an IOException.
		getITextDocument().addImage(Image.getInstance(new URL(url)), extraParams);

	}	

	 /**
	  * Do³±cza obraz.
	  *
	  * @param image Obraz w postaci tablicy bajtów;
	  * @param extraParams Parametry dodatkowe.
	  * @see ITextDocument
	  */
	public final void addImage(byte[] image, Object[] extraParams)
			throws DocumentException, IOException, NoSuchFieldException,
			PalioException {

		// Null bytes add nothing and return without touching the document.
		if (image == null) {
			return;
		}

		getITextDocument().addImage(Image.getInstance(image), extraParams);

	}

	/**
	 * Tworzy kod paskowy.
	 * 
	 * @param code
	 *            kod do obra³owi;
	 * @param format
	 *            format kodu paskowego.
	 * */
	public Object createBarcode(String code, String format) throws PalioException {
		
		// Without both a code and a format, no barcode is created and null is returned without
		// consulting the document.
		if (code == null || format == null){
			return null;
		}
		else
			return getITextDocument().createBarcodeTemplate(code, format, null, null);
	}

	/**
	 * Tworzy kod paskowy.
	 * 
	 * @param code
	 *            kod do obra³owi;
	 * @param format
	 *            format kodu paskowego;
	 * @param barDefinitions
	 *            definicja kodu paskowego;
	 * @param textDefinitions
	 *            definicja opisu kody paskowego.
	 */
	public Object createBarcode(String code, String format, 
			Object[] barDefinitions, Object[] textDefinitions) throws PalioException {
		if (code == null || format == null)
			return null;
		else
			return getITextDocument().createBarcodeTemplate(code, format,
					barDefinitions, textDefinitions);
	}

	/**
	 * Ustala ¶cis³± kolejno¶æ obrazów; null jest ignorowany.
	 */
	public void setStrictImageSequence(Boolean strict){
		if(strict == null) return;
		
		getITextDocument().setStrictImageSequence(strict);
	}

	/**
	 * Dodaje stronê.
	 */
	public void newPage() throws PalioException, DocumentException   {

		 getITextDocument().newPage();
	 }

	/**
	  * Zamyka dokument.
	  *
	  * @return Zawarto¶æ dokumentu.
	  */
	 public final byte[] closeDocument() {

		  // Returns the finished PDF bytes. This method does not remove the document stored under
		  // the module key; only the next createDocument replaces it.
		  return getITextDocument().close();
	 }


	private ITextDocument getITextDocument() {

		// Returns whatever the most recent createDocument stored for the current Instance.
		return (ITextDocument) Instance.getCurrent().getModuleData(
				"itext.ITextDocument");
	}

	public byte[] mergePDFs(LinkedList<byte[]> p) throws PalioException {

		getITextDocument();

		// The merge is static and receives only the given list of PDF byte arrays.
		return ITextDocument.mergePDFs(p);
	}

}
