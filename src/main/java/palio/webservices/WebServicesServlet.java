package palio.webservices;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.SystemUtils;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;

import palio.Instance;
import palio.InstanceEvent;
import palio.InstanceLifeCycleState;
import palio.InstanceLifeCycleStateChangeEvent;
import palio.InstanceListener;
import palio.PalioException;
import palio.PalioServer;

public class WebServicesServlet extends CXFNonSpringServlet {
    private static final long serialVersionUID = -749456189020792577L;
    /** names of the instances already taken up (published or listened to) */
    private final Set<String> instancesTakenUp = new HashSet<String>();

    public WebServicesServlet() {
        if (SystemUtils.IS_OS_MAC) {
            System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        }
    }

    public void loadBus(ServletConfig sc) {
        super.loadBus(sc);
        //Use setDefaultBus so that the bus is found automatically when creating webServices
        BusFactory.setDefaultBus(getBus());
        takeUpInstances();
    }

    /** Instances load on threads of their own and may register after the bus was loaded, so each request takes up the new ones too. */
    protected void invoke(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        takeUpInstances();
        super.invoke(request, response);
    }

    private synchronized void takeUpInstances() {
        for (String instanceName : PalioServer.getInstanceNames(true)) {
            if (!instancesTakenUp.add(instanceName)) {
                continue;
            }
            Instance instance = PalioServer.getInstance(instanceName);
            WebServicesInstanceListener listener = new WebServicesInstanceListener(false);
            // register before checking the state, so that a change to the ready state is not missed
            instance.addInstanceListener(listener);
            listener.publishIfReady(instance, instance.getState());
        }
    }

    private class WebServicesInstanceListener implements InstanceListener {
        private boolean servicesPublished;

        public WebServicesInstanceListener(boolean servicesPublished) {
            this.servicesPublished = servicesPublished;
        }

        @Override
        public void handleInstanceEvent(InstanceEvent event) throws PalioException {
            BusFactory.setDefaultBus(getBus());
            switch (event.getEventType()) {
                case REFRESH:
                    WebServicesEngine.republishInstanceWebServices(event.getInstance());
                    break;
                case LIFE_CYCLE_STATE:
                    publishIfReady(event.getInstance(), ((InstanceLifeCycleStateChangeEvent) event).
                            getLifeCycleState());
                    break;
            }
        }

        private synchronized void publishIfReady(Instance instance, InstanceLifeCycleState state) {
            if (!servicesPublished && state.isEqualOrHigherThan(InstanceLifeCycleState.READY)) {
                WebServicesEngine.publishInstanceWebServices(instance);
                servicesPublished = true;
            }
        }
    }
}
