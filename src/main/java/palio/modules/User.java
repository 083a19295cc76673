package palio.modules;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import jpalio.modules.PalioMethod;
import jpalio.modules.PalioParam;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.modules.core.Module;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PUser;
import palio.resources.PResources;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 * Script-facing module for users, sessions, roles, privileges and regions. Most operations come in
 * two forms, one for the default store and one taking a connector name first. Static methods act
 * on the session of the current request.
 */
public final class User extends Module implements Constants {

    private static final String VERSION = "3.0.0";

    static {
        // Runs once when the class loads and registers the module under the name "user".
        ModuleManager.registerModule("user", User.class, 2);
    }

    /**
     * @param instance
     *            Reference to palio.Instance
     * @param prop
     *            Module properties
     */
    public User(Instance instance, Properties prop) {
        // All work goes through the inherited instance reference; this class holds no state of its
        // own.
        super(instance, prop);
    }

    @Override
    public final String getVersion() {
        // Reports the module's own version string, not the platform's.
        return VERSION;
    }

    /**
     * Tworzy sesję dla aktualnie zalogowanego użytkownika
     *
     * @return ID nowo stworzonej sesji
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Long createSession() throws PalioException {
        // Creates a session for the current user through the session module's static method.
        return Session.createSession();
    }

    /**
     * Tworzy sesję dla użytkownika o podanym ID
     *
     * @param userID
     *            Identyfikator użytkownika
     * @return ID nowo stworzonej sesji
     * @throws PalioException
     *             W przypadku błedu bazy
     */
    public final Long createSession(Long userID) throws PalioException {
        return Session.createSession(userID);
    }

    /**
     * Tworzy sesję dla użytkownika o podanym loginie
     *
     * @param login
     *            Login użytkownika
     * @return ID nowo stworzonej sesji
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Long createSession(String login) throws PalioException {
        return Session.createSession(login);
    }

    /**
     * Tworzy sesję o podanym userID z pominięciem sprawdzenia tagów nologged i
     * guest
     *
     * @param userID
     *            ID żądanego użytkownika
     * @return ID nowo stworzonej sesji
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Long createSessionAdmin(Long userID) throws PalioException {
        return Session.createSessionAdmin(userID);
    }

    /**
     * Tworzy sesję o podanym login z pominięciem sprawdzenia nologged i guest.
     *
     * @param login
     *            Login żądanego użytkownika
     * @return ID nowo stworzonej sesji
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Long createSessionAdmin(String login) throws PalioException {
        PUser user = instance.getUser(login);
        if (user != null) {
            // The user is resolved by login first. A missing login throws with the login in the
            // message, before any session is created.
            return Instance.getCurrent().createSessionAdmin(user);
        } else {
            // Only this login-based admin variant reports a missing user here; the ID-based
            // variant leaves that to Session.
            throw new PalioException("No such user " + login);
        }
    }

    /**
     * Kasuje bieżącą sesję
     */
    public static final void killSession() {
        Session.killSession();
    }

    /**
     * Kasuje sesję o podanym ID
     *
     * @param sessionID
     *            ID kasowany sesji
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final void killSession(Long sessionID) throws PalioException {
        ((Session) instance.getModuleInt("session")).killSession(sessionID);
    }

    /**
     * Kasuje sesję o podanym ID i kluczu
     *
     * @param sessionID
     *            ID kasowanej sesji
     * @param sessionKey
     *            Klucz kasowanej sesji
     */
    public final void killSession(Long sessionID, String sessionKey) {
        ((Session) instance.getModuleInt("session")).killSession(sessionID,
                sessionKey);
    }

    /**
     * Zabija wszystkie sesje poza sesją bieżącą
     *
     * @throws PalioException
     */
    public static final void killOtherSessions() throws PalioException {
        Session.killOtherSessions();
    }

    /**
     * Zabija najdawniej utworzoną sesję z możliwych (jeśli istnieje)
     *
     * @param userName
     *            Login wybranego użytkownika
     * @throws PalioException
     *             W przypadku nieistnienia żądanego użytkownika
     */
    public final void killOldestSession(String userName) throws PalioException {
        ((Session) instance.getModuleInt("session")).killOldestSession(userName);
    }

    /**
     * Zabija najdawniej utworzoną sesję z możliwych (jeśli istnieje)
     *
     * @param userID
     *            ID wybranego użytkownika
     * @throws PalioException
     *             W przypadku nieistnienia żądanego użytkownika
     */
    public final void killOldestSession(Long userID) throws PalioException {
        ((Session) instance.getModuleInt("session")).killOldestSession(userID);
    }

    /**
     * Zabija wszystkie sesje dla użytkownika o identyfikatorze userID
     *
     * @param userID
     *            identyfikator użytkownika
     * @throws PalioException
     *             W przypadku nieistnienia żądanego użytkownika
     */
    public final void killAllSessions(Long userID) throws PalioException {
        ((Session) instance.getModuleInt("session")).killAllSessions(userID);
    }

    /**
     * Dodaje użytkownika connectora palio
     *
     * @param userName
     *            Login użytkownika
     * @param password
     *            Hasło użytkownika
     * @return ID nowo stworzonego użytkownika
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Long addUser(String userName, String password)
            throws PalioException {
        // This variant lets a PalioException from user creation propagate, unlike the overloads
        // that take a connector name or dates.
        return new PUser(instance, userName, password, "N").getID();
    }

    /**
     * Dodaje użytkownika connectora palio
     *
     * @param connectorName
     *            nazwa connectora w którym ma być dodany nowy użytkownik
     * @param userName
     *            Login użytkownika
     * @param password
     *            Hasło użytkownika
     * @return ID nowo stworzonego użytkownika
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Long addUser(String connectorName, String userName,
            String password) throws PalioException {
        try {
            return new PUser(instance, userName, password, "N", connectorName)
                    .getID();
        } catch (PalioException pe) {
            // This variant logs a PalioException and returns null instead of throwing. Callers
            // must check the result for null.
            Logger.error(instance, pe.toString(), pe);
            return null;
        }
    }

    /**
     * Tworzy nowe konto użytkownika
     *
     * @param userName
     *            Login użytkownika
     * @param password
     *            Hasło użytkownika
     * @param expireDate
     *            Data automatycznej blokady konta
     * @param expireSessions
     *            Liczba sesji, po której nastąpi blokada konta. 0 - nigdy
     * @return ID nowo stworzonego użytkownika
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    @SuppressWarnings("deprecation")
    public final Long addUser(String userName, String password,
            Date expireDate, Long expireSessions) throws PalioException {
        try {
            // Max sessions and session timeout are passed as null here.
            return new PUser(instance, userName, password, expireDate,
                    expireSessions, null, null, "N", null).getID();
        } catch (Exception e) {
            Logger.error(instance, e.toString(), e);
            return null;
        }
    }

    /**
     * Tworzy nowe konto użytkownika
     *
     * @param userName
     *            Login użytkownika
     * @param password
     *            Hasło użytkownika
     * @param expireDate
     *            Data automatycznej blokady konta
     * @param expireSessions
     *            Liczba sesji
     * @param maxSessions
     *            Liczba jednoczesnych sesji
     * @return ID nowo stworzonego użytkownika
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Long addUser(String userName, String password,
            Date expireDate, Long expireSessions, Long maxSessions)
            throws PalioException {
        // Delegates with a null session timeout. Failures surface as a null return, as in the
        // six-argument variant.
        return addUser(userName, password, expireDate, expireSessions,
                maxSessions, null);
    }

    /**
     * Tworzy nowe konto użytkownika
     *
     * @param userName
     *            Login użytkownika
     * @param password
     *            Hasło użytkownika
     * @param expireDate
     *            Data automatycznej blokady konta
     * @param expireSessions
     *            Liczba sesji
     * @param maxSessions
     *            Liczba jednoczesnych sesji
     * @param sessionTimeout
     *            Sesja bezczynnosci
     * @return ID nowo stworzonego użytkownika
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Long addUser(String userName, String password,
            Date expireDate, Long expireSessions, Long maxSessions,
            Long sessionTimeout) throws PalioException {
        try {
            return new PUser(instance, userName, password, expireDate,
                    expireSessions, maxSessions, sessionTimeout,
                    "N", null).getID();
        } catch (Exception e) {
            Logger.error(instance, e.toString(), e);
            return null;
        }
    }

    /**
     * Tworzy nowe konto użytkownika
     *
     * @param connectorName
     *            nazwa connectora
     * @param userName
     *            Login użytkownika
     * @param password
     *            Hasło użytkownika
     * @param expireDate
     *            Data automatycznej blokady konta
     * @param expireSessions
     *            Liczba sesji
     * @param maxSessions
     *            Liczba jednoczesnych sesji
     * @param sessionTimeout
     *            Sesja bezczynnosci
     * @return ID nowo stworzonego użytkownika
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Long addUser(String connectorName, String userName,
            String password, Date expireDate, Long expireSessions,
            Long maxSessions, Long sessionTimeout) throws PalioException {
        try {
            return new PUser(instance, userName, password, expireDate,
                    expireSessions, maxSessions, sessionTimeout, "N",
                    connectorName).getID();
        } catch (Exception e) {
            Logger.error(instance, e.toString(), e);
            return null;
        }
    }

    /**
     * Usuwa zadane konto użytkownika
     *
     * @param userID
     *            Użutkownik do usunięcia
     * @throws PalioException
     *             W przypadku braku użytkownika
     */
    public final void removeUser(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        // The user is looked up first; deletion happens on the returned object.
        user.deleteUser();
    }

    /**
     * Usuwa zadane konto użytkownika
     *
     * @param connectorName
     *            nazwa connectora
     * @param userID
     *            Użutkownik do usunięcia
     * @throws PalioException
     *             W przypadku braku użytkownika
     */
    public final void removeUser(String connectorName, Long userID)
            throws PalioException {
        PUser user = instance.getUser(connectorName, userID);
        user.deleteUser();
    }

    /**
     * Zwraca hash hasła
     *
     * @param password
     * @return hash hasła
     */
    public final byte[] hashPassword(String password) {
        // A null password gives a null hash rather than the digest of an empty input.
        if (password == null) {
            return null;
        }
        // String.getBytes() uses the platform default charset, so the same password can give
        // different digests on machines with different defaults. checkPassword relies on the
        // identical conversion.
        return instance.getMessageDigest().digest(password.getBytes());
    }

    /**
     * Sprawdza poprawność hasła podanego przez użytkownika. Porównuje hasło ze
     * sumą kontrolną zapamiętaną w bazie danych.
     *
     * @param password
     *            hasło podane przez użytkownika
     * @param storedPassword
     *            suma kontrolna zapamiętana w bazie
     * @return informacja, czy podane przez użytkownika hasło zgadza się z hasłem
     *         zapamiętanym w bazie
     */
    public Boolean checkPassword(String password, byte[] storedPassword) {
        if (password == null || storedPassword == null) {
            // Null handling is symmetric. Both null count as a match, and exactly one null never
            // matches, so the digest is only computed for two non-null values.
            return password == null && storedPassword == null;
        } else {
            // The candidate goes through the same digest and the same String.getBytes() call as
            // hashPassword. The stored bytes therefore only match if both sides use the same
            // digest and the same default charset.
            return Arrays.equals(storedPassword,
                    instance.getMessageDigest().digest(password.getBytes()));
        }
    }

