package palio.modules.usersecurity;

import palio.PalioException;

/**
 * Failure reported by the userSecurity module: a missing user or password, rules that cannot be
 * met, or a configuration the call does not support.
 */
public class UserSecurityException extends PalioException {

    private static final long serialVersionUID = 4129043553601813327L;

    public UserSecurityException(String message) {
        super(message);
    }
}
