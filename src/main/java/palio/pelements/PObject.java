/*
 * Represents one stored program element and compiles it lazily into one of three forms: a
 * LinkedList built by the JPalio compiler, a GroovyClassReference naming a class held by the
 * instance's Groovy engine, or a list holding static text. The execute, executeAsRoot and
 * getGroovyClass methods each call precompile before they read tagStruct. Compiling clears tag, so
 * later reads of the source go through getContent, which falls back to a database query. Each
 * execution pushes an ObjectExecutionContext onto the current request and pops it in a finally
 * block. Custom serialization writes only the stored columns, so instance and the compiled state
 * must be set up again after reading.
 */
package palio.pelements;

import groovy.lang.GroovyObject;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.Script;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.api.elements.IObject;
import palio.compiler.PalioCompiler;
import palio.compiler.groovy.GroovyBinding;
import palio.compiler.groovy.SystemOutputDispatcher;
import palio.compiler.parser.Language;

import torn.omea.utils.JavaUtils;

public final class PObject implements Serializable, PElement, IObject
{
	/**
	 * Splits the type id space into fixed inclusive ranges, one range per family; precompile
	 * chooses its compilation strategy by family.
	 */
	public enum TypeFamily
	{
		JPALIO(1, 100),
		GROOVY(101, 200),
		STATIC(201, 3000);

		private final Long idLowerLimit;
		private final Long idUpperLimit;

		TypeFamily(long idLowerLimit, long idUpperLimit)
		{
			this.idLowerLimit = idLowerLimit;
			this.idUpperLimit = idUpperLimit;
		}

		public Long getIdLowerLimit()
		{
			return idLowerLimit;
		}

		public Long getIdUpperLimit()
		{
			return idUpperLimit;
		}

	}

	public enum Type
	{
		JPALIO_CLASSIC(TypeFamily.JPALIO, 1),
		JPALIO_STATIC(TypeFamily.JPALIO, 11),
		GROOVY(TypeFamily.GROOVY, 101),
		JAVA(TypeFamily.GROOVY, 102),
		JPA_MAPPING_CLASS(TypeFamily.GROOVY, 110),
		STATIC(TypeFamily.STATIC, 201);

		private final TypeFamily family;
		private final Long id;

		/**
		 * The assert only runs when assertions are enabled. It checks the range, for example JAVA
		 * with id 102 falls within GROOVY's 101 to 200.
		 */
		Type(TypeFamily family, long id)
		{
			this.family = family;
			assert id >= family.getIdLowerLimit() && id <= family.getIdUpperLimit()
				: "Invalid id value for given family";
			this.id = id;
		}

		public Long getId()
		{
			return id;
		}

		public TypeFamily getFamily()
		{
			return family;
		}

		/**
		 * Does a linear scan over all constants. An unmatched id throws IllegalArgumentException,
		 * and a null id throws NullPointerException at the equals call.
		 */
		public static Type getType(Long id)
		{
			for (Type pt : values())
			{
				if (id.equals(pt.id)) return pt;
			}
			throw new IllegalArgumentException("Invalid object type id: " + id);
		}
	}

	private static final long serialVersionUID = -7633647557756337313L;

	/**
	 * A single dispatcher is shared by every PObject, and each Groovy run wraps itself in a start
	 * and stop pair on it.
	 */
	private static final SystemOutputDispatcher sod = new SystemOutputDispatcher();

	private Instance instance;
	private Long ID;
	private Long typeID;
	private Date created;
	private Date lastUpdated;
	private Long languageTypeId;
	private Object tagStruct;
	private String name;
	private String tag;
	private String description;
	private String code;
	private boolean compress;
	private String md5;
	private Type type;
	private Long compatible;

	/**
	 * Holds only the class name, so every use looks the class up again from the Groovy engine; if
	 * the engine no longer knows the name, precompile compiles the code again.
	 */
	private static class GroovyClassReference
	{
		private final String lastKnownClassName;

		private GroovyClassReference(String lastKnownClassName)
		{
			this.lastKnownClassName = lastKnownClassName;
		}

		public String getLastKnownClassName()
		{
			return lastKnownClassName;
		}
	}

	/**
	 * Becomes true only after a GROOVY-family compile succeeds; it is not serialized, so it reads
	 * false after deserialization until precompile runs.
	 */
	private boolean isGroovy = false;

	public Long getLanguageTypeId()
	{
		return languageTypeId;
	}

