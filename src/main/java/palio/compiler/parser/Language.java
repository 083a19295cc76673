package palio.compiler.parser;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.compiler.MethodCaller;
import palio.compiler.PObjectByCodeCaller;
import palio.compiler.PObjectByIdCaller;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompilerUtils;
import palio.modules.core.Module;

/**
 * Parser of the page language of objects of types 1 and 11: literal text with code items that
 * start with '$'. It turns the text into the list PalioCompiler.execute runs: literal text
 * (String), MethodCaller for module functions, variables and operators, PObjectByIdCaller and
 * PObjectByCodeCaller for object calls, and PalioCode for blocks given as arguments. The syntax
 * is described in the README ("Page language").
 *
 * The compile settings (object, compression, imports, types of local variables) are kept per
 * thread, since objects are compiled concurrently.
 */
public final class Language {

	/** The language of objects: text with embedded code. */
	public static final Language htmlPalioLanguage = new Language();

	/** Result of a parse: the compiled item list and the position just after the parsed text. */
	public static final class Parsed {
		public final Object result;
		public final int pos;

		Parsed(Object result, int pos) {
			this.result = result;
			this.pos = pos;
		}
	}

	/** Compile settings of one thread. */
	private static final class State {
		Long compiledObject;
		boolean compression;
		final Map<String, String> importedClasses = new HashMap<String, String>();
		final List<String> importedPackages = new ArrayList<String>();
		Map<String, Class<?>> localTypes = new HashMap<String, Class<?>>();
	}

	private static final ThreadLocal<State> STATE = new ThreadLocal<State>() {
		@Override
		protected State initialValue() {
			return new State();
		}
	};

	/** Functions whose names are Java keywords, with the methods that implement them. */
	private static final Map<String, String> KEYWORD_FUNCTIONS = new HashMap<String, String>();
	/** Module logic function of each operator. */
	private static final Map<String, String> OPERATOR_FUNCTIONS = new HashMap<String, String>();
	/** Binary operators by precedence, loosest first; longer spellings before their prefixes. */
	private static final String[][] BINARY_OPERATORS = {
		{"||"}, {"^^"}, {"&&"}, {"|"}, {"^"}, {"&"}, {"==", "!="}, {"<=", ">=", "<", ">"}
	};

	static {
		KEYWORD_FUNCTIONS.put("if", "condition");
		KEYWORD_FUNCTIONS.put("for", "loop");

		OPERATOR_FUNCTIONS.put("||", "or");
		OPERATOR_FUNCTIONS.put("^^", "xor");
		OPERATOR_FUNCTIONS.put("&&", "and");
		OPERATOR_FUNCTIONS.put("|", "bitwiseOr");
		OPERATOR_FUNCTIONS.put("^", "bitwiseXor");
		OPERATOR_FUNCTIONS.put("&", "bitwiseAnd");
		OPERATOR_FUNCTIONS.put("==", "equals");
		OPERATOR_FUNCTIONS.put("!=", "notEquals");
		OPERATOR_FUNCTIONS.put("<", "lesser");
		OPERATOR_FUNCTIONS.put("<=", "lesserOrEquals");
		OPERATOR_FUNCTIONS.put(">", "bigger");
		OPERATOR_FUNCTIONS.put(">=", "biggerOrEquals");
		OPERATOR_FUNCTIONS.put("!", "not");
		OPERATOR_FUNCTIONS.put("~", "bitwiseNot");
	}

	private Language() {
	}

	/**
	 * Returns the types of the local ('@') variables the last compile on this thread assigned with
	 * setParam, and starts an empty registry.
	 */
	public static Map<String, Class<?>> getAndClearLocalTypes() {
		State state = STATE.get();
		Map<String, Class<?>> types = state.localTypes;
		state.localTypes = new HashMap<String, Class<?>>();
		return types;
	}

	/** Forgets the classes and packages imported on this thread. */
	public static void clearImports() {
		State state = STATE.get();
		state.importedClasses.clear();
		state.importedPackages.clear();
	}

	/** When set, every run of white space in literal text is squeezed to one character. */
	public static void setCompression(boolean compression) {
		STATE.get().compression = compression;
	}

