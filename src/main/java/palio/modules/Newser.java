package palio.modules;

import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * Module <code>newser</code>: names the connector that holds the news images and media
 * (tables n_images and n_media) which html.media serves for _Option=NewserImage/NewserMedia when
 * the request names no _Connector.
 * <p>Configuration parameter <code>connector</code>: that connector's name; without it the
 * instance's <code>data</code> connector is used.
 */
public class Newser extends Module {

    private static final String VERSION = "1.0.0";

    private static final String DEFAULT_CONNECTOR_NAME = "data";

    static {
        ModuleManager.registerModule("newser", Newser.class, 2);
    }

    private final String defaultConnector;

    public Newser(Instance instance, Properties parameters) {
        super(instance, parameters);
        String connectorName = getConfigParam("connector");
        defaultConnector = connectorName != null ? connectorName : DEFAULT_CONNECTOR_NAME;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Returns the name of the connector holding the news tables.
     */
    public String getDefaultConnector() {
        return defaultConnector;
    }
}
