package palio.modules;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jpalio.modules.PalioParam;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.http.HttpEntity;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.TCPConnector;
import palio.modules.core.Module;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 *
 * @jpalio_api_doc
 * @name net
 * @section services
 * @intro Moduł sieciowy udostępniający niezbędny zestaw narzędzi
 * do komunikacji sieciowej z poziomu skryptów.
 * Obsługiwane protokoły to
 * <ul>
 *     <li>TCP/IP</li>
 *     <li>HTTP</li>
 *     <li>FTP</li>
 * </ul>
 */
public final class Net extends Module {
    private static final String VERSION = "1.2.8";

    static {
        ModuleManager.registerModule("net", Net.class, 2);
    }

  @Override
  public final String getVersion() {
    return VERSION;
  }

    /**
     *
     * @param Properties params is object containing initial configuration data
     */
    public Net(Instance instance, Properties params) {
        super(instance, params);
    }

    /**
     *
     * Zwraca adres IP klienta, który wygenerował zapytanie
     * @jpalio_api_doc
     * @name getClientIP
     */
    public static final String getClientIP() {
        return Instance.getCurrent().getClientIP();
    }

    /**
     *
     * Pobiera protokół, dla którego wygenerowano zapytanie.
     * @jpalio_api_doc
     * @name getQueryProtocol
     */
    public static final String getQueryProtocol() {
        return Instance.getCurrent().getQueryProtocol();
    }

    /**
     *
     * Pobiera nazwę hosta, pod którą wygenerowano zapytanie.
     * @jpalio_api_doc
     * @name getQueryHost
     */
    public static final String getQueryHost() {
        return Instance.getCurrent().getQueryHost();
    }

    /**
     *
     * Pobiera część zapytania od znaku "/". Parametry zapytania są odseparowane od URI za pomocą znaku zapytania.
     * @jpalio_api_doc
     * @name getQueryURI
     */
    public static final String getQueryURI() {
        return Instance.getCurrent().getQueryURI();
    }

    /**
     *
     * Pobiera parametry zapytania.
     * @jpalio_api_doc
     * @name getQueryParams
     */
    public static final String getQueryParams() {
        return Instance.getCurrent().getQueryParams();
    }

    /**
     *
     * @jpalio_api_doc
     * @name getHostName
     * @param null String addressIP
     * @return String
     * @throws PalioException
     */
    public static String getHostName(String addressIP) throws PalioException {
        if (addressIP == null) {
            return null;
        }
        try {
            InetAddress address = InetAddress.getByName(addressIP);
            return address != null ? address.getHostName() : null;
        } catch (UnknownHostException e) {
            throw new PalioException(e);
        }
    }

    /**
     *
     * @jpalio_api_doc
     * @name write
     * @param String name
     * @param byte[] data
     * @throws PalioException
     * @throws UnsupportedEncodingException
     */
    public void write(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String name, byte[] data) throws PalioException, UnsupportedEncodingException {
        ((TCPConnector) instance.getConnector(name)).write(data);
    }

