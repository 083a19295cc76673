package palio.connectors;

/**
 * An SQL connector that also supports dedicated connections, so it can be enlisted in an
 * SQLTransaction.
 */
public interface SQLConnectableExt extends SQLConnectable, DedicatedConnectionSupport {
}
