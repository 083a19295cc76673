package palio.modules;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.SQLPalioConnector;
import palio.modules.core.Module;
import palio.modules.sms.SmsScriptFactory;
import palio.modules.sms.SmsServiceApi;
import palio.modules.sms.SmsServiceUnavailableException;
import palio.modules.sms.dao.SmsDAO;
import palio.modules.sms.model.Message;
import palio.modules.sms.model.MessageRecipient;

/**
 * Moduł umożliwiający wysyłanie smsów.
 * <br/><br/>Parametr konfiguracyjny <code>serviceApiImplClass</code> - nazwa klasy implementującej interfejs {@link SmsServiceApi}
 * dla konkretnego operatora. Klasa ta musi posiadać konstruktor o sygnaturze <code>(Instance, String, String)</code>,
 * gdzie kolejne argumenty to instancja oraz parametry konfiguracyjne <code>username</code> i <code>password</code>.
 * <br/><br/>Parametr konfiguracyjny <code>connectorName</code> - nazwa bazy danych skojarzonej z tym modułem, w której
 * zapisywane są wysyłane wiadomości.
 * <br/><br/>Parametr konfiguracyjny <code>test</code> - Jeżeli jego wartość będzie równa "true", to
 * będzie możliwe wysłanie wiadomości trybie testowym (bez wysyłania rzeczywistych smsów).
 * Istnieje możliwość ustawienia wysyłania w trybie testowym (patrz {@link #setTestMode(java.lang.Boolean)}.
 * <br/><br/>Parametr konfiguracyjny <code>timestamp</code> - Jeżeli jego wartość będzie równa "true", to
 * do treści wysyłanej wiadomości dołączany jest znacznik czasu.
 * 
 * @see SmsServiceApi
 */
public class Sms extends Module
{
    public static final String PARAM_SERVICE_API_IMPL_CLASS = "serviceApiImplClass";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_CONNECTOR_NAME = "connectorName";
    public static final String PARAM_TEST_NAME = "test";

    private final SmsServiceApi serviceApi;
    private final SmsDAO smsDao;
    private boolean testMode;
    private boolean testModePossible;
    private boolean addTimestamp;


    static
    {
        ModuleManager.registerModule("sms", Sms.class, 3);
    }


    /**
     * Konstruktor modułu
     *
     * @param instance Obiekt reprezentujący bieżącą instancję
     * @param parameters Parametry konfiguracyjne
     * @throws PalioException
     */
    public Sms(Instance instance, Properties parameters) throws PalioException
    {
        super(instance, parameters);

        Logger.info(instance, "Autoupdate sms database...");
        SQLPalioConnector connector = (SQLPalioConnector)instance.getPalioConnector();
        // Creates or upgrades the module tables on every construction, keyed by getVersion.
        connector.createOrUpdateDatabaseForModule(false, "sms", getVersion(), new SmsScriptFactory());
        Logger.info(instance, "Autoupdate sms database... Done.");

        // testModePossible is fixed here. isTestModeEnabled needs both flags, so setTestMode
        // cannot enable test mode unless the "test" parameter is exactly "true".
        testMode = testModePossible = "true".equals(getConfigParam(PARAM_TEST_NAME));

        String paramValue = getConfigParam(Sms.PARAM_SERVICE_API_IMPL_CLASS);
        // Unlike the case-sensitive check of "test", new Boolean accepts "true" in any letter
        // case, so "TRUE" also turns the timestamp on.
        addTimestamp = new Boolean(getConfigParam("timestamp"));
        smsDao = new SmsDAO(instance, getConfigParam(PARAM_CONNECTOR_NAME));

        try
        {
            Class<?> clazz = Class.forName(paramValue);
            // getConstructor finds only a public constructor with exactly these parameter types.
            Constructor<?> ctor = clazz.getConstructor(Instance.class, String.class, String.class);
            serviceApi = (SmsServiceApi)ctor.newInstance(instance, getConfigParam(PARAM_USERNAME), getConfigParam(PARAM_PASSWORD));
        }
        catch (NoSuchMethodException ex)
        {
            throw new PalioException("Sms service API implementation class must have constructor "
                    + "with arguments: instance, username, password");
        }
        catch (Exception ex)
        {
            // Wraps a missing class, a failing constructor and a class that does not implement
            // SmsServiceApi.
            throw new PalioException(ex);
        }
    }


    @Override
    public String getVersion()
    {
        // Schema version used by the database autoupdate in the constructor.
        return "1.2.2";
    }


