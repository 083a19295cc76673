/*
 * Wraps a Groovy RESTClient for Java callers. Each verb method builds the named-argument map the
 * client expects, holding path plus query, body or requestContentType when given, and casts the
 * response to HttpResponseDecorator. The configuration methods change the single wrapped client,
 * so headers, content type, encodings, authentication and SSL settings apply to every later
 * request. postMultipart instead calls the client's general request method with a closure that
 * attaches a multipart entity.
 */
package palio.modules.rest;

import groovy.lang.Closure;

import groovyx.net.http.ContentEncoding;
import groovyx.net.http.ContentType;
import groovyx.net.http.HttpResponseDecorator;
import groovyx.net.http.Method;
import groovyx.net.http.RESTClient;
import groovyx.net.http.URIBuilder;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;

public class JPalioRESTClient {
	private final RESTClient client;

	/**
	 * The URL becomes the client's base URI; a malformed one raises URISyntaxException.
	 */
	public JPalioRESTClient(String url) throws URISyntaxException {
		client = new RESTClient(url);
	}

	public RESTClient getRESTClient() {
		return client;
	}

	public void setHeaders(Map<?,?> headers) {
		client.setHeaders(headers);
	}

	public void setContentType(ContentType contentType) {
		client.setContentType(contentType);
	}

	public void setContentEncodings(ContentEncoding.Type[] encodings) {
		// The cast passes the array as the varargs list itself, one encoding per element.
		client.setContentEncoding((Object[])encodings);
	}
	
	/**
	 * Registers a scheme in the underlying Apache HttpClient scheme registry, using the key store
	 * as the socket factory's trust store and replacing any scheme already registered under that
	 * name. It applies to later connections on that scheme and port.
	 */
	public void registerKeyStore(String schemeName, int port, KeyStore keyStore) throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
		client.getClient().getConnectionManager().getSchemeRegistry().register(
			new Scheme(
				schemeName,
				port,
				new SSLSocketFactory(keyStore)
			)
		);
	}
	
	public void basicAuthentication(String username, String password) {
		client.getAuth().basic(username, password);
	}

	public void ignoreSSLIssues() throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
		client.ignoreSSLIssues();
	}
	
	public HttpResponseDecorator head(String path) throws ClientProtocolException, URISyntaxException, IOException {
		Map<String,Object> headParams = new HashMap<String, Object>();
		headParams.put("path", path);
		HttpResponseDecorator resp = (HttpResponseDecorator)client.head(headParams);
		return resp;
	}
	
	public HttpResponseDecorator get(String path, Map<String,?> query) throws ClientProtocolException, IOException, URISyntaxException {
		Map<String,Object> getParams = new HashMap<String, Object>();
		getParams.put("path", path);
		// A null query leaves the key out rather than putting a null value into the map.
		if (query != null) {
			getParams.put("query", query);
		}
		HttpResponseDecorator resp = (HttpResponseDecorator)client.get(getParams);
		return resp;
	}

	public HttpResponseDecorator post(String path, Map<String,?> body) throws ClientProtocolException, URISyntaxException, IOException {
		// Uses whatever content type is currently the client's default as the request content
		// type.
		return post(path, body, (ContentType) client.getContentType());
	}

	public HttpResponseDecorator post(String path, Map<String,?> body, ContentType requestContentType) throws ClientProtocolException, URISyntaxException, IOException {
		Map<String,Object> postParams = new HashMap<String, Object>();
		postParams.put("path", path);
		// The request content type decides how the body map is encoded, for example as JSON or as
		// URL-encoded form fields.
		postParams.put("requestContentType", requestContentType);
		if (body != null) {
			postParams.put("body", body);
		}
		HttpResponseDecorator resp = (HttpResponseDecorator)client.post(postParams);
		return resp;
	}

	public HttpResponseDecorator postMultipart(String path, Map<String,ContentBody> parts) throws ClientProtocolException, IOException, URISyntaxException {
		// Copies the client's base URI into a new builder, so setting the path here leaves the
		// client's default URI unchanged.
		URIBuilder uri = new URIBuilder(((URIBuilder)client.getUri()).toURI());
		uri.setPath(path);

		// The closure's argument is treated as the outgoing POST request, and ContentType.ANY is
		// passed as the response type.
		HttpResponseDecorator response = (HttpResponseDecorator)client.request(uri, Method.POST, ContentType.ANY, new Closure<Object>(null) {
			private static final long serialVersionUID = 1L;
			
			@Override
			public Object call(Object arg) {
				HttpEntityEnclosingRequestBase request = (HttpEntityEnclosingRequestBase)arg;
				
				MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();	
				// Each map entry becomes one part named by its key, in the map's iteration order.
				parts.forEach((k,v)-> {
					entityBuilder.addPart(k, v);
				});

				request.setEntity(entityBuilder.build());
				return null;
			}
		});
		return response;
	}

	public HttpResponseDecorator options(String path, Map<String,?> query) throws ClientProtocolException, IOException, URISyntaxException {
		Map<String,Object> optionsParams = new HashMap<String, Object>();
		optionsParams.put("path", path);
		if (query != null) {
			optionsParams.put("query", query);
		}
		HttpResponseDecorator resp = (HttpResponseDecorator)client.options(optionsParams);
		return resp;
	}
	
	public HttpResponseDecorator put(String path, Map<String,?> body) throws ClientProtocolException, URISyntaxException, IOException {
		Map<String,Object> putParams = new HashMap<String, Object>();
		putParams.put("path", path);
		if (body != null) {
			putParams.put("body", body);
		}
		// No request content type is passed here, so the body is encoded using the client's
		// default.
		HttpResponseDecorator resp = (HttpResponseDecorator)client.put(putParams);
		return resp;
	}

	public HttpResponseDecorator delete(String path, Map<String,?> query) throws ClientProtocolException, IOException, URISyntaxException {
		Map<String,Object> deleteParams = new HashMap<String, Object>();
		deleteParams.put("path", path);
		if (query != null) {
			deleteParams.put("query", query);
		}
		HttpResponseDecorator resp = (HttpResponseDecorator)client.delete(deleteParams);
		return resp;
	}
}
