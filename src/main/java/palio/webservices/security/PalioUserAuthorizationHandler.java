/*
 * Authenticates a web-service caller by login, and optionally password, against the instance's
 * users. It then binds a session for that user to the current context and requires that session to
 * hold at least one of the requested privilege names. Sessions are reused per user through the
 * user-ID-to-session-ID map in the shared webServiceData, which also serves as the lock when a
 * session is created.
 */
package palio.webservices.security;

import org.apache.commons.codec.binary.Hex;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.pelements.PSession;
import palio.pelements.PUser;
import palio.webservices.WebServiceData;

public class PalioUserAuthorizationHandler extends UserAuthorizationHandler {

	public PalioUserAuthorizationHandler(Instance _instance, WebServiceData _webServiceData) {
		super(_instance, _webServiceData);
	}

	@Override
	public void authorize(String login, String password, String[] privs) {
		authorize(login, password, privs, true);
	}

	@Override
	public void authorize(String login, String[] privs) {
		authorize(login, null, privs, false);
	}

	@Override
	public String getPassword(String login) {
		PUser user = null;
		try {
			user = instance.getUser(null, login);
		} catch (PalioException ex) {
			Logger.error(instance, "Password error: invalid user #" + login + "#", ex);
			throw new SecurityException("Invalid user name");
		}
		return Hex.encodeHexString(user.getPassword());
	}

	/**
	 * With checkPassword false the password is never verified, which the login-only overload
	 * relies on; a null privs array skips the privilege check.
	 */
	private void authorize(String login, String password, String[] privs, Boolean checkPassword) {
		PUser user = null;
		try {
			user = instance.getUser(null, login);
		} catch (PalioException ex) {
			Logger.error(instance, "login/password authorization error: invalid user #" + login + "#", ex);
			throw new SecurityException("Invalid user name or password");
		}
		if (checkPassword && !user.checkPassword(password)) {
			Logger.error(instance, "login/password authorization error: invalid password for user #" + login + "#");
			throw new SecurityException("Invalid user name or password");
		}
		// The session is bound to the current context before privileges are checked, so an
		// "Insufficient privileges" failure still leaves it set.
		PSession session = getOrCreateSession(user);
		try {
			instance.getCurrent().setSession(session);
		} catch (PalioException ex) {
			throw new SecurityException("Error while refreshing session", ex);
		}
		try {
			if ((privs != null) && !session.hasOneOfPrivsNames(privs, (Long) null)) {
				throw new SecurityException("Insufficient privileges");
			}
		} catch (PalioException ex) {
			throw new SecurityException("Error while checking privileges", ex);
		}
	}

	private PSession getOrCreateSession(PUser user) {
		try {
			Long sessionId = null;
			PSession session = getActiveSession(null, user.getID());
			if (session == null) {
				// The lookup is repeated under the lock so two concurrent first requests for one
				// user don't both create and register a session.
				synchronized (webServiceData) {
					session = getActiveSession(null, user.getID());
					if (session == null) {
						sessionId = instance.getCurrent().createSession(user);
						session = instance.getSession(null, sessionId);
						webServiceData.getSessions().put(user.getID(), sessionId);
					}
				}
			}
			return session;
		} catch (PalioException ex) {
			throw new SecurityException("Unable to get/create session", ex);
		}
	}

	private PSession getActiveSession(String connectorName, Long userId) throws PalioException {
		PSession session = null;
		Long sessionId = (Long) webServiceData.getSessions().get(userId);
		if (sessionId != null) {
			session = instance.getSession(connectorName, sessionId);
			// A dead session counts as missing, so the caller creates a new one and overwrites the
			// map entry.
			if (session != null && !session.isAlive()) {
				session = null;
			}
		}
		return session;
	}
}
