package palio.modules;

import groovyx.net.http.ContentEncoding;
import groovyx.net.http.ContentType;
import groovyx.net.http.HttpResponseDecorator;
import groovyx.net.http.RESTClient;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Map;
import java.util.Properties;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;
import palio.modules.rest.JPalioRESTClient;

/**
 *
 * Moduł obsługujący zapytania REST
 * @jpalio_api_doc
 * @name REST
 * @section services
 */
public class REST extends Module {

    private static final String VERSION = "1.0.0";

    static {
        ModuleManager.registerModule("REST", REST.class, 2);
    }

    public REST(Instance instance, Properties params) {
        super(instance, params);
    }

    /**
     * Tworzy obiekt do wykonywania zapytań REST
     * @param url	Adres pod jakim nasłuchuje serwis
     * @return		JPalioRESTClient
     * @jpalio_api_doc
     * @name createRESTClient
     * @param String url
     * @throws URISyntaxException
     */
    public static JPalioRESTClient createRESTClient(String url) throws URISyntaxException {
        return new JPalioRESTClient(url);
    }

    /**
     *
     * Ustawia nagłówki w obiekcie do zapytań
     * @param client	Obiekt który punktuje do serwisu REST
     * @param headers	Obiekt zawiera nagłówki do ustawienia
     * @return void
     * @jpalio_api_doc
     * @name setHeaders
     * @param JPalioRESTClient client
     * @param Map<?, ?> headers
     */
    public static void setHeaders(JPalioRESTClient client, Map<?, ?> headers) {
        client.setHeaders(headers);
    }

    /**
     *
     * Ustawia content type w obiekcie do zapytań
     * @param client		Obiekt do komunikacji z serwisem REST
     * @param contentType	ContentType
     * @jpalio_api_doc
     * @name setContentType
     * @param JPalioRESTClient client
     * @param ContentType contentType
     */
    public static void setContentType(JPalioRESTClient client, ContentType contentType) {
        client.setContentType(contentType);
    }

    /**
     *
     * Znajduje typ komunikacji po jego nazwie
     * @param contentTypeName	String
     * @return ContentType
     * @jpalio_api_doc
     * @name getContentTypeByName
     * @param String contentTypeName
     */
    public static ContentType getContentTypeByName(String contentTypeName) {
        return ContentType.valueOf(contentTypeName);
    }

    /**
     * Zwraca klienta RESTClient używanego przez obiekt do komunikacji REST
     * @param client
     * @return RESTClient
     * @jpalio_api_doc
     * @name getRESTClient
     * @param JPalioRESTClient client
     */
    public static RESTClient getRESTClient(JPalioRESTClient client) {
        return client.getRESTClient();
    }