	/** ID of the object being compiled, named in compile errors; may be null. */
	public static void setCompiledObject(Long objectID) {
		STATE.get().compiledObject = objectID;
	}

	/**
	 * Parses text with embedded code from pos up to the terminator (not included), or to the end
	 * of src when the terminator is '\0'.
	 *
	 * @return the item list (a LinkedList) and the position after the terminator
	 * @throws PalioException a compile error, with the line and column where it was found
	 */
	public Parsed parseExecutable(String src, int pos, char terminator) throws PalioException {
		Parser parser = new Parser(src, STATE.get(), pos);
		LinkedList items = parser.executable(terminator, pos);
		return new Parsed(items, parser.pos);
	}

	/** A compiled value: the item and its class as known at compile time (null for null). */
	private static final class Value {
		final Object item;
		final Class<?> type;

		Value(Object item, Class<?> type) {
			this.item = item;
			this.type = type;
		}
	}

	/** One parse over one text. */
	private static final class Parser {
		private final String src;
		private final int len;
		private final State state;
		private final Instance instance;
		/** Label of the construct being parsed, used for syntax errors inside it. */
		private final LinkedList<String> context = new LinkedList<String>();
		int pos;

		Parser(String src, State state, int pos) {
			this.src = src;
			this.len = src.length();
			this.state = state;
			this.pos = pos;
			Current current = Instance.getCurrent();
			this.instance = current != null ? current.getInstance() : null;
		}

		// ------------------------------------------------------------------ text

		/** Literal text and '$' items up to the terminator ('\0': end of text). */
		LinkedList executable(char terminator, int openPos) throws PalioException {
			LinkedList items = new LinkedList();
			StringBuilder text = new StringBuilder();
			int depth = 0;	// braces opened in literal text of a block
			while (pos < len) {
				char c = src.charAt(pos);
				if (terminator != '\0') {
					if (c == terminator && depth == 0) {
						addText(items, text);
						pos++;
						return items;
					}
					if (terminator == '}') {
						if (c == '{')
							depth++;
						else if (c == '}')
							depth--;
					}
				}
				if (c == '$' && pos + 1 < len) {
					if (src.charAt(pos + 1) == '$') {
						text.append('$');
						pos += 2;
						continue;
					}
					if (startsCode(pos + 1)) {
						pos++;
						Value value = codeItem();
						if (value != null && value.item != null) {
							addText(items, text);
							items.add(value.item);
						}
						continue;
					}
				}
				text.append(c);
				pos++;
			}
			if (terminator != '\0')
				throw error(openPos, "'" + terminator + "' expected");
			addText(items, text);
			return items;
		}

		private void addText(LinkedList items, StringBuilder text) {
			if (text.length() == 0)
				return;
			items.add(state.compression ? squeeze(text) : text.toString());
			text.setLength(0);
		}

		/** Squeezes each run of white space to a line break (if it has one) or a space. */
		private static String squeeze(CharSequence text) {
			StringBuilder buf = new StringBuilder(text.length());
			int i = 0;
			while (i < text.length()) {
				char c = text.charAt(i);
				if (Character.isWhitespace(c)) {
					boolean newLine = false;
					while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
						newLine |= text.charAt(i) == '\n';
						i++;
					}
					buf.append(newLine ? '\n' : ' ');
				} else {
					buf.append(c);
					i++;
				}
			}
			return buf.toString();
		}

		/** Whether a '$' followed by the character at 'at' starts a code item. */
		private boolean startsCode(int at) {
			char c = src.charAt(at);
			if (identStart(c) || c == '"')
				return true;
			if (at + 1 >= len)
				return false;
			char next = src.charAt(at + 1);
			if (c == '@')
				return identStart(next);
			if (c == '#')
				return isDigit(next) || next == '"';
			return false;
		}

		/** The item after a '$' in text; null when it compiles to nothing (import, null). */
		private Value codeItem() throws PalioException {
			char c = src.charAt(pos);
			if (c == '"')
				return new Value(string(), String.class);
			if (c == '#')
				return objectCall();
			return reference(true);
		}

		// ------------------------------------------------------------------ references

