package palio.modules;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import jpalio.modules.PalioMethod;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * Logical operations (and, or, not, xor).
 * 
 */
public class Logic  extends Module {
   
   /** Rejestracja modułu w menedżerze */
   static {
      // Registration runs once, when the class is first loaded, and makes the module known to
      // ModuleManager under the name "logic".
      ModuleManager.registerModule("logic", Logic.class, 2);
   }

   /**
    * Reported by getVersion.
    */
   private static final String VERSION = "1.1.0";

   /**
    * Konstruktor.
    * 
    * @param instance instance
    * @param parameters parametry modułu
    */
   public Logic(Instance instance, Properties parameters) {
      // Instance and parameters are handed unchanged to Module.
      super(instance, parameters);
   }

   @Override
   public String getVersion() {
      return VERSION;
   }

   /**
    * Logiczna suma.
    * 
    * @param b1 pierwszy bool
    * @param b2 drugi bool
    * @return <code>logiczna suma</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean or(Boolean b1, Boolean b2) {
      // Both arguments are unboxed, so a null argument throws NullPointerException rather than
      // counting as false. The result is FALSE only when both are false.
      return !b1.booleanValue() && !b2.booleanValue() ? Boolean.FALSE
                                                     : Boolean.TRUE;
   }

   /**
    * Logiczna suma elementów tablicy.
    * 
    * @param booleans tablica wartości logicznych do sumowania
    * @return <code>logiczna suma</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean or(Object[] booleans) {
      // Stops at the first TRUE, so elements after it are never cast or checked. An empty array
      // gives FALSE.
      for (Object b : booleans) {
         // Each element must be a Boolean. Any other type throws ClassCastException, and a null
         // element throws NullPointerException when it is unboxed for the comparison.
         if ((Boolean) b == true)
            return Boolean.TRUE;
      }
      return Boolean.FALSE;
   }

   /**
    * Logiczny iloczyn.
    * 
    * @param b1 pierwszy bool
    * @param b2 drugi bool
    * @return <code>logiczny iloczyn</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean and(Boolean b1, Boolean b2) {
      // A null argument throws NullPointerException on unboxing. The result is TRUE only when both
      // are true.
      return b1.booleanValue() && b2.booleanValue() ? Boolean.TRUE
                                                   : Boolean.FALSE;
   }

   /**
    * Logiczny iloczyn elementów tablicy.
    * 
    * @param booleans tablica wartości logicznych do iloczynu
    * @return <code>logiczny iloczyn</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean and(Object[] booleans) {
      // Stops at the first FALSE, so later elements are not checked. An empty array gives TRUE,
      // the identity of AND.
      for (int i = 0; i < booleans.length; i++) {
         // Non-Boolean elements throw ClassCastException, and null elements throw
         // NullPointerException on unboxing.
         if ((Boolean) booleans[i] == false)
            return Boolean.FALSE;
      }
      return Boolean.TRUE;
   }

   /**
    * Logiczna negacja.
    * 
    * @param b1 bool
    * @return <code>negacja</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean not(Boolean b1) {
      // A null argument throws NullPointerException rather than being treated as false.
      return b1.booleanValue() ? Boolean.FALSE : Boolean.TRUE;
   }

   /**
    * Logiczne xor.
    * 
    * @param b1 pierwszy bool
    * @param b2 drugi bool
    * @return <code>b1 xor b2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean xor(Boolean b1, Boolean b2) {
      // TRUE exactly when the two values differ. Both arguments are always unboxed, so either one
      // being null throws.
      return !b1.booleanValue() && b2.booleanValue() || b1.booleanValue()
                 && !b2.booleanValue() ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Logiczne xor elementów tablicy.
    * 
    * @param booleans tablica wartości logicznych
    * @return <code>xor wszystkich elementów</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean xor(Object[] booleans) {
      // The result is TRUE when an odd number of elements are true, for example [true, true, true]
      // gives TRUE and [true, true] gives FALSE. An empty array gives FALSE.
      boolean result = false;
      boolean current = false;
      for (int i = 0; i < booleans.length; i++) {
         // The cast and unboxing throw on a non-Boolean or null element. Unlike the or/and loops,
         // every element is visited.
         current = (Boolean) booleans[i];
         // The first element seeds the result. Each later element is folded in with two-value XOR.
         if (i == 0)
            result = current;
         else
            result = (!result && current) || (result && !current);
      }
      // Returning the shared Boolean constants means no new wrapper is created.
      if (result)
         return Boolean.TRUE;
      return Boolean.FALSE;
   }

   /**
    * bitwise AND
    * 
    * @param l1 pierwsza liczba
    * @param l2 druga liczba
    * @return <code>l1 & l2</code>
    */
   @PalioMethod(predictable=true)
   public static Long bitwiseAnd(Long l1, Long l2) {
      // Works on the full 64-bit values, for example 6 & 3 = 2. A null argument throws
      // NullPointerException.
      return new Long(l1.longValue() & l2.longValue());
   }

