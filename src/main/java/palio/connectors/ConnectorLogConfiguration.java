/*
 * Immutable holder for a connector's log name, log and error-log file names, and
 * read/write/execute trace flags. It also turns a failure into a PalioException tagged with that
 * log name and the error log file.
 */
package palio.connectors;

import palio.PalioException;

public class ConnectorLogConfiguration
{
	private final String nameForLog;

	private final String fileLog;
	private final String fileErrorLog;

	private final boolean traceRead;
	private final boolean traceWrite;
	private final boolean traceExecute;

	public ConnectorLogConfiguration( String nameForLog, String fileLog, String fileErrorLog,
		boolean traceRead, boolean traceWrite, boolean traceExecute )
	{
		this.nameForLog = nameForLog;

		this.fileLog = fileLog;
		this.fileErrorLog = fileErrorLog;

		this.traceRead = traceRead;
		this.traceWrite = traceWrite;
		this.traceExecute = traceExecute;
	}

	public String getNameForLog()
	{
		return nameForLog;
	}

	public String getFileLog()
	{
		return fileLog;
	}

	public String getFileErrorLog()
	{
		return fileErrorLog;
	}

	public boolean isTraceRead()
	{
		return traceRead;
	}

	public boolean isTraceWrite()
	{
		return traceWrite;
	}

	public boolean isTraceExecute()
	{
		return traceExecute;
	}

	/**
	 * Builds the exception but does not throw it. Callers write throw createException(e)
	 * themselves, as the FTP connector does.
	 */
	public PalioException createException( Throwable ex )
	{
		return new PalioException( 9, nameForLog, ex, fileErrorLog );
	}

}
