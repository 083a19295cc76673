/*
 * Static shortcuts for Groovy scripts, each resolved through the Current returned by
 * Instance.getCurrent(): its instance, writers, markup builder, modules and Groovy class loader.
 * The object overloads run Palio objects with MethodCaller try handling switched on only for the
 * duration of the call. asPalioCode wraps a closure so it can run wherever PalioCode is expected.
 */
package palio;

import groovy.lang.Closure;
import groovy.lang.GroovyObject;
import groovy.xml.MarkupBuilder;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.LinkedList;

import palio.compiler.MethodCaller;
import palio.compiler.MethodCallerNoOutput;
import palio.compiler.PalioCode;
import palio.modules.Palio;
import palio.modules.core.Module;

/**
 * This class provides methods useful e.g. in Groovy scripts.
 */
public class Groovy {

    /**
     * Looked up once. If reflection fails, only an error is logged and the field stays null, so
     * closures wrapped later by asPalioCode carry a null method.
     */
    private static final Method callClosure;

    static {
        Method method;
        try {
            method = Closure.class.getMethod("call");
        } catch (NoSuchMethodException e) {
            method = null;
            Logger.error("Cannot get reflect method Closure.call()");
        }
        callClosure = method;
    }

    public static Current current() {
        return Instance.getCurrent();
    }

    public static Instance instance() {
        return current().getInstance();
    }
    
    public static PrintWriter out() {
        return current().getWriter();
    }
    
    public static OutputStream sout() {
        return current().getOutputStream();
    }

    public static MarkupBuilder xout() {
        return current().getMarkupBuilder();
    }

    public static Module module(String module){
        return instance().getModuleManager().getModule(module);
    }
    
    /**
     * Sets one property per module, named after it; for example, modules(this, "palio") exposes
     * the palio module as the property palio.
     */
    public static void modules(GroovyObject object, String... modules){
        for(String module: modules)
            object.setProperty(module, module(module));
    }

    public static Class getClass(String groovyClass) throws ClassNotFoundException {
        return instance().getGroovyEngine().loadClass(groovyClass);
    }

    public static Object object(Long ID, Object ... params) throws PalioException {
        // Disabling in the finally restores the setting even when the object call throws.
        MethodCaller.enableTryHandling();
        try{
            return Palio.object(ID, params);
        }finally{
            MethodCaller.disableTryHandling();
        }
    }

    public static Object object(String code, Object ... params) throws PalioException {
        MethodCaller.enableTryHandling();
        try {
            return ((Palio)module("palio")).object(code, params);
        }finally{
            MethodCaller.disableTryHandling();
        }
    }

    /**
     * Converts Groovy closure into PalioCode
     * @param closure closure
     * @return PalioCode
     */
    public static PalioCode asPalioCode(Closure closure){
        LinkedList list = new LinkedList();
        // The resulting code holds exactly one no-output call of Closure.call() on this closure.
        list.add(new MethodCallerNoOutput(closure, callClosure, null, null, -1));
        return new PalioCode(list);
    }

    
}
