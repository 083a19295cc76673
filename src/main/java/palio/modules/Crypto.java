package palio.modules;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import jpalio.modules.PalioMethod;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * Core module "crypto": message digests.
 */
public final class Crypto extends Module {

	static {
		ModuleManager.registerModule("crypto", Crypto.class, ModuleManager.MODULE_CORE);
	}

	private static final String VERSION = "1.0.0";

	public Crypto(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	/**
	 * Digest of the data by a MessageDigest algorithm such as "MD5" or "SHA-256".
	 *
	 * @throws NoSuchAlgorithmException when the JVM has no such algorithm
	 */
	@PalioMethod(predictable = true)
	public static byte[] digest(byte[] data, String algorithm) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance(algorithm).digest(data);
	}
}