    /**
     * Metoda wysyłająca SMS
     *
     * @param recipientPhoneNumbers Kolekcja numerów telefonów odbiorców
     * @param subject Temat wiadomości
     * @param content Treść wiadomości
     * @param sender Nadawca wiadomości
     * @param deliveryDate Data dostarczenia wiadomości
     * @param type Typ wiadomości
     * @throws PalioException
     */
    public void send(List recipientPhoneNumbers, String subject, String content, String sender, Date deliveryDate, String type) throws PalioException
    {
        Sql sql = (Sql)instance.getModule("sql");

        //zapisanie wiadomości w bazie i pobranie jej identyfikatora
        //zapisanie listy adresatów i pobranie ich identyfikatorów
        Message message = new Message();
        List<MessageRecipient> messageRecipients = new ArrayList<MessageRecipient>();
        try
        {
            sql.transactionStart();
            // Enlists the connector named by connectorName, so the message and all its recipients
            // commit or roll back together.
            sql.transactionAdd(smsDao.getConnectorName());

            message.setSender(sender);
            message.setSubject(subject);
            message.setContent(content);
            message.setCreateDate(new Date());
            message.setDeliveryDate(deliveryDate);
            // A null type selects SIMPLE. Any other value must equal a Message.Type constant name,
            // or valueOf throws IllegalArgumentException.
            message.setType(type==null ? Message.Type.SIMPLE : Message.Type.valueOf(type));
            // The message row is saved before the timestamp is appended, so the database keeps the
            // plain content while the operator receives the timestamped text.
            smsDao.addMessage(message);

            // dodanie do wysyłanej wiadomości znacznika czasu
            if (addTimestamp)
                message.setContent(content + " - " + Palio.toString(new Date(), "dd.MM.yyyy/HH:mm:ss"));

            for (Object recipientPhoneNumber : recipientPhoneNumbers)
            {
                MessageRecipient messageRecipient = new MessageRecipient();
                messageRecipient.setMessageId(message.getId());
                // Elements must be Strings; the array overloads convert each element with toString
                // first.
                messageRecipient.setPhoneNumber((String)recipientPhoneNumber);
                smsDao.addMessageRecipient(messageRecipient);
                messageRecipients.add(messageRecipient);
            }

            sql.commit();
        }
        catch (PalioException ex)
        {
            sql.rollback();
            throw ex;
        }
        finally
        {
            sql.transactionStop();
        }


        //wysłanie sms-a przez api operatora
        try
        {
            // Sending runs after the first commit, so the message and its recipients stay stored
            // even if sending fails. Only SmsServiceUnavailableException becomes an error code;
            // any other exception propagates and the second update is skipped.
            serviceApi.send(message, messageRecipients);
        }
        catch (SmsServiceUnavailableException ex)
        {
            //TODO: zapisanie kolejki na wysyłkę i zapisanie stosownego błędu
            //ewentualnie ponowione wysłanie za jakiś czas
            message.setErrorCode(ex.getErrorCode().getValue());
        }


        //zapisanie w bazie kodu błędu wiadomości
        //oraz identyfikatora u operatora i statusu dla poszczególnych odbiorców
        try
        {
            sql.transactionStart();
            sql.transactionAdd(smsDao.getConnectorName());

            // In this method the error code is set only by the catch above.
            if (message.getErrorCode() != null)
                smsDao.setMessageErrorCode(message.getId(), message.getErrorCode());

            for (MessageRecipient messageRecipient : messageRecipients)
            {
                // This method never sets the provider id or status, so the values written are
                // whatever serviceApi.send left on the recipient objects. A null status is stored
                // as null.
                smsDao.setMessageRecipientSendigData(messageRecipient.getId(),
                        messageRecipient.getProviderId(),
                        messageRecipient.getStatus()!=null ? messageRecipient.getStatus().name() : null
                        );
            }

            sql.commit();
        }
        catch (PalioException ex)
        {
            sql.rollback();
            throw ex;
        }
        finally
        {
            sql.transactionStop();
        }
    }


    public void send(Object[] recipientPhoneNumbers, String subject, String content, String sender, Date deliveryDate, String type) throws PalioException
    {
        List<String> recipientPhoneNumbersList = new ArrayList<String>(recipientPhoneNumbers.length);
        for (Object recipientPhoneNumber : recipientPhoneNumbers)
            recipientPhoneNumbersList.add(recipientPhoneNumber.toString());
        send(recipientPhoneNumbersList, subject, content, sender, deliveryDate, type);
    }


    public void send(String recipientPhoneNumber, String subject, String content, String sender, Date deliveryDate, String type) throws PalioException
    {
        send(Collections.singletonList(recipientPhoneNumber), subject, content, sender, deliveryDate, type);
    }


    public void send(List recipientPhoneNumbers, String content, String sender, Date deliveryDate, String type) throws PalioException
    {
        send(recipientPhoneNumbers, null, content, sender, deliveryDate, type);
    }


    public void send(Object[] recipientPhoneNumbers, String content, String sender, Date deliveryDate, String type) throws PalioException
    {
        send(recipientPhoneNumbers, null, content, sender, deliveryDate, type);
    }


    public void send(String recipientPhoneNumber, String content, String sender, Date deliveryDate, String type) throws PalioException
    {
        send(recipientPhoneNumber, null, content, sender, deliveryDate, type);
    }


    public boolean isTestModeEnabled()
    {
        return testMode && testModePossible;
    }


    public void setTestMode(Boolean test)
    {
        // A null argument throws NullPointerException on unboxing.
        testMode = test;
    }
}
