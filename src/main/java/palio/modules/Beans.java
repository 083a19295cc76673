package palio.modules;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.beans.TestClass;
import palio.modules.core.Module;

/** Moduł <code>beans</code> posiada szereg metod pozwalających wykonać na obiektach typu JavaBean następujące operacje:<br/>
 * 1) konwertowanie obiektu na mapę nazwa pola - wartość właściwości (<code>toMap</code>()),
 * 2) pobieranie właściwości z takiego obiektu (<code>get</code>()),
 * 3) ustawianie właściwości w takim obiekcie (<code>set</code>()),
 * 4) ustawianie parametrów na podstawie właściwości obiektu (<code>toParams</code>()) i ustawianie właściwości obiektu na podstawie parametrów (<code>fromParams</code>()).
 */
public class Beans extends Module {
  // version info
  private static final String VERSION = "1.3.3";

  static {
    ModuleManager.registerModule("beans", Beans.class, 2);
  } //static

  public Beans(Instance instance, Properties parameters) {
    super(instance, parameters);
  } //<init>

  @Override
  public String getVersion() {
    return VERSION;
  } //getVersion

  /**
   * Keys are the fields declared in the bean's own runtime class, so fields inherited from
   * superclasses are left out. Each value is read through get(), so every such field needs a
   * matching getter and setter, otherwise the whole call fails with PalioException.
   */
  public static HashMap<String, Object> toMap(Object bean) throws PalioException{
      HashMap<String,Object> hm=new HashMap<String,Object>();
      Field[] fields=bean.getClass().getDeclaredFields();
      for(Field f:fields){
          hm.put(f.getName(), get(bean, f.getName()));
      }
      return hm; 
  }
  
  public static Object get(Object bean, String propertyName) throws PalioException {
    PropertyDescriptor prop;
    try {
      // This PropertyDescriptor constructor needs both a getter (getX or isX) and a setter (setX)
      // for the name. A read-only property therefore fails here, even though only the getter is
      // used.
      prop = new PropertyDescriptor(propertyName, bean.getClass());
    } catch (IntrospectionException e) {
      throw new PalioException(new StringBuffer(512).append("Błąd introspekcji na klasie ")
          .append(bean.getClass().getName()).append(":\n").append(e.getMessage()).toString()
      );
    }
    Method readMethod = prop.getReadMethod();
    try {
      // A null argument array invokes the no-argument getter. Exceptions thrown by the getter
      // arrive wrapped in InvocationTargetException and are kept as the cause.
      return readMethod.invoke(bean, (Object[]) null);
    } catch(Exception e) {
      throw new PalioException(new StringBuffer(512).append("Błąd wywołania metody ")
          .append(readMethod.getName()).append(" na obiekcie klasy ").append(bean.getClass().getName()).append(":\n")
          .append(e.getMessage()).toString(), e
      );
    }
  } //get

  /**
   * The value must be assignable to the setter's parameter type, or reflection unboxes it for a
   * primitive parameter. A mismatch, or null for a primitive, is raised as PalioException.
   */
  public static void set(Object bean, String propertyName, Object obj) throws PalioException {
    PropertyDescriptor prop;
    try {
      prop = new PropertyDescriptor(propertyName, bean.getClass());
    } catch (IntrospectionException e) {
      throw new PalioException("Błąd introspekcji na klasie " + bean.getClass().getName() + ":\n" + e.getMessage());
    }
    Method writeMethod = prop.getWriteMethod();
    try {
      writeMethod.invoke(bean, obj);
    } catch(Exception e) {
      throw new PalioException(new StringBuffer(512).append("Błąd wywołania metody ")
          .append(writeMethod.getName()).append(" na obiekcie klasy ").append(bean.getClass().getName()).append(":\n")
          .append(e.getMessage()).toString(), e
      );
    }
  } //set


  /**
   * Introspector also reports inherited properties and the "class" property from Object, which is
   * skipped below. Properties without a getter are skipped too. With prefix "user." the property
   * "name" is stored under "user.name"; a null prefix uses the bare property name.
   */
  public static void toParams(String paramPrefix, Object bean) throws PalioException {
    BeanInfo beanInfo;
    PropertyDescriptor[] pdTab = null;
    try {
      beanInfo = Introspector.getBeanInfo(bean.getClass());
      pdTab = beanInfo.getPropertyDescriptors();
    } catch (IntrospectionException e) {
      throw new PalioException(new StringBuffer(512).append("Błąd introspekcji na klasie ")
          .append(bean.getClass().getName()).append(":\n").append(e.getMessage()).toString()
      );
    }
    for (PropertyDescriptor pd : pdTab) {
      Method readMethod = pd.getReadMethod();
      if (readMethod == null) {
        continue;
      }
      String propertyName = pd.getName();
      if ("class".equals(propertyName)) {
        continue;
      }
      Object beanGetVal = null;
      try {
        beanGetVal = readMethod.invoke(bean, (Object[]) null);
      } catch(Exception e) {
        throw new PalioException(new StringBuffer(512).append("Błąd wywołania metody ")
            .append(readMethod.getName()).append(" na obiekcie klasy ").append(bean.getClass().getName())
            .append(":\n").append(e.getMessage()).toString(), e
        );
      }
      Palio.setParam((paramPrefix == null ? "" : paramPrefix) + propertyName, beanGetVal);
    }
  } //toParams