	public PObject(Instance instance, Long ID, Long typeID, Date created, Date lastUpdated, String name, String tag,
			String description, String code, boolean compress, Long languageTypeId, Long compatible, String md5)
	{
		this.instance = instance;
		this.ID = ID;
		this.typeID = typeID;
		this.created = created;
		this.lastUpdated = lastUpdated;
		this.name = name;
		this.tag = tag;
		this.description = description;
		this.code = code;
		this.compress = compress;
		this.languageTypeId = languageTypeId;
		// The compile family comes from languageTypeId, not from typeID. An unknown id makes
		// construction fail with IllegalArgumentException.
		this.type = Type.getType(languageTypeId);
		this.compatible = compatible;
		this.md5 = md5;
	}

	public final Long getID()
	{
		return ID;
	}

	public final Long getTypeID()
	{
		return typeID;
	}

	public final Date getCreated()
	{
		return created;
	}

	public final Date getLastUpdated()
	{
		return lastUpdated;
	}

	public final String getName()
	{
		return name;
	}

	public final String getTag()
	{
		return tag;
	}

	public final String getDescription()
	{
		return description;
	}

	public String getCode()
	{
		return code;
	}

	public final Long getCompatible()
	{
		return compatible;
	}

	public final Instance getInstance()
	{
		return instance;
	}

	public final Type getType()
	{
		return type;
	}

	public String getMD5()
	{
		return md5;
	}

	/**
	 * Runs the element as a call and returns its value. Groovy Script classes receive args through
	 * a binding and run without arguments, while other Groovy classes receive args directly as the
	 * run arguments.
	 */
	public Object execute(Object[] args) throws PalioException
	{
		Object retVal = null;
		Current current = Instance.getCurrent();
		current.addObjectExecutionContext(new ObjectExecutionContext(this, args));
		try
		{
			precompile();
			if (tagStruct instanceof LinkedList)
				retVal = PalioCompiler.executeAsObject((LinkedList) tagStruct);
			else if (tagStruct instanceof GroovyClassReference)
			{
				try
				{
					final GroovyObject object = (GroovyObject) getGroovyClass().newInstance();
					if (object instanceof Script)
						((Script) object).setBinding(new GroovyBinding(null, args));
					sod.startRedirection();
					try
					{
						// A GroovyRuntimeException is replaced by its cause when it has one, so
						// callers see the script's own exception; the outer catch then wraps it
						// with PalioException.putException.
						retVal = object.invokeMethod("run", object instanceof Script ? null : args);
					}
					catch (GroovyRuntimeException e)
					{
						// unwrap the original cause where there is one
						if (e.getCause() != null)
							throw e.getCause();
						else
							throw e;
					}
					finally
					{
						sod.stopRedirection();
					}
				}
				catch (Throwable throwable)
				{
					throw PalioException.putException(throwable);
				}
			}
			else if (tagStruct == null)
				return null;
			else
				throw new PalioException("Unknown compiled data: " + tagStruct.getClass().getName());
		}
		finally
		{
			current.removeObjectExecutionContext();
		}

		return retVal;
	}

	/**
	 * Runs the element as the root of a page, with requestParams in the Script binding and no
	 * arguments. Unlike execute, it passes a GroovyRuntimeException to the wrapper without
	 * unwrapping its cause.
	 */
	public void executeAsRoot(Map requestParams) throws PalioException
	{
		Current current = Instance.getCurrent();
		current.addObjectExecutionContext(new ObjectExecutionContext(this, null));
		try
		{
			precompile();
			if (tagStruct instanceof LinkedList)
			{
				PalioCompiler.executeAsPage((LinkedList) tagStruct);
			}
			else if (tagStruct instanceof GroovyClassReference)
			{
				try
				{
					final GroovyObject object = (GroovyObject) getGroovyClass().newInstance();
					if (object instanceof Script)
						((Script) object).setBinding(new GroovyBinding(requestParams, null));
					sod.startRedirection();
					try
					{
						object.invokeMethod("run", null);
					}
					finally
					{
						sod.stopRedirection();
					}
				}
				catch (Throwable throwable)
				{
					throw PalioException.putException(throwable);
				}
			}
			else
			{
				throw new PalioException("Unknown compiled data: " + tagStruct.getClass().getName());
			}
		}
		finally
		{
			current.removeObjectExecutionContext();
		}
	}

	public boolean isGroovy()
	{
		return isGroovy;
	}

	/**
	 * Compiles if needed, then resolves the stored class name through the engine; for non-Groovy
	 * content it throws PalioException.
	 */
	public Class getGroovyClass() throws PalioException
	{
		precompile();
		if (tagStruct instanceof GroovyClassReference)
		{
			try
			{
				return instance.getGroovyEngine().getCompiledClass(
						((GroovyClassReference) tagStruct).getLastKnownClassName());
			}
			catch (ClassNotFoundException e)
			{
				throw new PalioException("BUG! Cannot get already compiled groovy class", e);
			}
		}
		throw new PalioException("Object of id " + code + " is not a groovy object");
	}

