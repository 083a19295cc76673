package palio.connectors;

/**
 * A connector that stands for another one; getConnector() returns the real connector.
 */
public interface LinkConnectable {

    Connector getConnector();
}