   /**
    * bitwise inclusive OR
    * 
    * @param l1 pierwsza liczba
    * @param l2 druga liczba
    * @return <code>l1 | l2</code>
    */
   @PalioMethod(predictable=true)
   public static Long bitwiseOr(Long l1, Long l2) {
      // For example 6 | 3 = 7.
      return new Long(l1.longValue() | l2.longValue());
   }

   /**
    * bitwise exclusive OR
    * 
    * @param l1 pierwsza liczba
    * @param l2 druga liczba
    * @return <code>l1 ^ l2</code>
    */
   @PalioMethod(predictable=true)
   public static Long bitwiseXor(Long l1, Long l2) {
      // For example 6 ^ 3 = 5. A value XORed with itself gives 0.
      return new Long(l1.longValue() ^ l2.longValue());
   }

   /**
    * bitwise not
    * 
    * @param l1 <code>liczba</code>
    * @return <code>~l1</code>
    */
   @PalioMethod(predictable=true)
   public static Long bitwiseNot(Long l1) {
      // The two's-complement complement equals -x - 1, for example ~0 = -1 and ~5 = -6.
      return new Long(~l1.longValue());
   }

   /**
    * Porównanie liczb całkowitych.
    * 
    * @param l1
    *            pierwsza liczba
    * @param l2
    *            druga liczba
    * @return <code>l1 == l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean equals(Long l1, Long l2) {
      // Null rule shared by every equals overload: two nulls are equal, and exactly one null is
      // unequal. Nothing is thrown.
      if (l2 == null || l1 == null) {
         if (l2 == null && l1 == null)
            return Boolean.TRUE;
         return Boolean.FALSE;
      } else
         return l1.compareTo(l2) == 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie liczby całkowitej z BigDecimal.
    * 
    * @param l1
    *            pierwsza liczba
    * @param l2
    *            druga liczba
    * @return <code>l1 == l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean equals(Long l1, BigDecimal l2) {
      // Same null rule as the other equals overloads.
      if (l2 == null || l1 == null) {
         if (l2 == null && l1 == null)
            return Boolean.TRUE;
         return Boolean.FALSE;
      } else
         return new BigDecimal(l1.doubleValue()).compareTo(l2) == 0 ? Boolean.TRUE
                                                     : Boolean.FALSE;
   }

   /**
    * Porównanie BigDecimal z liczbą całkowitą.
    * 
    * @param l1
    *            pierwsza liczba
    * @param l2
    *            druga liczba
    * @return <code>l1 == l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean equals(BigDecimal l1, Long l2) {
      if (l2 == null || l1 == null) {
         if (l2 == null && l1 == null)
            return Boolean.TRUE;
         return Boolean.FALSE;
      } else
         return l1.compareTo(new BigDecimal(l2.doubleValue())) == 0 ? Boolean.TRUE
                                                     : Boolean.FALSE;
   }

   /**
    * Porównanie liczb BigDecimal.
    * 
    * @param l1
    *            pierwsza liczba
    * @param l2
    *            druga liczba
    * @return <code>l1 == l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean equals(BigDecimal l1, BigDecimal l2) {
      if (l2 == null || l1 == null) {
         if (l2 == null && l1 == null)
            return Boolean.TRUE;
         return Boolean.FALSE;
      } else
         return l1.compareTo(l2) == 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie liczb całkowitych.
    * 
    * @param l1
    *            pierwsza liczba
    * @param l2
    *            druga liczba
    * @return <code>l1 != l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean notEquals(Long l1, Long l2) {
      // Mirror of the equals null rule: two nulls give FALSE, and exactly one null gives TRUE.
      if (l2 == null || l1 == null) {
         if (l2 == null && l1 == null)
            return Boolean.FALSE;
         return Boolean.TRUE;
      } else
         return l1.compareTo(l2) != 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie liczby całkowitej z BigDecimal.
    * 
    * @param l1
    *            pierwsza liczba
    * @param l2
    *            druga liczba
    * @return <code>l1 != l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean notEquals(Long l1, BigDecimal l2) {
      if (l2 == null || l1 == null) {
         if (l2 == null && l1 == null)
            return Boolean.FALSE;
         return Boolean.TRUE;
      } else
         return new BigDecimal(l1.doubleValue()).compareTo(l2) != 0 ? Boolean.TRUE
                                                     : Boolean.FALSE;
   }

   /**
    * Porównanie BigDecimal z liczbą całkowitą.
    * 
    * @param l1
    *            pierwsza liczba
    * @param l2
    *            druga liczba
    * @return <code>l1 != l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean notEquals(BigDecimal l1, Long l2) {
      if (l2 == null || l1 == null) {
         if (l2 == null && l1 == null)
            return Boolean.FALSE;
         return Boolean.TRUE;
      } else
         return l1.compareTo(new BigDecimal(l2.doubleValue())) != 0 ? Boolean.TRUE
                                                     : Boolean.FALSE;
   }

   /**
    * Porównanie liczb BigDecimal.
    * 
    * @param l1
    *            pierwsza liczba
    * @param l2
    *            druga liczba
    * @return <code>l1 != l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean notEquals(BigDecimal l1, BigDecimal l2) {
      if (l2 == null || l1 == null) {
         if (l2 == null && l1 == null)
            return Boolean.FALSE;
         return Boolean.TRUE;
      } else
         return l1.compareTo(l2) != 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie łańcuchów znaków.
    * 
    * @param s1 pierwszy łańcuch
    * @param s2 drugi łańcuch
    * @return <code>s1.compareTo(s2) == 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean equals(String s1, String s2) {
      // Same null rule as the numeric overloads.
      if (s2 == null || s1 == null) {
         if (s2 == null && s1 == null)
            return Boolean.TRUE;
         return Boolean.FALSE;
      } else
         return s1.compareTo(s2) == 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie danych binarnych.
    * 
    * @param b1 pierwsze dane
    * @param b2 drugie dane
    * @return true jeśli dane są takie same
    */
   @PalioMethod(predictable=true)
   public static Boolean equals(byte[] b1, byte[] b2) {
      // Two nulls are equal. Otherwise the contents are compared, not the references.
      if (b2 == null || b1 == null) {
         if (b2 == null && b1 == null)
            return Boolean.TRUE;
         return Boolean.FALSE;
      } else
         return Arrays.equals(b1, b2) ? Boolean.TRUE : Boolean.FALSE;
   }
   