		/**
		 * A variable (name, @name, with an optional [index]), a function call (fn(...),
		 * module.fn(...), package.Class.fn(...), Class.fn(...) after an import), a literal
		 * true/false/null, or (in text only) an import(...).
		 */
		private Value reference(boolean inText) throws PalioException {
			int start = pos;
			boolean local = false;
			if (peek() == '@') {
				local = true;
				pos++;
			}
			if (!identStart(peek()))
				throw error(pos, "name expected");
			String name = qualifiedName();
			if (!local && peek() == '(') {
				if (inText && name.equals("import")) {
					importClass(start);
					return null;
				}
				return call(name, start);
			}
			if (!local) {
				if (name.equals("true"))
					return new Value(Boolean.TRUE, Boolean.class);
				if (name.equals("false"))
					return new Value(Boolean.FALSE, Boolean.class);
				if (name.equals("null"))
					return new Value(null, null);
			}
			String variable = local ? '@' + name : name;
			Class<?> type = local && state.localTypes.containsKey(variable) ? state.localTypes.get(variable) : Object.class;
			List<Value> args = new ArrayList<Value>(2);
			args.add(new Value(variable, String.class));
			if (peek() == '[') {
				pos++;
				context.push(Messages.getLabel("Compiler.ArrayElementExpected"));
				args.add(expression());
				skipSpaces();
				expect(']');
				context.pop();
				type = Object.class;
			}
			Value read = compileCall(palio(start, variable), "getParam", args, start, false);
			return new Value(read.item, type);
		}

		/** name(.name)*, where a '.' belongs to the name only when a name follows it. */
		private String qualifiedName() {
			int start = pos;
			identifier();
			while (peek() == '.' && pos + 1 < len && identStart(src.charAt(pos + 1))) {
				pos++;
				identifier();
			}
			return src.substring(start, pos);
		}

		private void identifier() {
			while (pos < len && identPart(src.charAt(pos)))
				pos++;
		}

		/** Function call; pos is at its '('. */
		private Value call(String name, int start) throws PalioException {
			context.push(Messages.getLabel("Compiler.MethodInvocation") + name);
			List<Value> args = arguments();
			context.pop();

			String[] parts = name.split("\\.");
			String function = parts[parts.length - 1];
			if (parts.length == 1)
				return compileCall(palio(start, name), function, args, start, false);
			if (parts.length == 2) {
				Module module = instance != null ? instance.getModuleInt(parts[0]) : null;
				if (module != null)
					return compileCall(module, function, args, start, false);
			}
			// a static method of a class
			Class<?> clazz;
			if (parts.length == 2) {
				clazz = importedClass(parts[0]);
				if (clazz == null)
					throw error(start, Messages.getLabel("Compiler.MethodInvocation") + name,
							instance == null ? "no instance to find module " + parts[0] : "no module or imported class " + parts[0]);
			} else {
				String className = name.substring(0, name.length() - function.length() - 1);
				clazz = loadClass(className);
				if (clazz == null)
					throw error(start, Messages.getLabel("Compiler.WrongClassName") + className, null);
			}
			if (state.compiledObject != null && instance != null)
				instance.getGroovyEngine().addGroovyDependency(state.compiledObject);
			return compileCall(clazz, function, args, start, true);
		}

		/** The palio module, which holds the functions called without a module name. */
		private Module palio(int at, String subject) throws PalioException {
			Module module = instance != null ? instance.getModuleInt("palio") : null;
			if (module == null)
				throw error(at, Messages.getLabel("Compiler.MethodInvocation") + subject,
						instance == null ? "no instance to find module palio" : "no module palio");
			return module;
		}

		/**
		 * Resolves the function on a module (target is the module) or on a class (target is the
		 * Class; only static methods) and compiles the call.
		 */
		private Value compileCall(Object target, String function, List<Value> args, int at, boolean onlyStatic) throws PalioException {
			Class<?> clazz = target instanceof Class ? (Class<?>) target : target.getClass();
			Class<?>[] types = types(args);
			List<String> names = new ArrayList<String>(3);
			if (KEYWORD_FUNCTIONS.containsKey(function))
				names.add(KEYWORD_FUNCTIONS.get(function));
			names.add(function);
			names.add('_' + function);
			Method method = null;
			for (int loose = 0; loose < 2 && method == null; loose++)
				for (String name : names) {
					method = PalioCompilerUtils.findMethod(clazz, name, types, loose == 1, onlyStatic);
					if (method != null)
						break;
				}
			if (method == null)
				throw error(at, Messages.getLabel("Compiler.MethodInvocation") + PalioCompilerUtils.describe(clazz, function, types), null);

			if (target instanceof Module && method.getName().equals("setParam") && args.size() == 2)
				noteLocalType(args.get(0), args.get(1));

			return new Value(caller(target instanceof Class ? null : target, method, args, at), resultType(method));
		}