    /**
     * Rejestruje źródło kluczy w obiekcie do komunikacji REST
     * @param client
     * @param schemeName
     * @param port
     * @param keyStore
     * @return void
     * @throws KeyManagementException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @jpalio_api_doc
     * @name registerKeyStore
     * @param JPalioRESTClient client
     * @param String schemeName
     * @param int port
     * @param KeyStore keyStore
     */
    public static void registerKeyStore(JPalioRESTClient client, String schemeName, int port,
            KeyStore keyStore) throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        client.registerKeyStore(schemeName, port, keyStore);
    }

    /**
     * Ustawia uwierzytelnianie typu HTTPBasic
     * @param client
     * @param username
     * @param password
     * @return void
     * @jpalio_api_doc
     * @name basicAuthentication
     * @param JPalioRESTClient client
     * @param String username
     * @param String password
     */
    public static void basicAuthentication(JPalioRESTClient client, String username, String password) {
        client.basicAuthentication(username, password);
    }

    /**
     * Ignoruje błędy SSL z certyfikatem i walidacją strony
     * @param client
     * @return void
     * @throws KeyManagementException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @jpalio_api_doc
     * @name ignoreSLLIssues
     * @param JPalioRESTClient client
     */
    public static void ignoreSLLIssues(JPalioRESTClient client) throws KeyManagementException, UnrecoverableKeyException,
            NoSuchAlgorithmException, KeyStoreException {
        client.ignoreSSLIssues();
    }

    /**
     * Ustala rodzaje dekoderów dla zawartości w zależności od informacji w nagłówkach
     * @param client
     * @param encoding
     * @return void
     * @jpalio_api_doc
     * @name setContentEncodings
     * @param JPalioRESTClient client
     * @param Type[] encoding
     */
    public static void setContentEncodings(JPalioRESTClient client, ContentEncoding.Type[] encoding) {
        client.setContentEncodings(encoding);
    }

    /**
     * Znajduje rodzaj dekodera po nazwie
     * @param encodingName
     * @return Type
     * @jpalio_api_doc
     * @name getContentEncodingByName
     * @param String encodingName
     */
    public static ContentEncoding.Type getContentEncodingByName(String encodingName) {
        return ContentEncoding.Type.valueOf(encodingName);
    }

    /**
     * Wykonuje żądanie typu HEAD
     * @param client
     * @param path
     * @return HttpResponseDecorator
     * @throws ClientProtocolException
     * @throws URISyntaxException
     * @throws IOException
     * @jpalio_api_doc
     * @name head
     * @param JPalioRESTClient client
     * @param String path
     */
    public static HttpResponseDecorator head(JPalioRESTClient client, String path) throws ClientProtocolException,
            URISyntaxException, IOException {
        return client.head(path);
    }

    /**
     *
     * Wykonuje żądanie typu GET
     * @param client
     * @param path
     * @param query
     * @return HttpResponseDecorator
     * @throws ClientProtocolException
     * @throws IOException
     * @throws URISyntaxException
     * @jpalio_api_doc
     * @name get
     * @param JPalioRESTClient client
     * @param String path
     * @param Map<String, ?> query
     */
    public static HttpResponseDecorator get(JPalioRESTClient client, String path, Map<String, ?> query)
            throws ClientProtocolException, IOException, URISyntaxException {
        return client.get(path, query);
    }

    /**
     * Wykonuje żadanie typu POST
     * @param client
     * @param path
     * @param body
     * @return HttpResponseDecorator
     * @throws ClientProtocolException
     * @throws URISyntaxException
     * @throws IOException
     * @jpalio_api_doc
     * @name post
     * @param JPalioRESTClient client
     * @param String path
     * @param Map<String, ?> body
     */
    public static HttpResponseDecorator post(JPalioRESTClient client, String path, Map<String, ?> body)
            throws ClientProtocolException, URISyntaxException, IOException {
        return client.post(path, body);
    }

    /**
     * Wykonuje żadanie typu POST oraz pozwala na ustalenie typu żądania
     * @param client
     * @param path
     * @param body
     * @param requestContentType
     * @return HttpResponseDecorator
     * @throws ClientProtocolException
     * @throws URISyntaxException
     * @throws IOException
     * @jpalio_api_doc
     * @name post
     * @param JPalioRESTClient client
     * @param String path
     * @param Map<String, ?> body
     * @param ContentType requestContentType
     */
    public static HttpResponseDecorator post(JPalioRESTClient client, String path, Map<String, ?> body,
            ContentType requestContentType) throws ClientProtocolException,
            URISyntaxException, IOException {
        return client.post(path, body, requestContentType);
    }

    /**
     * Wykonuje żadanie typu DELETE
     * @param client
     * @param path
     * @param query
     * @return HttpResponseDecorator
     * @throws ClientProtocolException
     * @throws URISyntaxException
     * @throws IOException
     * @jpalio_api_doc
     * @name delete
     * @param JPalioRESTClient client
     * @param String path
     * @param Map<String, ?> query
     */
    public static HttpResponseDecorator delete(JPalioRESTClient client, String path, Map<String, ?> query)
            throws ClientProtocolException, URISyntaxException, IOException {
        return client.delete(path, query);
    }

    /**
     * Wykonuje żadanie typu PUT
     * @param client
     * @param path
     * @param body
     * @return HttpResponseDecorator
     * @throws ClientProtocolException
     * @throws URISyntaxException
     * @throws IOException
     * @jpalio_api_doc
     * @name put
     * @param JPalioRESTClient client
     * @param String path
     * @param Map<String, ?> body
     */
    public static HttpResponseDecorator put(JPalioRESTClient client, String path, Map<String, ?> body)
            throws ClientProtocolException, URISyntaxException, IOException {
        return client.put(path, body);
    }

    /**
     * Wykonuje żadanie typu OPTIONS
     * @param client
     * @param path
     * @param query
     * @return HttpResponseDecorator
     * @throws ClientProtocolException
     * @throws URISyntaxException
     * @throws IOException
     * @jpalio_api_doc
     * @name options
     * @param JPalioRESTClient client
     * @param String path
     * @param Map<String, ?> query
     */
    public static HttpResponseDecorator options(JPalioRESTClient client, String path, Map<String, ?> query)
            throws ClientProtocolException, URISyntaxException, IOException {
        return client.options(path, query);
    }

    /**
     *
     * Wysyła multiparta na serwer
     * @param client
     * @param path
     * @param parts
     * @return HttpResponseDecorator
     * @throws ClientProtocolException
     * @throws IOException
     * @throws URISyntaxException
     * @jpalio_api_doc
     * @name postMultipart
     * @param JPalioRESTClient client
     * @param String path
     * @param Map<String, ContentBody> parts
     */
    public static HttpResponseDecorator postMultipart(JPalioRESTClient client, String path, Map<String, ContentBody> parts)
            throws ClientProtocolException, IOException, URISyntaxException {
        return client.postMultipart(path, parts);
    }

    /*
     * Tworzy obiekt reprezentujący plik proxy
     * @param data
     * @param fileName
     * @return
     */
    public static ByteArrayBody createByteArrayBody(byte[] data, String fileName) {
        return new ByteArrayBody(data, fileName);
    }

    /**
     * @param data
     * @param contentType
     * @param fileName
     * @return
     */
    public static ByteArrayBody createByteArrayBody(byte[] data, org.apache.http.entity.ContentType contentType, String fileName) {
        return new ByteArrayBody(data, contentType, fileName);
    }

    /**
     * @param data
     * @param mimeType
     * @param fileName
     * @return
     */
    public static ByteArrayBody createByteArrayBody(byte[] data, String mimeType, String fileName) {
        org.apache.http.entity.ContentType contentType = org.apache.http.entity.ContentType.getByMimeType(mimeType);
        if (contentType == null) {
            contentType = org.apache.http.entity.ContentType.create(mimeType);
        }
        return createByteArrayBody(data, contentType, fileName);
    }

    /**
     * @param file
     * @param contentType
     * @return
     */
    public static FileBody createFileBody(File file, org.apache.http.entity.ContentType contentType) {
        return new FileBody(file, contentType);
    }

    /**
     * @param file
     * @param mimeType
     * @return
     */
    public static FileBody createFileBody(File file, String mimeType) {
        org.apache.http.entity.ContentType contentType = org.apache.http.entity.ContentType.getByMimeType(mimeType);
        if (contentType == null) {
            contentType = org.apache.http.entity.ContentType.create(mimeType);
        }
        return createFileBody(file, contentType);
    }

    /**
     * @param data
     * @param contentType
     * @return
     */
    public static StringBody createTextBody(String data, org.apache.http.entity.ContentType contentType) {
        return new StringBody(data, contentType);
    }

    /**
     * @param data
     * @param mimeType
     * @return
     */
    public static StringBody createTextBody(String data, String mimeType) {
        org.apache.http.entity.ContentType contentType = org.apache.http.entity.ContentType.getByMimeType(mimeType);
        if (contentType == null) {
            contentType = org.apache.http.entity.ContentType.create(mimeType);
        }
        return createTextBody(data, contentType);
    }

    /**
     * @return the VERSION
     */
    @Override
    public String getVersion() {
        return VERSION;
    }
}
