/*
 * Converts between JSON text and Java objects through json-lib, and registers itself as the "json"
 * module. Serializing pretty-prints the result. Each fromJSON call parses the text into a
 * JSONObject and builds an instance of the root class, with classMap giving the classes for nested
 * properties.
 */
package palio.modules;

import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

public class JSON extends Module {

	private static final String VERSION = "1.0.1";

	static {
		ModuleManager.registerModule("json", JSON.class, 2);
	}

	public JSON(Instance instance, Properties params) {
		super(instance, params);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}
	
	public static String toJSON(Object obj) {
		// The argument 4 indents each nesting level by four spaces.
		return JSONSerializer.toJSON(obj).toString(4);
	}

	public static <T> T fromJSON(String json, Class<T> rootClass, Map<String, Class<?>> classMap) {
		JSONObject jsonObject = JSONObject.fromObject(json);
		return (T) JSONObject.toBean(jsonObject, rootClass, classMap);
	}
	
	public <T> T fromJSON(String json, String rootClass, Map<String, Class<?>> classMap) throws ClassNotFoundException {
		JSONObject jsonObject = JSONObject.fromObject(json);
		// The root class is looked up by name through the instance's Groovy engine, so an unknown
		// name raises ClassNotFoundException before any bean is built.
		return (T) JSONObject.toBean(jsonObject, instance.getGroovyEngine().loadClass(rootClass), classMap);
	}
}
