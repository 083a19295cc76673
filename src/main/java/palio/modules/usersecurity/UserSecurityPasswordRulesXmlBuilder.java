/*
 * Turns the XML text of one instance object into a UserSecurityPasswordRules value. build fetches
 * the content through the instance, and parse reads it with a DOM parser. Parsing makes two passes
 * over the root's direct children. The first folds every default element into one rule, and the
 * second gives each role element its own copy of that finished rule, so roles inherit the
 * default's overrides wherever the default appears. readLimits and readInt change only limits
 * whose attributes are present, and format errors end as IllegalStateException, except unparsable
 * numbers, which surface as NumberFormatException.
 */
package palio.modules.usersecurity;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jpalio.commons.builder.Builder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import palio.Instance;
import palio.modules.UserSecurity;
import palio.pelements.PObject;

/**
 * Builds the userSecurity module's password rules from the XML held in a Palio object (the
 * object's content, P_OBJECTS.TAG). The format:
 * <pre>
 * &lt;passwordRules&gt;
 *   &lt;default minLength="8" maxLength="0" minDigits="1" minLowerCase="1"
 *            minUpperCase="1" minSpecial="0" maxAge="90"/&gt;
 *   &lt;role id="12" minLength="12" minSpecial="1"/&gt;
 *   &lt;role id="15" maxAge="30"/&gt;
 * &lt;/passwordRules&gt;
 * </pre>
 * All attributes are whole numbers and optional; maxLength and maxAge (in days) of 0 mean no
 * limit. <code>default</code> (at most one) starts from the module's default rule
 * (UserSecurity.DEFAULT_MODULE_PASSWORD_RULE) and overrides the attributes it gives; each
 * <code>role</code> starts from the resulting default rule and overrides its own attributes, and
 * governs the role with that id.
 * <p>{@link #build()} reads the object anew on every call; a missing object or malformed XML
 * raises IllegalStateException.
 */
public class UserSecurityPasswordRulesXmlBuilder implements Builder<UserSecurityPasswordRules> {

    private static final String ROOT_ELEMENT = "passwordRules";
    private static final String DEFAULT_ELEMENT = "default";
    private static final String ROLE_ELEMENT = "role";
    private static final String ROLE_ID_ATTRIBUTE = "id";

    private final String objectCode;
    private final Instance instance;

    public UserSecurityPasswordRulesXmlBuilder(String objectCode, Instance instance) {
        this.objectCode = objectCode;
        this.instance = instance;
    }

    public UserSecurityPasswordRules build() {
        String xml;
        try {
            PObject object = instance.getObject(objectCode);
            if (object == null) {
                throw new IllegalStateException("No object with code " + objectCode + ".");
            }
            xml = object.getContent();
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read object " + objectCode + ": " + e.getMessage(), e);
        }
        // Checked here because parse trims the text and would otherwise fail with a
        // NullPointerException.
        if (xml == null) {
            throw new IllegalStateException("Object " + objectCode + " has no content.");
        }
        return parse(xml);
    }

    private UserSecurityPasswordRules parse(String xml) {
        Element root;
        try {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Trimming lets content that starts with whitespace or a newline still carry an XML
            // declaration, which the parser accepts only at the very start of the text.
            Document document = documentBuilder.parse(new InputSource(new StringReader(xml.trim())));
            root = document.getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("Malformed password rules in object " + objectCode + ": " + e.getMessage(), e);
        }
        if (!ROOT_ELEMENT.equals(root.getTagName())) {
            throw new IllegalStateException("Password rules in object " + objectCode + " must have the root element <"
                    + ROOT_ELEMENT + ">, not <" + root.getTagName() + ">.");
        }

        // Copied so that overrides from the XML never alter the shared module default; the rule
        // built with the userSecurity logger is the fallback when no module default is set.
        UserSecurityPasswordRule defaultRule = UserSecurity.DEFAULT_MODULE_PASSWORD_RULE != null
                ? UserSecurity.DEFAULT_MODULE_PASSWORD_RULE.copy()
                : new UserSecurityPasswordRule(palio.Logger.getLogger(instance, "userSecurity"));
        NodeList children = root.getChildNodes();
        // First pass handles only default elements, in document order, so a later default
        // overrides attributes set by an earlier one.
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element && DEFAULT_ELEMENT.equals(((Element) node).getTagName())) {
                readLimits((Element) node, defaultRule);
            }
        }

        Map<Long, UserSecurityPasswordRule> roleRules = new HashMap<Long, UserSecurityPasswordRule>();
        // Runs only after the default rule is complete, so each role copies the final default even
        // when the role element comes before the default in the text.
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            if (ROLE_ELEMENT.equals(element.getTagName())) {
                String id = element.getAttribute(ROLE_ID_ATTRIBUTE);
                // DOM returns an empty string for an absent attribute, so a missing id and id=""
                // are rejected alike.
                if (id.length() == 0) {
                    throw new IllegalStateException("<" + ROLE_ELEMENT + "> without " + ROLE_ID_ATTRIBUTE
                            + " in object " + objectCode + ".");
                }
                UserSecurityPasswordRule rule = defaultRule.copy();
                readLimits(element, rule);
                // A repeated id replaces the earlier role's rule; id=" 12 " maps to 12, while a
                // non-numeric id throws NumberFormatException.
                roleRules.put(Long.valueOf(id.trim()), rule);
            } else if (!DEFAULT_ELEMENT.equals(element.getTagName())) {
                throw new IllegalStateException("Unknown element <" + element.getTagName() + "> in object " + objectCode + ".");
            }
        }
        return new UserSecurityPasswordRules(defaultRule, roleRules);
    }

    /**
     * Mutates the given rule in place; for example, <role id="15" maxAge="30"/> applied to a
     * default with minLength 8 keeps 8 and sets maxAge to 30.
     */
    private static void readLimits(Element element, UserSecurityPasswordRule rule) {
        Integer value;
        if ((value = readInt(element, "minLength")) != null) rule.setMinLength(value.intValue());
        if ((value = readInt(element, "maxLength")) != null) rule.setMaxLength(value.intValue());
        if ((value = readInt(element, "minDigits")) != null) rule.setMinDigits(value.intValue());
        if ((value = readInt(element, "minLowerCase")) != null) rule.setMinLowerCase(value.intValue());
        if ((value = readInt(element, "minUpperCase")) != null) rule.setMinUpperCase(value.intValue());
        if ((value = readInt(element, "minSpecial")) != null) rule.setMinSpecial(value.intValue());
        if ((value = readInt(element, "maxAge")) != null) rule.setMaxAge(value.intValue());
    }

    private static Integer readInt(Element element, String name) {
        // Returns null for an absent or empty attribute so that the caller keeps the inherited
        // limit; " 90 " yields 90.
        String value = element.getAttribute(name);
        if (value.length() == 0) {
            return null;
        }
        return Integer.valueOf(value.trim());
    }
}
