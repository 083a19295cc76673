/*
 * Compiles one submitted object, or every object of the instance, and replies with the compiler
 * error messages it collected. A request of Object[] {type id as Long, code, body} checks that
 * single source; a null request walks all objects. An ErrorFormatter adds reported errors to a
 * list, and normal output goes to a discarded StringWriter. The Current is installed for the call
 * and always removed afterwards. A PalioException or any other Throwable is sent back as the reply
 * instead of the list, and the other Throwables are also logged.
 */
package palio.services.designer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.Logger;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCompiler;
import palio.compiler.parser.Language;
import palio.pelements.PObject;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class PalioCompilerServiceAgent implements ServiceAgent {
	private final Instance instance;

	public PalioCompilerServiceAgent(Instance instance) {
		this.instance = instance;
	}
	
	public void removeNotificationListener(User user) {
		/* no notifications are sent */
	}
	
	public void addNotificationListener(User user) {
		/* no notifications are sent */
	}

	public void handleCall(Object _request, Call call) throws OmeaException {
		final ArrayList<String> errors = new ArrayList<String>(1);
		try {
			Current current = new Current(instance, new ErrorFormatter() {
				public void writeError(PrintWriter out, String message, Object error) {
					if (error != null) errors.add(message + error);
					else errors.add(message);
				}
			});
			current.setWriter(new PrintWriter(new StringWriter()));
			Instance.setCurrent(current);
			try {
				if (_request != null) {
					Object[] _reuqest = (Object[]) _request;
					long typeID = (Long) _reuqest[0];
					String code = (String) _reuqest[1];
					String body = (String) _reuqest[2];
					
					// Only the GROOVY and JPALIO families are compiled; objects of other families
					// pass silently. For Groovy, the cause's message is preferred over the
					// wrapper's.
					switch (PObject.Type.getType(typeID).getFamily()) {
					case GROOVY: {
						Exception e = instance.getGroovyEngine().getCompilationError(code, body);
						if (e != null) {
							errors.add((e.getCause() != null ? e.getCause() : e).getMessage());
						}
					} break;
					case JPALIO: {
						PalioCompiler.compileTag(body, true);
						Language.getAndClearLocalTypes();
					} break;
					}
				} else {
					for (PObject object : instance.getPalioConnector().getAllObjects()) {
						long typeID = object.getLanguageTypeId();
						String code = object.getCode();
						String body = object.getTag();
	
						switch (PObject.Type.getType(typeID).getFamily()) {
						case GROOVY: {
							Exception e = instance.getGroovyEngine().getCompilationError(code, body);
							if (e != null) {
								errors.add((e.getCause() != null ? e.getCause() : e).getMessage());
							}
						} break;
						case JPALIO: {
							// Each object's execution context is pushed only while its tag
							// compiles and is popped in finally, so errors refer to that object
							// and contexts never pile up.
							current.addObjectExecutionContext(new ObjectExecutionContext(object, null));
							try {
								PalioCompiler.compileTag(body, true);
								Language.getAndClearLocalTypes();
							} finally {
								current.removeObjectExecutionContext();
							}
						} break;
						}
					}
				}
			} finally {
				Instance.setCurrent(null);
			}
		} catch (PalioException e) {
			call.say(e);
			return;
		} catch (Throwable e) {
			Logger.error(instance, "Cannot compile object", e);
			call.say(e);
			return;
		}
		// An empty array means everything compiled without errors.
		call.say(errors.toArray(new String[errors.size()]));
	}
}
