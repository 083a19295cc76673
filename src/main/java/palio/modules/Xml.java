package palio.modules;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * Core module "xml": XSLT transformation of XML texts.
 */
public final class Xml extends Module {

	static {
		ModuleManager.registerModule("xml", Xml.class, ModuleManager.MODULE_CORE);
	}

	private static final String VERSION = "1.0.0";

	public Xml(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	/**
	 * Transforms an XML text with an XSLT stylesheet text.
	 *
	 * @param xml document
	 * @param xsl stylesheet
	 * @param params stylesheet parameters (xsl:param) by name; may be null
	 * @param inEnc encoding in which both texts are read (their XML declarations should name it)
	 * @param outEnc encoding of the output (xsl:output encoding)
	 * @return the output of the transformation
	 */
	public static String transform(String xml, String xsl, Map<String, String> params, String inEnc, String outEnc) throws PalioException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer(source(xsl, inEnc));
			if (params != null)
				for (Map.Entry<String, String> param : params.entrySet())
					if (param.getValue() != null)
						transformer.setParameter(param.getKey(), param.getValue());
			transformer.setOutputProperty(OutputKeys.ENCODING, outEnc);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(source(xml, inEnc), new StreamResult(out));
			return out.toString(outEnc);
		} catch (TransformerException e) {
			throw new PalioException("XSLT transformation failed", e);
		} catch (UnsupportedEncodingException e) {
			throw new PalioException("XSLT transformation failed", e);
		}
	}

	/** The text encoded and read back in the given encoding. */
	private static SAXSource source(String text, String encoding) throws UnsupportedEncodingException {
		InputSource input = new InputSource(new ByteArrayInputStream(text.getBytes(encoding)));
		input.setEncoding(encoding);
		return new SAXSource(input);
	}
}
