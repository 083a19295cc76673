package palio.modules;

import java.util.Properties;

import jpalio.modules.PalioParam;

import palio.Instance;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.connectors.Connector;
import palio.connectors.DedicatedConnectionSupport;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLTransaction;
import palio.modules.core.Module;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamLanguage;
import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 * Core module "sql": statements on the instance's SQL connectors, named by connector, with their
 * values as parameters, and the transaction of the running thread over several connectors.
 */
public final class Sql extends Module {

	static {
		ModuleManager.registerModule("sql", Sql.class, ModuleManager.MODULE_CORE);
	}

	private static final String VERSION = "1.0.0";

	public Sql(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	/** Next value of a sequence of the connector. */
	public Long getSequence(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String sequence) throws PalioException {
		return sqlConnector(connector).getSequence(sequence);
	}

	/** Runs an insert, update or delete; returns the number of rows it changed. */
	public Integer write(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			@PalioParam(language = PalioParamLanguage.SQL) String sql, Object[] params) throws PalioException {
		return sqlConnector(connector).write(sql, params);
	}

	/** First row of a query, or null when it has none. */
	public Object[] readLine(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			@PalioParam(language = PalioParamLanguage.SQL) String sql, Object[] params) throws PalioException {
		return sqlConnector(connector).readLine(sql, params);
	}

	/**
	 * Runs the block once for each row of a query, the row (a table of its column values) set as
	 * the parameter rowName.
	 */
	public void read(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String rowName,
			@PalioParam(language = PalioParamLanguage.SQL) String sql, Object[] params, PalioCode code) throws PalioException {
		sqlConnector(connector).read(rowName, sql, params, code);
	}

	/**
	 * Writes a text into the CLOB column a "select ... for update" query selects (the row must
	 * exist, e.g. inserted with empty_clob()).
	 */
	public void writeClob(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			@PalioParam(language = PalioParamLanguage.SQL) String selectForUpdate, Object[] params, String value) throws PalioException {
		sqlConnector(connector).writeLob(selectForUpdate, params, value);
	}

	/** Starts the transaction of this thread, or enters it again when it runs already. */
	public void transactionStart() {
		SQLTransaction.start();
	}

	/** Joins a connector to the transaction of this thread. */
	public void transactionAdd(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		Connector c = instance.getConnector(connector);
		if (!(c instanceof DedicatedConnectionSupport))
			throw new PalioException(Messages.getLabel("Error.NotFoundConnector"), connector);
		SQLTransaction.get().addConnector((DedicatedConnectionSupport) c);
	}

	/** Commits the connectors of the transaction (at its outermost level only). */
	public void commit() throws PalioException {
		SQLTransaction.get().commit();
	}

	/** Rolls back the connectors of the transaction (at its outermost level only). */
	public void rollback() throws PalioException {
		SQLTransaction.get().rollback();
	}

	/** Leaves the transaction; the outermost stop releases its connectors. */
	public void transactionStop() throws PalioException {
		SQLTransaction.stop();
	}

	private SQLConnectable sqlConnector(String name) throws PalioException {
		Connector connector = instance.getConnector(name);
		if (!(connector instanceof SQLConnectable))
			throw new PalioException(Messages.getLabel("Error.NotFoundConnector"), name);
		return (SQLConnectable) connector;
	}
}