		/** Operator: a call of the module logic function for it. */
		private Value operator(String operator, int at, Value... operands) throws PalioException {
			List<Value> args = new ArrayList<Value>(operands.length);
			for (Value operand : operands)
				args.add(operand);
			Class<?>[] types = types(args);
			Module logic = instance != null ? instance.getModuleInt("logic") : null;
			Method method = null;
			if (logic != null) {
				String function = OPERATOR_FUNCTIONS.get(operator);
				method = PalioCompilerUtils.findMethod(logic.getClass(), function, types, false, false);
				if (method == null)
					method = PalioCompilerUtils.findMethod(logic.getClass(), function, types, true, false);
			}
			if (method == null)
				throw error(at, Messages.getLabel("Compiler.OperatorsUsage") + operator + ' '
						+ PalioCompilerUtils.describe(null, "", types), logic == null ? "no module logic" : null);
			return new Value(caller(logic, method, args, at), resultType(method));
		}

		private MethodCaller caller(Object target, Method method, List<Value> args, int at) {
			Class<?>[] paramTypes = method.getParameterTypes();
			Object[] params = new Object[args.size()];
			Class[] classes = new Class[args.size()];
			for (int i = 0; i < params.length; i++) {
				Value arg = args.get(i);
				params[i] = arg.item;
				// a null literal takes the class of its parameter, so a re-match can use it
				classes[i] = arg.type != null ? arg.type : PalioCompilerUtils.boxed(paramTypes[i]);
			}
			return new MethodCaller(target, method, params, classes, at);
		}

		private static Class<?>[] types(List<Value> args) {
			Class<?>[] types = new Class<?>[args.size()];
			for (int i = 0; i < types.length; i++)
				types[i] = args.get(i).type;
			return types;
		}

		private static Class<?> resultType(Method method) {
			Class<?> type = method.getReturnType();
			return type == void.class ? Object.class : PalioCompilerUtils.boxed(type);
		}

		/** setParam("@name", value): remembers the class of the local variable for later reads. */
		private void noteLocalType(Value name, Value value) {
			if (!(name.item instanceof String) || !((String) name.item).startsWith("@") || value.type == null)
				return;
			String variable = (String) name.item;
			Class<?> known = state.localTypes.get(variable);
			state.localTypes.put(variable, known == null || known == value.type ? value.type : Object.class);
		}

		// ------------------------------------------------------------------ classes

		/** import(package.Class) or import(package.*); pos is at its '('. */
		private void importClass(int start) throws PalioException {
			pos++;
			skipSpaces();
			int nameStart = pos;
			if (!identStart(peek()))
				throw error(pos, Messages.getLabel("Compiler.WrongClassName"), "class name expected");
			qualifiedName();
			boolean wildcard = false;
			if (src.startsWith(".*", pos)) {
				wildcard = true;
				pos += 2;
			}
			String name = src.substring(nameStart, wildcard ? pos - 2 : pos);
			skipSpaces();
			if (peek() != ')')
				throw error(pos, Messages.getLabel("Compiler.WrongClassName") + name, "')' expected");
			pos++;
			if (wildcard) {
				state.importedPackages.add(name);
			} else {
				if (loadClass(name) == null)
					throw error(nameStart, Messages.getLabel("Compiler.WrongClassName") + name, null);
				state.importedClasses.put(name.substring(name.lastIndexOf('.') + 1), name);
			}
		}

