package palio.modules.usersecurity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import palio.pelements.PUser;

/**
 * The password rules of the userSecurity module: a default rule and one rule per role id. A set
 * of roles is governed by the rules of those of its roles that have one, combined into the
 * strictest limits; when none of them has a rule (or the set is empty) the default rule applies.
 */
public class UserSecurityPasswordRules {

    private static final String LOWER_CASE = "abcdefghijkmnopqrstuvwxyz";
    private static final String UPPER_CASE = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String DIGITS = "23456789";
    private static final String SPECIAL = "!@#$%^&*-_=+?";

    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private final UserSecurityPasswordRule defaultRule;
    private final Map<Long, UserSecurityPasswordRule> roleRules;
    private final SecureRandom random = new SecureRandom();

    public UserSecurityPasswordRules(UserSecurityPasswordRule defaultRule, Map<Long, UserSecurityPasswordRule> roleRules) {
        this.defaultRule = defaultRule;
        this.roleRules = roleRules;
    }

    /**
     * Tells whether the password meets the rules of the given roles.
     */
    public Boolean testPasswordRules(String password, Set<Long> roles) throws UserSecurityException {
        if (password == null) {
            throw new UserSecurityException("Password cannot be null.");
        }
        return Boolean.valueOf(getRule(roles).test(password));
    }

    /**
     * Tells whether the user's password is still young enough for the rules of the user's roles
     * at the given date (now when null). Without a maximum age every password passes; a user
     * whose last password change is unknown fails.
     */
    public Boolean testUserPasswordAge(PUser user, Date currentDate) {
        int maxAge = getRule(user.getAllRoles()).getMaxAge();
        if (maxAge <= 0) {
            return Boolean.TRUE;
        }
        Date lastChange = user.getLastPasswordChangeDate();
        if (lastChange == null) {
            return Boolean.FALSE;
        }
        long now = currentDate != null ? currentDate.getTime() : System.currentTimeMillis();
        return Boolean.valueOf(now - lastChange.getTime() <= maxAge * DAY_MILLIS);
    }

    /**
     * Generates a random password meeting the rules of the given roles: as long as the minimum
     * length or the sum of the required characters, whichever is greater.
     */
    public String generatePasswordForRoles(Set<Long> roles) throws UserSecurityException {
        UserSecurityPasswordRule rule = getRule(roles);
        int required = rule.getMinDigits() + rule.getMinLowerCase() + rule.getMinUpperCase() + rule.getMinSpecial();
        int length = Math.max(rule.getMinLength(), required);
        if (rule.getMaxLength() > 0 && length > rule.getMaxLength()) {
            throw new UserSecurityException("Password rules cannot be met: " + length
                    + " characters needed, at most " + rule.getMaxLength() + " allowed.");
        }
        List<Character> chars = new ArrayList<Character>(length);
        addRandom(chars, DIGITS, rule.getMinDigits());
        addRandom(chars, LOWER_CASE, rule.getMinLowerCase());
        addRandom(chars, UPPER_CASE, rule.getMinUpperCase());
        addRandom(chars, SPECIAL, rule.getMinSpecial());
        addRandom(chars, LOWER_CASE + UPPER_CASE + DIGITS, length - chars.size());
        Collections.shuffle(chars, random);
        StringBuilder password = new StringBuilder(length);
        for (Character c : chars) {
            password.append(c.charValue());
        }
        return password.toString();
    }

    private void addRandom(List<Character> chars, String alphabet, int count) {
        for (int i = 0; i < count; i++) {
            chars.add(Character.valueOf(alphabet.charAt(random.nextInt(alphabet.length()))));
        }
    }

    private UserSecurityPasswordRule getRule(Set<Long> roles) {
        UserSecurityPasswordRule result = null;
        if (roles != null) {
            for (Long role : roles) {
                UserSecurityPasswordRule rule = roleRules.get(role);
                if (rule != null) {
                    result = result == null ? rule : result.combine(rule);
                }
            }
        }
        return result != null ? result : defaultRule;
    }
}