   /**
    * Porównanie liczb
    * 
    * @param n1 pierwsza liczba
    * @param n2 druga liczba
    * @return true jeśli równe
    */
   @PalioMethod(predictable=true)
   public static Boolean equals(Number n1, Number n2) {
      // Two nulls are equal, and exactly one null is unequal.
      if (n1 == null || n2 == null) {
         if (n1 == null && n2 == null)
            return Boolean.TRUE;
         return Boolean.FALSE;
      } else if (n1 instanceof BigDecimal && n2 instanceof BigDecimal) {
         // Two BigDecimals are compared by value ignoring scale, so fractional digits count here.
         return ((BigDecimal) n1).compareTo((BigDecimal) n2) == 0 ? Boolean.TRUE : Boolean.FALSE;
      } else if (n1.longValue() == n2.longValue() && n1.doubleValue() == n2.doubleValue()) {
         return Boolean.TRUE;
      } else
         return Boolean.FALSE;
   }   

   /**
    * Porównanie obiektów; liczby są porównywane według wartości.
    * 
    * @param o1 pierwszy obiekt
    * @param o2 drugi obiekt
    * @return <code>o1.equals(o2)</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean equals(Object o1, Object o2) {
      // Same null rule as the typed overloads.
      if (o2 == null || o1 == null) {
         if (o2 == null && o1 == null)
            return Boolean.TRUE;
         return Boolean.FALSE;
      } else if (o1 instanceof BigDecimal && o2 instanceof BigDecimal) {
         // Scale-insensitive comparison, so 3.0 equals 3.000.
         return ((BigDecimal) o1).compareTo((BigDecimal) o2) == 0 ? Boolean.TRUE : Boolean.FALSE;
      } else if (o1 instanceof Number && o2 instanceof Number) {
         if (((Number) o1).longValue() == ((Number) o2).longValue()
               && ((Number) o1).doubleValue() == ((Number) o2).doubleValue()) {
            return Boolean.TRUE;
         } else
            return Boolean.FALSE;         
      } else
         return o1.equals(o2);
   }
   
   private static int comapreNumbers(Number n1, Number n2) {
      if (!(n1 instanceof BigDecimal) && !(n2 instanceof BigDecimal) ) {
         if (n1 instanceof Double || n2 instanceof Double) {
            double x1 = n1.doubleValue();
            double x2 = n2.doubleValue();
            if (x1 == x2)
               return 0;
            else if (x1 > x2)
               return 1;
            else
               return -1;
         } else {
            return 0;
         }
      } else if (n1 instanceof BigDecimal && n2 instanceof BigDecimal) {
         return ((BigDecimal) n1).compareTo((BigDecimal) n2);
      } else if (n1 instanceof BigDecimal) {
         BigDecimal x2 = new BigDecimal(n2.doubleValue());
         return ((BigDecimal) n1).compareTo(x2);
      } else {
         BigDecimal x1 = new BigDecimal(n1.doubleValue());
         return x1.compareTo((BigDecimal) n2);
      }
   }

   /**
    * Porównanie liczb
    * 
    * @param n1 pierwsza liczba
    * @param n2 druga liczba
    * @return true jeśli różne
    */
   @PalioMethod(predictable=true)
   public static Boolean notEquals(Number n1, Number n2) {
      // The arguments have static type Number, so this call binds to equals(Number, Number). Nulls
      // therefore follow its rule: both null gives FALSE.
      return equals(n1, n2) ? Boolean.FALSE : Boolean.TRUE; 
   }
   