    /**
     * Zmiana hasła użytkownika. Używana do zmiany hasła zalogowanego
     * użytkownika.
     *
     * @param oldPassword
     *            stare hasło użytkownika
     * @param newPassword
     *            nowe hasło użytkownika
     * @return 0 			:: jeżeli zmiana hasła się powiodła.<br>
     * 1 			:: jeżeli starehasło jest błędne.<br>
     * 2 			:: jeżeli nowe hasło nie zostało podane.<br>
     * 3 			:: gdy nikt nie jest zalogowany.<br>
     * @throws PalioException
     */
    public final Long changePassword(String oldPassword, String newPassword)
            throws PalioException {
        // The new-password check runs first. A null newPassword returns 2 even when nobody is
        // logged in, where 3 would otherwise apply.
        if (newPassword == null) {
            return LONG_TWO;
        }
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            PUser user = session.getUser();
            if (user != null) {
                // A null old password is reported as a wrong old password (1), and the stored
                // password is left unchanged.
                if (oldPassword != null && user.checkPassword(oldPassword)) {
                    user.changePassword(newPassword);
                    return LONG_ZERO;
                } else {
                    return LONG_ONE;
                }
            }
        }
        // Reached when there is no session, or the session has no user.
        return LONG_THREE;
    }

    /**
     * Zmienia hasło użytkownika o danym id
     *
     * @param userID
     *            id użytkownika, dla którego ma być zmienione hasło
     * @param newPassword
     *            nowe hasło użytkownika
     * @throws PalioException
     */
    public final void changePassword(Long userID, String newPassword)
            throws PalioException {
        // Unlike the session variant, this changes the password without checking the old one.
        PUser user = instance.getUser(userID);
        user.changePassword(newPassword);
    }

    /**
     * Zmienia hasło użytkownika o danym id
     *
     * @param connectorName
     *            nazwa connectora
     * @param userID
     *            id użytkownika, dla którego ma być zmienione hasło
     * @param newPassword
     *            nowe hasło użytkownika
     * @throws PalioException
     */
    public final void changePassword(String connectorName, Long userID,
            String newPassword) throws PalioException {
        PUser user = instance.getUser(connectorName, userID);
        user.changePassword(newPassword);
    }

    /**
     * Zmienia login użytkownika o danym id
     *
     * @param userID
     *            id użytkownika, dla którego ma być zmieniony login
     * @param newLogin
     *            nowy login użytkownika
     * @throws PalioException
     */
    public final void changeLogin(Long userID, String newLogin)
            throws PalioException {
        PUser user = instance.getUser(userID);
        user.changeLogin(newLogin);
    }

    /**
     * Zmienia login użytkownika o danym id
     *
     * @param connector
     *            nazwa connectora
     * @param userID
     *            id użytkownika, dla którego ma być zmieniony login
     * @param newLogin
     *            nowy login użytkownika
     * @throws PalioException
     */
    public final void changeLogin(String connector, Long userID, String newLogin)
            throws PalioException {
        PUser user = instance.getUser(connector, userID);
        user.changeLogin(newLogin);
    }

    /**
     * Metoda generuje losowe hasło złożone z cyfr, wielkich i małych liter.
     *
     * @param charsCount
     * @return losowe hasło
     */
    public static final String createPassword(Long charsCount) {
        // A null charsCount throws here on unboxing. Zero or a negative count skips the loop and
        // yields an empty string.
        final int count = charsCount.intValue();
        // Inclusive lower bounds of three ASCII ranges: the digits '0', the upper-case letters 'A'
        // and the lower-case letters 'a'. Entry i of this array pairs with entry i of HIBOUND.
        final int[] LOBOUND = {0x30, 0x41, 0x61};
        // Inclusive upper bounds '9', 'Z' and 'z', index-matched to LOBOUND. Both arrays must keep
        // the same length and order, or a character falls outside its class.
        final int[] HIBOUND = {0x39, 0x5a, 0x7a};
        final StringBuilder passBuilder = new StringBuilder();
        // A fresh SecureRandom on every call, so no generator state is shared between callers or
        // threads.
        final Random rnd = new SecureRandom();
        int range;
        for (int i = 0; i < count; i++) {
            // The class is picked first, with each of the three equally likely, and only then a
            // character inside it. A digit therefore appears in about a third of positions even
            // though there are only 10 digits against 52 letters. Each single digit has
            // probability 1/3 × 1/10 = 1/30, while each single letter has 1/3 × 1/26 = 1/78.
            range = rnd.nextInt(3);
            // The bound is the size of the inclusive range. For digits it is 0x39 − 0x30 + 1 = 10,
            // so nextInt returns 0..9 and adding 0x30 gives '0'..'9'. For letters it is 0x5a −
            // 0x41 + 1 = 26.
            final int rndNum = rnd.nextInt(HIBOUND[range] - LOBOUND[range] + 1)
                    + LOBOUND[range];
            passBuilder.append((char) rndNum);
        }
        return passBuilder.toString();
    }

    /**
     * Dodaje rolę użytkownikowi o danym id
     *
     * @param userID
     *            id użytkownika
     * @param roleID
     *            id dodawanej roli
     * @param regionID
     *            id regionu w którym dodawana jest rola
     * @param expireDate
     *            data do kiedy (łącznie) nadana jest ta rola
     * @throws PalioException
     */
    public final void addRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID,
            Long regionID, Date expireDate)
            throws PalioException {
        PUser user = instance.getUser(userID);
        user.addRole(roleID, regionID, expireDate);
    }

    /**
     * Dodaje rolę użytkownikowi o danym id
     *
     * @param connector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param roleID
     *            id dodawanej roli
     * @param regionID
     *            id regionu w którym dodawana jest rola
     * @param expireDate
     *            data do kiedy (łącznie) nadana jest ta rola
     * @throws PalioException
     */
    public final void addRole(String connector, Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID,
                              Long regionID, Date expireDate)
            throws PalioException {
        PUser user = instance.getUser(connector, userID);
        user.addRole(roleID, regionID, expireDate);
    }

    /**
     * Dodaje rolę użytkownikowi o danym id
     *
     * @param userID
     *            id użytkownika
     * @param roleName
     *            nazwa dodawanej roli
     * @param regionID
     *            id regionu w którym dodawana jest rola
     * @param expireDate
     *            data do kiedy (łącznie) nadana jest ta rola
     * @throws PalioException
     */
    public final void addRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName,
            Long regionID, Date expireDate)
            throws PalioException {
        PUser user = instance.getUser(userID);
        user.addRole(roleName, regionID, expireDate);
    }

    /**
     * Dodaje rolę użytkownikowi o danym id
     *
     * @param connector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param roleName
     *            nazwa dodawanej roli
     * @param regionID
     *            id regionu w którym dodawana jest rola
     * @param expireDate
     *            data do kiedy (łącznie) nadana jest ta rola
     * @throws PalioException
     */
    public final void addRole(String connector, Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName,
                              Long regionID, Date expireDate)
            throws PalioException {
        PUser user = instance.getUser(connector, userID);
        user.addRole(roleName, regionID, expireDate);
    }

    /**
     * Dodaje użytkownikowi o danym id daną roleID
     *
     * @param userID
     *            id użytkownika
     * @param roleID
     *            id dodawanej roli
     * @param regionID
     *            id regionu w którym nadana jest ta rola
     * @throws PalioException
     */
    public final void addRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID)
            throws PalioException {
        PUser user = instance.getUser(userID);
        user.addRole(roleID, regionID, null);
    }

    /**
     * Dodaje użytkownikowi o danym id daną roleID
     *
     * @param connector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param roleID
     *            id dodawanej roli
     * @param regionID
     *            id regionu w którym nadana jest ta rola
     * @throws PalioException
     */
    public final void addRole(String connector, Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID)
            throws PalioException {
        PUser user = instance.getUser(connector, userID);
        user.addRole(roleID, regionID, null);
    }

    /**
     * Dodaje użytkownikowi o danym id daną roleName
     *
     * @param userID
     *            id użytkownika
     * @param roleName
     *            nazwa dodawanej roli
     * @param regionID
     *            id regionu w którym nadana jest ta rola
     * @throws PalioException
     */
    public final void addRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName, Long regionID)
            throws PalioException {
        PUser user = instance.getUser(userID);
        // The role name is resolved to an ID before the user is changed. The four-argument name
        // variant passes the name through instead.
        user.addRole(getRole(roleName), regionID, null);
    }

    /**
     * Dodaje użytkownikowi o danym id daną roleName
     *
     * @param connector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param roleName
     *            nazwa dodawanej roli
     * @param regionID
     *            id regionu w którym nadana jest ta rola
     * @throws PalioException
     */
    public final void addRole(String connector, Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName, Long regionID)
            throws PalioException {
        PUser user = instance.getUser(connector, userID);
        user.addRole(getRole(roleName), regionID, null);
    }

    /**
     * Metoda dodająca zalogowanemu użytkownikowi role
     *
     * @param roleID
     *            id roli którą daje zalogowany użytkownik
     * @param regionID
     *            id regionu dla którego nadanie
     * @param expireDate
     *            data do kiedy (łącznie) nadana jest ta rola
     * @throws PalioException
     */
    public final void addRole(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID, Date expireDate)
            throws PalioException {
        // Uses getUser, so calling this without a logged user throws "No logged user".
        getUser().addRole(roleID, regionID, expireDate);
    }

    /**
     * Metoda dodająca zalogowanemu użytkownikowi role
     *
     * @param roleName
     *            nazwa roli którą daje zalogowany użytkownik
     * @param regionID
     *            id regionu dla którego nadanie
     * @param expireDate
     *            data do kiedy (łącznie) nadana jest ta rola
     * @throws PalioException
     */
    public final void addRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName, Long regionID,
                              Date expireDate)
            throws PalioException {
        getUser().addRole(roleName, regionID, expireDate);
    }

    /**
     * Metoda dodająca zalogowanemu użytkownikowi role
     *
     * @param roleID
     *            id roli którą daje zalogowany użytkownik
     * @param regionID
     *            id regionu dla którego nadanie
     * @throws PalioException
     */
    public final void addRole(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID)
            throws PalioException {
        getUser().addRole(roleID, regionID);
    }

    /**
     * Metoda dodająca zalogowanemu użytkownikowi role
     *
     * @param roleName
     *            nazwa roli którą daje zalogowany użytkownik
     * @param regionID
     *            id regionu dla którego nadanie
     * @throws PalioException
     */
    public static final void addRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName, Long regionID)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        // Reads the session directly instead of going through getUser, so it depends on a current
        // session with a user.
        session.getUser().addRole(roleName, regionID);
    }

    /**
     * Odbiera użytkownikowi rolę
     *
     * @param userID
     *            id użytkownika
     * @param roleID
     *            id odbieranej roli
     * @param regionID
     *            id regionu w którym  odbierana jest rola
     * @throws PalioException
     */
    public final void removeRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID)
            throws PalioException {
        PUser user = instance.getUser(userID);
        user.removeRole(roleID, regionID);
    }

    /**
     * Odbiera użytkownikowi rolę
     *
     * @param connector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param roleID
     *            id odbieranej roli
     * @param regionID
     *            id regionu w którym  odbierana jest rola
     * @throws PalioException
     */
    public final void removeRole(String connector, Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID)
            throws PalioException {
        PUser user = instance.getUser(connector, userID);
        user.removeRole(roleID, regionID);
    }

    /**
     * Odbiera użytkownikowi rolę
     *
     * @param userID
     *            id użytkownika
     * @param roleName
     *            nazwa odbieranej roli
     * @param regionID
     *            id regionu w którym  odbierana jest rola
     * @throws PalioException
     */
    public final void removeRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName,
                                 Long regionID)
            throws PalioException {
        PUser user = instance.getUser(userID);
        user.removeRole(roleName, regionID);
    }

    /**
     * Odbiera użytkownikowi rolę
     *
     * @param connector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param roleName
     *            nazwa odbieranej roli
     * @param regionID
     *            id regionu w którym  odbierana jest rola
     * @throws PalioException
     */
    public final void removeRole(String connector, Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName,
                                 Long regionID)
            throws PalioException {
        PUser user = instance.getUser(connector, userID);
        user.removeRole(roleName, regionID);
    }

    /**
     * Usuwa zalogowanemu użytkownikowi role
     *
     * @param roleID
     *            id usuwanej roli
     * @param regionID
     *            id regionu z którego odbierana jest ta rola
     * @throws PalioException
     */
    public static final void removeRole(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID)
            throws PalioException {
        getUser().removeRole(roleID, regionID);
    }

    /**
     * Usuwa zalogowanemu użytkownikowi role
     *
     * @param roleName
     *            nazwa usuwanej roli
     * @param regionID
     *            id regionu z którego odbierana jest ta rola
     * @throws PalioException
     */
    public static final void removeRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName, Long regionID)
            throws PalioException {
        getUser().removeRole(roleName, regionID);
    }

    /**
     * Usuwa zalogowanemu użytkownikowi role
     *
     * @param roleID
     *            id usuwanej roli
     * @throws PalioException
     */
    public final void removeRole(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID)
            throws PalioException {
        getUser().removeRole(roleID);
    }

    /**
     * Usuwa zalogowanemu użytkownikowi role
     *
     * @param roleName
     *            nazwa usuwanej roli
     * @throws PalioException
     */
    public final void removeRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName)
            throws PalioException {
        getUser().removeRole(roleName);
    }

    /**
     * Wewnętrzna metoda zwracająca aktualnie zalogowanego użytkownika
     *
     * @return currentUser - aktualnie zalogowany użytkownik
     * @throws PalioException
     */
    private static final PUser getUser() throws PalioException {
        // The single place here that turns a missing current context, session or user into an
        // exception instead of a null or false result.
        Current current = Instance.getCurrent();
        if (current != null) {
            PSession session = current.getSession();
            if (session != null) {
                PUser user = session.getUser();
                if (user != null) {
                    return user;
                }
            }
        }
        // Reached when any link in the current, session and user chain is null.
        throw new PalioException("No logged user");
    }

    /**
     * Zwraca login bieżącego użytkownika
     *
     * @return login bieżącego użytkownika
     */
    public static final String userName() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getUserName();
        }
        // Null when there is no session.
        return null;
    }

    /**
     * Zwraca ID bieżącego użytkownika
     *
     * @return ID bieżącego użytkownika
     */
    public static final Long userID() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getUserID();
        }
        return null;
    }

    /**
     * Zwraca login użytkownika o danym id
     *
     * @param userID
     *            ID użytkownika
     * @return login użytkownika
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public String userName(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        // For a user the indexed value is the login.
        return user.getIndexedValue();
    }

    /**
     * Zwraca login użytkownika o podanym ID
     *
     * @param connector
     *            nazwa connectora
     * @param userID
     *            ID użytkownika
     * @return login użytkownika
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public String userName(String connector, Long userID) throws PalioException {
        PUser user = instance.getUser(connector, userID);
        return user.getIndexedValue();
    }

    /**
     * Zwraca ID użytkownika o podanym loginie
     *
     * @param userName
     *            Login użytkownika
     * @return ID użytkownika
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public Long userID(String userName) throws PalioException {
        PUser user = instance.getUser(userName);
        return user.getID();
    }

    /**
     * Zwraca ID użytkownika z zadanego connectora o danym loginie
     *
     * @param connector
     *            nazwa connectora
     * @param userName
     *            Login użytkownika
     * @return ID użytkownika
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public Long userID(String connector, String userName) throws PalioException {
        PUser user = instance.getUser(connector, userName);
        return user.getID();
    }

    /**
     * Zwraca ID bieżącej sesji
     *
     * @return ID bieżącej sesji
     */
    public static final Long sessionID() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getID();
        }
        // Null when the request has no session.
        return null;
    }

    /**
     * Zwraca klucz bieżącej sesji
     *
     * @return klucz bieżącej sesji
     */
    public static final String sessionKey() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getKey();
        }
        return null;
    }

    /**
     * Zwraca wartość parametru paramName bieżącej sesji
     *
     * @param paramName
     *            - nazwa parametru
     * @return wartość parametru paramName sesji bieżącej
     */
    public static final Object getSessionParam(String paramName) {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getParam(paramName);
        } else {
            // Null here means either no session or no such parameter; callers cannot tell the two
            // apart.
            return null;
        }
    }

    /**
     * Zwraca wszystkie parametry bieżącej sesji
     *
     * @return wszystkie parametry bieżącej sesji
     */
    public static final Map<String, Object> getSessionParams() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getParams();
        } else {
            // No session gives null, not an empty map.
            return null;
        }
    }

    /**
     * Zwraca wartość parametru paramName sesji o danym ID
     *
     * @param sessionId
     *            - id sesji
     * @param paramName
     *            - nazwa parametru
     * @return wartość parametru paramName sesji o sessionId
     */
    public final Object getSessionParam(Long sessionId, String paramName)
            throws PalioException {
        PSession session = instance.getSession(sessionId);
        if (session != null) {
            return session.getParam(paramName);
        } else {
            // Null for both a missing session and a missing parameter.
            return null;
        }
    }

    /**
     * Zwraca wartość parametru paramName sesji o danym ID
     *
     * @param connector
     *            - nazwa connectora
     * @param sessionId
     *            - id sesji
     * @param paramName
     *            - nazwa parametru
     * @return wartość parametru paramName sesji o sessionId
     */
    public final Object getSessionParam(String connector, Long sessionId,
            String paramName) throws PalioException {
        PSession session = instance.getSession(connector, sessionId);
        if (session != null) {
            return session.getParam(paramName);
        } else {
            return null;
        }
    }

    /**
     * Ustawia parametr o nazwie paramName i wartości value bieżącej sesji
     *
     * @param paramName
     *            - nazwa parametru
     * @param value
     *            - wartość parametru
     */
    public static final void setSessionParam(String paramName, Object value) {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            // With no current session the value is silently dropped.
            session.setParam(paramName, value);
        }
    }

    /**
     * Ustawia parametr o danej nazwie i wartości dla sesji o zadanym ID
     *
     * @param sessionId
     *            - id sesji
     * @param paramName
     *            - nazwa parametru
     * @param value
     *            - wartość parametru
     */
    public final void setSessionParam(Long sessionId, String paramName,
            Object value) throws PalioException {
        PSession session = instance.getSession(sessionId);
        if (session != null) {
            // A session that is not found makes this a silent no-op.
            session.setParam(paramName, value);
        }
    }

    /**
     * Ustawia parametr o danej nazwie i wartości dla sesji o zadanym ID
     *
     * @param connector
     *            - nazwa connectora
     * @param sessionId
     *            - id sesji
     * @param paramName
     *            - nazwa parametru
     * @param value
     *            - wartość parametru
     */
    public final void setSessionParam(String connector, Long sessionId,
            String paramName, Object value) throws PalioException {
        PSession session = instance.getSession(connector, sessionId);
        if (session != null) {
            session.setParam(paramName, value);
        }
    }

    /**
     * metoda zwraca regiony w sesji dla danej roli
     *
     * @param roleID
     *            id roli dla której zwracana jest lista regionów
     * @return regiony w sesji dla roli
     */
    public static final Set getRoleRegions(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID) {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            Map<Long, Date> rolesRegions = session.getRoleRegions(roleID);
            if (rolesRegions != null) {
                // keySet is a view of the map returned by the session, not a separate set.
                return rolesRegions.keySet();
            } else {
                // A session with no entry for this role yields null. This differs from the
                // no-session case below, which yields an empty set.
                return null;
            }
        } else {
            // No current session gives an empty set rather than null, so callers can tell "no
            // session" from "role not present".
            return new HashSet<>(0);
        }
    }

    /**
     * zwraca regiony w sesji dla danej roli
     *
     * @param roleName
     *            nazwa roli dla której zwracana jest lista regionów
     * @return regiony w sesji dla roli
     * @throws PalioException
     */
    public static final Set getRoleRegions(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            Map<Long, Date> rolesRegions = session.getRoleRegions(roleName);
            if (rolesRegions != null) {
                return rolesRegions.keySet();
            } else {
                return null;
            }
        } else {
            return new HashSet<>(0);
        }
    }

    /**
     * zwraca regiony dla danej roli
     *
     * @param userID
     *            id użytkownika
     * @param roleID
     *            id roli dla której zwracana jest lista regionów
     * @return regiony dla roli
     * @throws PalioException
     */
    public final Set getRoleRegions(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID)
            throws PalioException {
        PUser user = instance.getUser(userID);
        if (user != null) {
            Map<Long, Date> rolesRegions = user.getRoleRegions(roleID);
            if (rolesRegions != null) {
                return rolesRegions.keySet();
            } else {
                return null;
            }
        } else {
            // A null user lookup gives an empty set, while a user without this role gives null.
            return new HashSet<>(0);
        }
    }

    /**
     * zwraca regiony dla danej roli
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param roleID
     *            id roli dla której zwracana jest lista regionów
     * @return regiony dla roli
     * @throws PalioException
     */
    public final Set getRoleRegions(String userConnector, Long userID,
            @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID) throws PalioException {
        PUser user = instance.getUser(userConnector, userID);
        if (user != null) {
            Map<Long, Date> rolesRegions = user.getRoleRegions(roleID);
            if (rolesRegions != null) {
                return rolesRegions.keySet();
            } else {
                return null;
            }
        } else {
            return new HashSet<>(0);
        }
    }

    /**
     * sprawdza czy użytkownik o danym id posiada role w zadanym regionie
     *
     * @param userID
     *            id użytkownika
     * @param roleID
     *            id roli, którą sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada rolę w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID,
            Long regionID)
            throws PalioException {
        return instance.getUser(userID).hasRole(roleID, regionID);
    }

    /**
     * sprawdza czy użytkownik o danym id posiada role w zadanym regionie
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param roleID
     *            id roli, którą sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada rolę w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasRole(String userConnector, Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID,
                                 Long regionID)
            throws PalioException {
        return instance.getUser(userConnector, userID).hasRole(roleID, regionID);
    }

    /**
     * sprawdza czy użytkownik o danym id posiada role w zadanym regionie
     *
     * @param userID
     *            id użytkownika
     * @param roleName
     *            nazwa roli, którą sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada rolę w regionie, false w
     *               przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName,
                                 Long regionID)
            throws PalioException {
        return instance.getUser(userID).hasRole(roleName, regionID);
    }

    /**
     * sprawdza czy użytkownik o danym id posiada role w zadanym regionie
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param roleName
     *            nazwa roli, którą sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada rolę w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasRole(String userConnector, Long userID,
                                 @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName,
                                 Long regionID)
            throws PalioException {
        return instance.getUser(userConnector, userID).hasRole(roleName, regionID);
    }

    /**
     * sprawdza czy zalogowany użytkownik posiada role w zadanym regionie
     *
     * @param roleID
     *            id roli, którą sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada rolę w regionie, false w
     *         przeciwnym razie
     */
    public static final Boolean hasRole(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID) {
        PSession session = Instance.getCurrent().getSession();
        // Without a session the answer is false, never null and never an exception.
        return session != null && session.hasRole(roleID, regionID);
    }

    /**
     * sprawdza czy zalogowany użytkownik posiada role w zadanym regionie
     *
     * @param roleName
     *            nazwa roli, którą sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada rolę w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Boolean hasRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName, Long regionID)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasRole(roleName, regionID);
    }

    /**
     * sprawdza czy użytkownik o danym id posiada role w zadanym regionie
     *
     * @param userID
     *            id użytkownika
     * @param roleID
     *            id roli, którą sprawdzamy
     * @param regionName
     *            nazwa regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada rolę w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID,
                                 String regionName)
            throws PalioException {
        return instance.getUser(userID).hasRole(roleID, regionName);
    }

    /**
     * sprawdza czy użytkownik o danym id posiada role w zadanym regionie
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param roleID
     *            id roli, którą sprawdzamy
     * @param regionName
     *            nazwa regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada rolę w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasRole(String userConnector, Long userID,
                                 @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID,
                                 String regionName) throws PalioException {
        return instance.getUser(userConnector, userID).hasRole(roleID, regionName);
    }

    /**
     * sprawdza czy zalogowany użytkownik posiada role w zadanym regionie
     *
     * @param roleName
     *            nazwa roli, którą sprawdzamy
     * @param regionName
     *            nazwa regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada rolę w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Boolean hasRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName, String regionName)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasRole(roleName, regionName);
    }

    /**
     * sprawdza czy zalogowany użytkownik posiada role w zadanym regionie
     *
     * @param roleID
     *            id roli, którą sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @param checkRolesHierarchy
     *            czy sprawdzać hierarchię ról
     * @param checkRegionsHierarchy
     *            czy sprawdzać hierarchię regionów
     * @return true jeżeli użytkownik posiada rolę w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Boolean hasRole(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, Long regionID,
                                        Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasRole(roleID, regionID, checkRolesHierarchy, checkRegionsHierarchy);
    }

    /**
     * sprawdza czy użytkownik o danym id posiada role w zadanym regionie
     *
     * @param userID
     *            id użytkownika
     * @param roleID
     *            id roli, którą sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @param checkRolesHierarchy
     *            czy sprawdzać hierarchię ról
     * @param checkRegionsHierarchy
     *            czy sprawdzać hierarchię regionów
     * @return true jeżeli użytkownik posiada rolę w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasRole(Long userID, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID,
                                 Long regionID, Boolean checkRolesHierarchy,
                                 Boolean checkRegionsHierarchy)
            throws PalioException {
        return instance
                .getUser(userID)
                .hasRole(roleID, regionID, checkRolesHierarchy,
                        checkRegionsHierarchy);
    }

    /**
     * sprawdza czy użytkownik o danym id posiada role w zadanym regionie
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param roleID
     *            id roli, którą sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @param checkRolesHierarchy
     *            czy sprawdzać hierarchię ról
     * @param checkRegionsHierarchy
     *            czy sprawdzać hierarchię regionów
     * @return true jeżeli użytkownik posiada rolę w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasRole(String userConnector, Long userID,
                                 @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID,
                                 Long regionID, Boolean checkRolesHierarchy,
                                 Boolean checkRegionsHierarchy)
            throws PalioException {
        return instance.getUser(userConnector, userID)
                .hasRole(roleID, regionID, checkRolesHierarchy, checkRegionsHierarchy);
    }

    /**
     * sprawdza czy zalogowany użytkownik posiada uprawnienie w zadanym regionie
     *
     * @param privID
     *            id uprawnienia, które sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @param checkRolesHierarchy
     *            czy sprawdzać hierarchię ról
     * @param checkRegionsHierarchy
     *            czy sprawdzać hierarchię regionów
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, Long regionID,
                                        Boolean checkRolesHierarchy, Boolean checkRegionsHierarchy)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privID, regionID, checkRolesHierarchy, checkRegionsHierarchy);
    }

    /**
     * sprawdza czy użytkownik o danym id posiada uprawnienie w zadanym regionie
     *
     * @param userID
     *            id użytkownika
     * @param privID
     *            id uprawnienia, które sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @param checkRolesHierarchy
     *            czy sprawdzać hierarchię ról
     * @param checkRegionsHierarchy
     *            czy sprawdzać hierarchię regionów
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasPriv(Long userID,
                                 @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, Long regionID,
                                 Boolean checkRolesHierarchy,
                                 Boolean checkRegionsHierarchy)
            throws PalioException {
        return instance
                .getUser(userID)
                .hasPriv(privID, regionID, checkRolesHierarchy,
                        checkRegionsHierarchy);
    }

    /**
     * sprawdza czy użytkownik o danym id posiada uprawnienie w zadanym regionie
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param privID
     *            id uprawnienia, które sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @param checkRolesHierarchy
     *            czy sprawdzać hierarchię ról
     * @param checkRegionsHierarchy
     *            czy sprawdzać hierarchię regionów
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasPriv(String userConnector, Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID,
                                 Long regionID, Boolean checkRolesHierarchy,
                                 Boolean checkRegionsHierarchy)
            throws PalioException {
        return instance.getUser(userConnector, userID)
                .hasPriv(privID, regionID, checkRolesHierarchy, checkRegionsHierarchy);
    }

    /**
     * sprawdza czy użytkownik posiada przymniej jedną z wymienionych ról w
     * zadanym regionie
     *
     * @param userID
     *            id użytkownika
     * @param rolesIDs
     *            tablica z identyfikatorami ról, którą sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada przymniej jedną z wymienionych ról
     *         w regionie, false w przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasOneOfRolesID(Long userID,
                                         @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Object[] rolesIDs, Long regionID)
            throws PalioException {
        return instance.getUser(userID).hasOneOfRolesID(rolesIDs, regionID);
    }

    /**
     * sprawdza czy użytkownik posiada przymniej jedną z wymienionych ról w
     * zadanym regionie
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param rolesIDs
     *            tablica z identyfikatorami ról, którą sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada przymniej jedną z wymienionych ról
     *         w regionie, false w przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasOneOfRolesID(String userConnector, Long userID,
                                         @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Object[] rolesIDs, Long regionID)
            throws PalioException {
        return instance.getUser(userConnector, userID).hasOneOfRolesID(rolesIDs, regionID);
    }

    /**
     * sprawdza czy zalogowany użytkownik posiada przymniej jedną z wymienionych
     * ról w zadanym regionie
     *
     * @param rolesIDs
     *            tablica z identyfikatorami ról, którą sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada przymniej jedną z wymienionych ról w
     *         regionie, false w przeciwnym razie
     */
    public static final Boolean hasOneOfRolesID(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Object[] rolesIDs,
                                                Long regionID) {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesID(rolesIDs, regionID);
    }

    /**
     * sprawdza czy zalogowany użytkownik posiada przymniej jedną z wymienionych
     * ról w zadanym regionie
     *
     * @param rolesNames
     *            tablica z nazwami ról, którą sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada przymniej jedną z wymienionych ról w
     *         regionie, false w przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Boolean hasOneOfRolesNames(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) Object[] rolesNames,
                                                   Long regionID)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesNames(rolesNames, regionID);
    }

    /**
     * sprawdza czy zalogowany użytkownik posiada przymniej jedną z wymienionych
     * ról w zadanym regionie
     *
     * @param rolesIDs
     *            tablica z identyfikatorami ról, którą sprawdzamy
     * @param regionName
     *            nazwa regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada przymniej jedną z wymienionych ról w
     *         regionie, false w przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Boolean hasOneOfRolesID(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Object[] rolesIDs,
                                                String regionName)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesID(rolesIDs, regionName);
    }

    /**
     * sprawdza czy zalogowany użytkownik posiada przymniej jedną z wymienionych
     * ról w zadanym regionie
     *
     * @param rolesNames
     *            tablica z nazwami ról, którą sprawdzamy
     * @param regionName
     *            nazwa regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada przymniej jedną z wymienionych ról w
     *         regionie, false w przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Boolean hasOneOfRolesNames(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) Object[] rolesNames,
                                                   String regionName)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfRolesNames(rolesNames, regionName);
    }

    /**
     * zwraca ID wszystkich ról zalogowanego użytkownika
     *
     * @return lista ID wszystkich ról zalogowanego użytkownika
     */
    @PalioMethod(meaning = PalioParamMeaning.ROLE_ID)
    public static final Collection userRolesID() {
        PSession session = Instance.getCurrent().getSession();
        // No session gives an empty list rather than null.
        return session != null ? session.getAllRoles() : new LinkedList<>();
    }

    /**
     * zwraca nazwy wszystkich ról zalogowanego użytkownika
     *
     * @return lista nazw wszystkich ról zalogowanego użytkownika
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.ROLE_NAME)
    public final List userRoles() throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null ? session.getAllRolesNames() : new LinkedList();
    }

    /**
     * zwraca ID wszystkich ról użytkownika o danym id
     *
     * @param userID
     *            id użytkownika, z którego brane są role
     * @return lista ID wszystkich ról użytkownika o podanym id
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.ROLE_ID)
    public final Collection userRolesID(Long userID) throws PalioException {
        return instance.getUser(userID).getAllRoles();
    }

    /**
     * zwraca nazwy wszystkich ról użytkownika o danym id
     *
     * @param userID
     *            id użytkownika, z którego brane są role
     * @return lista nazw wszystkich ról użytkownika o podanym id
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.ROLE_NAME)
    public final List userRoles(Long userID) throws PalioException {
        return instance.getUser(userID).getAllRolesNames();
    }

    /**
     * zwraca ID wszystkich ról użytkownika o danym id
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika, z którego brane są role
     * @return lista ID wszystkich ról użytkownika o podanym id
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.ROLE_ID)
    public final Collection userRolesID(String userConnector, Long userID) throws PalioException {
        return instance.getUser(userConnector, userID).getAllRoles();
    }

    /**
     * zwraca nazwy wszystkich ról użytkownika o danym id
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika, z którego brane są role
     * @return lista nazw wszystkich ról użytkownika o podanym id
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.ROLE_NAME)
    public final List userRoles(String userConnector, Long userID) throws PalioException {
        return instance.getUser(userConnector, userID).getAllRolesNames();
    }

    /**
     * zwraca region w sesji zalogowanego użytkownika
     *
     * @return region w sesji zalogowanego użytkownika
     */
    @Deprecated
    public Long getSessionRegionID() throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            // Null when the request has no session.
            return session.getRegionID();
        } else {
            return null;
        }
    }

    /**
     * Metoda zwracająca listę regionów uprawnień bez dat, pomijając regiony,
     * których data ważności minęła
     *
     * @param regions
     *            listy regionów uprawnień z datami
     * @return listę regionów uprawnień
     */
    @SuppressWarnings("deprecation")
    static List<Long> getPrivRegions(Map<Long, Date> regions) {
        // Keeps only region IDs whose grant has not expired. A null date means the grant never
        // expires. Example: {1: null, 2: yesterday, 3: tomorrow} gives [1, 3].
        if (regions != null) {
            final ArrayList<Long> result = new ArrayList<>(regions.size());
            for (final Map.Entry<Long, Date> region : regions.entrySet()) {
                Date expire = region.getValue();
                // A new Date is taken for every entry, so on a long map each comparison uses the
                // clock at that moment. Expiry is strict: a date equal to now already counts as
                // expired.
                if (expire == null || expire.after(new Date())) {
                    // Results follow the map's iteration order; no sorting is done.
                    result.add(region.getKey());
                }
            }
            return result;
        }
        // A null map gives an empty, mutable list, never null.
        return new ArrayList<>(0);
    }

    /**
     * Metoda zwracająca listę regionów uprawnień.
     *
     * @param privID
     *            id żądanego uprawnienia
     * @return listę regionów uprawnienia
     */
    public final List<Long> getPrivRegions(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID) {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return getPrivRegions(session.getPrivRegions(privID));
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * Metoda zwracająca listę regionów uprawnień wraz z datami.
     *
     * @param privID
     *            id żądanego uprawnienia
     * @return listę regionów uprawnienia
     */
    public final Map<Long, Date> getPrivRegionsAll(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID) {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            // Returns the session's map as it is, with expired entries included. Only the list
            // variants filter by date.
            return session.getPrivRegions(privID);
        } else {
            return new HashMap<>(0);
        }
    }

    /**
     * Metoda zwracająca listę regionów uprawnień.
     *
     * @param privName
     *            nazwa żądanego uprawnienia
     * @return listę regionów uprawnienia
     * @throws PalioException
     */
    public final List<Long> getPrivRegions(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName)
            throws PalioException {
        // The priv name is resolved to its ID first, then the check uses the current session like
        // the ID variant.
        return getPrivRegions(instance.getPriv(privName).getID());
    }

    /**
     * Metoda zwracająca listę regionów uprawnień wraz z datami.
     *
     * @param privName
     *            nazwa żądanego uprawnienia
     * @return listę regionów uprawnienia
     * @throws PalioException
     */
    public final Map<Long, Date> getPrivRegionsAll(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName)
            throws PalioException {
        return getPrivRegionsAll(instance.getPriv(privName).getID());
    }

    /**
     * metoda zwracająca regiony dla danego uprawnienia
     *
     * @param userID
     *            id użytkownika
     * @param privID
     *            id uprawnienia uzytkownika dla którego chcemy poznać regiony
     * @return listę regionów uprawnienia
     * @throws PalioException
     */
    public final List<Long> getPrivRegions(Long userID,
            @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID)
            throws PalioException {
        PUser user = instance.getUser(userID);
        return getPrivRegions(user.getPrivRegions(privID));
    }

    /**
     * metoda zwracająca regiony dla danego uprawnienia
     *
     * @param userID
     *            id użytkownika
     * @param privName
     *            nazwa uprawnienia uzytkownika dla którego chcemy poznać regiony
     * @return listę regionów uprawnienia
     * @throws PalioException
     */
    public final List<Long> getPrivRegions(Long userID,
            @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName)
            throws PalioException {
        PUser user = instance.getUser(userID);
        return getPrivRegions(user.getPrivRegions(privName));
    }

    /**
     * metoda zwracająca regiony dla danego uprawnienia
     *
     * @param userID
     *            id użytkownika
     * @param privID
     *            id uprawnienia uzytkownika dla którego chcemy poznać regiony
     * @return listę regionów uprawnienia wraz z datami
     * @throws PalioException
     */
    public final Map<Long, Date> getPrivRegionsAll(Long userID,
            @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID) throws PalioException {
        PUser user = instance.getUser(userID);
        return user.getPrivRegions(privID);
    }

    /**
     * metoda zwracająca regiony dla danego uprawnienia
     *
     * @param userID
     *            id użytkownika
     * @param privName
     *            nazwa uprawnienia uzytkownika dla którego chcemy poznać regiony
     * @return listę regionów uprawnienia wraz z datami
     * @throws PalioException
     */
    public final Map<Long, Date> getPrivRegionsAll(Long userID,
            @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName) throws PalioException {
        PUser user = instance.getUser(userID);
        return user.getPrivRegions(privName);
    }

    /**
     * metoda zwracającą regiony dla danego uprawnienia
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param privID
     *            id uprawnienia uzytkownika dla którego chcemy poznać regiony
     * @return listę regionów uprawnienia
     * @throws PalioException
     */
    public final List<Long> getPrivRegions(String userConnector, Long userID,
            @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID) throws PalioException {
        PUser user = instance.getUser(userConnector, userID);
        return getPrivRegions(user.getPrivRegions(privID));
    }

    /**
     * metoda zwracającą regiony dla danego uprawnienia
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param privName
     *            nazwa uprawnienia uzytkownika dla którego chcemy poznać regiony
     * @return listę regionów uprawnienia
     * @throws PalioException
     */
    public final List<Long> getPrivRegions(String userConnector, Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName)
            throws PalioException {
        PUser user = instance.getUser(userConnector, userID);
        return getPrivRegions(user.getPrivRegions(privName));
    }

    /**
     * metoda zwracającą regiony dla danego uprawnienia
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param privID
     *            id uprawnienia uzytkownika dla którego chcemy poznać regiony
     * @return listę regionów uprawnienia wraz z datami
     * @throws PalioException
     */
    public final Map<Long, Date> getPrivRegionsAll(String userConnector, Long userID,
            @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID) throws PalioException {
        PUser user = instance.getUser(userConnector, userID);
        return user.getPrivRegions(privID);
    }

    /**
     * metoda zwracającą regiony dla danego uprawnienia
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param privName
     *            nazwa uprawnienia uzytkownika dla którego chcemy poznać regiony
     * @return listę regionów uprawnienia wraz z datami
     * @throws PalioException
     */
    public final Map<Long, Date> getPrivRegionsAll(String userConnector, Long userID,
            @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName) throws PalioException {
        PUser user = instance.getUser(userConnector, userID);
        return user.getPrivRegions(privName);
    }

    /**
     * metoda sprawdzająca czy dana rola ma dane uprawnienie
     *
     * @param roleID
     *            id rola, którą sprawdzamy
     * @param privID
     *            id uprawnienia, które sprawdzamy
     * @return czy posiada
     * @throws PalioException
     */
    public final Boolean hasRolePriv(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID,
            @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID) throws PalioException {
        return instance.getRole(roleID).hasPriv(privID);
    }

    /**
     * metoda sprawdzająca czy dana rola ma dane uprawnienie
     *
     * @param roleName
     *            nazwa rola, którą sprawdzamy
     * @param privCode
     *            kod uprawnienia, które sprawdzamy
     * @return czy posiada
     * @throws PalioException
     */
    public final Boolean hasRolePriv(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName,
            @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privCode) throws PalioException {
        // The privilege code is resolved to an ID before the role is asked.
        return instance.getRole(roleName).hasPriv(getPriv(privCode));
    }

    /**
     * sprawdza czy użytkownik o danym id posiada uprawnienie w zadanym regionie
     *
     * @param userID
     *            id użytkownika
     * @param privID
     *            id uprawnienia, które sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasPriv(Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, Long regionID)
            throws PalioException {
        return instance.getUser(userID).hasPriv(privID, regionID);
    }

    /**
     * sprawdza czy użytkownik o danym id posiada uprawnienie w zadanym regionie
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param privID
     *            id uprawnienia, które sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasPriv(String userConnector, Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, Long regionID)
            throws PalioException {
        return instance.getUser(userConnector, userID).hasPriv(privID, regionID);
    }

    /**
     * sprawdza czy zalogowany użytkownik posiada uprawnienie w zadanym regionie
     *
     * @param privID
     *            id uprawnienia, które sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     */
    public static final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, Long regionID) {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privID, regionID);
    }

    /**
     * Sprawdza czy zalogowany użytkownik posiada uprawnienie bez wskazania
     * regionu
     *
     * @param privID
     *            id uprawnienia, które sprawdzamy
     * @return true jeżeli użytkownik posiada uprawnienie, false w przeciwnym
     *         razie
     */
    public static final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID) {
        PSession session = Instance.getCurrent().getSession();
        // The cast picks the overload with a Long region over the one with a String region. A bare
        // null would be ambiguous between them. A null region means the check is made without a
        // region.
        return session != null && session.hasPriv(privID, (Long) null);
    }

    /**
     * sprawdza czy zalogowany użytkownik posiada uprawnienie bez wskazania
     * regionu
     *
     * @param privName
     *            nazwa uprawnienia, które sprawdzamy
     * @return true jeżeli użytkownik posiada uprawnienie, false w przeciwnym
     *         razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        // The same cast selects the Long-region overload for a privilege name.
        return session != null && session.hasPriv(privName, (Long) null);
    }

    /**
     * sprawdza czy zalogowany użytkownik posiada uprawnienie w zadanym regionie
     *
     * @param privName
     *            nazwa uprawnienia, które sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName, Long regionID)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privName, regionID);
    }

    /**
     * Sprawdza czy zalogowany użytkownik posiada uprawnienie w zadanym regionie
     *
     * @param privID
     *            id uprawnienia, które sprawdzamy
     * @param regionName
     *            nazwa regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID, String regionName)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privID, regionName);
    }

    /**
     * sprawdza czy zalogowany użytkownik posiada uprawnienie w zadanym regionie
     *
     * @param privName
     *            nazwa uprawnienia, które sprawdzamy
     * @param regionName
     *            nazwa regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Boolean hasPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privName, String regionName)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasPriv(privName, regionName);
    }

    /**
     * Sprawdza czy użytkownik o danym id posiada przymnij jedno z wymienionych
     * uprawnień w zadanym regionie
     *
     * @param userID
     *            id użytkownika
     * @param privsIDs
     *            tablica z identyfiktoatorami uprawnień
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasOneOfPrivsID(Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs,
                                         Long regionID)
            throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.hasOneOfPrivsID(privsIDs, regionID);
    }

    /**
     * Sprawdza czy użytkownik o danym id posiada przymnij jedno z wymienionych
     * uprawnień
     *
     * @param userID
     *            id użytkownika
     * @param privsIDs
     *            tablica z identyfiktoatorami uprawnień
     * @return true jeżeli użytkownik posiada uprawnienie, false w przeciwnym
     *         razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasOneOfPrivsID(Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs)
            throws PalioException {
        PUser puser = instance.getUser(userID);
        // The cast chooses the Long-region overload of hasOneOfPrivsID; null means no region.
        return puser.hasOneOfPrivsID(privsIDs, (Long) null);
    }

    /**
     * Sprawdza czy użytkownik o danym id posiada przymnij jedno z wymienionych
     * uprawnień w zadanym regionie
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param privsIDs
     *            tablica z identyfiktoatorami uprawnień
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasOneOfPrivsID(String userConnector, Long userID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs, Long regionID)
            throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        return puser.hasOneOfPrivsID(privsIDs, regionID);
    }

    /**
     * Sprawdza czy użytkownik o danym id posiada przymnij jedno z wymienionych
     * uprawnień
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param privsIDs
     *            tablica z identyfiktoatorami uprawnień
     * @return true jeżeli użytkownik posiada uprawnienie, false w przeciwnym
     *         razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final Boolean hasOneOfPrivsID(String userConnector, Long userID,
                                         @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs) throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        return puser.hasOneOfPrivsID(privsIDs, (Long) null);
    }

    /**
     * Sprawdza czy zalogowany użytkownik posiada przymnij jedno z wymienionych
     * uprawnień w zadanym regionie
     *
     * @param privsIDs
     *            tablica z identyfiktoatorami uprawnień
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     */
    public static final Boolean hasOneOfPrivsID(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs,
                                                Long regionID) {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsID(privsIDs, regionID);
    }

    /**
     * Sprawdza czy zalogowany użytkownik posiada przymnij jedno z wymienionych
     * uprawnień
     *
     * @param privsIDs
     *            tablica z identyfiktoatorami uprawnień
     * @return true jeżeli użytkownik posiada uprawnienie, false w przeciwnym
     *         razie
     */
    public static final Boolean hasOneOfPrivsID(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs) {
        PSession session = Instance.getCurrent().getSession();
        // Null region through the Long overload, as in the per-user variant.
        return session != null && session.hasOneOfPrivsID(privsIDs, (Long) null);
    }

    /**
     * Sprawdza czy zalogowany użytkownik posiada przymnij jedno z wymienionych
     * uprawnień w zadanym regionie
     *
     * @param privsNames
     *            tablica z nazwami uprawnień
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Boolean hasOneOfPrivsNames(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Object[] privsNames,
                                                   Long regionID)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsNames(privsNames, regionID);
    }

    /**
     * Sprawdza czy zalogowany użytkownik posiada przymnij jedno z wymienionych
     * uprawnień
     *
     * @param privsNames
     *            tablica z nazwami uprawnień
     * @return true jeżeli użytkownik posiada uprawnienie, false w przeciwnym razie
     * @throws PalioException
     */
    public static final Boolean hasOneOfPrivsNames(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Object[] privsNames)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        // The same disambiguating cast for the name-based check.
        return session != null && session.hasOneOfPrivsNames(privsNames, (Long) null);
    }

    /**
     * Sprawdza czy zalogowany użytkownik posiada przymnij jedno z wymienionych
     * uprawnień w zadanym regionie
     *
     * @param privsIDs
     *            tablica z identyfikatorami uprawnień
     * @param regionName
     *            nazwa regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Boolean hasOneOfPrivsID(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Object[] privsIDs,
                                                String regionName)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsID(privsIDs, regionName);
    }

    /**
     * Sprawdza czy zalogowany użytkownik posiada przymnij jedno z wymienionych
     * uprawnień w zadanym regionie
     *
     * @param privsNames
     *            tablica z nazwami uprawnień
     * @param regionName
     *            nazwa regionu w którym sprawdzamy
     * @return true jeżeli użytkownik posiada uprawnienie w regionie, false w
     *         przeciwnym razie
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public static final Boolean hasOneOfPrivsNames(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) Object[] privsNames,
                                                   String regionName)
            throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        return session != null && session.hasOneOfPrivsNames(privsNames, regionName);
    }

    /**
     * Zwraca listę ID wszystkich uprawnień zalogowanego użytkownika
     *
     * @return lista ID uprawnień
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public static final Collection userPrivsID() {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            // Without a session the result is an empty list.
            return session.getAllPrivs();
        } else
            return new LinkedList<>();
    }

    /**
     * Zwraca listę kodów wszystkich uprawnień zalogowanego użytkownika
     *
     * @return lista kodów uprawnień
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
    public final List userPrivs() throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            return session.getAllPrivsNames();
        } else {
            return new ArrayList(0);
        }
    }

    /**
     * Zwraca listę ID wszystkich uprawnień użytkownika
     *
     * @param userID
     *            id użytkownika
     * @return lista ID uprawnień
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public final Collection userPrivsID(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getAllPrivs();
    }

    /**
     * Zwraca listę kodów wszystkich uprawnień użytkownika
     *
     * @param userID
     *            id użytkownika
     * @return lista kodów uprawnień
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
    public final Collection userPrivsNames(Long userID) throws PalioException {
        // Same result as userPrivs(Long); only the name differs.
        return userPrivs(userID);
    }

    /**
     * Zwraca listę kodów wszystkich uprawnień użytkownika
     *
     * @param userID
     *            id użytkownika
     * @return lista kodów uprawnień
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
    public final Collection userPrivs(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        // A null user lookup gives an empty list instead of an exception.
        if (puser != null) {
            return puser.getAllPrivsNames();
        } else {
            return new ArrayList(0);
        }
    }

    /**
     * Zwraca listę ID wszystkich uprawnień użytkownika
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @return lista ID uprawnień
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public final Collection userPrivsID(String userConnector, Long userID) throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        return puser.getAllPrivs();
    }

    /**
     * Zwraca listę kodów wszystkich uprawnień użytkownika
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @return lista kodów uprawnień
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
    public final Collection userPrivsNames(String userConnector, Long userID) throws PalioException {
        return userPrivs(userConnector, userID);
    }

    /**
     * Zwraca listę kodów wszystkich uprawnień użytkownika
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @return lista kodów uprawnień
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
    public final Collection userPrivs(String userConnector, Long userID) throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        if (puser != null) {
            return puser.getAllPrivsNames();
        } else {
            return new ArrayList(0);
        }
    }

    /**
     * zwraca listę userów mających dane uprawnienie w danym regionie
     *
     * @param privID
     *            id uprawnienia, które sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final LinkedList getUsersWithPrivInRegion(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID,
                                                     Long regionID)
            throws PalioException {
        // Placeholders are bound in order region, priv, now, and the array below must keep that
        // order. A user qualifies through any role that carries the priv in exactly this region
        // ID. Rows are [p_user_id, name].
        return instance
                .getPusersConnector()
                .read(
                        "select p_user_id,(select login from p_users " +
                                "where id = urr.p_user_id) as name " +
                                "From P_Users_Roles_Regions urr " +
                                "join p_privs_roles pr on " +
                                "urr.p_role_id = pr.p_role_id " +
                                "Where P_region_Id = ? and " +
                                "pr.P_priv_id = ? and " +
                                "(urr.expire_date is null or " +
                                "urr.expire_date > ?) " +
                                "group by p_user_id order by name",
                        new Object[]{regionID, privID, new Date()});
    }

    /**
     * zwraca listę użytkowników mających role w danym regionie
     *
     * @param regionID
     *            id regionu dla którego szukani są użytkownicy
     * @return lista użytkowników
     * @throws PalioException W przypadku błędy bazy danych
     */
    public final LinkedList getUsersInRegion(Long regionID)
            throws PalioException {
        // Binds region then now. Users holding several roles in the region appear once. Rows are
        // [p_user_id, name].
        return instance
                .getPusersConnector()
                .read(
                        "select p_user_id,(select login from p_users " +
                                "where id = purr.p_user_id) as name " +
                                "From P_Users_Roles_Regions purr " +
                                "Where P_region_Id = ? and " +
                                "(purr.expire_date is null or " +
                                "purr.expire_date > ?) " +
                                "group by p_user_id order by name",
                        new Object[]{regionID, new Date()});
    }

    /**
     * zwraca listę userów mających daną rolę w danym regionie
     *
     * @param roleID
     *            id rola, którą sprawdzamy
     * @param regionID
     *            id regionu w którym sprawdzamy
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final LinkedList getUsersWithRoleInRegion(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID,
                                                     Long regionID)
            throws PalioException {
        // Binds region, role, now in that order, matching the placeholders.
        return instance
                .getPusersConnector()
                .read(
                        "select p_user_id,(select login from p_users " +
                                "where id = purr.p_user_id) as name " +
                                "From P_Users_Roles_Regions purr " +
                                "where P_region_Id = ? and " +
                                "P_role_id = ? and " +
                                "(purr.expire_date is null or " +
                                "purr.expire_date > ?) " +
                                "group by p_user_id order by name",
                        new Object[]{regionID, roleID, new Date()});
    }

    /**
     * zwraca listę userów mających daną rolę
     *
     * @param roleID
     *            id rola, którą sprawdzamy
     * @throws PalioException
     *             W przypadku błędu bazy
     */
    public final LinkedList getUsersWithRoleList(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID)
            throws PalioException {
        // Binds role then now. Region is not filtered, so a user holding the role in several
        // regions appears once.
        return instance
                .getPusersConnector()
                .read(
                        "select p_user_id,(select login from p_users " +
                                "where id = purr.p_user_id) as name " +
                                "from p_users_roles_regions purr " +
                                "where p_role_id = ? and " +
                                "(purr.expire_date is null or " +
                                "purr.expire_date > ?) " +
                                "group by p_user_id order by name",
                        new Object[]{roleID, new Date()});
    }

    /**
     * Zwraca liczbę sesji, po którym blokowane jest konto użytkownika o id userId
     * , 0 oznacza, że nie ma blokady
     *
     * @param userID
     *            id użytkownika
     * @return liczba sesji
     * @throws PalioException
     */
    public final Long getExpireSessions(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getExpireSessions();
    }

    /**
     * Ustawia liczbę sesji, po którym blokowane jest konto użytkownika o id
     * userId, 0 oznacza, że nie ma blokady
     *
     * @param userID
     * @param count
     * @throws PalioException
     */
    public final void setExpireSessions(Long userID, Long count)
            throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setExpireSessions(count);
    }

    /**
     * Zwraca maksymalną liczbę jednoczesnych sesji użytkownika o danym userID
     *
     * @return liczba sesji
     * @throws PalioException
     */
    public final Long getMaxSessions(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getMaxSessions();
    }

    /**
     * Ustawia maksymalną liczbę jednoczesnych sesji użytkownika o danym userID
     *
     * @param count
     * @throws PalioException
     */
    public final void setMaxSessions(Long userID, Long count)
            throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setMaxSessions(count);
    }

    /**
     * Zwraca aktualną liczbę sesji użytkownika o danym userID
     *
     * @return liczba sesji
     * @throws PalioException
     */
    public final Long getSessionCount(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        // The count is boxed to Long for callers.
        return Long.valueOf(puser.getSessionsCount());
    }

    /**
     * Zwraca liczbę sesji, po którym blokowane jest konto użytkownika o id userId
     * , 0 oznacza, że nie ma blokady
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @return liczba sesji
     * @throws PalioException
     */
    public final Long getExpireSessions(String userConnector, Long userID) throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        return puser.getExpireSessions();
    }

    /**
     * Ustawia liczbę sesji, po którym blokowane jest konto użytkownika o id
     * userId, 0 oznacza, że nie ma blokady
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            id użytkownika
     * @param count
     * @throws PalioException
     */
    public final void setExpireSessions(String userConnector, Long userID, Long count)
            throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        puser.setExpireSessions(count);
    }

    /**
     * Zwraca maksymalną liczbę jednoczesnych sesji użytkownika o danym userID
     *
     * @return liczba sesji
     * @throws PalioException
     */
    public final Long getMaxSessions(String userConnector, Long userID) throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        return puser.getMaxSessions();
    }

    /**
     * Ustawia maksymalną liczbę jednoczesnych sesji użytkownika o danym userID
     *
     * @param count
     * @throws PalioException
     */
    public final void setMaxSessions(String userConnector, Long userID, Long count)
            throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        puser.setMaxSessions(count);
    }

    /**
     * Zwraca aktualną liczbę sesji użytkownika o danym userID
     *
     * @return liczba sesji
     * @throws PalioException
     */
    public final Long getSessionCount(String userConnector, Long userID) throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        return Long.valueOf(puser.getSessionsCount());
    }

    /**
     * Zwraca timeout sesji
     *
     * @return Informacja o ile sekund unieważnić sesję jeżeli użytkownik nie
     *         wykonuje żadnych akcji
     */
    public final Long getInstanceSessionTimeout() {
        // Instance-wide default, as opposed to the per-user value from getSessionTimeout.
        return instance.getSessionTimeout();
    }

    /**
     * Zwraca timeout sesji
     *
     * @param userID
     *            Id użytkownika
     * @return Informacja o ile sekund unieważnić sesję jeżeli użytkownik nie
     *         wykonuje żadnych akcji
     */
    public final Long getSessionTimeout(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getSessionTimeout();
    }

    /**
     * Ustawia maksymalny czas życia sesji
     *
     * @param userID
     *            Id użytkownika
     * @param maxSessionDuration
     *            parametr po ilu sekundach unieważni się sesja.
     */
    public final void setMaxSessionDuration(Long userID, Long maxSessionDuration)
            throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setMaxSessionDuration(maxSessionDuration);
    }

    /**
     * Zwraca maksymalny czas życia sesji
     *
     * @param userID
     *            Id użytkownika
     * @return Informacja o ile sekund unieważni się sesja.
     */
    public final Long getMaxSessionDuration(Long userID)
            throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getMaxSessionDuration();
    }

    /**
     * Ustawia timeout sesji
     *
     * @param userID
     *            Id użytkownika
     * @param sessionTimeout
     *            parametr od ile sekund jeżeli nie będzie requestu unieważniane będą
     *            sesje użytkownikowi.
     */
    public final void setSessionTimeout(Long userID, Long sessionTimeout)
            throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setSessionTimeout(sessionTimeout);
    }

    /**
     * Zwraca timeout sesji
     *
     * @param userID
     *            Id użytkownika
     * @return Informacja o ile sekund unieważnić sesję jeżeli użytkownik nie
     *         wykonuje żadnych akcji
     */
    public final Long getSessionTimeout(String userConnector, Long userID) throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        return puser.getSessionTimeout();
    }

    /**
     * Ustawia maksymalny czas życia sesji
     *
     * @param userID
     *            Id użytkownika
     * @param maxSessionDuration
     *            parametr po ilu sekundach unieważni się sesja.
     */
    public final void setMaxSessionDuration(String userConnector, Long userID, Long maxSessionDuration)
            throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        puser.setMaxSessionDuration(maxSessionDuration);
    }

    /**
     * Zwraca maksymalny czas życia sesji
     *
     * @param userID
     *            Id użytkownika
     * @return Informacja o ile sekund unieważni się sesja.
     */
    public final Long getMaxSessionDuration(String userConnector, Long userID)
            throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        return puser.getMaxSessionDuration();
    }

    /**
     * Ustawia timeout sesji
     *
     * @param userID
     *            Id użytkownika
     * @param sessionTimeout
     *            parametr od ile sekund jeżeli nie będzie requestu unieważniane będą
     *            sesje użytkownikowi.
     */
    public final void setSessionTimeout(String userConnector, Long userID, Long sessionTimeout)
            throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        puser.setSessionTimeout(sessionTimeout);
    }

    /**
     * Zwraca liczbę nieudanych prób logowania użytkownika
     *
     * @param userID
     *            Id użytkownika którego dotyczy żądanie
     * @return Liczba wszystkich nieudanych prób logowania
     */
    public final Long getFailedLogins(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        if (puser != null) {
            // A null user lookup is turned into an explicit exception here rather than a null
            // result.
            return puser.getFailedLogins();
        } else {
            throw new PalioException("No such user");
        }
    }

    /**
     * Zwraca liczbę niudanych prób logowania w powtórzeniu Czyli po każdym udanym
     * logowaniu liczba zeruje się W przypadku udanego logowania zwraca 0
     *
     * @param userID
     *            Id użytkownika którego dotyczy żądanie
     * @return liczba nieudanych prób logowania
     */
    public final Long getFailedLoginsSequence(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        if (puser != null) {
            // Counts failures in a row; per the method description it resets after a successful
            // login.
            return puser.getFailedLoginsInRow();
        } else {
            throw new PalioException("No such user");
        }
    }

    /**
     * Ustawia region w sesji i od razu go aktualizuje
     *
     * @param regionID
     *            Region na który ma być zmieniony
     * @throws PalioException
     */
    public final void setSessionRegion(Long regionID) throws PalioException {
        // A current session is required. Every branch below dereferences it.
        PSession session = Instance.getCurrent().getSession();

        // The current region is captured before anything changes, so the failure branch can
        // restore it exactly.
        Long oldRegionID = session.getRegionID();
        // When the instance stores the region in the session, the switch is tentative: the region
        // is pre-set, access to the current page is checked against it, and only then is it
        // committed.
        if (instance.isSessionStoreRegion()) {
            // Pre-setting lets canAccess see the session as it would look in the target region
            // without committing the change.
            session.preSetRegionID(regionID);
            // Access is judged for the page being rendered now. A region where that page is
            // forbidden is refused even if the region itself exists.
            if (Instance.getCurrent().getPage().canAccess(session)) {
                session.setRegionID(regionID);
            } else {
                // Rolls the tentative region back before throwing, so a refused switch leaves the
                // session in its old region.
                session.preSetRegionID(oldRegionID);
                throw new PalioException("Insufficient privileges to access"
                        + " current page in target Region");
            }
        } else {
            // Without session-stored regions the change is applied at once, with no page-access
            // check.
            session.setRegionID(regionID);
        }
    }

    /**
     * Zwraca date wygaśnięcia użytkownika
     *
     * @param userID
     *            Id użytkownika którego dotyczy żądanie
     * @return Data wygaśnięcia konta użytkownika
     */
    public final Date getExpireDate(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getExpireDate();
    }

    /**
     * Ustawia datę wygaśnięcia użytkownika
     *
     * @param userID
     *            Id użytkownika którego dotyczy żądanie
     * @param expire
     *            Data wygaśnięcia konta użytkownika
     */
    public final void setExpireDate(Long userID, Date expire)
            throws PalioException {
        PUser puser = instance.getUser(userID);
        puser.setExpireDate(expire);
    }

    /**
     * Zwraca datę ostatniego logowania sie użytkownika.
     *
     * @param userID
     *            Id użytkownika którego dotyczy żądanie
     * @return Data ostatniego logowania się użytkownika
     */
    public final Date getLastLogin(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getLastLogin();
    }

    /**
     * Zwraca datę ostatniego nieudanego logowania.
     *
     * @param userID
     *            Id użytkownika którego dotyczy żądanie
     * @return Data ostatniego nieudanego logowania
     */
    public final Date getLastWrongLogin(Long userID) throws PalioException {
        PUser puser = instance.getUser(userID);
        return puser.getLastWrongLogin();
    }

    /**
     * Zwraca date wygaśnięcia użytkownika
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            Id użytkownika którego dotyczy żądanie
     * @return Data wygaśnięcia konta użytkownika
     */
    public final Date getExpireDate(String userConnector, Long userID) throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        return puser.getExpireDate();
    }

    /**
     * Ustawia datę wygaśnięcia użytkownika
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            Id użytkownika którego dotyczy żądanie
     * @param expire
     *            Data wygaśnięcia konta użytkownika
     */
    public final void setExpireDate(String userConnector, Long userID, Date expire)
            throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        puser.setExpireDate(expire);
    }

    /**
     * Zwraca datę ostatniego logowania sie użytkownika.
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            Id użytkownika którego dotyczy żądanie
     * @return Data ostatniego logowania się użytkownika
     */
    public final Date getLastLogin(String userConnector, Long userID) throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        return puser.getLastLogin();
    }

    /**
     * Zwraca datę ostatniego nieudanego logowania.
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            Id użytkownika którego dotyczy żądanie
     * @return Data ostatniego nieudanego logowania
     */
    public final Date getLastWrongLogin(String userConnector, Long userID) throws PalioException {
        PUser puser = instance.getUser(userConnector, userID);
        return puser.getLastWrongLogin();
    }

    /**
     * pobiera listę ról
     *
     * @return lista ról
     * @throws PalioException
     */
    public LinkedList getRolesList() throws PalioException {
        return instance.getPusersConnector().getRolesList();
    }

    /**
     * Tworzy nową rolę w rdzeniu palio
     *
     * @param name
     *            Nazwa roli
     * @param displayName
     *            Nazwa wyświetlana roli
     * @param description
     *            Opis roli
     * @return id nowej roli
     * @throws PalioException
     */
    public Long createRole(String name, String displayName, String description)
            throws PalioException {
        return createRole(name, displayName, description, null);
    }

    /**
     * Tworzy nową rolę w rdzeniu palio
     *
     * @param name
     *            Nazwa roli
     * @param displayName
     *            Nazwa wyświetlana roli
     * @param description
     *            Opis roli
     * @param parentID
     *            Nadrzędna rola
     * @return id nowej roli
     * @throws PalioException
     */
    public Long createRole(String name, String displayName, String description, @PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long parentID)
            throws PalioException {
        // The hierarchy is cleared only after the role has been stored, so the next rebuild sees
        // the new role and its parent.
        Long id = new PRole(instance, parentID, name, displayName, description).getID();
        instance.clearPrivsToRolesHierarchy();
        return id;
    }

    /**
     * Modyfikuje rolę w rdzeniu palio
     *
     * @param roleID
     *            id roli
     * @param roleName
     *            Nazwa roli
     * @param displayName
     *            Nazwa wyświetlana roli
     * @param description
     *            Opis roli
     * @param parentID
     *            Nadrzędna rola
     * @throws PalioException
     */
    public final void updateRole(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID,
            @PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName, String displayName, String description, Long parentID)
            throws PalioException {

        PRole pRole = instance.getRole(roleID);
        // All four fields are overwritten, including with nulls, before a single save.
        pRole.setName(roleName);
        pRole.setDisplayName(displayName);
        pRole.setDescription(description);
        pRole.setParentID(parentID);
        pRole.save();

        // Cleared after save so a rebuild reads the updated parent link.
        instance.clearPrivsToRolesHierarchy();
    }

    /**
     * Usuwa rolę z rdzenia palio
     *
     * @param ID
     *            id roli
     * @throws PalioException
     */
    public void deleteRole(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long ID) throws PalioException {
        // Order matters. The role is deleted from storage first, then the local cache entry for
        // this ID and the derived privilege-to-role hierarchy are dropped. Only after that are the
        // other cluster nodes told to do the same.
        instance.getPusersConnector().deleteRole(ID);
        instance.clear(Instance.ROLE, ID);
        instance.clearPrivsToRolesHierarchy();
        Cluster cluster = instance.getCluster();
        // A null cluster means a single node, and the local clearing above is enough.
        if (cluster != null) {
            // The role and priv deletions pass true as the third argument; region deletion does
            // not pass it.
            cluster.sendClearCache(Instance.ROLE, ID, true);
        }
    }

    /**
     * Usuwa rolę z rdzenia palio
     *
     * @param roleName
     *            Nazwa roli
     * @throws PalioException
     */
    public void deleteRole(@PalioParam(meaning = PalioParamMeaning.ROLE_NAME) String roleName) throws PalioException {
        // The name is resolved to an ID once, and that ID is used for the delete, the cache clear
        // and the cluster message.
        Long role = getRole(roleName);
        instance.getPusersConnector().deleteRole(role);
        instance.clear(Instance.ROLE, role);
        instance.clearPrivsToRolesHierarchy();
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendClearCache(Instance.ROLE, role, true);
        }
    }

    /**
     * pobiera listę uprawnień
     *
     * @return lista uprawnień
     * @throws PalioException
     */
    public LinkedList getPrivsList()
            throws PalioException {
        return instance.getPusersConnector().getPrivsList();
    }

    /**
     * pobiera listę uprawnień danej roli
     *
     * @return lista uprawnień
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public LinkedList getRolePrivs(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID)
            throws PalioException {
        // Starts from the full privilege list and removes entries in place. Each row is an
        // Object[] whose first element is the privilege ID as a Long.
        LinkedList privsList = getPrivsList();
        PRole pRole = instance.getRole(roleID);
        ListIterator lit = privsList.listIterator(0);
        while (lit.hasNext()) {
            Object[] obj = (Object[]) lit.next();
            if (!pRole.hasPriv((Long) obj[0])) {
                // Removal goes through the iterator, the only way to drop elements during this
                // loop without a ConcurrentModificationException.
                lit.remove();
            }
        }
        return privsList;
    }

    /**
     * pobiera listę uprawnień do których nie ma dostępu dana rola
     *
     * @return lista uprawnień
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public LinkedList getNotRolePrivs(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID)
            throws PalioException {
        LinkedList privsList = getPrivsList();
        PRole pRole = instance.getRole(roleID);
        ListIterator lit = privsList.listIterator(0);
        while (lit.hasNext()) {
            Object[] obj = (Object[]) lit.next();
            // The test is inverted relative to getRolePrivs. The two results together always make
            // up the full privilege list.
            if (pRole.hasPriv((Long) obj[0])) {
                lit.remove();
            }
        }
        return privsList;
    }


    /**
     * Tworzy uprawnienie w rdzeniu palio, w katalogu o najmniejszym ID
     *
     * @param name
     *            Nazwa uprawnienia
     * @param description
     *            Opis uprawnienia
     * @return id nowego uprawnienia
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public Long createPriv(String name, String description)
            throws PalioException {
        // New privileges go under the type with the lowest ID.
        Object[] smallestFolder = instance.getPalioConnector().readLine("select MIN(ID) from P_TREE_TYPES");
        if (smallestFolder != null && smallestFolder[0] != null) {
            // The name is passed as both the display name and the code.
            return new PPriv(instance, (Long)smallestFolder[0], name, name, description).getID();
        } else {
            // No row or a null minimum from the query means there is no type to attach the privilege to.
            throw new PalioException("There must exist any directory");
        }
    }

    /**
     * Tworzy uprawnienie w rdzeniu palio
     *
     * @param typeID
     *            Id typu
     * @param name
     *            Nazwa
     * @param code
     *            Kod uprawnienia
     * @param description
     *            Opis uprawnienia
     * @return id nowego uprawnienia
     * @throws PalioException
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public Long createPriv(Long typeID, String name, @PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String code,
                           String description)
            throws PalioException {
        // Unlike the two-argument variant, the caller chooses the type and a code separate from
        // the name.
        return new PPriv(instance, typeID, name, code, description).getID();
    }

    /**
     * Usuwa uprawnienie z rdzenia palio
     *
     * @param ID
     *            id uprawnienia
     * @throws PalioException
     */
    public void deletePriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long ID)
            throws PalioException {
        // Privileges are deleted through the palio connector, while roles and regions go through
        // the users connector.
        instance.getPalioConnector().deletePriv(ID);
        instance.clear(Instance.PRIV, ID);
        // Privilege deletion clears the full hierarchy variant rather than the plain one used for
        // role changes.
        instance.clearPrivsToRolesHierarchyAll();
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendClearCache(Instance.PRIV, ID, true);
        }
    }

    /**
     * Usuwa uprawnienie z rdzenia palio
     *
     * @param privCode
     *            Kod uprawnienia
     * @throws PalioException
     */
    public void deletePriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String privCode)
            throws PalioException {
        Long priv = getPriv(privCode);
        instance.getPalioConnector().deletePriv(priv);
        instance.clear(Instance.PRIV, priv);
        instance.clearPrivsToRolesHierarchyAll();
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendClearCache(Instance.PRIV, priv, true);
        }
    }

    /**
     * Daje rolę uprawnienie
     *
     * @param roleID
     *            id roli którą daje uprawnienie
     * @param privID
     *            id uprawnienia
     * @throws PalioException
     */
    public void addPrivToRole(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID)
            throws PalioException {
        // A null role skips the change, but the hierarchy is still cleared and the cluster message
        // is still sent.
        PRole role = instance.getRole(roleID);
        if (role != null) {
            role.addPriv(privID);
        }
        instance.clearPrivsToRolesHierarchy();

        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendAddPrivToRole(role, privID);
        }
    }

    /**
     * Odbiera uprawnienie roli
     *
     * @param roleID
     *            id roli której odbierane jest uprawnienie
     * @param privID
     *            id uprawnienia
     * @throws PalioException
     */
    public void remPrivFromRole(@PalioParam(meaning = PalioParamMeaning.ROLE_ID) Long roleID, @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID)
            throws PalioException {
        // Same sequence as addPrivToRole: change the role, clear the hierarchy, then notify the
        // cluster.
        PRole role = instance.getRole(roleID);
        if (role != null) {
            role.removePriv(privID);
        }
        instance.clearPrivsToRolesHierarchy();

        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendRemPrivFromRole(role, privID);
        }
    }

    /**
     * Nie wykonuje żadnej operacji.
     *
     * @throws PalioException
     */
    @Deprecated
    public void rebuildPrivs() throws PalioException {
    }

    /**
     * Zwraca id uprawnienia
     *
     * @param name
     *            Nazwa uprawnienia
     * @return id uprawnienia
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_ID)
    public Long getPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_CODE) String name)
            throws PalioException {
        // Resolves a privilege code to its ID through the instance.
        return instance.getPriv(name).getID();
    }

    /**
     * Zwraca nazwę uprawnienia
     *
     * @param ID
     *            Identyfikator
     * @return Nazwa uprawnienia
     */
    @PalioMethod(meaning = PalioParamMeaning.PRIV_CODE)
    public String getPriv(@PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long ID)
            throws PalioException {
        // For a privilege the indexed value is its code.
        return instance.getPriv(ID).getIndexedValue();
    }

    /**
     * Zwraca id roli
     *
     * @param name
     *            Nazwa roli
     * @return id roli
     */
    public Long getRole(String name) throws PalioException {
        // Resolves a role name to its ID; used by the name-based role overloads here.
        return instance.getRole(name).getID();
    }

    /**
     * Zwraca nazwę roli
     *
     * @param ID
     *            Identyfikator
     * @return Nazwa roli
     */
    public String getRole(Long ID) throws PalioException {
        return instance.getRole(ID).getIndexedValue();
    }

    /**
     * Tworzy nowy region
     *
     * @param name
     *            Nazwa regionu
     * @param displayName
     *            Nazwa wyświetlania regionu
     * @param parent
     *            rodzic
     * @return id regionu
     * @throws PalioException
     */
    public Long createRegion(String name, String displayName, Long parent)
            throws PalioException {
        // The parent is passed first, then the name and display name.
        return new PRegion(instance, parent, name, displayName).getID();
    }

    /**
     * Usuwa region
     *
     * @param ID
     *            Identyfikator regionu
     * @throws PalioException
     */
    public void deleteRegion(Long ID) throws PalioException {
        instance.getPusersConnector().deleteRegion(ID);
        // Region deletion clears only the region cache. The privilege-to-role hierarchy is left as
        // it is.
        instance.clear(Instance.REGION, ID);
        Cluster cluster = instance.getCluster();
        if (cluster != null) {
            cluster.sendClearCache(Instance.REGION, ID);
        }
    }

    /**
     * Zwraca id regionu
     *
     * @param name
     *            Nazwa regionu
     * @return id regionu
     */
    public Long getRegion(String name) throws PalioException {
        return instance.getRegion(name).getID();
    }

    /**
     * Zwraca nazwę regionu
     *
     * @param ID
     *            Identyfikator
     * @return Nazwa regionu
     */
    public String getRegion(Long ID) throws PalioException {
        return instance.getRegion(ID).getIndexedValue();
    }

    /**
     * Blokuje usera
     *
     * @param userID
     *            ID użytkownika do zablokowania
     * @throws PalioException
     */
    public void lockUser(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        user.lockUser();
    }

    /**
     * Odblokowuje usera
     *
     * @param userID
     *            ID użytkownika do odblokowania
     * @throws PalioException
     */
    public void unlockUser(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        user.unlockUser();
    }

    /**
     * Ustawia status usera
     *
     * @param userID
     *            ID użytkownika
     * @param status
     *            Wartość statusu
     * @throws PalioException
     */
    public void setStaus(Long userID, String status) throws PalioException {
        PUser user = instance.getUser(userID);
        user.setStatus(status);
    }

    /**
     * Zwraca status usera
     *
     * @param userID
     *            ID użytkownika
     * @return Status konta
     * @throws PalioException
     */
    public String getStatus(Long userID) throws PalioException {
        PUser user = instance.getUser(userID);
        return user.getStatus();
    }

    /**
     * Blokuje usera
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            ID użytkownika do zablokowania
     * @throws PalioException
     */
    public void lockUser(String userConnector, Long userID) throws PalioException {
        PUser user = instance.getUser(userConnector, userID);
        user.lockUser();
    }

    /**
     * Odblokowuje usera
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            ID użytkownika do odblokowania
     * @throws PalioException
     */
    public void unlockUser(String userConnector, Long userID) throws PalioException {
        PUser user = instance.getUser(userConnector, userID);
        user.unlockUser();
    }

    /**
     * Ustawia status usera
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            ID użytkownika
     * @param status
     *            Wartość statusu
     * @throws PalioException
     */
    public void setStaus(String userConnector, Long userID, String status) throws PalioException {
        PUser user = instance.getUser(userConnector, userID);
        user.setStatus(status);
    }

    /**
     * Zwraca status usera
     *
     * @param userConnector
     *            nazwa connectora
     * @param userID
     *            ID użytkownika
     * @return Status konta
     * @throws PalioException
     */
    public String getStatus(String userConnector, Long userID) throws PalioException {
        PUser user = instance.getUser(userConnector, userID);
        return user.getStatus();
    }

    /**
     * Zwraca ID nowej sesji dla aktualnie zalogowanego usera
     *
     * @return ID nowej sesji dla aktualnie zalogowanego usera
     * @throws PalioException W przypadku błędu bazy danych
     * @deprecated używać createSession()
     */
    @Deprecated
    public final Long makeSession() throws PalioException {
        // Same as createSession(); kept only for older callers.
        return createSession();
    }

    /**
     * Tworzy i zwraca nową sesję dla usera o userID
     *
     * @param userID
     *            ID usera dla którego ma zostać utworzona sesja
     * @return ID nowo utworzonej sesji
     * @throws PalioException W przypadku błędu bazy danych
     * @deprecated używać createSession(Long)
     */
    @Deprecated
    public final Long makeSession(Long userID) throws PalioException {
        return createSession(userID);
    }

    /**
     * Tworzy i zwraca nową sesję dla usera o loginie userName
     *
     * @param userName
     *            login usera dla którego ma zostać stworzona sesja
     * @return ID nowo utworzonej sesji
     * @throws PalioException W przypadku błędu bazy danych
     * @deprecated używać createSession(String)
     */
    @Deprecated
    public final Long makeSession(String userName) throws PalioException {
        return createSession(userName);
    }

    /**
     * Obsluguje logowanie
     *
     * @param pageID
     *            definicja strony
     * @param rowID
     *            ID wywoływanego rekordu
     * @param additionalParams
     *            dodatkowe parametry strony
     * @return zawartość HTML strony
     * @throws PalioException W przypadku błędu bazy danych
     * @deprecated Metoda backup
     */
    @Deprecated
    public final String login(@PalioParam(meaning = PalioParamMeaning.PAGE_ID)Object pageID, Object rowID,
                              String additionalParams)
            throws PalioException {
        // Login handling is delegated to the page module.
        return Page.login(pageID, rowID, additionalParams);
    }

    /**
     * Obsluguje logowanie
     *
     * @param pageID
     *            definicja strony
     * @param additionalParams
     *            dodatkowe parametry strony
     * @return zawartość HTML strony
     * @throws PalioException W przypadku błędu bazy danych
     * @deprecated Metoda backup
     */
    @Deprecated
    public final String login(@PalioParam(meaning = PalioParamMeaning.PAGE_ID)Object pageID, String additionalParams)
            throws PalioException {
        return Page.login(pageID, additionalParams);
    }

    /**
     * Obsluguje logowanie
     *
     * @param pageID
     *            definicja strony
     * @param rowID
     *            ID wywoływanego rekordu
     * @return zawartość HTML strony
     * @throws PalioException W przypadku błędu bazy danych
     * @deprecated Metoda backup
     */
    @Deprecated
    public final String login(@PalioParam(meaning = PalioParamMeaning.PAGE_ID)Object pageID, Object rowID)
            throws PalioException {
        return Page.login(pageID, rowID);
    }

    /**
     * Obsluguje logowanie
     *
     * @param pageID
     *            definicja strony
     * @return zawartość HTML strony
     * @throws PalioException W przypadku błędu bazy danych
     * @deprecated Metoda backup
     */
    @Deprecated
    public final String login(@PalioParam(meaning = PalioParamMeaning.PAGE_ID)Object pageID) throws PalioException {
        return Page.login(pageID);
    }

    /**
     * Obsluguje wylogowywanie
     *
     * @param pageID
     *            definicja strony
     * @param rowID
     *            ID wywoływanego rekordu
     * @param additionalParams
     *            dodatkowe parametry strony
     * @return zawartość HTML strony
     * @throws PalioException W przypadku błędu bazy danych
     * @deprecated Metoda backup
     */
    @Deprecated
    public final String logout(@PalioParam(meaning = PalioParamMeaning.PAGE_ID)Object pageID, Object rowID,
                               String additionalParams)
            throws PalioException {
        return Page.logout(pageID, rowID, additionalParams);
    }

    /**
     * Obsluguje wylogowywanie
     *
     * @param pageID
     *            definicja strony
     * @param additionalParams
     *            dodatkowe parametry strony
     * @return zawartość HTML strony
     * @throws PalioException W przypadku błędu bazy danych
     * @deprecated Metoda backup
     */
    @Deprecated
    public final String logout(@PalioParam(meaning = PalioParamMeaning.PAGE_ID)Object pageID, String additionalParams)
            throws PalioException {
        return Page.logout(pageID, additionalParams);
    }

    /**
     * Obsluguje wylogowywanie
     *
     * @param pageID
     *            definicja strony
     * @param rowID
     *            ID wywoływanego rekordu
     * @return zawartość HTML strony
     * @throws PalioException W przypadku błędu bazy danych
     * @deprecated Metoda backup
     */
    @Deprecated
    public final String logout(@PalioParam(meaning = PalioParamMeaning.PAGE_ID)Object pageID, Object rowID) throws PalioException {
        return Page.logout(pageID, rowID);
    }

    /**
     * Obsluguje wylogowywanie
     *
     * @param pageID
     *            definicja strony
     * @return zawartość HTML strony
     * @throws PalioException W przypadku błędu bazy danych
     * @deprecated Metoda backup
     */
    @Deprecated
    public final String logout(@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object pageID) throws PalioException {
        return Page.logout(pageID);
    }

    /**
     * Obsluguje wylogowywanie
     *
     * @return zawartość HTML strony
     * @deprecated Metoda backup
     */
    @Deprecated
    public final String logout() {
        // Logout with no page delegates to the page module.
        return Page.logout();
    }

    /**
     * Metoda zwracająca informację czy sesja o zadanym ID i kluczu jest wciąż
     * aktywna.
     *
     * @param sessionID
     *            ID sprawdzanej sesji
     * @param sessionKey
     *            Klucz sesji
     * @return informacja czy sesja wciąż jest aktywna
     */
    public final Boolean isSessionActive(Long sessionID, String sessionKey) {
        // A wrong key and an unknown ID both give false.
        return instance.getSession(sessionID, sessionKey) != null;
    }

    /**
     * Metoda zwracająca informację czy sesja o zadanym ID i kluczu jest wciąż
     * aktywna.
     *
     * @param sessionConnector
     *            nazwa connectora
     * @param sessionID
     *            ID sprawdzanej sesji
     * @param sessionKey
     *            Klucz sesji
     * @return informacja czy sesja wciąż jest aktywna
     */
    public final Boolean isSessionActive(String sessionConnector, Long sessionID, String sessionKey) {
        return instance.getSession(sessionConnector, sessionID, sessionKey) != null;
    }

    /**
     * Zwraca listę aktywnych sesji zalogowanego użytkownika
     *
     * @return lista aktywnych sesji:<br>
     *         ID<br>
     *         Klucz<br>
     *         Data logowania<br>
     *         Data wylogowania<br>
     *         Ostatnie aktywowanie<br>
     *         Klient IP<br>
     */
    public final LinkedList getActiveSessions() {
        // Only sessions for which isAlive() is true are listed. Each row has six elements: ID,
        // key, login date, logout date, last activation, client IP.
        final LinkedList sessions = new LinkedList();
        PSession ses = Instance.getCurrent().getSession();
        // No session gives an empty list.
        if (ses != null) {
            PUser user = ses.getUser();
            if (user != null) {
                // Walks every session of the current user, not only the current one.
                for (PSession session : user.getSessions()) {
                    if (session.isAlive()) {
                        sessions.add(new Object[]{session.getID(),
                                session.getKey(), session.getLoginDate(),
                                session.getLogoutDate(),
                                session.getLastActivated(),
                                session.getClientIP()});
                    }
                }
            }
        }
        return sessions;
    }

    /**
     * Zwraca listę wszystkich aktywnych sesji
     *
     * @return lista aktywnych sesji:<br>
     *         ID<br>
     *         Klucz<br>
     *         Data logowania<br>
     *         Data wylogowania<br>
     *         Ostatnie aktywowanie<br>
     *         Klient IP<br>
     *         Nazwa connectora<br>
     */
    public final LinkedList getAllActiveSessions() {
        // Rows here have a seventh element, the connector name, and are not filtered by isAlive().
        final Iterator i = instance.getActiveSessions().iterator();
        final LinkedList sessions = new LinkedList();
        while (i.hasNext()) {
            PSession session = (PSession) i.next();
            sessions.add(new Object[]{session.getID(),
                    session.getKey(), session.getLoginDate(),
                    session.getLogoutDate(),
                    session.getLastActivated(),
                    session.getClientIP(),
                    session.getConnectorName()});
        }
        return sessions;
    }

    /**
     * Metoda zwracająca ID użytkownika o aktywnej sesji o zadanym ID i kluczu
     *
     * @param sessionID
     *            ID sesji
     * @param sessionKey
     *            Klucz sesji
     * @return ID użytkownika sesji lub null, gdy sesja nie istnieje
     */
    public final Long userID(Long sessionID, String sessionKey) {
        // A null return means no session matched both the ID and the key.
        PSession session = instance.getSession(sessionID, sessionKey);
        if (session == null) {
            return null;
        } else {
            return session.getUserID();
        }
    }

    /**
     * Metoda zwracająca ID użytkownika o aktywnej sesji o zadanym ID
     *
     * @param sessionID
     *            ID sesji
     * @return ID użytkownika sesji lub null, gdy sesja nie istnieje
     */
    public final Long userID(Long sessionID) throws PalioException {
        PSession session = instance.getSession(sessionID);
        if (session == null) {
            return null;
        } else {
            return session.getUserID();
        }
    }

    /**
     * Metoda zwracająca listę nagłówków HTTP sesji
     *
     * @param sessionID
     *            id sesji
     * @param sessionKey
     *            klucz sesji
     * @return listę nagłówków HTTP sesji
     * @throws PalioException
     */
    public Map getSessionHTTPHeaders(Long sessionID, String sessionKey) throws PalioException {
        PSession session = instance.getSession(sessionID, sessionKey);
        if (session == null) {
            // The message carries the session ID but not the key.
            throw new PalioException(PResources.get("Module.User.Error.NoSuchSession") + " - sessionID:" + sessionID);
        } else {
            return session.getHTTPHeaders();
        }

    }

    /**
     * Metoda zwracająca ID użytkownika o aktywnej sesji o zadanym ID i kluczu
     *
     * @param sessionConnector
     *            nazwa connectora
     * @param sessionID
     *            ID sesji
     * @param sessionKey
     *            Klucz sesji
     * @return ID użytkownika sesji lub null, gdy sesja nie istnieje
     */
    public final Long userID(String sessionConnector, Long sessionID, String sessionKey) {
        PSession session = instance.getSession(sessionConnector, sessionID, sessionKey);
        if (session == null) {
            return null;
        } else {
            return session.getUserID();
        }
    }

    /**
     * Metoda zwracająca ID użytkownika o aktywnej sesji o zadanym ID
     *
     * @param sessionConnector
     *            nazwa connectora
     * @param sessionID
     *            ID sesji
     * @return ID użytkownika sesji lub null, gdy sesja nie istnieje
     */
    public final Long userID(String sessionConnector, Long sessionID) throws PalioException {
        PSession session = instance.getSession(sessionConnector, sessionID);
        if (session == null) {
            return null;
        } else {
            return session.getUserID();
        }
    }

    /**
     * Metoda zwracająca listę nagłówków HTTP sesji
     *
     * @param sessionConnector
     *            nazwa connectora
     * @param sessionID
     *            id sesji
     * @param sessionKey
     *            klucz sesji
     * @return listę nagłówków HTTP sesji
     * @throws PalioException
     */
    public Map getSessionHTTPHeaders(String sessionConnector, Long sessionID, String sessionKey) throws PalioException {
        PSession session = instance.getSession(sessionConnector, sessionID, sessionKey);
        if (session == null) {
            throw new PalioException(PResources.get("Module.User.Error.NoSuchSession") + " - sessionID:" + sessionID);
        } else {
            return session.getHTTPHeaders();
        }

    }

    /**
     * Metoda ustawiająca język zalogowanego użytkownika.
     *
     * @param language
     *            string kod języka (np. en, fr, pl, de, it, ...)
     * @throws PalioException
     */
    public void setLocale(String language) throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            // The language is set on both the session and its user. With no user, only the session
            // changes.
            session.setLocale(language);
            PUser user = session.getUser();
            if (user != null) {
                user.setLocale(language);
            }
        }
    }

    /**
     * Metoda ustawiająca język wybranego użytkownika.
     *
     * @param userId   id usera dla którego ma być zmieniona wartość
     * @param language string kod języka (np. en, fr, pl, de, it, ...)
     * @throws PalioException
     */
    public void setLocale(Long userId, String language) throws PalioException {
        PUser user = instance.getUser(userId);
        user.setLocale(language);
    }

    /**
     * Metoda ustawiająca język wybranego użytkownika.
     *
     * @param userConnector nazwa connectora
     * @param userId   id usera dla którego ma być zmieniona wartość
     * @param language string kod języka (np. en, fr, pl, de, it, ...)
     * @throws PalioException
     */
    public void setLocale(String userConnector, Long userId, String language) throws PalioException {
        PUser user = instance.getUser(userConnector, userId);
        user.setLocale(language);
    }

    /**
     * Metoda zwraca język zalogowanego użytkownika
     *
     * @return język zalogowanego użytkownika
     * @throws PalioException
     */
    public String getLocale() throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            PUser user = session.getUser();
            if (user != null) {
                // Only the language part of the user's locale is returned. No session or no user
                // gives null.
                return user.getLocale().getLanguage();
            }
        }
        return null;
    }

    /**
     * metoda zwracająca region w sesji
     *
     * @return region w sesji
     * <p>
     * Uwaga - ta metoda nie zwróci regionu dla nieistniejącej sesji.
     */
    @Deprecated
    public static Long getRegionID() {
        PSession session = Instance.getCurrent().getSession();
        if (session == null) {
            // Null when the request has no session, as the method note warns.
            return null;
        } else {
            return session.getRegionID();
        }
    }


}
