package palio.modules;

import java.util.Properties;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * 
 * Module which allows to use reCAPTCHA API.
 */
public class ReCaptcha extends Module {
	/**
	 * The module reports this value from getVersion().
	 */
	private static String VERSION = "1.0.3";
	private final String initPublicKey;
	private final String initPrivateKey;
	
	static {
		// Registers the module under the name "recaptcha" when the class is loaded.
		ModuleManager.registerModule("recaptcha", ReCaptcha.class, 2);
	}
	
	public ReCaptcha(Instance instance, Properties prop) {
		super(instance, prop);
		// Properties.getProperty returns null for an absent key, so a configuration without
		// PublicKey or PrivateKey leaves that key null rather than using the fixed strings below.
		if (prop != null) {
			this.initPublicKey = prop.getProperty("PublicKey");
			this.initPrivateKey = prop.getProperty("PrivateKey");
		} else {
			this.initPublicKey = "YOUR_RECAPTCHA_SITE_KEY";  // placeholder, override with the PublicKey property
			this.initPrivateKey = "YOUR_RECAPTCHA_SECRET_KEY";
		}
	}
	
	/**
	 * 
	 * internal representation of current HTML part of captcha widget 
	 * 
	 * @param publicKey
	 * @param privateKey
	 * @param error
	 * @param theme
	 * @param lang
	 * @param tabindex
	 * @return HTML part of captcha widget
	 */
	private String writeHTML(String publicKey, String privateKey, String error, String theme, String lang, Long tabindex) {
		StringBuilder sb = new StringBuilder(160);

		// The site key goes unescaped into a double-quoted attribute, so it must not contain a
		// double quote.
		sb.append("<script src='https://www.google.com/recaptcha/api.js'></script><div class=\"g-recaptcha\" data-sitekey=\"");
		sb.append(publicKey);
		sb.append("\"></div>");
		
		return sb.toString();
	}
	
	/**
	 * creates reCAPTCHA widget HTML form part using provided keys 
	 * 
	 * @param publicKey reCaptcha public key.
	 * @param privateKey reCaptcha private key.
	 * @param errMessage error message.
	 * @return reCAPTCHA HTML form part widget
	 */
	public String createHTML(String publicKey, String privateKey, String errMessage) {
		return this.writeHTML(publicKey, privateKey, errMessage, null, null, null);
		
	}	
	
	/**
	 * 
	 * creates reCAPTCHA widget HTML form part using provided keys 
	 * 
	 * @param publicKey reCaptcha public key.
	 * @param privateKey reCaptcha private key.
	 * @return reCAPTCHA HTML form part widget
	 */
	public String createHTML(String publicKey, String privateKey) {
		return this.writeHTML(publicKey, privateKey, null, null, null, null);		
	}		
	
	/**
	 * creates reCAPTCHA widget HTML form part using provided keys and configurable parameters
	 * 
	 * @param publicKey reCaptcha public key.
	 * @param privateKey reCaptcha private key.
	 * @param errMessage error message.
	 * @param theme
     * @param lang same as ISO 639 language codes.
	 * @param tabIndex
	 * @return reCAPTCHA HTML form part widget
	 */
	public String createHTML(String publicKey, String privateKey, String errMessage, String theme, String lang, Long tabIndex) {
		return this.writeHTML(publicKey, privateKey, errMessage, theme, lang, tabIndex);		
	}
	
	/**
	 * creates reCAPTCHA widget HTML form part using default keys and configurable parameters
	 * 
	 * @param errMessage error message.
	 * @param theme
     * @param lang same as ISO 639 language codes.
	 * @param tabIndex
	 * @return reCAPTCHA HTML form part widget
	 */
	public String createHTML(String errMessage, String theme, String lang, Long tabIndex) {
		return this.writeHTML(this.initPublicKey, this.initPrivateKey, errMessage, theme, lang, tabIndex);	
	}
	
	/**
	 * to be used together with a public key taken from a config file. 
	 * 
	 * @param errMessage error message.
	 * @return reCAPTCHA HTML form part widget
	 */
	public String createHTML(String errMessage) {
		return this.writeHTML(this.initPublicKey, this.initPrivateKey, errMessage, null, null, null);	
	}
	
	/**
	 * to be used together with a public key taken from a config file. 
	 * 
	 * @return reCAPTCHA HTML form part widget
	 */
	public String createHTML(){
		return this.writeHTML(this.initPublicKey, this.initPrivateKey, null, null, null, null);	
	}
	
	/**
	 * verifies the reCAPTCHA response of the current request, based on a private key taken from a config file. 
	 * 
	 * @return true, if the verification succeeded, false otherwise
	 */
	public Boolean checkAnswer(){
				
		return this.checkAnswer(this.initPrivateKey);
	}
	
	/**
	 * verifies the reCAPTCHA response of the current request, based on the parameter private key. 
	 * 
	 * @return true, if the verification succeeded, false otherwise
	 */
	public Boolean checkAnswer(String privateKey){
		
		// g-recaptcha-response is a string containing the user response token.
		String apiKey = privateKey;
		HttpClient client = new HttpClient();
		// The "VerifyUrl" setting, when given, replaces the address of the check.
		String verifyUrl = getConfigParam("VerifyUrl");
		PostMethod post = new PostMethod(verifyUrl != null ? verifyUrl : "https://www.google.com/recaptcha/api/siteverify");
		try {
			post.addParameter("secret", apiKey);
			// The token is read from the request parameter that the widget posts as
			// g-recaptcha-response. The client IP is sent with it.
			post.addParameter("response",(String) Palio.getParam("g-recaptcha-response"));
			post.addParameter("remoteip", Net.getClientIP());  
			// The request is tried up to 3 more times. False means a request whose body was already
			// sent is not retried.
			post.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,  
			new DefaultHttpMethodRetryHandler(3, false)); 

			int result = client.executeMethod(post);
			if(result == HttpStatus.SC_OK) {
				String retString = new String(post.getResponseBody());
				// Success is found by a plain text search of the raw body for the exact sequence
				// success": true. Any other spacing, or a match at index 0, gives false.
				int index = retString.indexOf("success\": true");
				
				if(index>0) return true;
			}else{
				// A status other than 200 becomes a PalioException, so the first catch logs it
				// under reCaptcha.debug without a stack trace and returns false.
				throw new PalioException(result,post.getStatusLine().toString());
			}
		}catch(PalioException e) {
			Logger.error(instance, "reCaptcha.debug", e.toString(), null);
			return false;
		}catch(Exception e) {
			// Network and I/O failures are logged with their stack trace and then fall through to
			// the final false.
			Logger.error(instance, "reCaptcha.error", e.toString(), e);
		}finally {
			// This runs on every path, including the early returns, so the connection is always
			// released.
			post.releaseConnection();
		}
		return false;
	}
	
	/**
	 * @deprecated use createHTML and checkAnswer methods
	 * 
	 * @return null 
	 */
	@Deprecated
	public net.tanesha.recaptcha.ReCaptcha getReCaptchaInstance(){
		// Always returns null.
		return null;
	}
	
	
	@Override
	public String getVersion() {
		return VERSION;
	}

}