  /**
   * A null flag keeps empty strings as empty strings.
   */
  public static void fromParams(String paramPrefix, Object bean, String dateFormat) throws PalioException {
    fromParams(paramPrefix, bean, dateFormat, null);
  } //fromParams

  /**
   *
   * @param paramPrefix
   *          prefiks nazwy parametru
   * @param bean
   *          obiekt, na który ustawiane są wartości zdefiniowane przez parametry
   *          żądania protokołu HTTP
   * @param dateFormat
   *          opcjonalny format konwersji wartości tekstowej parametru na
   *          obiekt klasy <code>java.util.Date</code>
   * @param nullIfEmptyString
   *          flaga informująca, czy jeżeli właściwość obiektu <code>bean</code> ma typ
   *          <code>java.lang.String</code>, jej wartość powinna zostać ustawiona na <code>null</code> w
   *          przypadku, gdy wartość odpowiedniego parametru żądania HTTP jest pustym
   *          ciągiem znaków
   * 
   * @throws PalioException
   *           jeżeli wystąpi błąd w operacji pobrania informacji o bean'ie lub jeżeli
   *           wystąpi błąd w trakcie operacji odczytu/ustawienia parametrów/właściwości.
   */
  public static void fromParams(String paramPrefix, Object bean, String dateFormat,
      Boolean nullIfEmptyString)
      throws PalioException
  {
    BeanInfo beanInfo;
    PropertyDescriptor[] pdTab = null;
    try {
      beanInfo = Introspector.getBeanInfo(bean.getClass());
      pdTab = beanInfo.getPropertyDescriptors();
    } catch (IntrospectionException e) {
      throw new PalioException(new StringBuffer(512).append("Błąd introspekcji na klasie ")
          .append(bean.getClass().getName()).append(":\n").append(e.getMessage()).toString()
      );
    }

    // Only writable properties whose parameter is present are written; the others keep their
    // values.
    for (PropertyDescriptor pd : pdTab) {
      Method writeMethod = pd.getWriteMethod();
      if (writeMethod == null) { // właściwość jest tylko do odczytu
        continue;
      }
      String propertyName = pd.getName();
      if ("class".equals(propertyName)) {
        continue;
      }
      Object paramValue = null;
      String paramName = (paramPrefix == null ? "" : paramPrefix) + propertyName;
      if (Palio.getParamTable(paramName) == null) {
        continue;
      }
      Class<?> propertyType = pd.getPropertyType();
      // This is true only for arrays of reference types such as String[] or Long[]. Primitive
      // arrays like int[] take the single-value branch. The array from getParamTable is passed on
      // without element conversion.
      if(Object[].class.isAssignableFrom(propertyType)) {
          // obiekt jest tablicą 
          // i może posiadać kilka wartości parametrów
          // o takich samych nazwach
          paramValue = Palio.getParamTable(paramName);
      } else {
          paramValue = Palio.getParam(paramName);
          if (paramValue != null) {
              // Conversion happens only for these exact types and their primitive counterparts.
              // Subclasses receive the value as getParam returned it.
              if (propertyType == Date.class) {
                  // trzeba wykonać transformację tekstu na datę
                  paramValue = dateFormat == null ? Palio.toDate(paramValue.toString()) 
                          : Palio.toDate(paramValue.toString(), dateFormat);
              } else if (propertyType == Long.class || propertyType == long.class) {
                  paramValue = Palio.toLong(paramValue.toString());
              } else if (propertyType == int.class) {
                  Long longValue = Palio.toLong(paramValue.toString());
                  paramValue = longValue == null ? null : Integer.valueOf(longValue.intValue());
              } else if (propertyType == BigDecimal.class) {
                  paramValue = Palio.toBigDecimal(paramValue.toString());
              } else if (propertyType == Boolean.class || propertyType == boolean.class) {
                  paramValue = Palio.toBoolean(paramValue.toString());
              } else if (propertyType == java.lang.String.class) {
                  // A null Boolean counts as false, so empty strings are kept.
                  if (nullIfEmptyString != null && nullIfEmptyString) {
                      String temp = (String) paramValue;
                      if (temp.isEmpty()) {
                          paramValue = null;
                      }
                  } // if
              }
          } //if
      }
      try {
          writeMethod.invoke(bean, paramValue);
      } catch(Exception e) {
          throw new PalioException(new StringBuffer(512).append("Błąd wywołania metody ")
                  .append(writeMethod.getName()).append(" na obiekcie klasy ").append(bean.getClass().getName())
                  .append(":\n").append(e.getMessage()).toString(), e
                  );
      }
    }
  } //fromParams

    public TestClass getTestClass() {
        return new TestClass();
    }

  public static void main(String[] args) throws PalioException {
    TestClass tc = new TestClass();
    // This sets prop1 to a two-element array and then reads it back, along with prop2. toMap then
    // prints every declared field of the test class.
    Beans.set(tc, "prop1", new String[] {"Ham", "Chili"});
    String[] str1 = (String[]) Beans.get(tc, "prop1");
    String str2 = (String) Beans.get(tc, "prop2");
    System.out.println(str1[0] + " with " + str2);
    java.util.HashMap<String,Object> hh=toMap(tc);
    for(String key:hh.keySet()){
        System.out.println(key + ": "+hh.get(key));
    }
  }
} //class Beans
