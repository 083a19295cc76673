/*
 * Keeps a cache of scheduled tasks that mirrors the P_TASKS table, starts each due task on its own
 * daemon thread, and keeps the cache in step with task edits made in the designer. The constructor
 * starts a thread that retries loading every row until one attempt succeeds, then registers a
 * designer context listener; it also hands scheduleTasks to a GroupThread shared by all instances.
 * Public setters change the cached PalioTask and its row, and most also publish a designer notice.
 * Each notice's transaction id is stored in transactions so the listener skips the echo of its own
 * change. Each PalioTask's runners map allows at most one running execution per connector.
 */
package palio.modules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jpalio.modules.PalioParam;

import org.apache.log4j.Logger;

import palio.Current;
import palio.GroupThread;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.MethodCaller;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.resources.PResources;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

/**
 * Registered with ModuleManager under "scheduler" by the static block at the end of the class.
 */
public class Scheduler extends Module {
    
    private static final String VERSION = "2.3.1";
    private static final String ACTIVE = "Y";
    private static final String NOT_ACTIVE = "N";
    /**
     * Map key of the palio organisation connector. scheduleTasks, canRun and the runner compare
     * keys to it with ==, so callers must pass this exact constant and not an equal string.
     */
    public final static String DEFAULT_CONNECTOR = "_P";

    /**
     * Keyed by task ID and shared by API callers, the scheduling thread, the runner threads and
     * the designer listener. Only tasks present here can be changed through the setters or fired
     * by scheduleTasks.
     */
    public final ConcurrentHashMap<Long,PalioTask> palioTasks = new ConcurrentHashMap<>(21);
    
    /**
     * Created once in the static block and shared by every Scheduler instance. Each constructor
     * adds its own scheduleTasks to it.
     */
    private static final GroupThread schedulerMaster;
    
    /**
     * When true, a task may run once for each connector in connectors, as chosen by its
     * GlobalLevel. When false, every task runs only on DEFAULT_CONNECTOR.
     */
    private boolean userSpaces = false;

    /**
     * Comes from the instance. When userSpaces is off, loadTasks adds DEFAULT_CONNECTOR to it.
     * scheduleTasks starts nothing while it is empty.
     */
    private final Map<String,Connector> connectors;
    
    private String mailServer; 
    private String mailPort;
    private String mailUser;
    private String mailPassword;
    /**
     * Defaults to true. Only the exact config value "false" turns it off.
     */
    private boolean mailSSL = true;

    public Scheduler( Instance instance, Properties parameters ) {
        super(instance, parameters);
        
        // Only the exact string "true" turns on user spaces. Any other value, or a missing value,
        // leaves it off.
        String useUserSpaces = getConfigParam("userSpaces");
        if( useUserSpaces != null && useUserSpaces.equals("true") )
            userSpaces = true;
        
        
        mailServer = getConfigParam("mailServer");
        // Falls back to a fixed host when no mailServer parameter is configured, so mailServer is
        // never null after this point.
        if( mailServer == null )
            mailServer="mail.company.example";
        mailPort = getConfigParam("mailPort");
        mailUser = getConfigParam("mailUser");
        mailPassword = getConfigParam("mailPassword");
        String mailSSLString = getConfigParam("mailSSL");
        if ( mailSSLString != null && mailSSLString.equals("false") )
            mailSSL=false;
        
        connectors = instance.getSchedulerConnectors();
        StringBuilder buf = new StringBuilder(256);
        buf.append("Scheduler starting");
        if( userSpaces )
            buf.append(" with userSpaces ...");
        final Logger logger = palio.Logger.getLogger(instance, "scheduler");
        logger.info("");
        logger.info("");
        logger.info(buf.toString());
        
        // Loads tasks in the background so the constructor returns at once. Any Throwable from
        // loadTasks is logged, and the loop tries again after another minute. The designer
        // listener is added only after a load succeeds, so notices are not applied to the cache
        // before it has been filled.
        Thread task = new Thread("jPALIO - "+instance.getName()+" - Loading Scheduler"){
            @Override
            public void run() {
                boolean notLoaded = true;
                while (notLoaded) {
                    try {
                        // The wait comes before each attempt, including the first. For at least a
                        // minute the cache holds only tasks added through addTask, and without
                        // userSpaces connectors may still be empty, so scheduleTasks starts
                        // nothing. An interrupt only cuts the wait short.
                        sleep(60000);
                    } catch (InterruptedException e) {
                    }
                    try {
                        Scheduler.this.loadTasks();
                        notLoaded = false;
                    } catch (Throwable ex) {
                        palio.Logger.getLogger(instance, "scheduler").error("Loading tasks", ex);
                    }
                }
                // Registered after loadTasks, so changed or deleted notices find their tasks
                // already cached.
                DesignerServices.getPalioDesignerServer(instance).addContextListener(new SchedulerContextListener());
                logger.info("Scheduler initiated");
            }
        };
        // Daemon, so a loader that keeps failing does not keep the JVM alive.
        task.setDaemon(true);
        task.start();
                
        // scheduleTasks can be called before loadTasks has finished. It then sees only what
        // palioTasks and connectors hold at that moment.
        schedulerMaster.registerMethod(this,"scheduleTasks",instance);
    }

