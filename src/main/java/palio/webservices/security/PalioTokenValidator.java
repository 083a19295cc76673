package palio.webservices.security;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.message.token.UsernameToken;
import org.apache.ws.security.validate.Credential;
import org.apache.ws.security.validate.Validator;

import palio.Instance;
import palio.Logger;

/**
 * Validator implementation that delegates the checking of a UsernameToken to
 * a CallbackHandler, which is obtained from the RequestData object.
 */
public class PalioTokenValidator implements Validator {
    
    public Credential validate(Credential credential, RequestData data)
            throws WSSecurityException {
        
        if (data.getCallbackHandler() == null) {
            throw new WSSecurityException(WSSecurityException.FAILURE,
                    "noCallback");
        }
        
        // UsernameToken of the credential contains the username/password
        UsernameToken usernameToken = credential.getUsernametoken();
        
        // Hands the token's username and password to the callback handler.
        WSPasswordCallback pwCb = new WSPasswordCallback(
                usernameToken.getName(),        // username
                usernameToken.getPassword(),    // password
                usernameToken.getPasswordType(),// password type
                2,
                data);
        try {
            data.getCallbackHandler().handle(new Callback[] {pwCb});
        } catch (IOException e) {
            Logger.error(Instance.getCurrent().getInstance(), "PalioTokenValidator validate error: ", e);
            throw new WSSecurityException(WSSecurityException.FAILED_AUTHENTICATION, null, null, e);
        } catch (UnsupportedCallbackException e) {
            Logger.error(Instance.getCurrent().getInstance(), "PalioTokenValidator validate error: ", e);
            throw new WSSecurityException(WSSecurityException.FAILED_AUTHENTICATION, null, null, e);
        }
            
        return credential;
    }
}
