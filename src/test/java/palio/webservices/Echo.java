package palio.webservices;

import javax.jws.WebService;

/** A plain service class that an instance publishes through its webServices/service element (WebServicesTest). */
@WebService
public class Echo {

    public String echo(String text) {
        return "echo " + text;
    }
}
