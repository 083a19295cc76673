package palio;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A daemon thread that runs registered methods on a timer. Each registered method is a public
 * method without parameters, called by reflection on its target (or statically, when the target
 * is a Class) once its interval has passed. The thread waits startDelay ms after its creation,
 * then checks the methods every tick ms; they run one after another on this thread.
 */
public class GroupThread extends Thread {

    /** Every group thread still running, so that the web application can stop them all. */
    private static final CopyOnWriteArrayList<GroupThread> groupThreads = new CopyOnWriteArrayList<GroupThread>();

    private final long startDelay;
    private final long tick;
    private final CopyOnWriteArrayList<RegisteredMethod> methods = new CopyOnWriteArrayList<RegisteredMethod>();
    private volatile boolean running = true;

    /**
     * Creates and starts the thread.
     *
     * @param name thread name
     * @param startDelay ms to wait before the first check
     * @param tick ms between checks
     */
    public GroupThread(String name, long startDelay, long tick) {
        super(name);
        this.startDelay = startDelay;
        this.tick = tick;
        setDaemon(true);
        groupThreads.add(this);
        start();
    }

    /**
     * Registers a method called on every tick.
     *
     * @see #registerMethod(Object, String, Instance, long)
     */
    public void registerMethod(Object target, String methodName, Instance instance) {
        registerMethod(target, methodName, instance, tick);
    }

    /**
     * Registers a method called every interval ms, the first time one interval from now.
     *
     * @param target object whose method is called, or a Class for a static method
     * @param methodName name of a public method without parameters
     * @param instance instance the method belongs to (its log receives the method's errors), or null
     * @param interval ms between calls
     * @throws IllegalArgumentException when there is no such method
     */
    public void registerMethod(Object target, String methodName, Instance instance, long interval) {
        final boolean isStatic = target instanceof Class;
        final Class<?> targetClass = isStatic ? (Class<?>) target : target.getClass();
        final Method method;
        try {
            method = targetClass.getMethod(methodName);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No public method " + methodName + "() in " + targetClass.getName(), e);
        }
        if (isStatic && !Modifier.isStatic(method.getModifiers())) {
            throw new IllegalArgumentException("Method " + methodName + "() of " + targetClass.getName() + " is not static");
        }
        methods.add(new RegisteredMethod(target, isStatic ? null : target, method, instance, interval > 0 ? interval : tick));
    }

    /**
     * Removes every method registered for the target.
     *
     * @param target the object (or Class) given at registration
     */
    public void unregisterMethod(Object target) {
        for (RegisteredMethod registered : methods) {
            if (registered.target == target) {
                methods.remove(registered);
            }
        }
    }

    /**
     * Stops the thread: no method is called after the one running now returns.
     */
    public void shutdown() {
        running = false;
        groupThreads.remove(this);
        methods.clear();
        interrupt();
    }

    /**
     * Stops every group thread (at web application stop).
     */
    public static void shutdownAll() {
        for (GroupThread groupThread : groupThreads) {
            groupThread.shutdown();
        }
    }

    @Override
    public void run() {
        sleepFor(startDelay);
        while (running) {
            final long now = System.currentTimeMillis();
            for (RegisteredMethod registered : methods) {
                if (!running) {
                    break;
                }
                if (now >= registered.nextRun) {
                    registered.nextRun = now + registered.interval;
                    registered.call();
                }
            }
            sleepFor(tick);
        }
    }

    private void sleepFor(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // shutdown interrupts the sleep; the loop checks running
        }
    }

    /** One registered method with its schedule. */
    private final class RegisteredMethod {
        final Object target;
        final Object receiver;
        final Method method;
        final Instance instance;
        final long interval;
        volatile long nextRun;

        RegisteredMethod(Object target, Object receiver, Method method, Instance instance, long interval) {
            this.target = target;
            this.receiver = receiver;
            this.method = method;
            this.instance = instance;
            this.interval = interval;
            this.nextRun = System.currentTimeMillis() + interval;
        }

        void call() {
            Throwable failure = null;
            try {
                method.invoke(receiver);
            } catch (InvocationTargetException e) {
                failure = e.getCause();
            } catch (Throwable e) {
                failure = e;
            } finally {
                // a called method may bind a Current to this shared thread; don't let it leak
                // into the next one
                Instance.setCurrent(null);
            }
            if (failure != null) {
                // a failing log must not end the thread
                try {
                    Logger.error(instance, getName() + ": " + describe() + " failed", failure);
                } catch (Throwable e) {
                    failure.printStackTrace();
                }
            }
        }

        String describe() {
            return method.getDeclaringClass().getName() + "." + method.getName() + "()";
        }
    }
}
