package palio.modules.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Supplies a fixed login and password to JavaMail when a server asks for authentication. The mail
 * and email modules hand it to Session.getInstance for SMTP AUTH and mailbox logins.
 */
public class MailAuthenticator extends Authenticator {
    private final String login;
    private final String password;

    public MailAuthenticator(String login, String password) {
        this.login = login;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(login, password);
    }
}
