package palio.instance.config;

/**
 * Settings of an instance that are set after it is built from its configuration file.
 */
public class InstanceConfig {

	private volatile PatchesConfig patchesConfig;

	public InstanceConfig() {
	}

	/**
	 * @return the patches trace settings, or null until they are set
	 */
	public PatchesConfig getPatchesConfig() {
		return patchesConfig;
	}

	public void setPatchesConfig(PatchesConfig patchesConfig) {
		this.patchesConfig = patchesConfig;
	}
}