		/** The class imported under a simple name, or null. */
		private Class<?> importedClass(String simpleName) {
			String className = state.importedClasses.get(simpleName);
			if (className != null)
				return loadClass(className);
			for (String pkg : state.importedPackages) {
				Class<?> clazz = loadClass(pkg + '.' + simpleName);
				if (clazz != null)
					return clazz;
			}
			return null;
		}

		/** Loads a class through the instance's class loader, which refuses forbidden classes. */
		private Class<?> loadClass(String name) {
			if (instance == null)
				return null;
			try {
				return instance.getGroovyEngine().loadClass(name);
			} catch (ClassNotFoundException e) {
				return null;
			} catch (LinkageError e) {
				return null;
			} catch (RuntimeException e) {
				// a stored Groovy class that does not compile
				return null;
			}
		}

		// ------------------------------------------------------------------ objects

		/** #ID or #"code", with optional arguments; pos is at the '#'. */
		private Value objectCall() throws PalioException {
			int start = pos;
			pos++;
			context.push(Messages.getLabel("Compiler.NoObjectDef"));
			Long id = null;
			String code = null;
			if (isDigit(peek())) {
				int digits = pos;
				while (isDigit(peek()))
					pos++;
				try {
					id = Long.valueOf(src.substring(digits, pos));
				} catch (NumberFormatException e) {
					throw error(digits, "object ID too long");
				}
			} else if (peek() == '"') {
				code = string();
			} else {
				throw error(pos, "object ID or \"code\" expected");
			}
			Object[] params = null;
			if (peek() == '(') {
				List<Value> args = arguments();
				params = new Object[args.size()];
				for (int i = 0; i < params.length; i++)
					params[i] = args.get(i).item;
			}
			context.pop();
			Object caller = id != null ? new PObjectByIdCaller(id, params, start) : new PObjectByCodeCaller(code, params, start);
			return new Value(caller, Object.class);
		}

		// ------------------------------------------------------------------ expressions

		/** (expression, ...); pos is at the '('. */
		private List<Value> arguments() throws PalioException {
			pos++;
			List<Value> args = new ArrayList<Value>();
			skipSpaces();
			if (peek() == ')') {
				pos++;
				return args;
			}
			while (true) {
				args.add(expression());
				skipSpaces();
				if (peek() == ',') {
					pos++;
				} else if (peek() == ')') {
					pos++;
					return args;
				} else {
					throw error(pos, "',' or ')' expected");
				}
			}
		}

		private Value expression() throws PalioException {
			return binary(0);
		}

		private Value binary(int level) throws PalioException {
			if (level == BINARY_OPERATORS.length)
				return unary();
			Value left = binary(level + 1);
			while (true) {
				skipSpaces();
				String operator = matchOperator(BINARY_OPERATORS[level]);
				if (operator == null)
					return left;
				int at = pos;
				pos += operator.length();
				Value right = binary(level + 1);
				left = operator(operator, at, left, right);
			}
		}

		/** The operator of the list at pos, not taking a prefix of a longer operator. */
		private String matchOperator(String[] operators) {
			for (String operator : operators) {
				if (!src.startsWith(operator, pos))
					continue;
				int after = pos + operator.length();
				char next = after < len ? src.charAt(after) : '\0';
				if (operator.length() == 1 && (next == operator.charAt(0) || next == '='))
					continue;
				return operator;
			}
			return null;
		}

		private Value unary() throws PalioException {
			skipSpaces();
			char c = peek();
			if ((c == '!' && (pos + 1 >= len || src.charAt(pos + 1) != '=')) || c == '~') {
				int at = pos;
				pos++;
				Value operand = unary();
				return operator(String.valueOf(c), at, operand);
			}
			return primary();
		}

		private Value primary() throws PalioException {
			skipSpaces();
			if (pos >= len)
				throw error(pos, "value expected");
			char c = src.charAt(pos);
			if (c == '"')
				return new Value(string(), String.class);
			if (isDigit(c) || (c == '-' && pos + 1 < len && isDigit(src.charAt(pos + 1))))
				return number();
			if (c == '{') {
				int open = pos;
				pos++;
				return new Value(new PalioCode(executable('}', open)), PalioCode.class);
			}
			if (c == '[')
				return array();
			if (c == '(') {
				pos++;
				Value value = expression();
				skipSpaces();
				expect(')');
				return value;
			}
			if (c == '$') {
				// the '$' of text may be written in code too
				pos++;
				c = peek();
				if (c == '"')
					return new Value(string(), String.class);
			}
			if (c == '#')
				return objectCall();
			if (c == '@' || identStart(c))
				return reference(false);
			throw error(pos, "value expected");
		}

