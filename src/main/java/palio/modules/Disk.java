package palio.modules;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * Moduł operacji dyskowych. Zapewnia dostępność metod operacji plikowych i
 * katalogowych.<br/>
 * Ta wersja posiada rozszerzoną pracę z plikami. Istnieje możliwość: <br/>
 * 1. Dopisywać i zapisywać pliki <br/>
 * 2. Sprawdzać rozmiar plików <br/>
 * 3. Czytać całe pliki do postaci tablicy bajtowej lub będącej treścią pliku
 * (ciągu znaków)<br/>
 * 4. Zmieniać nazwy plików<br/>
 * 5. Usuwać pliki<br/>
 * 6. Kopiować plik pod nową ścieżkę dostępu<br/>
 * 7. Pobierać zasób zdalny do pliku<br/>
 * 8. Listować katalogi oraz tworzyć katalogi<br/>
 * 9. Filtrować listę plików wyrażeniem regularnym<br/>
 */
public class Disk extends Module {
	// version info
	private static final String VERSION = "1.1.3";

	static {
		ModuleManager.registerModule("disk", Disk.class, 2);
	} //static

	public Disk(Instance instance, Properties parameters) {
		super(instance, parameters);
	} //<init>

	@Override
	public String getVersion() {
		return VERSION;
	} //getVersion

	// -------------------------------------------------
	// WRITE/READ/APPEND
	// -------------------------------------------------
	
        /**
         * dopisuje ciąg znaków na koniec pliku
         * Nie powoduje kasowania istniejącej zawartości pliku a zapis następuje w kodowaniu default-owym ustawionym na serwerze
         * @param filename nazwa pliku (ścieżka dostępu)
         * @param data dane jako ciąg znaków
         * @throws IOException jeśli wystąpi błąd operacji dyskowych
         */
	public static void append(String filename, String data) throws IOException {
		write(filename, data, true);
	} //append

    /**
     * dopisuje ciąg znaków na koniec pliku
     * Nie powoduje kasowania istniejącej zawartości pliku a zapis następuje w kodowaniu podanym przez parametr charset
     * @param filename nazwa pliku
     * @param data dane jako ciąg znaków
     * @param charset nazwa kodowania np. "utf-8"
     * @throws IOException jeśli wystąpi błąd operacji dyskowych
     */
	public static void append(String filename, String data, String charset)
			throws IOException {
		write(filename, data, charset, true);
	} //append

    /**
     * dopisuje dane na koniec pliku
     * @param filename nazwa pliku (ścieżka dostępu)
     * @param data dane jako tablica bajtowa
     * @throws IOException jeśli wystąpi błąd operacji dyskowych
     */
	public static void append(String filename, byte[] data) throws IOException {
		write(filename, data, true);
	} //append

    /**
     * zapisuje podane dane tekstowe w pliku o podanej ścieżce "nadpisując" jego zawartość
     * @param filename nazwa pliku (ścieżka dostępu)
     * @param data dane jako ciąg znaków
     * @throws IOException jeśli wystąpi błąd operacji dyskowych
     */
	public static void write(String filename, String data) throws IOException {
		Disk.write(filename, data, false);
	} //write

    /**
     * zapisuje ciąg tekstu w pliku podanym jako ścieżka dostępu wykorzystując kodowanie
     * określone parametrem <code>charset</code>
     * @param filename nazwa pliku
     * @param data dane jako ciąg znaków
     * @param charset nazwa kodowania (charset) np. "utf-8"
     * @throws IOException jeśli wystąpi błąd operacji dyskowych
     */
	public static void write(String filename, String data, String charset)
			throws IOException {
		write(filename, data, charset, false);
	} //write

    /**
     * zapisuje podane dane w pliku o podanej ścieżce "nadpisując" jego zawartość
     * @param filename nazwa pliku (ścieżka dostępu)
     * @param data tablica bajtowa
     * @throws IOException jeśli wystąpi błąd operacji dyskowych
     */
	public static void write(String filename, byte[] data) throws IOException {
		write(filename, data, false);
	} //write