    /**
     *
     * @jpalio_api_doc
     * @name write
     * @param String name
     * @param String data
     * @throws PalioException
     * @throws UnsupportedEncodingException
     */
    public void write(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)  String name, String data) throws PalioException, UnsupportedEncodingException {
        ((TCPConnector) instance.getConnector(name)).write(data);
    }

    /**
     *
     * @param query
     * @return
     * @throws palio.PalioException
     * @throws java.io.UnsupportedEncodingException
     * @jpalio_api_doc
     * @name read
     * @param String name
     * @param byte[] query
     * @throws PalioException
     * @throws UnsupportedEncodingException
     */
    public final byte[] read(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)  String name, byte[] query) throws PalioException, UnsupportedEncodingException {
        return ((TCPConnector) instance.getConnector(name)).read(query);
    }

    /**
     *
     * @param query
     * @return
     * @throws palio.PalioException
     * @throws java.io.UnsupportedEncodingException
     * @jpalio_api_doc
     * @name read
     * @param String name
     * @param String query
     * @throws PalioException
     * @throws UnsupportedEncodingException
     */
    public String read(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)  String name, String query) throws PalioException, UnsupportedEncodingException {
        return ((TCPConnector) instance.getConnector(name)).read(query);
    }

    /**
     *
     * @param host String host is socket server host
     * @param port Long port is port listened by server
     * @param query byte[] query is data to be sent to server
     * @return byte[] server reply
     * @throws IOException
     * @jpalio_api_doc
     * @name read
     * @param String host
     * @param Long port
     * @param byte[] query
     * @throws IOException
     */
    public static byte[] read(String host, Long port, byte[] query) throws IOException {
        Socket socket = new Socket(host, port.intValue());
        try {
            if (query != null) {
                OutputStream out = socket.getOutputStream();
                out.write(query);
                out.flush();
            }
            InputStream in = new BufferedInputStream(socket.getInputStream());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(in.available());
            int i = in.read();
            while (i != -1) {
                bytes.write(i);
                i = in.read();
            }
            return bytes.toByteArray();
        } finally {
            socket.close();
        }
    }

    /**
     *
     * @param host String host is socket server host
     * @param port Long port is port listened by server
     * @param data byte[] is data to be sent to server
     * @throws IOException
     * @jpalio_api_doc
     * @name write
     * @param String host
     * @param Long port
     * @param byte[] data
     * @throws IOException
     */
    public static void write(String host, Long port, byte[] data) throws IOException {
        Socket socket = new Socket(host, port.intValue());
        try {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        } finally {
            socket.close();
        }
    }

    /**
     *
     * Umożliwia komunikację z serwerem oraz serwisami WWW z wysyłaniem żądań HTTP typu POST.
     * http_post
     * @jpalio_api_doc
     * @name httpPost
     * @param String url
     * @param Map<String, Object> queryStringParams
     * @param Map<Object, Object> postParams
     * @param String username
     * @param String password
     * @return byte[]
     * @throws HttpException
     * @throws IOException
     * @throws PalioException
     */
    public static byte[] httpPost(String url, Map<String, Object> queryStringParams, Map<Object, Object> postParams,
            String username, String password) throws HttpException, IOException, PalioException {

        HttpClient client = new HttpClient();
        PostMethod method = new PostMethod(url);
        if (username != null) {
            client.getState().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(username, password));
            method.setDoAuthentication(true);
        }
        //ustawienia rozszerzone
        HttpMethodParams methodParams = method.getParams();
        methodParams.setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        methodParams.setParameter(HttpMethodParams.HTTP_ELEMENT_CHARSET, "UTF-8");//odbierane nagłówki
        methodParams.setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");//odbierana treść strony
        methodParams.setParameter(HttpMethodParams.HTTP_URI_CHARSET, "UTF-8");//przesyłane parametry

        try {
            if (queryStringParams != null) {
                NameValuePair[] pairs = new NameValuePair[queryStringParams.size()];
                int i = 0;
                for (Object key : queryStringParams.keySet()) {
                    pairs[i++] = new NameValuePair(key.toString(), queryStringParams.get(key).toString());
                }
                method.setQueryString(pairs);
            }
            if (postParams != null) {
                for (Map.Entry entry : postParams.entrySet()) {
                    String key = entry.getKey().toString();
                    Object value = entry.getValue();
                    if (value instanceof Object[]) {
                        for (Object obj : (Object[]) value) {
                            method.addParameter(key, obj.toString());
                        }
                    } else if (value instanceof Collection) {
                        for (Object obj : (Collection) value) {
                            method.addParameter(key, obj.toString());
                        }
                    } else {
                        method.addParameter(entry.getKey().toString(), entry.getValue().toString());
                    }
                }
            }
            int statusCode = client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK) {
                throw new PalioException(statusCode, method.getStatusLine().toString());
            }
            return method.getResponseBody();
        } finally {
            method.releaseConnection();
        }
    }

    /**
     *
     * @param url
     * @param postParams
     * @param username
     * @param password
     * @return
     * @throws org.apache.commons.httpclient.HttpException
     * @throws java.io.IOException
     * @throws palio.PalioException
     */
    public static byte[] httpPost(String url, Map postParams, String username, String password) throws HttpException, IOException, PalioException {
        return httpPost(url, (Map) null, postParams, username, password);
    }

    /**
     *
     * @param url
     * @param postParams
     * @return
     * @throws org.apache.commons.httpclient.HttpException
     * @throws java.io.IOException
     * @throws palio.PalioException
     */
    public static byte[] httpPost(String url, Map postParams) throws HttpException, IOException, PalioException {
        return httpPost(url, (Map) null, postParams, null, null);
    }

    /**
     *
     * http_post_multipart
     * @param url
     * @param postParams
     * @param files
     * @param username
     * @param password
     * @return
     * @throws org.apache.commons.httpclient.HttpException
     * @throws java.io.IOException
     * @throws palio.PalioException
     */
    public static byte[] httpPostMultipart(String url, Map<Object, Object> postParams, Map<Object, Object> files,
            String username, String password) throws HttpException, IOException, PalioException {

        CloseableHttpClient client = HttpClients.createDefault();
        HttpPost method = new HttpPost(url);

        HttpClientContext httpContext = HttpClientContext.create();
        if (username != null) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(
                    org.apache.http.auth.AuthScope.ANY,
                    new org.apache.http.auth.UsernamePasswordCredentials(username, password));
            httpContext.setCredentialsProvider(credentialsProvider);
        }

        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        try {
            if (postParams != null) {
                for (Map.Entry entry : postParams.entrySet()) {
                    String key = entry.getKey().toString();
                    Object value = entry.getValue();
                    if (value instanceof Collection) {
                        for (Object obj : (Collection) value) {
                            entityBuilder.addTextBody(key, obj.toString(), ContentType.TEXT_PLAIN.withCharset("UTF-8"));
                        }
                    } else if (value instanceof Object[]) {
                        for (Object obj : (Object[]) value) {
                            entityBuilder.addTextBody(key, obj.toString(), ContentType.TEXT_PLAIN.withCharset("UTF-8"));
                        }
                    } else {
                        entityBuilder.addTextBody(key, value.toString(), ContentType.TEXT_PLAIN.withCharset("UTF-8"));
                    }
                }
            }

            int size = files != null ? files.size() : 0;

            if (size > 0) {
                // each file is an array: [0] content, [1] file name, [3] mime type
                for (Map.Entry entry : files.entrySet()) {
                    String name = entry.getKey().toString();
                    Object tmp = entry.getValue();
                    if (tmp instanceof Collection) {
                        for (Object obj : (Collection) tmp) {
                            Object[] file = (Object[]) obj;
                            entityBuilder.addBinaryBody(name, (byte[]) file[0], ContentType.create((String) file[3]), (String) file[1]);
                        }
                    } else {
                        Object[] file = (Object[]) tmp;
                        entityBuilder.addBinaryBody(name, (byte[]) file[0], ContentType.create((String) file[3]), (String) file[1]);
                    }
                }
            }
            HttpEntity entity = entityBuilder.build();
            method.setEntity(entity);
            CloseableHttpResponse response = client.execute(method, httpContext);
            ByteArrayOutputStream result = null;
            try {
                HttpEntity resEntity = response.getEntity();
                if (resEntity == null) {
                    return null;
                }
                long resLen = resEntity.getContentLength();
                if (resLen > Integer.MAX_VALUE) {
                    throw new PalioException("Size of response is too big: " + resLen);
                }
                if (resLen < 1L) {
                    resLen = 1024L;
                }
                result = new ByteArrayOutputStream((int) resLen);
                resEntity.writeTo(result);

                byte[] res = result.toByteArray();
                EntityUtils.consume(resEntity);
                return res;
            } finally {
                response.close();
            }
        } finally {
            client.close();
        }
    }

    /**
     *
     * @param url
     * @param request
     * @param headerParams
     * @param username
     * @param password
     * @return
     * @throws org.apache.commons.httpclient.HttpException
     * @throws java.io.IOException
     * @throws palio.PalioException
     */
    public static byte[] httpPost(String url, RequestEntity request, Map<String, String> headerParams,
            String username, String password) throws HttpException, IOException, PalioException {

        HttpClient client = new HttpClient();
        PostMethod method = new PostMethod(url);
        if (username != null) {
            client.getState().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(username, password));
            method.setDoAuthentication(true);
        }
        if (headerParams != null) {
            for (Map.Entry<String, String> e : headerParams.entrySet()) {
                method.addRequestHeader(e.getKey(), e.getValue());
            }
        }
        //ustawienia rozszerzone
        HttpMethodParams methodParams = method.getParams();
        methodParams.setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        methodParams.setParameter(HttpMethodParams.HTTP_ELEMENT_CHARSET, "UTF-8");//odbierane nagłówki
        methodParams.setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");//odbierana treść strony
        methodParams.setParameter(HttpMethodParams.HTTP_URI_CHARSET, "UTF-8");//przesyłane parametry

        try {

            method.setRequestEntity(request);

            int statusCode = client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK) {
                throw new PalioException(statusCode, method.getStatusLine().toString());
            }
            return method.getResponseBody();

        } finally {
            method.releaseConnection();
        }
    }

    /**
     *
     * @param url
     * @param request
     * @param headerParams
     * @return
     * @throws org.apache.commons.httpclient.HttpException
     * @throws java.io.IOException
     * @throws palio.PalioException
     */
    public static byte[] httpPost(String url, RequestEntity request, Map<String, String> headerParams) throws HttpException, IOException, PalioException {
        return httpPost(url, request, headerParams, null, null);
    }

    /**
     *
     * @param url
     * @param params
     * @param username
     * @param password
     * @param timeout
     * @return
     * @throws org.apache.commons.httpclient.HttpException
     * @throws java.io.IOException
     * @throws palio.PalioException
     */
    public static byte[] httpGet(String url, Map<String, Object> params, String username, String password, Long timeout) throws HttpException, IOException, PalioException {
        return httpGet(url, params, null, username, password, timeout);
    }

    /**
     *
     * @param url
     * @param params
     * @param headerParams
     * @param username
     * @param password
     * @param timeout
     * @return
     * @throws org.apache.commons.httpclient.HttpException
     * @throws java.io.IOException
     * @throws palio.PalioException
     */
    public static byte[] httpGet(String url, Map<String, Object> params, Map<String, String> headerParams, String username,
            String password, Long timeout) throws HttpException, IOException, PalioException {

        HttpClient client = new HttpClient();
        GetMethod method = new GetMethod(url);
        if (username != null) {
            client.getState().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(username, password));
            method.setDoAuthentication(true);
        }
       if (headerParams != null) {
            for (Map.Entry<String, String> e : headerParams.entrySet()) {
                method.addRequestHeader(e.getKey(), e.getValue());
            }
        }

        //ustawienia rozszerzone
        HttpMethodParams methodParams = method.getParams();
        methodParams.setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        methodParams.setParameter(HttpMethodParams.HTTP_ELEMENT_CHARSET, "UTF-8");//odbierane nagłówki
        methodParams.setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");//odbierana treść strony
        methodParams.setParameter(HttpMethodParams.HTTP_URI_CHARSET, "UTF-8");//przesyłane parametry
        if (timeout != null) {
            methodParams.setParameter(HttpMethodParams.SO_TIMEOUT, timeout.intValue());
        }
        try {
            if (params != null) {
                NameValuePair[] pairs = new NameValuePair[params.size()];
                int i = 0;
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    pairs[i++] = new NameValuePair(entry.getKey(), entry.getValue().toString());
                }
                method.setQueryString(pairs);
            }
            int statusCode = client.executeMethod(method);
            if (statusCode == HttpStatus.SC_OK) {
                return method.getResponseBody();
            } else {
                throw new PalioException(statusCode, method.getStatusLine().toString());
            }
        } finally {
            method.releaseConnection();
        }
    }

    /**
     *
     * @param url
     * @param params
     * @param username
     * @param password
     * @return
     * @throws org.apache.commons.httpclient.HttpException
     * @throws java.io.IOException
     * @throws palio.PalioException
     */
    public static byte[] httpGet(String url, Map params, String username, String password) throws HttpException, IOException, PalioException {
        return httpGet(url, params, username, password, null);
    }

    /**
     *
     * @param url
     * @param params
     * @return
     * @throws org.apache.commons.httpclient.HttpException
     * @throws java.io.IOException
     * @throws palio.PalioException
     */
    public static byte[] httpGet(String url, Map params) throws HttpException, IOException, PalioException {
        return httpGet(url, params, null, null);
    }

    /**
     *
     * @param host
     * @param port
     * @param user
     * @param pass
     * @param path
     * @return
     * @throws java.io.IOException
     * @throws palio.PalioException
     */
    public static byte[] ftpGet(String host, Long port, String user, String pass, String path) throws IOException, PalioException {
        FTPClient ftp = new FTPClient();
        ftp.setRemoteVerificationEnabled(false);
        try {
            ftp.connect(host, port != null ? port.intValue() : 21);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new PalioException(ftp.getReplyCode(), "server reply code: " + ftp.getReplyCode());
            }
            ftp.login(user, pass);

            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new PalioException(ftp.getReplyCode(), "server reply code: " + ftp.getReplyCode());
            }
            ftp.enterLocalPassiveMode();

            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new PalioException(ftp.getReplyCode(), "server reply code: " + ftp.getReplyCode());
            }
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new PalioException(ftp.getReplyCode(), "server reply code: " + ftp.getReplyCode());
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(os);
            ftp.retrieveFile(path, bos);
            bos.flush();

            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new PalioException(ftp.getReplyCode(), "server reply code: " + ftp.getReplyCode());
            }
            return os.toByteArray();
        } finally {
            if (ftp.isConnected()) {
                try {
                    ftp.logout();
                } catch (IOException e) {
                    // ignored, the connection is closed below
                }
                try {
                    ftp.disconnect();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Funkcja do pobierania daty ostatniej modyfikacji zasobu o podanym URL w postaci datownika.
     * <code>import java.net.URL;</code>
     *
     * @fun.param
     *
     * resourceUrl - encja <code>String</code> reprezentująca URL zasobu.
     *
     * @return Obiekt <code>datownik</code> reprezentujący datę i czas ostatniej modyfikacji zasobu
     * o podanym URL lub <code>null</code> jeśli data ostatniej modyfikacji nie jest zdefiniowana.
     * @jpalio_api_doc
     * @name getResourceModificationDate
     * @param String resourceUrl
     * @throws IOException
     */
    public static Date getResourceModificationDate(String resourceUrl) throws IOException {
        long lastModified = (new URL(resourceUrl)).openConnection().getLastModified();
        return lastModified == 0 ? null : new Date(lastModified);
    }

    /**
     * Funkcja do pobierania typu zasobu o podanym URL w postaci tekstu.
     * <code>import java.net.URL;</code>
     *
     * @fun.param
     *
     * resourceUrl - encja <code>String</code> reprezentująca URL zasobu.
     *
     * @return Tekst reprezentujący typ zasobu o podanym URL lub <code>null</code> jeśli typ nie jest zdefiniowany.
     * @jpalio_api_doc
     * @name getResourceContentType
     * @param String resourceUrl
     * @throws IOException
     */
    public static String getResourceContentType(String resourceUrl) throws IOException {
        String contentType = (new URL(resourceUrl)).openConnection().getContentType();
        if (contentType == null) {
            return null;
        }
        int index = contentType.indexOf(';');
        return index > 0 ? contentType.substring(0, index) : contentType;
    }

    /**
     * Funkcja do pobierania wartości pola <code>headerName</code> z nagłówka
     * zasobu o podanym URL. Jeśli taki nagłówek nie istnieje to <code>null</code>.
     * <code>import java.net.URL;</code>
     *
     * @fun.param
     *
     * resourceUrl - encja <code>String</code> reprezentująca URL zasobu.
     *
     * @return Wartość pola nagłówka zasobu o podanym URL lub <code>null</code> jeśli pole nie istnieje.
     * @jpalio_api_doc
     * @name getResourceHeaderField
     * @param String resourceUrl
     * @param String headerName
     * @throws IOException
     */
    public static String getResourceHeaderField(String resourceUrl, String headerName) throws IOException {
        String header = (new URL(resourceUrl)).openConnection().getHeaderField(headerName);
        return header;
    }

    /**
     * Metoda zwraca listę parametrów żądania
     * @jpalio_api_doc
     * @name getRequestParameterNames
     */
    public static List getRequestParameterNames() {
        return new ArrayList(Instance.getCurrent().getRequest().getParameterMap().keySet());
    }
}