   /**
    * Porównanie obiektów
    * 
    * @param o1 pierwszy obiekt
    * @param o2 drugi obiekt
    * @return <code>!equals(o1, o2)</code>
    */ 
   @PalioMethod(predictable=true)
   public static Boolean notEquals(Object o1, Object o2) {
      // This binds to equals(Object, Object), so numbers are compared by value and strings by
      // content.
      return equals(o1, o2) ? Boolean.FALSE : Boolean.TRUE; 
   }

   /**
    * Porównanie danych binarnych.
    * 
    * @param b1 pierwsze dane
    * @param b2 drugie dane
    * @return false jeśli dane są takie same
    */
   @PalioMethod(predictable=true)
   public static Boolean notEquals(byte[] b1, byte[] b2) {
      // Binds to equals(byte[], byte[]), so the contents are compared.
      return equals(b1, b2) ? Boolean.FALSE : Boolean.TRUE; 
   }
   
   /**
    * Porównanie łańcuchów znaków bez uwzględniania wielkości liter
    * 
    * @param s1 pierwszy łańcuch
    * @param s2 drugi łańcuch
    * @return <code>s1.compareToIgnoreCase(s2) == 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean equalsIgnoreCase(String s1, String s2) {
      // Two nulls are equal, and exactly one null is unequal.
      if (s2 == null || s1 == null) {
         if (s2 == null && s1 == null)
            return Boolean.TRUE;
         return Boolean.FALSE;
      } else
         return s1.compareToIgnoreCase(s2) == 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie łańcuchów znaków.
    * 
    * @param s1 pierwszy łańcuch
    * @param s2 drugi łańcuch
    * @return false jeśli są takie same
    */
   @PalioMethod(predictable=true)
   public static Boolean notEquals(String s1, String s2) {
      // Inverse null rule: two nulls give FALSE, and exactly one null gives TRUE.
      if (s2 == null || s1 == null) {
         if (s2 == null && s1 == null)
            return Boolean.FALSE;
         return Boolean.TRUE;
      } else
         return s1.compareTo(s2) != 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie dat.
    * 
    * @param d1
    *            pierwsza data
    * @param d2
    *            druga data
    * @return <code>d1.compareTo(d2) == 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean equals(Date d1, Date d2) {
      // Two nulls are equal, and exactly one null is unequal.
      if (d2 == null || d1 == null) {
         if (d2 == null && d1 == null)
            return Boolean.TRUE;
         return Boolean.FALSE;
      } else
         return d1.compareTo(d2) == 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie wartości logicznych.
    * 
    * @param b1 pierwsza wartość
    * @param b2 druga wartość
    * @return <code>b1 == b2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean equals(Boolean b1, Boolean b2) {
      // Two nulls are equal, and exactly one null is unequal. Unlike or/and/not, nothing is thrown
      // for null.
      if (b2 == null || b1 == null) {
         if (b2 == null && b1 == null)
            return Boolean.TRUE;
         return Boolean.FALSE;
      } else
         return b1.equals(b2) ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie dat.
    * 
    * @param d1
    *            pierwsza data
    * @param d2
    *            druga data
    * @return <code>d1.compareTo(d2) != 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean notEquals(Date d1, Date d2) {
      // Two nulls give FALSE, and exactly one null gives TRUE.
      if (d2 == null || d1 == null) {
         if (d2 == null && d1 == null)
            return Boolean.FALSE;
         return Boolean.TRUE;
      } else
         return d1.compareTo(d2) != 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie wartości logicznych.
    * 
    * @param b1 pierwsza wartość
    * @param b2 druga wartość
    * @return <code>b1 != b2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean notEquals(Boolean b1, Boolean b2) {
      // Two nulls give FALSE, and exactly one null gives TRUE.
      if (b2 == null || b1 == null) {
         if (b2 == null && b1 == null)
            return Boolean.FALSE;
         return Boolean.TRUE;
      } else
         return b1.equals(b2) ? Boolean.FALSE : Boolean.TRUE;
   }

   /**
    * Porównanie liczb całkowitych.
    * 
    * @param l1
    *            pierwsza wartość
    * @param l2
    *            druga wartość
    * @return <code>l1 < l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean lesser(Long l1, Long l2) throws PalioException {
      // Ordering overloads do not accept null the way the equals family does. A null argument
      // raises PalioException with code 10, and the first argument is checked first.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // Compares numeric values, not references.
      return l1.compareTo(l2) < 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie liczby całkowitej z BigDecimal.
    * 
    * @param l1
    *            pierwsza liczba
    * @param l2
    *            druga liczba
    * @return <code>l1 < l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean lesser(Long l1, BigDecimal l2) throws PalioException {
      // Null arguments raise PalioException code 10, with the first argument checked first.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // The Long is converted through double, so it is exact only for magnitudes up to 2^53.
      return new BigDecimal(l1.doubleValue()).compareTo(l2) < 0 ? Boolean.TRUE : Boolean.FALSE;
   }
   
   /**
    * Porównanie BigDecimal z liczbą całkowitą.
    * 
    * @param l1
    *            pierwsza liczba
    * @param l2
    *            druga wartość
    * @return <code>l1 < l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean lesser(BigDecimal l1, Long l2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // Same double conversion, exact only up to 2^53.
      return l1.compareTo(new BigDecimal(l2.doubleValue())) < 0 ? Boolean.TRUE : Boolean.FALSE;
   }
   /**
    * Porównanie liczb BigDecimal.
    * 
    * @param l1
    *            pierwsza wartość
    * @param l2
    *            druga wartość
    * @return <code>l1 < l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean lesser(BigDecimal l1, BigDecimal l2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // Scale is ignored, so 1.0 is not less than 1.00.
      return l1.compareTo(l2) < 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie łańcuchów znaków.
    * 
    * @param s1
    *            pierwszy łańcuch
    * @param s2
    *            drugi łańcuch
    * @return <code>s1.compareTo(s2) < 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean lesser(String s1, String s2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (s1 == null)
         throw new PalioException(10, "First param is null");
      if (s2 == null)
         throw new PalioException(10, "Second param is null");
      // Lexicographic by UTF-16 code units, so uppercase sorts before lowercase: "B" < "a" is
      // TRUE.
      return s1.compareTo(s2) < 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie łańcuchów znaków w trybie case insensitive.
    * 
    * @param s1
    *            pierwszy łańcuch
    * @param s2
    *            drugi łańcuch
    * @return <code>s1.compareToIgnoreCase(s2) < 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean lesserIgnoreCase(String s1, String s2)
         throws PalioException {
      // Null arguments raise PalioException code 10.
      if (s1 == null)
         throw new PalioException(10, "First param is null");
      if (s2 == null)
         throw new PalioException(10, "Second param is null");
      // Case is folded first, so "B" < "a" is FALSE here.
      return s1.compareToIgnoreCase(s2) < 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie dat.
    * 
    * @param d1
    *            pierwsza data
    * @param d2
    *            druga data
    * @return <code>d1.compareTo(d2) < 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean lesser(Date d1, Date d2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (d1 == null)
         throw new PalioException(10, "First param is null");
      if (d2 == null)
         throw new PalioException(10, "Second param is null");
      // Earlier dates are lesser, compared by millisecond timestamp.
      return d1.compareTo(d2) < 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie liczb całkowitych.
    * 
    * @param l1
    *            pierwsza wartość
    * @param l2
    *            druga wartość
    * @return <code>l1 <= l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean lesserOrEquals(Long l1, Long l2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // FALSE only when l1 is strictly greater, so this is equivalent to compareTo <= 0. For
      // example 3 <= 3 and 2 <= 3 both give TRUE.
      return l1.compareTo(l2) >= 0 && l1.compareTo(l2) != 0 ? Boolean.FALSE
                                                            : Boolean.TRUE;
   }

   /**
    * Porównanie liczby całkowitej z BigDecimal.
    * 
    * @param l1
    *            pierwsza wartość
    * @param l2
    *            druga wartość
    * @return <code>l1 <= l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean lesserOrEquals(Long l1, BigDecimal l2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // FALSE only when l1 is strictly greater. The Long is converted through double and is exact
      // only up to 2^53.
      return new BigDecimal(l1.doubleValue()).compareTo(l2) >= 0 && new BigDecimal(l1.doubleValue()).compareTo(l2) != 0 ? Boolean.FALSE
                                                            : Boolean.TRUE;
   }
   /**
    * Porównanie BigDecimal z liczbą całkowitą.
    * 
    * @param l1
    *            pierwsza wartość
    * @param l2
    *            druga wartość
    * @return <code>l1 <= l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean lesserOrEquals(BigDecimal l1, Long l2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // FALSE only when l1 is strictly greater. l2 is converted through double.
      return l1.compareTo(new BigDecimal(l2.doubleValue())) >= 0 && l1.compareTo(new BigDecimal(l2.doubleValue())) != 0 ? Boolean.FALSE
                                                            : Boolean.TRUE;
   }   
   /**
    * Porównanie liczb BigDecimal.
    * 
    * @param l1
    *            pierwsza wartość
    * @param l2
    *            druga wartość
    * @return <code>l1 <= l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean lesserOrEquals(BigDecimal l1, BigDecimal l2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // FALSE only when l1 is strictly greater. Scale is ignored, so 1.0 <= 1.00 is TRUE.
      return l1.compareTo(l2) >= 0 && l1.compareTo(l2) != 0 ? Boolean.FALSE
                                                            : Boolean.TRUE;
   }

   /**
    * Porównanie łańcuchów znaków.
    * 
    * @param s1
    *            pierwszy łańcuch
    * @param s2
    *            drugi łańcuch
    * @return <code>s1.compareTo(s2) <= 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean lesserOrEquals(String s1, String s2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (s1 == null)
         throw new PalioException(10, "First param is null");
      if (s2 == null)
         throw new PalioException(10, "Second param is null");
      // FALSE only when s1 sorts strictly after s2, so equal strings give TRUE.
      return s1.compareTo(s2) >= 0 && s1.compareTo(s2) != 0 ? Boolean.FALSE
                                                           : Boolean.TRUE;
   }

   /**
    * Porównanie łańcuchów znaków w trybie case insensitive.
    * 
    * @param s1
    *            pierwszy łańcuch
    * @param s2
    *            drugi łańcuch
    * @return <code>s1.compareToIgnoreCase(s2) <= 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean lesserOrEqualsIgnoreCase(String s1, String s2)
         throws PalioException {
      // Null arguments raise PalioException code 10.
      if (s1 == null)
         throw new PalioException(10, "First param is null");
      if (s2 == null)
         throw new PalioException(10, "Second param is null");
      // FALSE only when s1 sorts strictly after s2 ignoring case, so "ABC" <= "abc" is TRUE.
      return s1.compareToIgnoreCase(s2) >= 0
                      && s1.compareToIgnoreCase(s2) != 0 ? Boolean.FALSE
                                                         : Boolean.TRUE;
   }

   /**
    * Porównanie dat.
    * 
    * @param d1
    *            pierwsza data
    * @param d2
    *            druga data
    * @return <code>d1.compareTo(d2) <= 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean lesserOrEquals(Date d1, Date d2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (d1 == null)
         throw new PalioException(10, "First param is null");
      if (d2 == null)
         throw new PalioException(10, "Second param is null");
      // FALSE only when d1 is strictly later. Equal timestamps give TRUE.
      return d1.compareTo(d2) >= 0 && d1.compareTo(d2) != 0 ? Boolean.FALSE
                                                            : Boolean.TRUE;
   }

   /**
    * Porównanie liczb całkowitych.
    * 
    * @param l1
    *            pierwsza wartość
    * @param l2
    *            druga wartość
    * @return <code>l1 > l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean bigger(Long l1, Long l2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // Compares numeric values, not Long references.
      return l1.compareTo(l2) > 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie liczby całkowitej z BigDecimal.
    * 
    * @param l1
    *            pierwsza wartość
    * @param l2
    *            druga wartość
    * @return <code>l1 > l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean bigger(Long l1, BigDecimal l2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // The Long is converted through double, so it is exact only up to 2^53 in magnitude.
      return new BigDecimal(l1.doubleValue()).compareTo(l2) > 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie BigDecimal z liczbą całkowitą.
    * 
    * @param l1
    *            pierwsza wartość
    * @param l2
    *            druga wartość
    * @return <code>l1 > l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean bigger(BigDecimal l1, Long l2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // Same double conversion for l2.
      return l1.compareTo(new BigDecimal(l2.doubleValue())) > 0 ? Boolean.TRUE : Boolean.FALSE;
   }   
   /**
    * Porównanie liczb BigDecimal.
    * 
    * @param l1
    *            pierwsza wartość
    * @param l2
    *            druga wartość
    * @return <code>l1 > l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean bigger(BigDecimal l1, BigDecimal l2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // Scale is ignored, so 2.00 is not bigger than 2.0.
      return l1.compareTo(l2) > 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie łańcuchów znaków.
    * 
    * @param s1
    *            pierwszy łańcuch
    * @param s2
    *            drugi łańcuch
    * @return <code>s1.compareTo(s2) > 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean bigger(String s1, String s2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (s1 == null)
         throw new PalioException(10, "First param is null");
      if (s2 == null)
         throw new PalioException(10, "Second param is null");
      // Case-sensitive, so "a" > "B" is TRUE.
      return s1.compareTo(s2) > 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie łańcuchów znaków w trybie case insensitive.
    * 
    * @param s1
    *            pierwszy łańcuch
    * @param s2
    *            drugi łańcuch
    * @return <code>s1.compareToIgnoreCase(s2) > 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean biggerIgnoreCase(String s1, String s2)
         throws PalioException {
      // Null arguments raise PalioException code 10.
      if (s1 == null)
         throw new PalioException(10, "First param is null");
      if (s2 == null)
         throw new PalioException(10, "Second param is null");
      // Case is folded first, so "a" > "B" is FALSE.
      return s1.compareToIgnoreCase(s2) > 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie dat.
    * 
    * @param d1
    *            pierwsza data
    * @param d2
    *            druga data
    * @return <code>d1.compareTo(d2) > 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean bigger(Date d1, Date d2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (d1 == null)
         throw new PalioException(10, "First param is null");
      if (d2 == null)
         throw new PalioException(10, "Second param is null");
      // Later dates are bigger, compared by millisecond timestamp.
      return d1.compareTo(d2) > 0 ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Porównanie liczb całkowitych.
    * 
    * @param l1
    *            pierwsza wartość
    * @param l2
    *            druga wartość
    * @return <code>l1 >= l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean biggerOrEquals(Long l1, Long l2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // FALSE only when l1 is strictly less, so this is equivalent to compareTo >= 0. Equal values
      // give TRUE.
      return l1.compareTo(l2) <= 0 && l1.compareTo(l2) != 0 ? Boolean.FALSE
                                                           : Boolean.TRUE;
   }

   /**
    * Porównanie liczby całkowitej z BigDecimal.
    * 
    * @param l1
    *            pierwsza wartość
    * @param l2
    *            druga wartość
    * @return <code>l1 >= l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean biggerOrEquals(Long l1, BigDecimal l2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // FALSE only when l1 is strictly less. The Long is converted through double and is exact
      // only up to 2^53.
      return new BigDecimal(l1.doubleValue()).compareTo(l2) <= 0 && new BigDecimal(l1.doubleValue()).compareTo(l2) != 0 ? Boolean.FALSE
                                                            : Boolean.TRUE;
   }
   
   /**
    * Porównanie BigDecimal z liczbą całkowitą.
    * 
    * @param l1
    *            pierwsza wartość
    * @param l2
    *            druga wartość
    * @return <code>l1 >= l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean biggerOrEquals(BigDecimal l1, Long l2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // FALSE only when l1 is strictly less. l2 is converted through double.
      return l1.compareTo(new BigDecimal(l2.doubleValue())) <= 0 && l1.compareTo(new BigDecimal(l2.doubleValue())) != 0 ? Boolean.FALSE
                                                            : Boolean.TRUE;
   }   
   /**
    * Porównanie liczb BigDecimal.
    * 
    * @param l1
    *            pierwsza wartość
    * @param l2
    *            druga wartość
    * @return <code>l1 >= l2</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean biggerOrEquals(BigDecimal l1, BigDecimal l2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (l1 == null)
         throw new PalioException(10, "First param is null");
      if (l2 == null)
         throw new PalioException(10, "Second param is null");
      // FALSE only when l1 is strictly less. Scale is ignored.
      return l1.compareTo(l2) <= 0 && l1.compareTo(l2) != 0 ? Boolean.FALSE
                                                            : Boolean.TRUE;
   }

   /**
    * Porównanie łańcuchów znaków.
    * 
    * @param s1
    *            pierwszy łańcuch
    * @param s2
    *            drugi łańcuch
    * @return <code>s1.compareTo(s2) >= 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean biggerOrEquals(String s1, String s2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (s1 == null)
         throw new PalioException(10, "First param is null");
      if (s2 == null)
         throw new PalioException(10, "Second param is null");
      // FALSE only when s1 sorts strictly before s2, so equal strings give TRUE.
      return s1.compareTo(s2) <= 0 && s1.compareTo(s2) != 0 ? Boolean.FALSE
                                                           : Boolean.TRUE;
   }

   /**
    * Porównanie łańcuchów znaków w trybie case insensitive.
    * 
    * @param s1
    *            pierwszy łańcuch
    * @param s2
    *            drugi łańcuch
    * @return <code>s1.compareToIgnoreCase(s2) >= 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean biggerOrEqualsIgnoreCase(String s1, String s2)
         throws PalioException {
      // Null arguments raise PalioException code 10.
      if (s1 == null)
         throw new PalioException(10, "First param is null");
      if (s2 == null)
         throw new PalioException(10, "Second param is null");
      // FALSE only when s1 sorts strictly before s2 ignoring case, so "abc" >= "ABC" is TRUE.
      return s1.compareToIgnoreCase(s2) <= 0
                      && s1.compareToIgnoreCase(s2) != 0 ? Boolean.FALSE
                                                         : Boolean.TRUE;
   }

   /**
    * Porównanie dat.
    * 
    * @param d1
    *            pierwsza data
    * @param d2
    *            druga data
    * @return <code>d1.compareTo(d2) >= 0</code>
    */
   @PalioMethod(predictable=true)
   public static Boolean biggerOrEquals(Date d1, Date d2) throws PalioException {
      // Null arguments raise PalioException code 10.
      if (d1 == null)
         throw new PalioException(10, "First param is null");
      if (d2 == null)
         throw new PalioException(10, "Second param is null");
      // FALSE only when d1 is strictly earlier. Equal timestamps give TRUE.
      return d1.compareTo(d2) <= 0 && d1.compareTo(d2) != 0 ? Boolean.FALSE
                                                            : Boolean.TRUE;
   }
}