	/**
	 * Compiles at most once per lost or missing result. A Groovy reference whose class the engine
	 * has dropped is reset to null first, and the double-checked block on this then rebuilds it.
	 */
	public void precompile() throws PalioException
	{
		if (tagStruct instanceof GroovyClassReference)
		{
			try
			{
				instance.getGroovyEngine().getCompiledClass(((GroovyClassReference) tagStruct).getLastKnownClassName());
			}
			catch (ClassNotFoundException e)
			{
				tagStruct = null;
			}
		}
		if (tagStruct == null)
		{
			synchronized (this)
			{
				if (tagStruct == null)
				{
					switch (type.getFamily())
					{
						case JPALIO:
						{
							if (tag == null)
							{
								tagStruct = new LinkedList<String>();
							}
							else
							{
								Current current = Instance.getCurrent();
								if (current != null)
									current.addObjectExecutionContext(new ObjectExecutionContext(this, null));
								try
								{
									tagStruct = PalioCompiler.compileTag(tag, compress, ID);
									// Clears the local types that the Language parser recorded
									// during the compile.
									Language.getAndClearLocalTypes();
								}
								finally
								{
									if (current != null)
										current.removeObjectExecutionContext();
								}
							}
							break;
						}
						case GROOVY:
						{
							try
							{
								Class<?> clazz = instance.getGroovyEngine().compileToPalioClass(ID, code, tag);
								isGroovy = true;
								// The lookup key is code when the class has no package and code
								// ends with its simple name; for example, code "a.B" compiled to
								// default-package class "B" is stored as "a.B". Otherwise the key
								// is the class name.
								tagStruct = new GroovyClassReference(
												clazz.getPackage() == null && code.endsWith(clazz.getName()) ? code : clazz.getName()
										);
							}
							catch (ClassNotFoundException e)
							{
								throw new PalioException(e);
							}
							break;
						}
						case STATIC:
						{
							List<String> compilationResult = new LinkedList<String>();
							if (!JavaUtils.isEmpty(tag))
							{
								compilationResult.add(tag);
							}
							tagStruct = compilationResult;
						}
					}
					// The source is dropped on every successful path, including the empty-tag
					// cases. A Groovy compile failure throws before this point, so tag is kept in
					// that case.
					tag = null;
				}
			}
		}
	}

	/**
	 * Returns the MD5 of source as 32 lowercase hexadecimal characters.
	 */
	public static String getMD5(String source)
	{
		return DigestUtils.md5Hex(source);
	}

	public void updateMD5()
	{
		// The in-memory md5 changes even if storing it fails, because that failure is only logged.
		// The source comes from getContent, because precompile releases tag.
		try
		{
			md5 = DigestUtils.md5Hex(getContent());
			Logger.info(instance, "md5", "updating " + ID);
			instance.getPalioConnector().updateObjectMD5(ID, md5);
		}
		catch (PalioException e)
		{
			Logger.error(instance, e.toString());
		}
	}

	/**
	 * Field order must match readObject. The fields instance, tagStruct, compress and isGroovy are
	 * not written, so a read copy has compress false and compiles again on first use.
	 */
	private void writeObject(ObjectOutputStream stream)
			throws IOException
	{
		stream.writeObject(ID);
		stream.writeObject(typeID);
		stream.writeObject(created);
		stream.writeObject(lastUpdated);
		stream.writeObject(name);
		stream.writeObject(tag);
		stream.writeObject(description);
		stream.writeObject(code);
		stream.writeObject(languageTypeId);
		stream.writeObject(compatible);
		stream.writeObject(md5);
	}

	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException
	{
		ID = (Long) stream.readObject();
		typeID = (Long) stream.readObject();
		created = (Date) stream.readObject();
		lastUpdated = (Date) stream.readObject();
		name = (String) stream.readObject();
		tag = (String) stream.readObject();
		description = (String) stream.readObject();
		code = (String) stream.readObject();
		languageTypeId = (Long) stream.readObject();
		compatible = (Long) stream.readObject();
		md5 = (String) stream.readObject();
		// The type is derived again from the stored language id; setInstance must be called before
		// anything that uses instance.
		type = Type.getType(languageTypeId);
	}

	public void setInstance(Instance instance)
	{
		this.instance = instance;
	}

	@Override
	public String toString()
	{
		return "Object " + code + " (" + ID + ')';
	}

	/**
	 * Returns the in-memory tag while it is still present. After compilation it reads TAG from
	 * P_OBJECTS by ID and returns null when no row is found.
	 */
	public String getContent() throws PalioException
	{
		if (tag != null) return tag;
		Object[] result = instance.getPalioConnector().readLine("select TAG from P_OBJECTS where ID = ?",
				new Object[]{ID});
		return (result != null ? (String) result[0] : null);
	}
}
