package palio.instance.config;

/**
 * Trace settings of an instance's patches: whether patch reads, writes and executions are traced
 * (the instance file's &lt;patches traceRead traceWrite traceExecute&gt; element).
 */
public class PatchesConfig {

	private final boolean traceRead;
	private final boolean traceWrite;
	private final boolean traceExecute;

	public PatchesConfig(boolean traceRead, boolean traceWrite, boolean traceExecute) {
		this.traceRead = traceRead;
		this.traceWrite = traceWrite;
		this.traceExecute = traceExecute;
	}

	public boolean isTraceRead() {
		return traceRead;
	}

	public boolean isTraceWrite() {
		return traceWrite;
	}

	public boolean isTraceExecute() {
		return traceExecute;
	}
}
