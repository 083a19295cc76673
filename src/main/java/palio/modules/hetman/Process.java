package palio.modules.hetman;

/**
 * A workflow (hetman) process: its name (used as the log name), the prefix that starts the
 * codes of its Palio objects, and its manager.
 */
public class Process
{
	private final String name;
	private final String prefix;
	private final ProcessManager processManager;

	public Process(String name, String prefix, ProcessManager processManager)
	{
		this.name = name;
		this.prefix = prefix;
		this.processManager = processManager;
	}

	public String getName()
	{
		return this.name;
	}

	public String getPrefix()
	{
		return this.prefix;
	}

	public ProcessManager getProcessManager()
	{
		return this.processManager;
	}
}
