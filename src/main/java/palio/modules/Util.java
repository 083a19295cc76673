package palio.modules;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import jpalio.modules.PalioMethod;
import jpalio.modules.PalioParam;

import org.apache.commons.codec.binary.Base64;

import palio.Constants;
import palio.Instance;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.modules.core.Module;
import palio.modules.util.RowsComparator;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

@SuppressWarnings("deprecation")
public class Util extends Module implements Constants {
    
    private static final String VERSION = "1.7.4";
    
    static {
        ModuleManager.registerModule("util", Util.class, 2);
    }

    private static Map<String, String[]> numbers_0_19;
    private static Map<String, String[]> numbers_10x;
    private static Map<String, String[]> numbers_100x;
    private static Map<String, String[]> numbers_1000;
    private static Map<String, String[]> numbers_1000000;
    private static Map<String, String[]> numbers_1000000000;
    private static Map<String, Map<String, String[]>> money_dollars;
    private static Map<String, Map<String, String[]>> money_cents;

    static {
        numbers_0_19 = new HashMap<String, String[]>(2);
        numbers_10x = new HashMap<String, String[]>(2);
        numbers_100x = new HashMap<String, String[]>(2);
        numbers_1000 = new HashMap<String, String[]>(2);
        numbers_1000000 = new HashMap<String, String[]>(2);
        numbers_1000000000 = new HashMap<String, String[]>(2);
        money_dollars = new HashMap<String, Map<String, String[]>>(2);
        money_cents = new HashMap<String, Map<String, String[]>>(2);

        HashMap<String, String[]> dollars;
        HashMap<String, String[]> cents;

        money_dollars.put("pl",  dollars = new HashMap<String, String[]>(4) );
        money_cents.put("pl",    cents = new HashMap<String, String[]>(4) );

        numbers_0_19.put("pl", new String[] { "zero", "jeden", "dwa", "trzy", "cztery", "pięć", "sześć", "siedem", "osiem",
            "dziewięć",
            "dziesięć", "jedenaście", "dwanaście", "trzynaście", "czternaście", "piętnaście", "szesnaście", "siedemnaście", "osiemnaście", "dziewiętnaście"
        });
        numbers_10x.put("pl",  new String[] { "zero", "dziesięć", "dwadzieścia", "trzydzieści",
                "czterdzieści", "pięćdziesiąt", "sześćdziesiąt", "siedemdziesiąt",
                "osiemdziesiąt", "dziewięćdziesiąt" });
        numbers_100x.put("pl", new String[] { "zero", "sto", "dwieście", "trzysta",
                "czterysta", "pięćset", "sześćset", "siedemset",
                "osiemset", "dziewięćset" });
        // formy: 1, 2-4 (poza 12-14), pozostałe
        numbers_1000.put("pl",  new String[] { "tysiąc", "tysiące", "tysięcy" });
        numbers_1000000.put("pl", new String[] { "milion", "miliony", "milionów" });
        numbers_1000000000.put("pl", new String[] { "miliard", "miliardy", "miliardów" });

        dollars.put("PLN", new String[] { "złoty", "złote", "złotych" });
        cents.put("PLN", new String[] { "grosz", "grosze", "groszy" });

        dollars.put("EUR", new String[] { "euro", "euro", "euro" });
        cents.put("EUR", new String[] { "eurocent", "eurocenty", "eurocentów" });

        dollars.put("USD", new String[] { "dolar", "dolary", "dolarów" });
        cents.put("USD", new String[] { "cent", "centy", "centów" });

        dollars.put("GBP", new String[] { "funt", "funty", "funtów" });
        cents.put("GBP", new String[] { "pens", "pensy", "pensów" });

        dollars = new HashMap<String, String[]>(4);
        money_dollars.put("en",  dollars);
        cents = new HashMap<String, String[]>(4);
        money_cents.put("en",  cents);

        numbers_0_19.put("en", new String[] { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
            "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen" });
        numbers_10x.put("en", new String[] { "zero", "ten", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" });
        numbers_100x.put("en", new String[] { "zero", "one hundred", "two hundred", "three hundred", "four hundred", "five hundred",
            "six hundred", "seven hundred", "eight hundred", "nine hundred" });
        numbers_1000.put("en", new String[] { "thousand", "thousand", "thousand" });
        numbers_1000000.put("en", new String[] { "million", "million", "million" });
        numbers_1000000000.put("en", new String[] { "billion", "billion", "billion" });

        dollars.put("PLN", new String[] { "zloty", "zlotys", "zlotys" });
        cents.put("PLN", new String[] { "cent", "cents", "cents" });

        dollars.put("EUR", new String[] { "euro", "euros", "euros" });
        cents.put("EUR", new String[] { "cent", "cents", "cents" });

        dollars.put("USD", new String[] { "dollar", "dollars", "dollars" });
        cents.put("USD", new String[] { "cent", "cents", "cents" });

        dollars.put("GBP", new String[] { "pound", "pounds", "pounds" });
        cents.put("GBP", new String[] { "penny", "pence", "pence" });

        loremIpsum=new String[]{"Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.", 
                "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.", 
                "Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur.", 
                "Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.", 
                "Hanc ego cum teneam sententiam, quid est cur verear, ne ad eam non possim accommodare Torquatos nostros?", 
                "Sed de clarorum hominum factis illustribus et gloriosis satis hoc loco dictum sit.", 
                "Eademque ratione ne temperantiam quidem propter se expetendam esse dicemus, sed quia pacem animis afferat et eos quasi concordia quadam placet ac leniat.", 
                "Temperantia est enim, quae in rebus aut expetendis aut fugiendis ut rationem sequamur monet.", 
                "Nec enim satis est iudicare quid faciendum non faciendumve sit, sed stare etiam oportet in eo, quod sit iudicatum.", 
                "Quae enim cupiditates a natura proficiscuntur, facile explentur sine ulla iniuria, quae autem inanes sunt, iis parendum non est.", 
                "Nihil enim desiderabile concupiscunt, plusque in ipsa iniuria detrimenti est quam in iis rebus emolumenti, quae pariuntur iniuria.", 
                "Itaque ne iustitiam quidem recte quis dixerit per se ipsam optabilem, sed quia iucunditatis vel plurimum afferat.", 
                "Nam diligi et carum esse iucundum est propterea, quia tutiorem vitam et voluptatem pleniorem efficit."};
    }

    /** Konstruktor modułu.
        @param instance Obiekt instancji module'a
        @param palioConf Konfiguracja Palio
    */
    public Util(Instance instance, Properties palioConf) {
        super(instance, palioConf);
    }
    
    @Override
    public String getVersion() {
        return VERSION;
    }

    // ---------------------------------------------------------------
    // Metody operujace na tablicach
    // ---------------------------------------------------------------

    /** Metoda tworzy Listę na podstawie tablicy wartości (jeżeli tablica
        przekazywana jako parametr jest null to zwracana jest również
        wartość null).
    */
    @PalioMethod(predictable = true)
    public static List asList(Object[] v) {
        return (v != null ? Arrays.asList(v) : null);
    }

    /** Metoda tworzy Listę na podstawie parametru.
    */
    @PalioMethod(predictable = true)
    public static LinkedList asList(Collection v) {
        return (v != null ? new LinkedList(v) : null);
    }


    /** Metoda zwraca wartość elementu tablicy o zadanym indeksie. Jeśli
        tablica zawiera mniej niż index+1 elementów, lub jest pusta, wartością
        zwracaną jest <code>null</code>.
    */
    @PalioMethod(predictable = true)
    public static Object get(Object[] v, Long index) {
        int intNr = index.intValue();
        return (v!=null && v.length>intNr ? v[intNr] : null);
    }

    /** Metoda ustawia wartość elementu tablicy o zadanym indeksie. Jeśli
        tablica zawiera mniej niż index+1 elementów, lub jest pusta, akcja jest ignorowana.
    */
    public static void set(Object[] v, Long index, Object value) {
        int intNr = index.intValue();
        if ( v!=null && v.length>intNr ) v[intNr] = value;
    }
    

    /** Metoda zwracająca liczbę elementów w tablicy.
        @param v Tablica.
        @return Liczba wszystkich elementów w tablicy.
    */
    @PalioMethod(predictable = true)
    public static Long length(Object[] v) {
        return v!=null ? Long.valueOf(v.length) : Long.valueOf(0);
    }

    /** Metoda zwracająca index wskazanej wartości w tablicy.
    */
    @PalioMethod(predictable = true)
    public static Long find(Object[] v, Object val) {
        if ( v!=null ) 
            for ( int i=0; i<v.length; i++ ) 
                if ( val.equals(v[i]) )
                    return Long.valueOf(i);
        return null;
    }

    /** Metoda zwracająca index wskazanej wartości w liście.
    */
    @PalioMethod(predictable = true)
    public static Long find(List v, Object val) {
        long cnt = 0;
        if ( v!=null && val!=null ) 
            for ( Object o: v ) {
                if ( val.equals(o) )
                    return Long.valueOf(cnt);
                cnt++;
            }
        return null;
    }

    /** Metoda zwracająca index wskazanej wartości w liście.
    */
    @PalioMethod(predictable = true)
    public static Long indexOf(List v, Object val) {
        return (v!=null && val!=null) ? Long.valueOf(v.indexOf(val)) : null;
    }

    /** Metoda sortująca tablicę.
    */
    public static void sort(Object v[]) {
        Object o = v.length > 0 ? v[0] : null;
        if ( o instanceof String ) 
            Arrays.sort(v, Collator.getInstance(Instance.getCurrent().getInstance().getLocale()));
        else
            Arrays.sort(v);
    }

    /** Metoda sortująca tablicę.
    */
    public static void sort(Object v[], String lang) {
        Object o = v.length > 0 ? v[0] : null;
        if ( o instanceof String ) 
            Arrays.sort(v, Collator.getInstance(new Locale(lang)));
        else
            Arrays.sort(v);
    }

    /** Metoda zwracająca tablicę elementów w odwróconej kolejności.
    */
    @PalioMethod(predictable = true)
    public static Object[] reverse(Object[] v) {
        int len=v.length;
        Object[] rev = new Object[len];
        for ( int i=0; i<rev.length; i++ ) rev[i] = v[--len];
        return rev;
    }

    /** Metoda zwracająca liczbę (k-bit) na danej pozycji
    */
    @PalioMethod(predictable = true)
    public static Long get(byte[] v, Long index) {
        int intIndex = index.intValue();
        return (v!=null && intIndex<v.length && intIndex>=0 ? new Long(v[intIndex]) : null);
    }

    /** Metoda ustawia wartość elementu tablicy o zadanym indeksie. Jeśli
        tablica zawiera mniej niż index+1 elementów, lub jest pusta, akcja jest ignorowana.
    */
    public static void set(byte[] v, Long index, Long value) {
        int intIndex = index.intValue();
        if ( v!=null && intIndex<v.length && intIndex>=0 ) v[intIndex] = value.byteValue();
    }
    
    /** Metoda zwraca rozmiar tablicy.
    */
    @PalioMethod(predictable = true)
    public static Long length(byte[] v) {
        return v != null ? Long.valueOf(v.length) : null;
    }

    /** Metoda tworzy k-bitową tablicę liczb o zadanym rozmiarze.
    */
    @PalioMethod(predictable = true)
    public static byte[] emptyByteTable(Long tableSize) {
        return (tableSize != null && tableSize >= 0) ? new byte[tableSize.intValue()] : new byte[0];
    }

    /** Metoda tworzy k-bitową tablicę liczb o zadanym rozmiarze i
        wypełnia ją zadaną wartością.
    */
    @PalioMethod(predictable = true)
    public static byte[] emptyByteTable(Long tableSize, Long initValue) {
        if ( !(tableSize != null && tableSize >= 0) ) return new byte[0];
        byte v = initValue.byteValue();
        byte[] pt = new byte[tableSize.intValue()];
        
        for ( int i = 0; i < tableSize ; i++ ) pt[i] = v;
        return pt;
    }

    /** Metoda zamienia k-bitową tablicę na tablicę zmiennych long
    */
    @PalioMethod(predictable = true)
    public static Object[] toLongTable(byte[] byteTable) {
        if ( byteTable == null ) return null;

        Object[] longTable = new Object[ byteTable.length ];

        for ( int i = 0; i < byteTable.length ; i++ )
            longTable[i] = Long.valueOf( byteTable[i] );
        return longTable;
    }

    /** Metoda zamienia generyczną tablicę na tablicę zmiennych long
    */
    @PalioMethod(predictable = true)
    public static Object[] toLongTable(Object[] table) {
        if ( table == null ) return null;

        Object[] retval = new Object[ table.length ];

        for ( int i = 0; i < table.length ; i++ )
            retval[i] = table[i] == null ? null : Long.valueOf( table[i].toString() );
        return retval;
    }

    /** Metoda zamienia tablicę zmiennych long na k-bitową tablicę liczb
    */
    @PalioMethod(predictable = true)
    public static byte[] toByteTable(Object[] longTable) {
        if ( longTable == null ) return null;

        byte[] byteTable = new byte[ longTable.length ];

        for ( int i = 0; i < longTable.length ; i++ )
            byteTable[i] = ((Long)longTable[i]).byteValue();
        return byteTable;
    }

    // ---------------------------------------------------------------
    // Metody operujące na listach
    // ---------------------------------------------------------------
    
    /** Metoda zwraca nową pustą listę (LinkedList).
    */
    @PalioMethod(predictable = true)
    public static LinkedList emptyList() {
        return new LinkedList();
    }

    /** Metoda zwraca rozmiar listy.
    */
    @PalioMethod(predictable = true)
    public static Long length(Collection arg) {
        return arg != null ? Long.valueOf(arg.size()) : null;
    }

    /** Metoda dodaje do listy wszystkie elementy drugiej listy.
    */
    public static void add(Collection to, Collection what) {
        if ( to != null && what != null ) to.addAll(what);
    }

    /** Metoda dodaje zadany obiekt do listy.
    */
    public static void add(Collection v, Object o) {
        if ( v != null ) v.add(o);
    }
    
    /** Metoda usuwa z listy obiekt.
    */
    @PalioMethod(predictable = true)
    public static void remove(Collection v, Object o) {
        v.remove(o);
    }

    /** Metoda usuwa z listy obiekt o zadanym indeksie.
    */
    @PalioMethod(predictable = true)
    public static void removeIndex(List v, Long nr) {
        v.remove(nr.intValue());
    }

    /** Metoda usuwa z listy wszystkie obiekty o zadanej wartości.
    */
    @PalioMethod(predictable = true)
    public static void removeAll(Collection v, Object o) {
        if ( o == null ) return;
        Iterator i = v.iterator();
        while ( i.hasNext() ) if ( o.equals(i.next()) ) i.remove();
    }

    /** Metoda zwracająca wycinek listy.
    */
    @PalioMethod(predictable = true)
    public static List subList(List list, Long fromIndex, Long toIndex) {
        if ( list == null ) return null;
        return list.subList( fromIndex != null ? fromIndex.intValue() : 0, 
                             toIndex != null ? toIndex.intValue() : list.size() );
    }   
    
    /** Metoda zwraca listę w postaci tablicy elementów.
    */   
    @PalioMethod(predictable = true)
    public static Object[] asArray(Collection list) {
        return list != null ? list.toArray() : null;
    }   

    /** Metoda odwraca kolejność elementów listy.
    */   
    @PalioMethod(predictable = true)
    public static void reverse(List list) {
        Collections.reverse(list);
    }
    
    /** Metoda zamienia listę tablic na listę wartości z kolumny o podanym numerze.
    */
    @PalioMethod(predictable = true)
    public static LinkedList getColumn(Collection v, Long nr) {
        if ( v == null || v.isEmpty() ) return null;
        LinkedList result=new LinkedList();
        Iterator i = v.iterator();
        while ( i.hasNext() ) {
            Object[] obj = (Object[]) (i.next());
            result.add(obj[nr.intValue()]);
        }
        return result;
    }

    /** Metoda ustawia liste list wlaciwy porzadek zgodnie z parametrami.
    */
    @PalioMethod(predictable = true)
    public List sort(List list,  Long columnNumber, Boolean ascentSort, Boolean nullsLast, Boolean caseSensitive) {
        RowsComparator comparator = new RowsComparator(columnNumber, ascentSort, nullsLast, caseSensitive);
        Collections.sort(list,comparator);
        return list;
    }

    /** Metoda ustawia liste list wlaciwy porzadek zgodnie z parametrami ( reszta parametrów przyjmuje wartości domyślne).
    */
    @PalioMethod(predictable = true)
    public List sort(List list,  Long columnNumber) {
        RowsComparator comparator = new RowsComparator(columnNumber, Boolean.TRUE, null, null);
        Collections.sort(list,comparator);
        return list;
    }

    /** Metoda zwraca true, jeśli lista jest pusta, false - w przeciwnym przypadku.
    */
    @PalioMethod(predictable = true)
    public static Boolean isEmpty(Collection list) {
        return (list == null || list.isEmpty()) ? Boolean.TRUE : Boolean.FALSE;
    }

    /** Metoda zwraca true, jeśli lista jest niepusta, false - w przeciwnym przypadku.
    */
    @PalioMethod(predictable = true)
    public static Boolean isNotEmpty(Collection list) {
        return Logic.not(isEmpty(list));
    }

    /** Metoda zwraca true, jeśli mapa jest pusta, false - w przeciwnym przypadku.
    */
    @PalioMethod(predictable = true)
    public static Boolean isEmpty(Map m) {
        return m == null || m.isEmpty();
    }
    
    /** Metoda zwraca true, jeśli mapa jest nie jest pusta, false - w przeciwnym przypadku.
    */
    @PalioMethod(predictable = true)
    public static Boolean isNotEmpty(Map m) {
        return m != null && !m.isEmpty();
    }


    /** Metoda zwracająca wartość elementu listy o zadanym indeksie. Jeśli
        lista zawiera mniej niż index+1 elementów, lub jest pusta, wartością
        zwracaną jest <code>null</code>.
    */
    @PalioMethod(predictable = true)
    public static Object get(List v, Long index) {
        return v != null && v.size() > index ? v.get(index.intValue()) : null;
    }
    
    /** Metoda ustawia wartość elementu listy o zadanym indeksie.
    */
    public static void set(List v, Long index, Object value) { v.set(index.intValue(), value); }

    /** Metoda szuka wskazanego obiektu w kolekcji i etrukturach rekursywnych do niej dodanych. Zwraca nadrzędną.
    */
    @PalioMethod(predictable = true)
    public static Object deepFind( Object in, Object o ) {
        if ( in == null || o == null ) return null;
        if (in instanceof java.util.Collection) return _deepFind((Collection) in,o);
        else if (in instanceof Object[]) return _deepFind((Object[])in,o);
        return null;
    }
        
    private static Object _deepFind(Object[] in, Object obj) {
        if (in==null) {return null;}
        for (int i=in.length-1;i>=0;i--) {
            if (obj.equals(in[i])) {return in;}
            Object retval=deepFind(in[i],obj);
            if (retval!=null) {return retval;}
        }
        return null;
    }

    private static Object _deepFind(Collection in, Object obj) {
        if (in==null) {return null;}
        Iterator i=in.iterator();
        while (i.hasNext()) {
            Object next=i.next();
            if (obj.equals(next)) {return in;}
            Object retval=deepFind(next,obj);
            if (retval!=null) {return retval;}
        }
        return null;
    }
    
    // ---------------------------------------------------------------
    // Metody operujące na mapach
    // ---------------------------------------------------------------
    
    /** Metoda zwracająca rozmiar mapy.
    */
    @PalioMethod(predictable = true)
    public static Long size(Map a) {
        return a != null ? Long.valueOf(a.size()) : 0;
    }

    /** Metoda dodaje do mapy wszystkie elementy drugiej mapy.
    */
    public static void add(Map to, Map what) {
        if ( to != null && what != null ) to.putAll(what);
    }

    /** Metoda dodaje element o zadanym kluczu i wartości do mapy (jeśli w mapie
        był już element o zadanym kluczu, zostaje zastąpiony).
    */
    public static void add(Map a, Object k, Object v) { put(a,k,v); }

    /** Metoda dodaje element o zadanym kluczu i wartości do mapy (jeśli w mapie
        był już element o zadanym kluczu, zostaje zastąpiony).
    */
    public static void put(Map a, Object k, Object v) {
        if ( a != null && k!=null ) a.put(k,v);
    }
    
    /** Metoda sprawdza, czy zadana wartość jest w liście.
    */
    @PalioMethod(predictable = true)
    public static Boolean contains(List a, Object k) {
        return a != null ? Boolean.valueOf(a.contains(k)) : Boolean.FALSE;
    }

    /** Metoda sprawdza, czy w mapie istnieje klucz zdanej wartości.
    */
    @PalioMethod(predictable = true)
    public static Boolean containsKey(Map a, Object k) {
        return a != null ? Boolean.valueOf(a.containsKey(k)) : Boolean.FALSE;
    }

    /** Metoda sprawdza, czy w mapie istnieje podana wartość
    */
    @PalioMethod(predictable = true)
    public static Boolean containsValue(Map a, Object v) {
        return a != null ? Boolean.valueOf(a.containsValue(v)) : Boolean.FALSE;
    }

    /** Metoda zwraca kolekcję wartości ze zdanej mapy
    */
    @PalioMethod(predictable = true)
    public static Collection mapValues(Map a) {
        return a != null ? a.values() : null;
    }

    /** Metoda zwraca zbiór kluczy ze zdanej mapy
    */
    @PalioMethod(predictable = true)
    public static Object[] mapKeys(Map a) {
        return a != null ? a.keySet().toArray() : null;
    }
    
    /** Metoda zwraca wartość dla odpowiadającemu danemu kluczowi
    */
    @PalioMethod(predictable = true)
    public static Object get(Map a, Object k) {
        return a != null ? a.get(k) : null;
    }
    
    /** Metoda usuwa z mapy element o podanym kluczu.
    */
    public static void remove(Map a, Object k) {
        if ( a != null ) a.remove(k);
    }
    
    /** Metoda tworzy nową mapę z tablicy kluczy i tablicy wartości.
    */
    @PalioMethod(predictable = true)
    public static HashMap createMap(Object[] keys, Object[] vals) throws PalioException  {
        int key_count = keys != null ? keys.length : 0, value_count = vals != null ? vals.length : 0;
        if ( key_count != value_count ) throw new PalioException(Messages.getLabel("Error.WrongArgumentType"));
        HashMap map;
        if ( key_count == 0 ) 
            return new HashMap();

        map = new HashMap(key_count*4/3 + 1, 0.75f);
        for ( int i = 0; i < key_count; i++ ) 
            map.put( keys[i], vals[i] );

        return map;
    }

    /** Metoda tworzy nową mapę. Parametrem jest dowolna liczba nazw parametrów, których wartości zostaną zapisane w mapie.
    */
    @PalioMethod(predictable = true)
    public static HashMap createMap(String[] names) {
        if ( names == null ) return new HashMap();
        int size = names.length;
        HashMap map;
        map = new HashMap(size*4/3 + 1, 0.75f);
        for ( int i = 0; i < size; i++ ) {
            String nameParam = names[i];
            Object val = Palio.getParam(nameParam);
            map.put(nameParam, val);
        }
        return map;
    }

    /** Metoda zwraca nową pustą mapę (HashMap).
    */
    @PalioMethod(predictable = true)
    public static HashMap emptyMap() {
        return new HashMap();
    }

    /** Metoda zwraca nową pustą mapę (HashMap).
    */
    @PalioMethod(predictable = true)
    public static HashMap emptyHashMap() {
        return new HashMap();
    }

    /** Metoda zwraca nową pustą mapę sortowaną wg języka domyślnego (TreeMap).
    */
    @PalioMethod(predictable = true)
    public static TreeMap emptySortedMap() {
        return new TreeMap(Collator.getInstance(Instance.getCurrent().getInstance().getLocale()));
    }

    /** Metoda zwraca nową pustą mapę sortowaną wg zadanego języka (TreeMap).
    */
    @PalioMethod(predictable = true)
    public static TreeMap emptySortedMap( String lang_Code ) {
        return new TreeMap(Collator.getInstance(new Locale( lang_Code)));
    }

    /** Metoda tworzy tablicę o zadanym rozmiarze.
    */
    @PalioMethod(predictable = true)
    public static Object[] emptyTable(Long tableSize) {
        return tableSize != null && tableSize >= 0 ? new Object[tableSize.intValue()] : new Object[0];
    }

    /** Metoda tworzy tablicę o zadanym rozmiarze.
    */
    @PalioMethod(predictable = true)
    public static Object[] emptyTable(Long tableSize, Object initVal) {
        if ( !(tableSize != null && tableSize >= 0) ) return new Object[0];
        Object[] pt = new Object[tableSize.intValue()];
        for ( int i = 0; i < tableSize ; i++ ) pt[i] = initVal;
        return pt;
    }

    /** Metoda kodująca Base 64
    */
    @PalioMethod(predictable = true)
    public static String base64(byte[] array) {
        return array != null ? Base64.encodeBase64String(array) : null;
    }


    @PalioMethod(predictable = true)
    public static String convertSearchStr(String str) {
        return str.replaceAll("\\*", "%").replaceAll("\\?", "_");
    }

    @PalioMethod(predictable = true)
    public static String removePath(String fileName) {
        if (fileName == null) {
            return null;
        }
        int position = fileName.lastIndexOf('\\');

        if (fileName.lastIndexOf('/') > position) {
            position = fileName.lastIndexOf('/');
        }
        ++position;
        if (position == 0) {
            return fileName;
        }
        if (position == fileName.length()) {
            return null;
        }

        return fileName.substring(position);
    }

    private static int pluralityMode(int amount) {
        if ( amount == 0 ) return 2;
        if ( amount == 1 ) return 0;
        if ( (amount % 10) >= 2 && (amount % 10) <= 4 )
            return (amount % 100) > 10 && (amount % 100) < 20 ? 2 : 1;
        return 2;
    }

    private static void append1000(StringBuilder buf, int theAmount, String lang, String[] descr, boolean latest) {
        int amount = theAmount;

        if ( amount < 0 ) {
            buf.append("minus ");
            amount = -amount;
        }
        if ( amount == 0 ) {
            if ( latest ) buf.append(descr[2]);
            return;
        }

        if ( amount >= 100 ) {
            buf.append(numbers_100x.get(lang)[amount/100]).append(' ');
            amount = amount % 100;
        }
        if ( amount > 0 && amount < 20 ) buf.append(numbers_0_19.get(lang)[amount]).append(' ');
        else {
            int amount_tmp = amount / 10;
            if ( amount_tmp != 0 ) buf.append(numbers_10x.get(lang)[amount_tmp]).append(' ');
            amount_tmp = amount % 10;
            if ( amount_tmp != 0 ) buf.append(numbers_0_19.get(lang)[amount_tmp]).append(' ');
        }
        buf.append(descr[pluralityMode(Math.abs(theAmount))]);

        if ( !latest ) buf.append(' ');
    }

    public static String formatMoneyAmountUsingWords( String moneyAmount, String moneyCode, String language ) {
        StringBuilder buf = new  StringBuilder(512);
        int dollars,cents;

        if ( moneyCode == null ) moneyCode = "PLN";
        try {
            int dot;
            if ( (dot=moneyAmount.indexOf('.')) != -1 ) {
                dollars = Integer.parseInt( moneyAmount.substring(0,dot) );
                String frac = moneyAmount.substring(dot+1,moneyAmount.length());
                cents = Integer.parseInt( frac.length() == 1 ? frac + "0" : frac );
            }
            else {
                dollars = Integer.parseInt( moneyAmount );
                cents = 0;
            }
        } catch ( NumberFormatException ex ) {
            return "incorrect amount";
        }

        if ( dollars == 0 ) buf.append(numbers_0_19.get(language)[0]).append(' ')
                .append(money_dollars.get(language).get(moneyCode)[2]);
        else {
            int dollars_1000 = dollars % 1000; dollars /= 1000;
            int dollars_1000000 = dollars % 1000; dollars /= 1000;
            int dollars_1000000000 = dollars % 1000; dollars /= 1000;
            int dollars_1000000000000 = dollars % 1000;

            append1000(buf, dollars_1000000000000, language, numbers_1000000000.get(language), false);
            append1000(buf, dollars_1000000000, language, numbers_1000000.get(language), false);
            append1000(buf, dollars_1000000, language, numbers_1000.get(language), false);
            append1000(buf, dollars_1000, language, money_dollars.get(language).get(moneyCode), true);
        }

        buf.append(", ");

        if ( cents == 0 ) buf.append(numbers_0_19.get(language)[0]).append(' ').append(money_cents.get(language).get(moneyCode)[2]);
        else append1000(buf, cents, language, money_cents.get(language).get(moneyCode), true);

        return buf.toString();
    }

    public static String formatMoneyAmountUsingWords( BigDecimal number, String moneyCode, String language ) throws PalioException {
        try { return formatMoneyAmountUsingWords( number.setScale(2).toString(), moneyCode, language ); }
          catch (Throwable e) { throw PalioException.putException(e); }
    }

    public static String formatMoneyAmountUsingWords_PL( String number, String moneyCode ) { 
        return formatMoneyAmountUsingWords( number, moneyCode , "pl"); 
    }

    public static String formatMoneyAmountUsingWords_PL( BigDecimal number ) throws PalioException {
        try { return formatMoneyAmountUsingWords_PL( number.setScale(2).toString() ); }
          catch (Throwable e) { throw PalioException.putException(e); }
    }

    public static String formatMoneyAmountUsingWords_PL(String number) { return formatMoneyAmountUsingWords_PL(number,"PLN"); }

    public static String formatMoneyAmountUsingWords_PL(BigDecimal number, String moneyCode) throws PalioException {
        try { return formatMoneyAmountUsingWords_PL( number.setScale(2).toString(),moneyCode ); }
          catch (Throwable e) { throw PalioException.putException(e); }
    }

    public static String getParamType(Object obj) {
        if ( obj == null ) return null;
        if ( obj instanceof byte[] ) return "byte[]";
        else if ( obj instanceof Object[] ) return "Object[]";
        else {
            String className = obj.getClass().getName();
            int dotPos = className.lastIndexOf('.');
            return dotPos < 0 ? className : className.substring(dotPos+1);
        }
    }

    public static String getParamType(Object obj, Boolean arg) {
        if ( !arg ) return getParamType(obj);
        if ( obj == null ) return null;
        else if ( obj instanceof byte[] ) return "java.lang.byte[]";
        else if ( obj instanceof Object[] ) return "java.lang.Object[]";
        else return obj.getClass().getName();
    }

    public static String getClass(Object obj) {
        if ( obj == null ) return null;
        if ( obj instanceof byte[] ) return "byte[]";
        else if ( obj instanceof Object[] ) return "Object[]";
        else {
            String className = obj.getClass().getName();
            int dotPos = className.lastIndexOf('.');
            return dotPos < 0 ? className : className.substring(dotPos+1);
        }
    }

    public static String getClass(Object obj, Boolean arg) {
        if ( !arg ) return getParamType(obj);
        if ( obj == null ) return null;
        else if ( obj instanceof byte[] ) return "java.lang.byte[]";
        else if ( obj instanceof Object[] ) return "java.lang.Object[]";
        else return obj.getClass().getName();
    }
    public byte[] createThumbnail( String tableName, String fieldName, Long id, Long newWidth, Long newHeight, Long precentQuality, Long typeOfInterpolation ) throws PalioException {
        // Odczytaj obrazek z bazy
        try {
            return createThumbnail(
                    (byte[]) instance.getDataConnector().readLine( "select " + fieldName + " from " 
                        + tableName + " where id = " + id )[0],
                    newWidth,
                    newHeight,
                    precentQuality,
                    typeOfInterpolation
            );
        } catch ( Exception e ) {
            throw new PalioException(e);
        }
    }
    public Boolean isConnectorExist(
            @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName
    ) {
        return instance.isConnectorExist(connectorName);
    }
    public static byte[] createThumbnail(byte[] originalBytes, Long newWidth, Long newHeight, Long quality, Long typeOfInterpolation) throws PalioException {
        try {
            Object interpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR; // Default
            switch (typeOfInterpolation.intValue()){
            case 1: interpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;  break;
            case 2: interpolation = RenderingHints.VALUE_INTERPOLATION_BICUBIC;   break;
            default: break;
            }
            Image originalImage = Toolkit.getDefaultToolkit().createImage(originalBytes);

            MediaTracker mediaTracker = new MediaTracker(new Container());
            mediaTracker.addImage(originalImage, 0);
            mediaTracker.waitForID(0);

            // Rozmiar miniatury z zachowaniem proporcji oryginału
            int newW = newWidth.intValue();
            int newH = newHeight.intValue();
            double thumbRatio = (double)newW / (double)newH;
            int imageWidth  = originalImage.getWidth(null);
            int imageHeight = originalImage.getHeight(null);
            double imageRatio = (double)imageWidth / (double)imageHeight;
            if (thumbRatio < imageRatio) {
                newH = (int)(newW / imageRatio);
            } else {
                newW = (int)(newH * imageRatio);
            }

            BufferedImage thumbImage = new BufferedImage(newW, newH,BufferedImage.TYPE_INT_RGB);

            Graphics2D graphics2D = thumbImage.createGraphics();
            try {
                graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
                graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,  RenderingHints.VALUE_ANTIALIAS_ON);
                graphics2D.drawImage(originalImage, 0, 0, newW, newH, null);
            } finally {
                graphics2D.dispose();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Uzyskanie ImageWriter dla formatu "jpeg":
            ImageWriter writer = (ImageWriter)ImageIO.getImageWritersBySuffix("jpg").next();
            MemoryCacheImageOutputStream memOut;
            try {
                // Uzyskanie domyślnych ImageWriteParam dla ImageWriter:
                ImageWriteParam params = writer.getDefaultWriteParam();

                // Ustawienie kompresji:
                params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

                int qualityInt = Math.max(0, Math.min(quality.intValue(), 100));
                params.setCompressionQuality(qualityInt / 100f);

                memOut = new MemoryCacheImageOutputStream(out);
                writer.setOutput(memOut);
                writer.write(null, new IIOImage(thumbImage, null, null), params);
            } finally {
                writer.dispose();
            }

            memOut.close();
            out.close();

            return out.toByteArray();

        } catch ( Exception e ) {
            throw new PalioException(e);
        }
    }


    private static String[] loremIpsum;

    @PalioMethod(predictable = true)
    public static void loremIpsum( Long numberOfSentences, Long seed ) {
        if ( numberOfSentences == null ) return;
        PrintWriter out = Instance.getCurrent().getWriter();
        int current,i = (seed!=null)?Math.abs(seed.intValue())%loremIpsum.length:0;
        for ( current=numberOfSentences.intValue()-1;current>=0;current-- ) {
            out.print(loremIpsum[i++]);
            if ( i==loremIpsum.length ) i=0;
            if ( current > 0 ) out.print(" ");
        }
    }

    @PalioMethod(predictable = true)
    public static void loremIpsum(Long numberOfSentences) {
        if ( numberOfSentences == null ) return;
        int l=loremIpsum.length;
        Random r=new Random();
        PrintWriter out = Instance.getCurrent().getWriter();
        for (int i=numberOfSentences.intValue()-1;i>=0;i--) {
            out.print(loremIpsum[r.nextInt(l)]);
            if ( i > 0 ) out.print(" ");
        }
    }

    @PalioMethod(predictable = true)
    public static void loremIpsum() {
        loremIpsum(LONG_THREE,LONG_ZERO);
    }

    /** Metoda zwraca poddrzewo o korzeniu rootId (bez korzenia).
        Wiersze kolekcji to tablice: [0] = id, [1] = id rodzica.
    */
    @PalioMethod(predictable = true)
    public static LinkedList getChildren( Collection list, Object rootId ) {
        if ( list==null || list.size()==0 || rootId == null ) return null;
        return getChildren(new LinkedList(list), new LinkedList(), rootId, false);
    }

    /** Metoda zwraca poddrzewo o korzeniu rootId, z korzeniem lub bez
        (zależnie od flagi rootNodeInclude).
        Wiersze kolekcji to tablice: [0] = id, [1] = id rodzica.
    */
    @PalioMethod(predictable = true)
    public static LinkedList getChildren( Collection list, Object rootId, Boolean rootNodeInclude ) {
        if ( list == null || list.size() == 0 || rootId == null ) return null;
        return getChildren(new LinkedList(list), new LinkedList(), rootId,rootNodeInclude.booleanValue());
    }

    @PalioMethod(predictable = true)
    private static LinkedList getChildren(LinkedList in, LinkedList out, Object o,boolean nodeInclude) {
        Iterator i;
        Object[] e;
        for (i=in.iterator();i.hasNext();) {
            e=(Object[])i.next();
            if (nodeInclude && o.equals(e[0])) {
                out.add(e);
            }
            if (o.equals(e[1])) {
                out.add(e);
                getChildren(in,out,e[0],false);
            }
        }
        return out;
    }

    @Deprecated
    @PalioMethod(predictable = true)
    public static String urlEncode(String str) {
        if ( str == null ) return null;
        StringBuilder buf = new StringBuilder(3*str.length());
        Utils.encodeURL(str, buf, 0);
        return buf.toString();
    }

    /** Metoda dekodująca zapis URL.
    */
    @PalioMethod(predictable = true)
    public static String urlDecode(String str) {
        if ( str == null ) return null;
        return Utils.urlDecode(str);
    }

    @PalioMethod(predictable = true)
    public static String urlEncodeAll(String str) {
        if ( str == null ) return null;
        return Utils.urlEncode(str);
    }

    // ----------------------------------------------------------------
    // ----------------- obsolete methods ---------------------
    // ----------------------------------------------------------------

    /** Metoda zwracająca rozmiar listy. (metoda przestarzała)
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long listLen(Collection a) {
        return a != null ? new Long(a.size()) : 0;
    }

    /** Metoda zwracająca rozmiar mapy. (metoda przestarzała)
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long mapSize(Map a) {
        return a != null ? new Long(a.size()) : 0;
    }

    /** Metoda zwraca wartość daty w milisekundach od Epoch. (metoda przestarzała)
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long dateToMillis(Date a) {
        if ( a == null ) return null;
        return new Long(a.getTime());
    }


    /** Metoda zwraca aktualną datę w milisekundach. (metoda przestarzała)
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long dateToMillis() {
        return new Long(System.currentTimeMillis());
    }


    /** Metoda zwracająca wartość elementu tablicy o zadanym indeksie. Jeśli
        tablica zawiera mniej niż index+1 elementów, lub jest pusta, wartością
        zwracaną jest <code>null</code>. (metoda przestarzała)
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Object tableGet(Object[] v, Long index) {
        int intNr = index.intValue();
        return (v!=null && v.length>intNr ? v[intNr] : null);
    }

    /** Metoda ustawia wartość elementu tablicy o zadanym indeksie. Jeśli
        tablica zawiera mniej niż index+1 elementów, lub jest pusta, akcja jest ignorowana.
    */
    @Deprecated
    public static void tableSet(Object[] v, Long index, Object value) {
        int intNr = index.intValue();
        if ( v!=null && v.length>intNr ) v[intNr] = value;
    }

    /** Metoda zwracająca liczbę elementów w tablicy. (metoda przestarzała)
        @param a Tablica.
        @return Liczba wszystkich elementów w tablicy.
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long tableLen(Object[] a) {
        return a != null ? new Long(a.length) : null;
    }

    /** Metoda zwraca rozmiar obiektu binarnego. (metoda przestarzała)
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long binaryLen(byte[] a) {
        return a != null ? new Long(a.length) : 0;
    }

    @Deprecated
    @PalioMethod(predictable=true)
    public static String getDateFormat()  {
        return Instance.getCurrent().getInstance().getStringDateFormat();
    }

    @Deprecated
    @PalioMethod(predictable=true)
    public static String defaultDateFormat()  {
        return Instance.getCurrent().getInstance().getStringDateFormat();
    }

    /** 
        @return bieżący czas systemowy
    */
    @Deprecated
    public static Date sysDate() { return new Date(); }

    @Deprecated
    @PalioMethod(predictable = true)
    public static Boolean mapContains(Map a, Object k) {
        return a != null && k!=null ? Boolean.valueOf(a.containsKey(k)) : Boolean.FALSE;
    }

    @Deprecated
    @PalioMethod(predictable = true)
    public static Object mapGet(Map a, Object k) {
        return a != null && k != null ? a.get(k) : null;
    }

    @Deprecated
    public static void putIntoMap(Map a, Object k, Object v) {
        if ( v != null ) a.put(k,v);
    }

    @Deprecated
    public static void removeFromMap(Map a, Object k) { 
        if ( k != null ) a.remove(k);
    }

    /** Metoda zwraca element mapy odpowiadający kluczowi
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Object getFromMap(Map v, Object k) {
        return k != null ? v.get(k) : null;
    }


    /** Metoda dodaje jeden dzień do daty.
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Date addDay(Date arg) throws PalioException {
        return Time.addDay(arg);
    }


    /** Metoda dodaje N dni do daty.
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Date addDays(Date arg, Long number) throws PalioException {
        return Time.addDays(arg, number);
    }


    /** Metoda dodaje jeden tydzień do daty.
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Date addWeek(Date arg) throws PalioException {
        return Time.addWeek(arg);
    }

    /** Metoda dodaje N tygodni do daty.
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Date addWeeks(Date arg, Long number) throws PalioException {
        return Time.addWeeks(arg, number);
    }


    /** Matoda przesuwa obecną datę o zadaną wartość i jednostkę czasu.
        @param units Jednostka czasu.
        @param value Wartość całkowita.
        @return Nowa wartość czasu po przesunięciu.
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Date shiftCurrentDate(String units, Long value) throws PalioException {
        return Time.shift(units, value);
    }


    /** Przesuwa zadaną datę o zadaną wartość i jednostkę czasu.
        @param date Data, którą przesuwamy.
        @param units Jednostka czasu.
        @param value Wartość całkowita.
        @return Nowa wartość czasu po przesunięciu.
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Date shiftDate(Date date, String units, Long value) throws PalioException {
        return Time.shift(date, units, value);
    }


    /**
     * Metoda zwraca liczbę oznaczającą bieżący dzień tygodnia.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long getDayOfWeek() { return Time.dayOfWeek(); }


    /**
     * Metoda zwraca liczbę oznaczającą dzień tygodnia.
     * @param date Data, dla której szukany jest dzień tygodnia
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long getDayOfWeek(Date date) { return Time.dayOfWeek(date); }


    /**
     * Metoda zwraca nazwę dnia dla zadanej daty.
     * @param date Data, dla której szukana ma być nazwa dnia
     * @param table Tablica nazw dni
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Object getNameOfDay(Date date,Object[] table) {
        return Time.nameOfDay(date,table);
    }


    /**
     * Metoda zwraca nazwę dnia dla zadanej daty w j.polskim.
     * @param d Data, dla której szukana ma być nazwa dnia
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static String getNameOfDayPL(Date d) { return Time.nameOfDayPL(d); }

    /**
     * Metoda przewija datę o zadaną wartość i jednostkę czasu.
     */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Date rollDate(Date date, String units, Long value) throws PalioException {
        return Time.roll(date, units, value);
    }

    /**  Metoda zwraca tablicę wszystkich dni w tygodniu, do którego należy podana data
    @param in Data
    @return tablica Dates
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Object[] getWeekDates(Date in) {
        return Time.weekDates(in);
    }

    /** Metoda zwracająca index wskazanej wartości w tabeli.
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static Long tableFind(Object[] table, Object val) {
        if ( table!=null ) {
            for ( int i=0; i<table.length; i++ )
                if ( val.equals(table[i]) )
                    return Long.valueOf(i);
        }
        return null;
    }


    /** Metoda konwertująca tablicę byte'ów na zapis hex.
    */
    @PalioMethod(predictable = true)
    public static String toHexString(byte[] bin) {
        StringBuffer buf = new StringBuffer(bin.length*2);
        for (byte c : bin) {
            int b = c < 0 ? 256 + c : c;
            if ( b < 16 ) buf.append('0');
            buf.append(Integer.toHexString(b));
        }

        return buf.toString();
    }


    /** Metoda konwertująca tablicę byte'ów na zapis hex.
    */
    @PalioMethod(predictable = true)
    public static String toHexString(byte[] bin, String separator) {
        StringBuffer buf = new StringBuffer(bin.length*(2+separator.length()));
        for ( int i=0; i < bin.length; i++ ) {
            int b = bin[i] < 0 ? (bin[i]+256) : bin[i];
            if ( i>0 ) buf.append(separator);
            if ( b < 16 ) buf.append('0');
            buf.append(Integer.toHexString(b));
        }

        return buf.toString();
    }


    /** Metoda konwertująca obiekt na zapis binarny.
        (Metoda przestarzała, wykorzystać należy metodę serializeWrite)
    */
    @Deprecated
    @PalioMethod(predictable = true)
    public static byte[] serialize( Object harmider ) throws IOException {
        return serializeWrite( harmider );
    }
    
    
    /** Metoda konwertująca obiekt na zapis binarny.
    */
    @PalioMethod(predictable = true)
    public static byte[] serializeWrite( Object harmider ) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(4096); // 4 KBytes
        ObjectOutputStream o = new ObjectOutputStream(b);
        o.writeObject(harmider);
        byte[] r = b.toByteArray();
        o.close();
        
        return r;
    }


    /** Metoda konwertująca bytes na obiekt.
    */
    @PalioMethod(predictable = true)
    public static Object serializeRead(byte[] array) throws IOException, ClassNotFoundException {
        ObjectInputStream o = new ObjectInputStream(new ByteArrayInputStream(array));
        Object r=o.readObject();
        o.close();
  
        return r;
    }

    @PalioMethod(predictable = true)
    public static byte[] writeObject( Object object ) throws PalioException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream( 4096 );
            ObjectOutputStream oos = new ObjectOutputStream( out );
            oos.writeObject( object );
            return out.toByteArray();
        } catch ( Throwable ex ) {
            throw PalioException.putException( "Can't write Object: ", ex );
        }
    } 
    
    @PalioMethod(predictable = true)
    public String globalParamsAsString() {
        return Instance.getCurrent().getParamsAsString();
    }

    @Override
    protected void initModuleTranslations() throws PalioException {}

}
