/*
 * Translates between the short type names used in Palio and Java classes, in both directions.
 * palioToJavaClass matches a name exactly and returns null for anything unlisted. javaClassToPalio
 * falls back to the class's Java name, so the two methods are inverses only for the listed types.
 */
package palio;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import palio.compiler.PalioCode;

public class DefaultClassMappingTable {

    /**
     * Matching is exact and case-sensitive, so "string" or "java.lang.String" give null. A null
     * name throws NullPointerException.
     */
    public static Class palioToJavaClass(String className) {
        if (className.equals("String"))
            return String.class;
        if (className.equals("Date"))
            return Date.class;
        if (className.equals("Long"))
            return Long.class;
        if (className.equals("BigDecimal"))
            return BigDecimal.class;
        if (className.equals("Boolean"))
            return Boolean.class;
        if (className.equals("Object[]"))
            return Object[].class;

        if (className.equals("List"))
            return List.class;
        if (className.equals("LinkedList"))
            return LinkedList.class;
        if (className.equals("Collection"))
            return Collection.class;
        if (className.equals("Enumeration"))
            return Enumeration.class;
        if (className.equals("Map"))
            return Map.class;
        if (className.equals("byte[]"))
            return byte[].class;
        if (className.equals("PalioCode"))
            return PalioCode.class;
        if (className.equals("Object"))
            return Object.class;
        if (className.equals("Integer"))
            return Integer.class;
        if (className.equals("Float"))
            return Float.class;
        if (className.equals("Double"))
            return Double.class;
        if (className.equals("Character"))
            return Character.class;
        return null;
    }

    public static String javaClassToPalio(Class clazz) {
        if (clazz == String.class)
            return "String";
        if (clazz == Date.class)
            return "Date";
        if (clazz == Long.class)
            return "Long";
        if (clazz == BigDecimal.class)
            return "BigDecimal";
        if (clazz == Boolean.class)
            return "Boolean";
        if (clazz == List.class)
            return "List";
        if (clazz == LinkedList.class)
            return "LinkedList";
        if (clazz == Collection.class)
            return "Collection";
        if (clazz == Enumeration.class)
            return "Enumeration";
        if (clazz == Map.class)
            return "Map";
        if (clazz == byte[].class)
            return "byte[]";
        if (clazz == PalioCode.class)
            return "PalioCode";
        if (clazz == Object.class)
            return "Object";
        // Tested after the named types, so byte[] keeps its own name. Any array of non-primitive
        // components, such as String[] or Long[][], maps to "Object[]". Primitive arrays like
        // int[] fall through to getName and give "[I".
        if (clazz.isArray() && !clazz.getComponentType().isPrimitive())
            return "Object[]";
        if (clazz == Integer.class)
            return "Integer";
        if (clazz == Float.class)
            return "Float";
        if (clazz == Double.class)
            return "Double";
        if (clazz == Character.class)
            return "Character";
        // Any other class, such as java.util.HashMap, yields its fully qualified name, which
        // palioToJavaClass does not accept back.
        return clazz.getName();

    }
}