    /**
     * Streams every P_TASKS row into _addTask through a row callback, so rows go straight into
     * palioTasks as they are read. fastRead returns the row count, which is logged.
     */
    private void loadTasks() throws PalioException {
        Connector pConn = instance.getPalioOrgConnector();
        int loadedTasks = (pConn.getAsPalioConnector()).fastRead(
                new SQLConnectable.QueryReader(){
                    @Override
                    public void read(Object row[]){
                        // Column positions follow the select list: 0 ID, 1 OBJECT_ID, 2
                        // START_DATE, 3 PERIOD, 4 PRIORITY, 5 NAME, 6 GROUP_ID, 7 ACTIVE, 8
                        // GLOBAL. The casts expect the connector to return Long for numeric
                        // columns and Date for START_DATE.
                        _addTask( (Long)row[0], (Long)row[1], (Date)row[2], (Long)row[3], (Long)row[4], (String)row[5], (Long)row[6], (String)row[7], (String) row[8]);
                    }
                }, "select ID, OBJECT_ID, START_DATE, PERIOD, PRIORITY, NAME, GROUP_ID, ACTIVE, GLOBAL from P_TASKS");
        palio.Logger.getLogger(instance, "scheduler").info("Loaded "+loadedTasks+" tasks");
        // In user-spaces mode the default connector is not added here, so connectors holds only
        // what the instance supplied.
        if (!userSpaces)
            connectors.put(DEFAULT_CONNECTOR, pConn);
    }

    /**
     * Uses the same column order as loadTasks, so callers can index the row the same way. Because
     * the id is a Long, its text in the SQL is a plain number. A missing row raises
     * PalioException("NoSuchTask") instead of returning null.
     */
    private Object[] loadTask(Long id) throws PalioException {
        PalioConnectable pConn = instance.getPalioConnector();
        Object[] res =  pConn.readLine("select ID, OBJECT_ID, START_DATE, PERIOD, PRIORITY, NAME, GROUP_ID, ACTIVE, GLOBAL from P_TASKS where id="+id);
        if (res != null)
            return res;
        throw new PalioException("NoSuchTask");
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    public Boolean isUserSpaces() {
        return userSpaces;
    }

    public Object[] getConnectorList() {
        return connectors.keySet().toArray();
    }

    /**
     * The month is 1-based, and getDate converts it. The call delegates to the five-argument
     * overload, so the new task starts inactive.
     */
    public Long addTask( Long objectID, Long year, Long month, Long day, Long hour, Long minute, Long second, Long period, String name, String description ) throws PalioException {
        Date date = getDate(year.intValue(), month.intValue(), day.intValue(), hour.intValue(), minute.intValue(), second.intValue() );
        return addTask( objectID, date, period, name, description );
    }
    
    public Long addTask( Long objectID, Date startDate, Long period, String name, String description, Long groupID, Boolean isActive ) throws PalioException {
        return addTask(objectID, startDate, period, null, name, description, groupID, isActive, GlobalLevel.N);
    }
    
    /**
     * A null level becomes "N". Otherwise it must be exactly N, Y or A, because PalioTask parses
     * it with GlobalLevel.valueOf, which throws for any other string. The string is written to
     * GLOBAL unchanged.
     */
    public Long addTask( Long objectID, Date startDate, Long period, Long priority, String name, String description, Long groupID, Boolean isActive, String globalLevel ) throws PalioException {
        if (globalLevel == null) globalLevel="N";
        Date current = new Date();
        // A start date in the past is moved to now. The task is then due on the next scheduleTasks
        // pass, which sets the next run to now plus one period.
        if (startDate.getTime() < current.getTime() )
            startDate = current;
            PalioConnectable pconn = instance.getPalioConnector();
            Long taskID = pconn.getSequence("P_TASKS_S");
        pconn.write("insert into P_TASKS (ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GLOBAL, GROUP_ID, PRIORITY) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
            taskID, name, description, startDate, period, objectID, isActive ? ACTIVE : NOT_ACTIVE, globalLevel, groupID, priority
            });
            PalioTask pt = new PalioTask(taskID, objectID, startDate, period, priority, name, groupID, isActive, globalLevel);
            // The cache is filled only after the insert succeeds. jDesignerCreate then announces
            // the task to the designer and records the transaction id, so this module's listener
            // does not load the task a second time.
            palioTasks.put(taskID,pt);
        jDesignerCreate(taskID);
        return taskID;
    }
    
