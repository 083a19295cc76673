package palio.compiler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.compiler.parser.Language;
import palio.modules.Palio;

/**
 * PALIO Compiler.
 * Binding to parser and static methods to execute code
 */
public final class PalioCompiler {
	
	// executes code with try handling enabled
	public final static void tryExecute(LinkedList code) throws PalioException {
		MethodCaller.enableTryHandling(); // BEFORE mc.invoke() !
		// The counter is raised before execution so invoke sees level one or more; the finally
		// block keeps it balanced when execution throws.
		try {
			execute(code);
		} finally {
			MethodCaller.disableTryHandling();
		}
	}
	
	// executes code and returns its output as a string
	public static String executeToBuffer(LinkedList code) throws PalioException {
		
		StringWriter writer = new StringWriter();
		final PrintWriter pwriter = new PrintWriter(writer);
	
		Current current = Instance.getCurrent();
		PrintWriter previous = current.getWriter();
		
		// The previous writer is restored in finally even on error; output gathered so far is then
		// lost.
		current.setWriter(pwriter);
		try {
			// Any returned value is discarded; only the printed output is kept.
			executeAsObject(code);
		} finally {
			current.setWriter(previous);
		}
		
		// Flushes before reading so buffered text reaches the StringWriter.
		pwriter.flush();
		pwriter.close();
		return writer.toString();
	}
	
	// executes code, ignoring any return or exit
	public static void executeAsPage(LinkedList code) throws PalioException {
		try {
			execute(code);
		
		// jesli wywolano p:exit w snippet'cie lub stronie
		} catch (ReturnException re) {
			//do nothing
		} 
	}
	
	// executes code and returns the returned value
	public static Object executeAsObject(LinkedList code) throws PalioException {
		try {
			execute(code);
		// jesli wywolano p:exit, to zostanie to przekazane dalej
		} catch (ReturnException re) {
			// An exit propagates so outer code stops too; a plain return yields its value.
			if (re.isExit()) throw re;
			else
				// jesli wywolano return x
				return re.getReturnedValue();
		}
		
		// jesli powrot z wykonywania kodu
		return null;
	}

	
	/**
	 * Executes pre-compiled code.
	 * @param code compiled code to execute
	 * @throws PalioException in case of execution error
	 */
	public static void execute(LinkedList code) throws PalioException {
		Current current = Instance.getCurrent();
		// Read once per call; nested lists re-read it through their own execute call.
		PrintWriter writer = current.getWriter();
		
		for (Iterator iter = code.iterator(); iter.hasNext();) {
			Object obj = iter.next();
			if (obj instanceof MethodCaller) {
				Object result = ((MethodCaller)obj).invoke();

				// Null results print nothing.
				if (result != null && writer != null && !(obj instanceof MethodCallerNoOutput))
					printValue(writer, result);
				
			} else if (obj instanceof PObjectByIdCaller) {
				Object result = ((PObjectByIdCaller)obj).execute(); // here can be thrown ReturnException
				if (result != null && writer != null) printValue(writer, result);
				
			} else if (obj instanceof PObjectByCodeCaller) {
				Object result = ((PObjectByCodeCaller)obj).execute(); // here can be thrown ReturnException
				if (result != null && writer != null) printValue(writer, result);
				
			} else if (obj instanceof LinkedList) {
				execute((LinkedList)obj);
				
			} else if (obj instanceof PalioCode) {
				execute(((PalioCode)obj).code);
				
			} else {
				// Anything else is literal text, printed as is.
				if (writer != null)
					writer.print(obj);
			}
		}
	}
	
	
	private final static void printValue(PrintWriter writer, Object result) {
		writer.print(Palio.show(result));
	}
	
	
	
	// positions of line breaks in the currently compiled text
	static final ThreadLocal<LinkedList<Integer>> _lines = new ThreadLocal<LinkedList<Integer>>();
	
	public static LinkedList compileTag(String exp, boolean compress) throws PalioException {
		return compileTag(exp, compress, null);
	}
	
	public static LinkedList compileTag(String exp, boolean compress, Long objectID) throws PalioException {
		// clear information - allows to start compiler fetures from the beginning
		Language.getAndClearLocalTypes();
		Language.clearImports();
		Language.setCompression(compress);
		if (objectID != null)
			Language.setCompiledObject(objectID);
		else if (Instance.getCurrent() != null)
			Language.setCompiledObject(Instance.getCurrent().getObjectID());
		else
			Language.setCompiledObject(null);
		
		
		// collect line break positions
		LinkedList<Integer> lines = new LinkedList<Integer>();
		_lines.set(lines);
		// Records the index of every newline, e.g. "a\nb\n" gives [1, 3].
		int lastBreak = -1;
		int pos = exp.length();
		while(true) {
			int i = exp.indexOf('\n', lastBreak + 1);
			if (i != -1 && i < pos) {
				lines.add(lastBreak = i);
			} else {
				break;
			}
		}
		
		LinkedList code = (LinkedList)Language.htmlPalioLanguage.parseExecutable(exp, 0, '\0').result;
		_lines.set(null);	// clear local
		return code;
	}
}