    /**
     * czyta podany plik jako tablica bajtowa
     * @param filename nazwa pliku (ścieżka dostępu)
     * @return dane jako tablica bajtowa zawierająca dane
     * @throws IOException jeśli wystąpi błąd operacji dyskowych
     * @throws PalioException jeśli wystąpi błąd danych (np.. nie istniejący plik)
     */
	public static byte[] read(String filename) throws IOException,
			PalioException {
		File file = new File(filename);
		if (!file.exists())
			throw new PalioException("It's not valid file");
		// File.length is 0 for empty files, so no stream is opened for them. A path that does not
		// exist throws PalioException before that.
		int size = (int) file.length();
		if (size == 0) {
			return new byte[0];
		} //if
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buf = new byte[size];
			int off = 0;
			int n;
			while (off < size && (n = in.read(buf, off, size - off)) > 0) {
				off += n;
			} //while
			return buf;
		} finally {
			if (in != null) {
				in.close();
			} //if
		} //finally
	} //read

        /**
         * czyta treść pliku jako ciąg znaków
         * @param filename nazwa pliku (ścieżka dostępu)
         * @return ciąg znaków zawierający dane
         * @throws IOException jeśli wystąpi błąd operacji dyskowych
         * @throws PalioException jeśli wystąpi błąd danych (np.. nie istniejący plik)
         */
	public static String readText(String filename) throws PalioException,
			IOException {
		byte[] buf = read(filename);
		// Bytes are decoded with the platform default charset.
		return new String(buf);
	} //readText

    /**
     * czyta treść tekstową pliku dekodując ją według kodowania
     * określonego parametrem <code>charset</code>
     * @param filename nazwa pliku (ścieżka dostępu)
     * @param charset nazwa kodowania (charset) np. "utf-8"
     * @return ciąg znaków zawierający dane
     * @throws IOException jeśli wystąpi błąd operacji dyskowych
     * @throws PalioException jeśli wystąpi błąd danych (np.. nie istniejący plik)
     */
	public static String readText(String filename, String charset)
			throws PalioException, IOException {
		byte[] buf = read(filename);
		return new String(buf, charset);
	} //readText
	
	// -------------------------------------------------
	// FILESYSTEM
	// -------------------------------------------------
	
	/**
	 * Tworzy katalog o podanej nazwie
	 * @param path nazwa ścieżki dostępu do katalogu
	 * @return <code>true</code> jeśli nastąpiło utworzenie lub <code>false</code> jeśli wystąpił błąd w trakcie tworzenia (np. katalog już istnieje)
	 */
	public static Boolean mkdir(String path) {
		File plik = new File(path);
		return plik.mkdir();
	} //mkdir
	
	/**
	 * Tworzy komplet katalogów o przekazanej ścieżce
	 * @param path ścieżka do katalogu
	 * @return <code>true</code> jeśli nastąpiło utworzenie lub <code>false</code> jeśli wystąpił błąd w trakcie tworzenia (np. katalog już istnieje)
	 */
	public static Boolean mkdirs(String path) {
		File plik = new File(path);
		return plik.mkdirs();
	} //mkdirs
	
	/**
	 * zlistowanie plików i katalogów
	 * 
	 * @param path
	 *            nazwa katalogu
	 * @return tablica nazw plików i informacji czy jest to plik.
	 * 
	 */
	public static Object[] ls(String path) {
		return ls(path, null);
	} //ls

	/**
	 * zlistowanie plików i katalogów
	 * 
	 * @param path
	 *            nazwa katalogu
	 * @param regexFilter
	 *            wyrażenie regularne filtrujące nazwy plików
	 * @return tablica nazw plików i informacji czy jest to plik.
	 * 
	 */
	public static Object[] ls(String path, String regexFilter) {
		File p = new File(path);
		File[] files;
		// An empty filter means no filter. The pattern must match the whole file name, e.g.
		// ".*\\.txt" rather than "txt".
		if (regexFilter != null && !"".equals(regexFilter)) {
			files = p.listFiles(new RegexFilenameFilter(regexFilter));
		} else {
			files = p.listFiles();
		}
		// listFiles returns null when the path is not a directory or cannot be read. That null is
		// passed on to the caller.
		if (files != null) {
		    LinkedList<Object[]> result = new LinkedList<Object[]>();
		    Object[] tmp;
		    for (File f : files) {
		        tmp = new Object[2];
		        // Each entry is {absolute path, Boolean}, where the Boolean is TRUE only for
		        // regular files.
		        tmp[0] = f.getAbsolutePath();
		        tmp[1] = f.isFile() ? Boolean.TRUE : Boolean.FALSE;
		        result.add(tmp);
		    } //for
			return result.toArray();
		}
		return null;

	} //ls
	
	/**
	 * uzyskanie wielkości pliku
     * 
	 * @param filename
	 * @return wielkość pliku w bajtach
	 * 
	 */
	public static Long getSize(String filename) {
		File f = new File(filename);
		// File.length returns 0 for a missing file, so 0 does not prove the file exists.
		return new Long(f.length());
	} //getSize
	
	/**
	 * usunięcie wskazanego pliku
     * 
	 * @param path
	 *            nazwa pliku z uwzględnieniem lokacji
     * @throws PalioException jeśli wystąpi błąd operacji
     */
	public static void deleteFile(String path) throws PalioException {
		File f = new File(path);
		// Directories and missing paths are rejected before any delete is attempted.
		if (!f.isFile()) {
                    throw new PalioException(path + " is not a file");
                } else if (!f.delete()) {
                    throw new PalioException(path + " has not been successfully deleted");
                }
	} //deleteFile

	/**
	 * zmiana nazwy pliku lub katalogu
     * @deprecated
     * Metoda jest zachowana dla zgodności wstecznej. W odróżnieniu od metody {#rename(String from, String to)}
     * nie zgłasza błędu, gdy zmiana nazwy się nie powiedzie.
     * @param from stara nazwa pliku
     * @param to nowa nazwa pliku
	 */
	@Deprecated
	public static void renameTo(String from, String to) {
		File _from = new File(from);
		_from.renameTo(new File(to));
	} //renameTo
	
	/**
	 * 1. Przeniesienie pliku lub katalogu<br/>
	 * lub<br/>
	 * 2. zmiana nazwy
	 * 
	 * @param from
	 *            stary plik lub katalog
	 * @param to
	 *            parametr przeniesienia dla pliku
	 * @throws PalioException jeśli wystąpi błąd operacji
	 */
	public static void rename(String from, String to) throws PalioException {
	    File fromFile = new File(from);
	    // File.renameTo reports failure only through its return value, and whether it can move
	    // across file systems depends on the platform.
	    if (!fromFile.renameTo(new File(to))) {
	        throw new PalioException(from + " has not been successfully renamed");
	    }
	} //rename
	
	
	/**
	 * Skopiowanie pliku lokalnego
	 * 
	 * @param sourceFile
	 *            kopiowany plik
	 * @param destinationFile
	 *            - pod wskazaną nazwę plik zostanie skopiowany
	 * @return wielkość skopiowanego pliku
	 * @throws IOException
	 */
    public static Long copyFile(String sourceFile, String destinationFile)
            throws IOException {
        // Null arguments give null instead of an exception.
        if (sourceFile == null || destinationFile == null) {
            return null;
        }
        // copyStream closes both streams once the copy ends.
        return new Long(copyToFile(new FileInputStream(sourceFile), destinationFile));
    } //copyFile
	
	/**
	 * skopiowanie pliku zdalnego (poprzez <i>URL</i>) do zadanego pliku lokalnego
	 * @param sourceURL adres zdalnego pliku 
	 * @param destinationFile adres pliku docelowego	 
     * @param timeout
     *            czas oczekiwania na połączenie
	 * @return rozmiar skopiowanego pliku
	 * @throws IOException
	 */
	public static Long copyURLToFile(String sourceURL, String destinationFile,
			Long timeout) throws IOException {
		if (sourceURL == null || destinationFile == null) {
            return null;
        }
		// An unknown protocol throws MalformedURLException before any file is created.
		URL url = new URL(sourceURL);
		URLConnection con = url.openConnection();
		if (timeout != null) {
			// The value is in milliseconds and limits only connecting, not reading. intValue
			// truncates values above Integer.MAX_VALUE.
			con.setConnectTimeout(timeout.intValue());
        } //if
		return new Long(copyToFile(con.getInputStream(), destinationFile));
	} //copyURLToFile

	/**
	 * skopiowanie pliku zdalnego (poprzez <i>URL</i>) do zadanego pliku lokalnego
	 * @param sourceURL adres zdalnego pliku 
	 * @param destinationFile adres pliku docelowego	 
     * @return rozmiar skopiowanego pliku
     * @throws IOException
	 */
	public static Long copyURLToFile(String sourceURL, String destinationFile)
			throws IOException {
		return copyURLToFile(sourceURL, destinationFile, null);
	} //copyURLToFile

	/**
	 * skopiowanie pliku zdalnego (poprzez <i>URL</i>) do zadanego pliku lokalnego
	 * @param sourceURL adres zdalnego pliku 
	 * @param destinationFile adres pliku docelowego	 
     * @param user login
     * @param password hasło
     * @param timeout
     *            czas oczekiwania na połączenie             
	 * @return rozmiar skopiowanego pliku
     * @throws IOException
	 */
	public static Long copyURLToFile(String sourceURL, String destinationFile,
			String user, String password, Long timeout) throws IOException {
		// Without a user, no Authorization header is sent.
		if (user == null) {
			return copyURLToFile(sourceURL, destinationFile, timeout);
        } //if
		if (password == null) {
            password = "";
        }//if
		URL url = new URL(sourceURL);
		URLConnection con = url.openConnection();
	    // Basic authentication encodes "user:password" as Base64 of its ASCII bytes; e.g. "a:b"
	    // becomes "YTpi". Characters outside ASCII are replaced before encoding.
	    String name = user + ":" + password;
	    con.setRequestProperty("Authorization",
	            "Basic " + new String(Base64.encodeBase64(name.getBytes("ASCII")), "ASCII"));
	    if (timeout != null) {
			con.setConnectTimeout(timeout.intValue());
        } //if
		return new Long(copyToFile(con.getInputStream(), destinationFile));
	} //copyURLToFile
	
	/**
	 * skopiowanie pliku zdalnego (poprzez <i>URL</i>) do zadanego pliku lokalnego
	 * @param sourceURL adres zdalnego pliku 
	 * @param destinationFile adres pliku docelowego	 
     * @param user login
     * @param password hasło
     * @throws IOException 
     *            błąd połączenia
	 * @return rozmiar skopiowanego pliku
	 */	
	public static Long copyURLToFile(String sourceURL, String destinationFile,
			String user, String password) throws IOException {
		return copyURLToFile(sourceURL, destinationFile, user, password, null);
    } //copyURLToFile
	
    /**
     * skopiowanie strumienia
     * 
     * @param input
     *            strumień wejściowy
     * @param output
     *            strumień wyjściowy
     * @return liczba skopiowanych bajtów
     * @throws IOException
     */
    private static long copyStream(InputStream input, OutputStream output)
            throws IOException {
        // buforowanie strumieni
        BufferedInputStream in = new BufferedInputStream(input);
        BufferedOutputStream out = new BufferedOutputStream(output);
        try {
            // The loop ends when read returns -1, and size counts only bytes actually written.
            byte[] buf = new byte[4096];
            int len;
            long size = 0;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                size += len;
            } //while
            return size;
        } finally {
            // Closing the buffered output flushes its last buffered bytes into the file, so the
            // copy is complete only after this.
            in.close();
            out.close();
        } //finally
    } //copyStream

    private static long copyToFile(InputStream input, String destinationFile)
            throws IOException {
        OutputStream output;
        try {
            output = new FileOutputStream(destinationFile);
        } catch (IOException e) {
            input.close();
            throw e;
        }
        return copyStream(input, output);
    } //copyToFile

    /*
     * -------------------------------------------------- INFO
     * --------------------------------------------------
     */
    /**
     * zwraca rozmiar pliku
     * @return rozmiar pliku w bajtach
     */
    public static Long fileSize(String path) {
        File f = new File(path);
        return new Long(f.length());
    } //fileSize

    /**
     * uzyskanie informacji statystycznych na temat pliku
     * @return informacje statystyczne na temat pliku albo <code>null</code>, jeśli plik nie istnieje<br/>
     * [0] - nazwa bez ścieżki dostępu<br/>
     * [1] - ścieżka kanoniczna<br/>
     * [2] - wielkość pliku (w bajtach)<br/>
     * [3] - data modyfikacji<br/>
     * [4] - czy istnieje możliwość czytania danych z pliku<br/>
     * [5] - czy istnieje możliwość zapisu danych do pliku<br/>
     * [6] - czy plik jest ukryty
     */
    public static Object[] fileInfo(String path) throws IOException {
        File f = new File(path);
        // isFile already implies that the file exists. Directories also give null. Size and flags
        // are autoboxed to Long and Boolean.
        if (f.isFile() && f.exists()) {
            return new Object[] {f.getName(), f.getCanonicalPath(), f.length(),
                    new Date(f.lastModified()), f.canRead(), f.canWrite(),
                    f.isHidden()};
        } else {
            return null;
        }
    } //fileInfo
	
	/**
	  * Filtr nazw plików według wyrażenia regularnego
	  */
	private static class RegexFilenameFilter implements FilenameFilter {

		protected String regex;

		public RegexFilenameFilter(String regex) {
			this.regex = regex;
		} //<init>

		@Override
		public boolean accept(File dir, String name) {
			// String.matches requires the whole name to match.
			return name.matches(regex);
		} //accept

	} //class RegexFilenameFilter

    /**
     * zmienia zawartość pliku z jednego kodowania w inne
     * @param input zawartość pliku lub ciągu znaków (do zmiany kodowania)
     * @param inputCharset nazwa kodowania odczytywanego pliku (np. UTF-8, UTF-16, ISO-8859-2)
     * @param outputCharset nazwa kodowania, w którym ma być zapisany plik albo zwrócony ciąg znaków (j.w.)
     * @return zawartość jak w parametrze <code>input</code> ale w kodowaniu wskazanym przez parametr <code>outputCharset</code>
     * @throws UnsupportedEncodingException
     */
    public static byte[] convertFile(byte[] input, String inputCharset, String outputCharset) throws UnsupportedEncodingException {
        if (input == null) {
            return null;
        } //if
        // Text is decoded with the input charset, then encoded with the output charset. For
        // example, "ą" is one byte 0xB1 in ISO-8859-2 and two bytes 0xC4 0x85 in UTF-8. Characters
        // the output charset cannot represent are replaced.
        return new String(input, inputCharset).getBytes(outputCharset);
    } //convertFile

    /**
     * dekompresuje plik GZIP
     * @param gzipFile nazwa pliku kompresji
     * @param targetFile nazwa pliku dekompresji
     * @throws FileNotFoundException jeśli plik GZIPa nie istnieje
     * @throws IOException jeśli wystąpi błąd podczas operacji dyskowej lub dekompresji
     */
    public static void decompressGZIP(String gzipFile, String targetFile) throws FileNotFoundException, IOException {
        // GZIPInputStream reads the header when it is constructed, so a file that is not GZIP
        // fails with IOException before any copying.
        FileInputStream fileIn = new FileInputStream(gzipFile);
        InputStream gzipIn;
        try {
            gzipIn = new GZIPInputStream(fileIn);
        } catch (IOException e) {
            fileIn.close();
            throw e;
        }
        copyToFile(gzipIn, targetFile);
    } //decompressGZIP

    /*
     * -------------------------------------------------- PRIVATE METHODS
     * --------------------------------------------------
     */	
    
    /**
	 * Zapisuje dane tekstowe w pliku
	 * 
	 * @param filename
	 *            nazwa pliku (ścieżka dostępu)
	 * @param data
	 *            dane
	 * @param append
	 *            true -> dopisuje
	 * @throws IOException
	 */
	private static void write(String filename, String data, boolean append)
			throws IOException {
		FileWriter out = null;
		try {
			// FileWriter encodes with the platform default charset. With append false the file is
			// truncated.
			out = new FileWriter(new File(filename), append);
			out.write(data);
		} finally {
			if (out != null) {
				out.close();
			} //if
		} //finally
	} //write

	/**
	 * zapisuje ciąg tekstu w pliku o danej nazwie
	 * 
	 * @param filename
	 *            nazwa pliku
	 * @param data
	 *            dane
	 * @param charset
	 *            kodowanie
	 * @param append
	 *            true jeśli ma dopisać
	 * @throws IOException
	 */
	private static void write(String filename, String data, String charset,
			boolean append) throws IOException {
		OutputStreamWriter out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(new File(
					filename), append), Charset.forName(charset));
			out.write(data);
		} finally {
			if (out != null) {
				out.close();
			} //if
		} //finally
	} //write

	/**
	 * zapisuje dane binarne (tablica bajtów) w nazwanym pliku
	 * 
	 * @param filename
	 *            nazwa pliku
	 * @param data
	 *            dane (tablica bajtów)
	 * @param append
	 *            true, jeśli ma dopisać
	 * @throws IOException
	 */
	private static void write(String filename, byte[] data, boolean append)
			throws IOException {
		FileOutputStream out = null;
		try {
			// With append true, bytes go after the existing content; otherwise the file is
			// replaced.
			out = new FileOutputStream(new File(filename), append);
			out.write(data);
		} finally {
			if (out != null) {
				out.close();
			} //if
		} //finally
	} //write
} //class Disk