		/** [expression, ...]: an Object[]; pos is at the '['. */
		private Value array() throws PalioException {
			pos++;
			context.push(Messages.getLabel("Compiler.ArrayElementExpected"));
			List<Object> items = new ArrayList<Object>();
			skipSpaces();
			if (peek() == ']') {
				pos++;
			} else {
				while (true) {
					items.add(expression().item);
					skipSpaces();
					if (peek() == ',') {
						pos++;
					} else if (peek() == ']') {
						pos++;
						break;
					} else {
						throw error(pos, "',' or ']' expected");
					}
				}
			}
			context.pop();
			return new Value(items.toArray(), Object[].class);
		}

		/** "text" with the escapes \" \\ \n \r \t; pos is at the opening quote. */
		private String string() throws PalioException {
			int start = pos;
			pos++;
			StringBuilder buf = new StringBuilder();
			while (true) {
				if (pos >= len)
					throw error(start, "unterminated string");
				char c = src.charAt(pos++);
				if (c == '"')
					return buf.toString();
				if (c == '\\' && pos < len) {
					char e = src.charAt(pos++);
					switch (e) {
					case 'n':
						buf.append('\n');
						break;
					case 'r':
						buf.append('\r');
						break;
					case 't':
						buf.append('\t');
						break;
					default:
						buf.append(e);
					}
				} else {
					buf.append(c);
				}
			}
		}

		/** 12 (Long), 1.5 (BigDecimal), optionally negative. */
		private Value number() {
			int start = pos;
			if (peek() == '-')
				pos++;
			while (isDigit(peek()))
				pos++;
			boolean fraction = false;
			if (peek() == '.' && pos + 1 < len && isDigit(src.charAt(pos + 1))) {
				fraction = true;
				pos++;
				while (isDigit(peek()))
					pos++;
			}
			String text = src.substring(start, pos);
			if (!fraction)
				try {
					return new Value(Long.valueOf(text), Long.class);
				} catch (NumberFormatException e) {
					// too long for a Long
				}
			return new Value(new BigDecimal(text), BigDecimal.class);
		}

		// ------------------------------------------------------------------ characters

		private char peek() {
			return pos < len ? src.charAt(pos) : '\0';
		}

		private void expect(char c) throws PalioException {
			if (peek() != c)
				throw error(pos, "'" + c + "' expected");
			pos++;
		}

		private void skipSpaces() {
			while (pos < len && Character.isWhitespace(src.charAt(pos)))
				pos++;
		}

		private static boolean identStart(char c) {
			return Character.isLetter(c) || c == '_';
		}

		private static boolean identPart(char c) {
			return Character.isLetterOrDigit(c) || c == '_';
		}

		private static boolean isDigit(char c) {
			return c >= '0' && c <= '9';
		}

		// ------------------------------------------------------------------ errors

		/** Syntax error inside the construct being parsed. */
		private PalioException error(int at, String detail) {
			return error(at, context.isEmpty() ? "" : context.peek(), detail);
		}

		/** Compile error: object, line and column, the message and what was expected. */
		private PalioException error(int at, String message, String detail) {
			int line = 1;
			int lastBreak = -1;
			for (int i = src.indexOf('\n'); i != -1 && i < at; i = src.indexOf('\n', i + 1)) {
				line++;
				lastBreak = i;
			}
			StringBuilder buf = new StringBuilder(128);
			buf.append(Messages.getLabel("Compiler.Error"));
			if (state.compiledObject != null)
				buf.append(state.compiledObject);
			buf.append(Messages.getLabel("Compiler.InLine")).append(line);
			buf.append(Messages.getLabel("Compiler.InColumn")).append(at - lastBreak);
			buf.append(": ").append(message);
			if (detail != null)
				buf.append(" (").append(detail).append(')');
			return new PalioException(PalioException.ONLY_MESSAGE, buf.toString());
		}
	}
}