    /**
     * Same steps as the String overload, but the level is already parsed and is stored by its enum
     * name. The other public overloads use this one with level N.
     */
    private Long addTask( Long objectID, Date startDate, Long period, Long priority, String name, String description, Long groupID, Boolean isActive,  GlobalLevel globalLevel ) throws PalioException {
        Date current = new Date();
        if (startDate.getTime() < current.getTime() )
            startDate = current;
            PalioConnectable pconn = instance.getPalioConnector();
            Long taskID = pconn.getSequence("P_TASKS_S");
        pconn.write("insert into P_TASKS (ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GLOBAL, GROUP_ID, PRIORITY) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
            taskID, name, description, startDate, period, objectID, isActive ? ACTIVE : NOT_ACTIVE, globalLevel.name(), groupID, priority
            });
            PalioTask pt = new PalioTask(taskID, objectID, startDate, period, priority, name, groupID, isActive, globalLevel);
            palioTasks.put(taskID,pt);
        jDesignerCreate(taskID);
        return taskID;
    }
    
    public Long addTask( Long objectID, Date startDate, Long period, String name, String description, Boolean isActive ) throws PalioException {
        return addTask(objectID, startDate, period, null, name, description, null, isActive, GlobalLevel.N);
    }
    
    public Long addTask( Long objectID, Date startDate, Long period, String name, String description ) throws PalioException {
        // Creates the task inactive (Boolean.FALSE), so it never runs until setTaskActive(id,
        // true).
        return addTask(objectID, startDate, period, null, name, description, null, Boolean.FALSE, GlobalLevel.N);
    }

    /**
     * Reads the table, not the cache. Rows include DESCRIPTION, the raw ACTIVE string and GLOBAL
     * as the last column.
     */
    public LinkedList<Object[]> getTasks() throws PalioException {
        return instance.getPalioConnector().read("select ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GROUP_ID, PRIORITY, GLOBAL from P_TASKS");
    }

    public List<Object[]> getMemoryTasks() throws PalioException {
        // A snapshot of the cache in the getTasks column order. DESCRIPTION is empty because
        // PalioTask does not hold it, and ACTIVE is a Boolean instead of the stored string.
        ArrayList<Object[]> list = new ArrayList<>(palioTasks.size());
        for (PalioTask task: palioTasks.values()) {
            list.add(new Object[] {task.getTaskId(), task.getName(), "", task.getStartDate(), task.getPeriod(), task.getObjectId(), task.isActive(), task.getGroupId(), task.getPriority(), task.getGlobal()});
        }        
        return list;
    }
    
    /**
     * On a cache miss the task is read from P_TASKS and cached. Either way the row comes in
     * getTasks() order, without GLOBAL and with an empty DESCRIPTION.
     */
    public Object[] getTask(Long taskID) throws PalioException {
        PalioTask task = palioTasks.get(taskID);
        if (task == null) {
            Object[] row = loadTask(taskID);
            // Any value other than exactly "N", including null, counts as active.
            boolean isActive = !"N".equals(row[7]);
            // GLOBAL in row[8] goes through the String constructor, where null becomes level N.
            PalioTask pt = new PalioTask(taskID, (Long)row[1], (Date)row[2], (Long)row[3], (Long)row[4], (String)row[5], (Long)row[6], isActive, (String)row[8]);
            palioTasks.put(taskID,pt);
            palio.Logger.getLogger(instance, "scheduler").info("Loaded task: "+taskID);
            task = pt;
        }
        return new Object[] {taskID, task.getName(), "", task.getStartDate(), task.getPeriod(), task.getObjectId(), task.isActive(), task.getGroupId(), task.getPriority()};
    }    

    /**
     * Looks the task up by name in the table, with no cache lookup. The last array holds one entry
     * per selected column and is passed to readLine with the query.
     */
    public Object[] getTask( @PalioParam(meaning = PalioParamMeaning.OBJECT_CODE) String taskName ) throws PalioException {
        return instance.getPalioConnector().readLine("select ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GROUP_ID, PRIORITY from P_TASKS where NAME = ?", new Object[]{ taskName },
            new Object[]{"Long", null, null, "Date", "Long", "Long", null, "Long", "Long"});
    }
    
    public Long getTaskIdByName( @PalioParam(meaning = PalioParamMeaning.OBJECT_CODE) String taskName) throws PalioException {
        // Returns null when no row has that name. If several rows share the name, readLine decides
        // which ID comes back.
        Object[] result = instance.getPalioConnector().readLine("select ID from P_TASKS where name = ?", new Object[]{ taskName },
                      new Object[]{"Long"});
        if (result != null) {
            return (Long)result[0];
        } else {
            return null;
        }
    }

    /**
     * Only cached tasks can be renamed. Others throw IllegalArgumentException and nothing is
     * written. No designer notice is sent.
     */
    public void setTaskName(Long taskID, String name) throws PalioException {
        PalioTask task = palioTasks.get(taskID);
        if (task != null) {
            task.setName(name);
            instance.getPalioConnector().write("update p_tasks set name = ? where id = ?", new Object[]{ name, taskID });
        } else {
            throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
        }
    }

    /**
     * DESCRIPTION exists only in the table, so this writes without a cache check. An unknown ID
     * simply updates no row.
     */
    public void setTaskDescription(Long taskID, String description) throws PalioException {
        instance.getPalioConnector().write("update p_tasks set description = ? where id = ?", new Object[]{ description, taskID });
    }
    
    public void setTaskActive(Long taskID, Boolean status) throws PalioException {
        PalioTask pt = palioTasks.get(taskID);
        if (pt != null) {
            // Unboxing a null status throws NullPointerException before anything changes.
            boolean setStatus = status;
            // When the status is already the requested one, nothing is written and no notice is
            // sent.
            if (setStatus != pt.isActive()) {
                pt.setActive(setStatus);
                instance.getPalioConnector().write("update P_TASKS set ACTIVE = ? where ID = ?", new Object[]{ setStatus ? ACTIVE : NOT_ACTIVE, taskID });
                jDesignerUpdate(taskID);
            }
        } else
        {throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));}        
    }

    public void setTaskGlobal(Long taskID, String globalLevel) throws PalioException {
        PalioTask pt = palioTasks.get(taskID);
        if (pt != null) {
            GlobalLevel global = pt.global;
            // Parses the requested level before comparing. An unknown name throws
            // IllegalArgumentException and null throws NullPointerException, in both cases before
            // any change. An unchanged level writes nothing.
            if (GlobalLevel.valueOf(globalLevel) != pt.global) {
                pt.setGlobal(globalLevel);
                instance.getPalioConnector().write("update P_TASKS set GLOBAL = ? where ID = ?", new Object[]{ globalLevel, taskID });
                jDesignerUpdate(taskID);
            }
        } else
        {throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));}
    }
    
    public void setTaskObject(Long taskID, Long objectID) throws PalioException {
        PalioTask pt = palioTasks.get(taskID);
        if (pt != null) {
            // The runner reads objectID when it starts, so the new object applies from the next
            // run. A run already in progress keeps executing the old object.
            pt.setObjectId( objectID );
            instance.getPalioConnector().write("update P_TASKS set OBJECT_ID = ? where ID = ?", new Object[]{ objectID, taskID });
            jDesignerUpdate(taskID);
        } else
        {throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));}
    }

    public void setTaskPriority(Long taskID, Long priority) throws PalioException {
        PalioTask pt = palioTasks.get(taskID);
        if (pt != null) {
            // PalioTask.setPriority also changes the thread priority of runners already executing
            // this task.
            pt.setPriority(priority);
            instance.getPalioConnector().write("update P_TASKS set PRIORITY = ? where ID = ?", new Object[]{ priority, taskID });
            jDesignerUpdate(taskID);
        } else
        {throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));}
    }

    public Long getTaskPriority(Long taskID) throws PalioException {
        PalioTask pt = palioTasks.get(taskID);
        if (pt != null) return pt.getPriority();
        throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
    }

    public void removeTask(Long taskID) throws PalioException {
        // The task leaves the cache before the row is deleted. Runners already executing keep
        // their own reference and finish normally, but scheduleTasks will not fire the task again.
        PalioTask pt = palioTasks.remove(taskID);
        if (pt != null) {
            instance.getPalioConnector().write("delete from P_TASKS where ID = ?", new Object[]{ taskID });
            jDesignerDelete(taskID);
        } else
        {throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));}
    }

    public Long getTaskObject(Long taskID){
        PalioTask pt = palioTasks.get(taskID);
        if (pt != null) return pt.getObjectId();
        throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
    }

    public Boolean isTaskActive(Long taskID){
        PalioTask pt = palioTasks.get(taskID);
        if (pt != null) return pt.isActive();
        throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
    }
    
    public String getTaskGlobal(Long taskID){
        PalioTask pt = palioTasks.get(taskID);
        if (pt != null) return pt.getGlobal();
        throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
    }

    public void setTaskStartDate(Long taskID, Date startDate) throws PalioException {
        PalioTask pt = palioTasks.get(taskID);
        if (pt != null) {
            // No designer notice is sent. scheduleTasks rewrites START_DATE every time the task
            // fires, so this only sets when the next run happens.
            pt.setStartDate(startDate);
            instance.getPalioConnector().write("update P_TASKS set START_DATE = ? where ID = ?", new Object[]{ startDate, taskID });
        } else
        {throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));}
    }

    public void setTaskPeriod(Long taskID, Long period) throws PalioException {
        PalioTask pt = palioTasks.get(taskID);
        if (pt != null) {
            // The period is in milliseconds and must not be zero, because scheduleTasks divides by
            // it. No designer notice is sent.
            pt.setPeriod(period);
            instance.getPalioConnector().write("update P_TASKS set PERIOD = ? where ID = ?", new Object[]{ period, taskID });
        } else
        {throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));}
    }

    public void interruptTask(Long taskID){
        PalioTask pt  = palioTasks.get(taskID);
        
        // Interrupts every runner of the task. Whether the task stops depends on how the executed
        // object reacts to the interrupt.
        pt.interrupt();
    }
    
    @Deprecated public void stopTask(Long taskID){
        PalioTask pt  = palioTasks.get(taskID);
        
        // Calls Thread.stop on every runner currently registered for the task.
        pt.stop();
    }

    public String getTaskRunningState(Long taskID) throws PalioException {
        PalioTask pt = palioTasks.get(taskID);
        if (pt == null) {
            throw new PalioException("No Such Task "+taskID);
        }
        // Reports the state of one runner, chosen by map iteration order, or null when nothing is
        // running.
        Thread.State state=pt.getRunningState();
        return state!=null ? state.toString() : null;
    }
    
    private static Date getDate(int year, int month, int day, int hour, int minute, int second) {
        // GregorianCalendar months start at 0, so month 3 becomes 2, which is March. Time fields
        // use the JVM default time zone.
        return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTime();
    }
    
    public PalioTask _getTask(Long taskID){
        // Returns the cached object itself, so changes made through it skip the table and the
        // designer.
        return palioTasks.get(taskID);
    }
    
    /**
     * Called through schedulerMaster. Each due task is fired at most once per call, however many
     * periods it has missed.
     */
    public void scheduleTasks(){
        Iterator<PalioTask> i = palioTasks.values().iterator();
        while (i.hasNext()) {
            PalioTask pt = i.next();
            if (pt != null) {
                // A task is due when it is active and now is strictly after its start date.
                // Nothing fires while connectors is empty.
                if (pt.canRun() && connectors.size() >= 1) {
                    long start = pt.startDate.getTime();
                    // move the start date to the first period boundary after now
                    long delayCount = (System.currentTimeMillis() - start)/pt.period;
                    long next = start + (delayCount+1)*pt.period;
                    // The date is advanced in memory before the write. If the write fails, the
                    // error is only logged and the task still will not fire again until the new
                    // date.
                    pt.startDate = new Date(next);
                    try {
                        instance.getPalioConnector().write("update P_TASKS set START_DATE=? where ID=?", new Object[]{ pt.startDate, pt.taskID });
                        // Period is in milliseconds, so only tasks with a period of a minute or
                        // more send a designer notice on each run. Faster tasks are only written
                        // to the table.
                        if (pt.period >= 60000)
                            jDesignerUpdate(pt.taskID);
                    } catch (Throwable e) {
                        palio.Logger.getLogger(instance, "scheduler").error( PResources.get("Module.Scheduler.Error.UnableToUpdateStartDate") + pt.taskID, e );
                    }
                    // Without userSpaces every task runs only on the default connector. With it, N
                    // runs on each connector, Y only on the default, and A on both.
                    boolean global = !userSpaces;
                    if (userSpaces) {
                        if (pt.global != GlobalLevel.Y) {
                            for (String connector : connectors.keySet()) {
                                // canRun(connector) blocks a second runner while one for the same
                                // connector is still registered, and logs a warning.
                                if (pt.canRun(connector)) {
                                    if (connector == DEFAULT_CONNECTOR)
                                        new PalioTaskRunner(pt).start();
                                    else
                                        new PalioTaskRunner(pt, connector).start();
                                }
                            }
                        }
                        if (pt.global != GlobalLevel.N)
                            global = true;
                    }
                    // With level A, if connectors also holds DEFAULT_CONNECTOR, the loop above has
                    // already registered a runner under that key. This check then returns false
                    // and only logs the warning, so the task does not run twice.
                    if (global && pt.canRun(DEFAULT_CONNECTOR))
                        new PalioTaskRunner(pt).start();
                }
            } else {
                i.remove();
                palio.Logger.getLogger(instance, "scheduler").fatal("Found null PalioTask");
            }
        }
    }

    /**
     * Parsed from and stored to the GLOBAL column by its name. It is consulted only when
     * userSpaces is on.
     */
    enum GlobalLevel { N, Y, A }
    
    /**
     * A mutable cached copy of one task row. Scheduler and PalioTaskRunner read and write its
     * fields directly, for example startDate in scheduleTasks and the duration counters in the
     * runner.
     */
    public class PalioTask {
        private Long taskID;
        private Long objectID;
        private String name;
        /**
         * Set only by the first constructor. In all other cases the runner passes null to execute.
         */
        private Object[] params;
        private boolean isActive;
        private GlobalLevel global;
        private Long groupID;
        private Date startDate;
        private Long priority;
        private Long period;
        /**
         * Both durations are in whole seconds, and iteration counts completed runs. The three
         * fields are updated together under synchronized(this) in the runner.
         */
        private long lastDuration;
        private long allDuration = 0;
        private int iteration = 0;
        /**
         * A connector name is present only from the creation of a runner for it until that run
         * ends. This map is the gate that canRun(String) checks.
         */
        private ConcurrentHashMap <String,PalioTaskRunner> runners = new ConcurrentHashMap<>();
        
        /**
         * Builds a level-N task and attaches params for the runner to pass to execute.
         */
        public PalioTask(Long taskID, Long objectID, Object[] params, Date startDate, Long period, Long priority, String name, Long groupID, boolean isActive, boolean global){
            this(taskID, objectID, startDate, period, priority, name, groupID, isActive, GlobalLevel.N);
            this.params = params;
        }
        
        public PalioTask(Long taskID, Long objectID, Date startDate, Long period, Long priority, String name, Long groupID, boolean isActive, String globalLevel) {
            // A null level becomes N. Otherwise the string must match an enum name exactly, or
            // valueOf throws.
            this(taskID, objectID, startDate, period, priority, name, groupID, isActive, globalLevel != null ? GlobalLevel.valueOf(globalLevel) : GlobalLevel.N);
        }
        
        public PalioTask(Long taskID, Long objectID, Date startDate, Long period, Long priority, String name, Long groupID, boolean isActive, GlobalLevel globalLevel){
            this.taskID = taskID;
            this.objectID = objectID;
            this.name = name;
            this.startDate = startDate;
            this.priority = priority;
            this.period = period;
            this.groupID = groupID;
            this.isActive = isActive;
            this.global = globalLevel;
        }
        
        public Long getTaskId(){
            return taskID;
        }
        
        public Long getObjectId(){
            return objectID;
        }
        
        public void setObjectId(Long objectID){
            this.objectID = objectID;
        }
        
        public String getName(){
            return name;
        }
        
        public void setName(String name){
            this.name = name;
        }
        
        public Boolean isActive(){
            return isActive;
        }
        
        public void setActive(Boolean active){
            this.isActive = active;
        }

        public String getGlobal(){
            return global.name();
        }
        
        public void setGlobal(String globalLevel){
            this.global = globalLevel != null ? GlobalLevel.valueOf(globalLevel) : GlobalLevel.N;
        }
        
        public Long getPeriod(){
            return period;
        }

        public Long getPeriodInSec(){
            // Integer division truncates, so 90500 ms gives 90.
            return period/1000;
        }
        
        public void setPeriod(Long period){
            this.period = period;
        }        
        
        public Long getPriority(){
            return priority;
        }
        
        public void setPriority(Long priority) {
            this.priority = priority;
            // Changes the priority of live runner threads as well. A null priority resets them to
            // NORM_PRIORITY. Values outside Thread.MIN_PRIORITY to MAX_PRIORITY make
            // Thread.setPriority throw IllegalArgumentException, which this catch does not cover.
            for (PalioTaskRunner runner: runners.values())
                try { runner.setPriority(priority!=null ? priority.intValue() : Thread.NORM_PRIORITY); } catch (NullPointerException e) {}
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public Date getStartDate(){
            return startDate;
        }
        
        public void setGroupId(Long groupID){
            this.groupID = groupID;
        }
        
        public Long getGroupId(){
            return groupID;
        }

        public Long lastDuration() {
            return lastDuration;
        }

        public Long avgDuration() {
            // Integer average over completed runs: 7 s over 2 runs gives 3. With no runs it is 0.
            return iteration > 0 ? (allDuration / iteration) : 0L;
        }

        public boolean canRun() {
            // Strictly after: a task whose start date equals now waits for the next pass.
            return isActive && System.currentTimeMillis() > startDate.getTime();
        }

        public Boolean canRun(String connector) {
            // No runner for the connector means the task may start there. Otherwise the runner's
            // current thread state is logged to that connector's log, and the call returns false.
            PalioTaskRunner runner = runners.get(connector);
            if (runner == null)
                return true;
            final String logName;
            if (connector == DEFAULT_CONNECTOR)
                logName = "scheduler";
            else
                logName = "scheduler-"+connector;
            palio.Logger.getLogger(instance, logName).warn(new StringBuffer(100).append(PResources.get("Module.Scheduler.Warning.TaskExecuting")).append(taskID).append(" | ").append(runner.getState()).toString());
            return false;
        }
        
        public PalioTaskRunner getRunner() {
            // Returns whichever runner the map yields first, or null when none is running.
            for (PalioTaskRunner runner: runners.values())
                return runner;
            return null;
        }
        
        public void interrupt() {
            for(PalioTaskRunner runner: runners.values()) {
                if (runner != null)
                    runner.interrupt();
            }        
        }
        
        @Deprecated
        public void stop() {            
            for(Thread runner: runners.values()) {
                if (runner != null)
                    runner.stop();
            }
        }
        
        public Thread.State getRunningState() {
            // Like getRunner, this uses the first runner in map order only.
            for (Thread thread: runners.values())
                return thread.getState();
            return null;
        }
        
        public StackTraceElement[] getRunningStackTrace() {
            for (Thread thread: runners.values())
                return thread.getStackTrace();
            return null;    
        }
    }
    
    /**
     * One thread for each execution on one connector. Its constructor registers it in the task's
     * runners before start, so canRun sees it at once, and run removes it when it finishes.
     */
    public class PalioTaskRunner extends Thread{
        private final PalioTask pt;
        private final String connector;
        private final String logName;
        
        public PalioTaskRunner(PalioTask task){
            super("jPALIO - " + instance.getName() + " - Scheduler task ID=" + task.taskID);
            this.setDaemon(true);
            this.pt = task;
            connector = DEFAULT_CONNECTOR; logName = "scheduler";
            // put replaces any runner already stored for this connector, so callers must check
            // canRun first, as scheduleTasks does.
            pt.runners.put(connector, this);
        }
        
        public PalioTaskRunner(PalioTask task, String connectorName){
            super("jPALIO - " + instance.getName() + " - Scheduler-"+connectorName+" task ID=" + task.taskID);
            this.setDaemon(true);
            this.pt = task;
            this.connector = connectorName;
            logName = "scheduler-"+connectorName;
            pt.runners.put(connector, this);
        }
        
        @Override
        public void run(){
            // A fresh execution context for each run. For non-default connectors, the connector
            // name is passed to setAllMap.
            Current current =  new Current(instance, "scheduler");
            if (connector != DEFAULT_CONNECTOR)
                current.setAllMap(connector);
            try{
                palio.Logger.getLogger(instance, logName).info(PResources.get("Module.Scheduler.Message.TaskStarted") + pt.taskID);
                MethodCaller.enableTryHandling();
                // Priority is applied once at the start of the run. Later changes reach the thread
                // through PalioTask.setPriority.
                if (pt.priority != null)
                    this.setPriority(pt.priority.intValue());
                long started = System.currentTimeMillis();
                // The object is looked up by ID when the run starts, so a changed OBJECT_ID
                // applies to the next run.
                instance.getObject(pt.objectID).execute(pt.params);
                // Stored in whole seconds, so a 1999 ms run counts as 1. The log line below
                // reports milliseconds.
                long duration = (System.currentTimeMillis() - started)/1000;
                // Runners of the same task on different connectors can finish at the same moment.
                // The lock keeps the three counters consistent.
                synchronized (pt) {
                    pt.lastDuration = duration;
                    pt.allDuration += duration;
                    pt.iteration++;
                }
                palio.Logger.getLogger(instance, logName).info(PResources.get("Module.Scheduler.Message.TaskExecuted", pt.taskID, (System.currentTimeMillis() - started)));
            } catch ( Throwable ex ) {
                palio.Logger.getLogger(instance, logName).error(PResources.get("Module.Scheduler.Error.TaskExecutionError") + pt.taskID, ex );
                if( mailServer != null ) {
                }
            } finally {
                // Always runs, even after a failure, so that connector can start this task again
                // on a later pass.
                pt.runners.remove(connector);
            }
        }
    }


    // Methods for background tasks and spaces sync
    
    private void _addTask(Long taskID, Long objectID, Date startDate, Long period, Long priority, String name, Long groupID, String isActive, String globalLevel) {
        // Used by loadTasks and by the listener. put replaces any cached task with the same ID,
        // along with its runners map. ACTIVE counts as active unless it is exactly "N".
        PalioTask pt = new PalioTask(taskID, objectID, startDate, period, priority, name, groupID, !NOT_ACTIVE.equals(isActive), globalLevel);
        palioTasks.put(taskID,pt);
    }

    private void _removeTask(Long taskID){
        // When the ID is not cached, the exception is thrown out to the listener's caller.
        if (palioTasks.remove(taskID) == null)
            throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
    }

    /**
     * GLOBAL is set apart, by the context listener. setPriority also reaches runners that are already running.
     */
    private void _updateTask(Long taskID, Long objectID, Date startDate, Long period, Long priority, String name, Long groupID, String isActive){
        PalioTask pt = palioTasks.get(taskID);
        if (pt == null) {
            throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
        }

        // The fields are set one at a time, so a concurrent scheduleTasks pass may see some new
        // values alongside some old ones.
        pt.setObjectId(objectID);
        pt.setStartDate(startDate);
        pt.setPeriod(period);
        pt.setPriority(priority);
        pt.setName(name);
        pt.setGroupId(groupID);
        pt.setActive(!NOT_ACTIVE.equals(isActive));
    }

    /**
     * Applies designer transactions to the cache. Notices that this module created itself are
     * skipped, and the rest go to changed, created and deleted rows in the "tasks" pool. Changed
     * and created tasks are read again from the table, not taken from the notice.
     */
    private class SchedulerContextListener implements ContextListener {
        public void transactionCommited(TransactionNotice t) {
            // remove both checks and uses up the id, so each recorded echo is skipped exactly once
            // and does not stay in the set.
            if (transactions.remove(t.getTransactionId())) return;

            for (OmeaObjectId id : t.getChangedObjects()) {
                String poolId = id.getPool().getId();
                if ("tasks".equals(poolId)) {
                    Long taskID = (Long) ((SimplePool.Id)id).getKey();
                    try {
                        Object[] row = loadTask(taskID);
                        _updateTask( taskID,(Long)row[1], (Date)row[2], (Long)row[3], (Long)row[4], (String)row[5], (Long)row[6], (String)row[7] );
                        // _updateTask has already thrown if the task was not cached, so get
                        // returns a task here. GLOBAL is applied separately because _updateTask
                        // does not take it.
                        palioTasks.get(taskID).setGlobal((String)row[8]);
                    } catch (PalioException e) {
                        palio.Logger.fatal(instance, "scheduler", "SchedulerContextListener - update Task ID: "+taskID, e, false);
                    }
                }
            }
            for (OmeaObjectId id : t.getCreatedObjects()) {
                String poolId = id.getPool().getId();
                if ("tasks".equals(poolId)) {
                    Object taskID = ((SimplePool.Id)id).getKey();
                    try {
                        Object[] row = loadTask( (Long) taskID );
                        _addTask( (Long)row[0], (Long)row[1], (Date)row[2], (Long)row[3], (Long)row[4], (String)row[5], (Long)row[6], (String)row[7], (String)row[8] );
                    } catch (PalioException e) {
                        palio.Logger.getLogger(instance, "scheduler").fatal("SchedulerContextListener - update Task ID: "+taskID, e);
                    }
                }
            }
            for (OmeaObjectId id : t.getDeletedObjects()) {
                String poolId = id.getPool().getId();
                if ("tasks".equals(poolId)) {
                    Object taskID = ((SimplePool.Id)id).getKey();
                    _removeTask( (Long)taskID );
                }
            }
        }
        public void contextOpened(){}
        public void contextClosed(){}
    }

    /**
     * Ids of transactions this module published through the jDesigner methods. The listener thread
     * removes them, so the set is synchronized.
     */
    private final Set<Object> transactions = Collections.synchronizedSet( new HashSet<Object>() );
    
    /**
     * The task ID goes in the created position of the notice. The transaction id is recorded
     * before delivery is confirmed, so the listener can match it when the notice reaches this
     * module.
     */
    private void jDesignerCreate(Long taskID) {
        ServerContext context = DesignerServices.getPalioDesignerServer(instance);

        TransactionNoticeDeliverConfirmation confirmation =
            context.createExternalTransactionNotice( Collections.singleton( PalioMetaData.tasks().getObjectId(taskID) ), null, null );
        Object transactionId = confirmation.getNotice().getTransactionId();
        transactions.add(transactionId);

        confirmation.confirmNoticeDelivered();
    }

    /**
     * Same sequence as jDesignerCreate, with the ID in the changed position.
     */
    private void jDesignerUpdate(Long taskID) {
        ServerContext context = DesignerServices.getPalioDesignerServer(instance);

        TransactionNoticeDeliverConfirmation confirmation =
            context.createExternalTransactionNotice( null, Collections.singleton( PalioMetaData.tasks().getObjectId(taskID) ), null );
        Object transactionId = confirmation.getNotice().getTransactionId();
        transactions.add(transactionId);

        confirmation.confirmNoticeDelivered();
    }

    /**
     * Same sequence, with the ID in the deleted position.
     */
    private void jDesignerDelete(Long taskID) {
        ServerContext context = DesignerServices.getPalioDesignerServer(instance);

        TransactionNoticeDeliverConfirmation confirmation =
            context.createExternalTransactionNotice( null, null, Collections.singleton( PalioMetaData.tasks().getObjectId(taskID) ) );
        Object transactionId = confirmation.getNotice().getTransactionId();
        transactions.add(transactionId);

        confirmation.confirmNoticeDelivered();
    }

    static {
        // Runs once when the class is loaded, before any constructor can use schedulerMaster.
        ModuleManager.registerModule("scheduler", Scheduler.class, 3);
        schedulerMaster = new GroupThread("Scheduler Master", 30000, 1000);
    }

}
