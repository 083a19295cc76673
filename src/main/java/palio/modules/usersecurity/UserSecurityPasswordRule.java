package palio.modules.usersecurity;

import org.apache.log4j.Logger;

/**
 * One password policy: length limits, the least number of digits, lower-case letters, upper-case
 * letters and special characters (anything but a letter or digit), and the greatest password age
 * in days. A limit of 0 means "no limit" for maxLength and maxAge.
 * <p>A new rule holds the module defaults: minLength 8, maxLength 0, minDigits 1,
 * minLowerCase 1, minUpperCase 1, minSpecial 0, maxAge 0.
 */
public class UserSecurityPasswordRule {

    private final Logger logger;

    private int minLength = 8;
    private int maxLength = 0;
    private int minDigits = 1;
    private int minLowerCase = 1;
    private int minUpperCase = 1;
    private int minSpecial = 0;
    private int maxAge = 0;

    public UserSecurityPasswordRule(Logger logger) {
        this.logger = logger;
    }

    /**
     * Returns a new rule with the same limits.
     */
    public UserSecurityPasswordRule copy() {
        UserSecurityPasswordRule copy = new UserSecurityPasswordRule(logger);
        copy.minLength = minLength;
        copy.maxLength = maxLength;
        copy.minDigits = minDigits;
        copy.minLowerCase = minLowerCase;
        copy.minUpperCase = minUpperCase;
        copy.minSpecial = minSpecial;
        copy.maxAge = maxAge;
        return copy;
    }

    /**
     * Returns a new rule holding the stricter limit of this rule and the other one for every
     * setting, so a password meeting it meets both.
     */
    public UserSecurityPasswordRule combine(UserSecurityPasswordRule other) {
        UserSecurityPasswordRule result = copy();
        result.minLength = Math.max(minLength, other.minLength);
        result.maxLength = minOfLimits(maxLength, other.maxLength);
        result.minDigits = Math.max(minDigits, other.minDigits);
        result.minLowerCase = Math.max(minLowerCase, other.minLowerCase);
        result.minUpperCase = Math.max(minUpperCase, other.minUpperCase);
        result.minSpecial = Math.max(minSpecial, other.minSpecial);
        result.maxAge = minOfLimits(maxAge, other.maxAge);
        return result;
    }

    // 0 stands for "no limit", so it loses to any positive limit.
    private static int minOfLimits(int limit1, int limit2) {
        if (limit1 <= 0) {
            return limit2;
        }
        if (limit2 <= 0) {
            return limit1;
        }
        return Math.min(limit1, limit2);
    }

    /**
     * Tests the password against this rule; the first unmet limit is logged at debug level.
     */
    public boolean test(String password) {
        int digits = 0;
        int lowerCase = 0;
        int upperCase = 0;
        int special = 0;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isDigit(c)) {
                digits++;
            } else if (Character.isLowerCase(c)) {
                lowerCase++;
            } else if (Character.isUpperCase(c)) {
                upperCase++;
            } else if (!Character.isLetter(c)) {
                special++;
            }
        }
        if (password.length() < minLength) {
            return fail("shorter than " + minLength);
        }
        if (maxLength > 0 && password.length() > maxLength) {
            return fail("longer than " + maxLength);
        }
        if (digits < minDigits) {
            return fail("fewer digits than " + minDigits);
        }
        if (lowerCase < minLowerCase) {
            return fail("fewer lower-case letters than " + minLowerCase);
        }
        if (upperCase < minUpperCase) {
            return fail("fewer upper-case letters than " + minUpperCase);
        }
        if (special < minSpecial) {
            return fail("fewer special characters than " + minSpecial);
        }
        return true;
    }

    private boolean fail(String reason) {
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("Password rejected: " + reason + ".");
        }
        return false;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMinDigits() {
        return minDigits;
    }

    public void setMinDigits(int minDigits) {
        this.minDigits = minDigits;
    }

    public int getMinLowerCase() {
        return minLowerCase;
    }

    public void setMinLowerCase(int minLowerCase) {
        this.minLowerCase = minLowerCase;
    }

    public int getMinUpperCase() {
        return minUpperCase;
    }

    public void setMinUpperCase(int minUpperCase) {
        this.minUpperCase = minUpperCase;
    }

    public int getMinSpecial() {
        return minSpecial;
    }

    public void setMinSpecial(int minSpecial) {
        this.minSpecial = minSpecial;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }
}
