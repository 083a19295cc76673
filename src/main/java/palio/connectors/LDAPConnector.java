/*
 * Connects the program to an LDAP directory through JNDI and keeps a pool of LDAPConnection
 * objects, each holding its own Context and DirContext. The constructor turns the URL and optional
 * principal/credentials into the env properties; each new pooled connection, and each unpooled
 * context, is built from a copy of them. Every public operation passes tryReconnect=true and no
 * connection to a private overload. That overload borrows a pooled connection, runs one JNDI call,
 * and on CommunicationException calls reconnect once and repeats itself with tryReconnect=false.
 * Other NamingExceptions are wrapped as PalioException, and finally hands the connection to
 * putConnection.
 */
package palio.connectors;

import java.util.LinkedList;
import java.util.Properties;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import palio.PalioException;

/**
 * Instances are pooled connectors; the pool calls newConnection and refreshConnection, while the
 * public methods below borrow and return connections around each directory call.
 */
public class LDAPConnector extends PooledConnector {

  // Constants
  public static final String CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

  // Vars
  private final String principal;
  /**
   * When principal is set this must also be set, because Properties is a Hashtable and put with a
   * null value throws NullPointerException in setupEnv.
   */
  private final String credentials;

  // Objects
  Properties env;

  protected static boolean acceptsURL(String URL) {
    return URL.startsWith("ldap");
  }

  // Implementation
  public LDAPConnector(String url, Properties properties) {
    // The superclass keeps the url field that setupEnv reads.
    super(url, properties);
    // Connection settings
    principal = properties.getProperty("principal");
    // Both fields must be assigned before setupEnv runs, because it reads them; a missing
    // principal selects anonymous access.
    credentials = properties.getProperty("credentials");
    // Initial setup
    setupEnv();
  }

  /**
   * Builds a Context and a DirContext from the same copied settings; when the pool passes an
   * existing connection it is re-initialised in place instead of a new one being made.
   */
  @Override
  // Method returns a LDAPConnection object that contains initial Context and DirContext
  protected PooledConnection newConnection(PooledConnection conn) throws PalioException {
    Context ctx = null;
    DirContext dirCtx = null;
    try {
      // Each connection gets its own copy of env, so JNDI never holds or alters the shared
      // settings.
      Properties e = new Properties();
      e.putAll(env);
      ctx = new InitialContext(e);
      dirCtx = new InitialDirContext(e);
      // A non-null conn is a pooled object being re-initialised; it keeps its identity so
      // references to it stay valid.
      if (conn != null) {
        ((LDAPConnection) conn).init(ctx, dirCtx);
        return conn;
      } else {
        return new LDAPConnection(this).init(ctx, dirCtx);
      }
    } catch (NamingException e) {
      // If InitialDirContext fails after InitialContext succeeded, the first context is closed
      // here; a failure while closing is ignored so the original error is the one reported.
      try {
        if (ctx != null) {
          ctx.close();
        }
      } catch (NamingException e1) {
      }
      throw getLogConfiguration().createException(e);
    }
  }

  /**
   * Checks the connection by asking both contexts for their full name, a call that needs the
   * server; any NamingException, such as a dropped connection, reaches the caller as
   * PalioException.
   */
  @Override
  // Method refreshes the given connection
  // To refresh the connection we get namespace name from Context and DirContext
  protected void refreshConnection(PooledConnection connection) throws PalioException {
    try {
      ((LDAPConnection) connection).getContext().getNameInNamespace();
      ((LDAPConnection) connection).getDirContext().getNameInNamespace();
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    }
  }

  /**
   * Example: with principal "cn=admin" the env gets authentication "simple" plus principal and
   * credentials; with no principal property it gets only "none", and credentials are ignored.
   */
  private void setupEnv() {
    env = new Properties();
    env.put("java.naming.factory.initial", CONTEXT_FACTORY);
    env.put("java.naming.provider.url", url);
    if (principal != null) {
      env.put("java.naming.security.authentication", "simple");
      env.put("java.naming.security.principal", principal);
      env.put("java.naming.security.credentials", credentials);
    } else {
      env.put("java.naming.security.authentication", "none");
    }
  }

  public String getURL() {
    return url;
  }

  // The caller gets a context of its own, outside the pool, and closes it.
  public Context getInitialContext() throws PalioException {
    Properties e = new Properties();
    e.putAll(env);
    try {
      return new InitialContext(e);
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    }
  }

  /**
   * Like getInitialContext, returns a new DirContext outside the pool; the caller must close it.
   */
  public DirContext getInitialDirContext() throws PalioException {
    Properties e = new Properties();
    e.putAll(env);
    try {
      return new InitialDirContext(e);
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    }
  }

  // Method browse DIT info
  public LinkedList list(String name) throws PalioException {
    return list(name, true, null);
  }

  /**
   * Retry pattern shared by every operation below. First call: tryReconnect=true, c=null, so a
   * connection is borrowed. On CommunicationException reconnect(c, ex) supplies the connection for
   * a second call with tryReconnect=false; if that fails too, its PalioException reaches the catch
   * here, and because the cause is a CommunicationException the connection is closed before
   * rethrowing. So at most two attempts are made.
   */
  private LinkedList list(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) c = (LDAPConnection) getConnection();

      // Lists only the immediate children bound under name, not the whole subtree.
      NamingEnumeration elements = c.getContext().list(name);
      LinkedList list = new LinkedList();
      while (elements.hasMore()) {
        NameClassPair nc = (NameClassPair) elements.next();
        // Each entry becomes {childName, className}; for example a child "ou=people" yields
        // {"ou=people", its class name}.
        list.add(new Object[]{nc.getName(), nc.getClassName()});
      }
      return list;
    } catch (CommunicationException ex) {
      if (!tryReconnect) {
        throw getLogConfiguration().createException(ex);
      } else {
        try {
          // c is replaced by the reconnected connection, so the retry and the finally below both
          // use the new one.
          c = (LDAPConnection) reconnect(c, ex);
          return list(name, false, c);
        } catch (PalioException e) {
          // Only a communication failure proves the connection dead, so only then is it closed;
          // any other failure leaves it for putConnection.
          if (e.getCause() instanceof CommunicationException) {
            if (c != null) c.close();
          }
          throw e;
        }
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      // Runs on every exit, including success, so each borrowed connection goes back to the pool.
      putConnection(c);
    }
  }

  // Method looks up the object bound to [name]
  public Object lookup(String name) throws PalioException {
    return lookup(name, true, null);
  }

  /**
   * Public, so callers may pass their own connection; the finally then hands that connection to
   * putConnection, so ownership passes to this method.
   */
  public Object lookup(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) c = (LDAPConnection) getConnection();

      // Returns whatever object JNDI builds for the entry at name, unconverted.
      return c.getContext().lookup(name);
    } catch (CommunicationException ex) {
      if (!tryReconnect) {
        throw getLogConfiguration().createException(ex);
      } else {
        try {
          c = (LDAPConnection) reconnect(c, ex);
          return lookup(name, false, c);
        } catch (PalioException e) {
          if (e.getCause() instanceof CommunicationException) {
            if (c != null) c.close();
          }
          throw e;
        }
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // Method binds [name->object] into DIT
  public void bind(String name, Object obj) throws PalioException {
    bind(name, obj, true, null);
  }

  /**
   * Same two-attempt pattern as list; a name that is already bound raises a NamingException other
   * than CommunicationException, so it is wrapped at once without a retry.
   */
  private void bind(String name, Object obj, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) c = (LDAPConnection) getConnection();

      // Fails if name is already bound; rebind is the overwriting variant.
      c.getContext().bind(name, obj);
    } catch (CommunicationException ex) {
      if (!tryReconnect) {
        throw getLogConfiguration().createException(ex);
      } else {
        try {
          c = (LDAPConnection) reconnect(c, ex);
          bind(name, obj, false, c);
        } catch (PalioException e) {
          if (e.getCause() instanceof CommunicationException) {
            if (c != null) c.close();
          }
          throw e;
        }
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // Method rebinds [name->object] into DIT
  public void rebind(String name, Object obj) throws PalioException {
    rebind(name, obj, true, null);
  }

  /**
   * Same retry pattern as list; unlike bind, an existing binding at name is replaced rather than
   * reported as an error.
   */
  private void rebind(String name, Object obj, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) c = (LDAPConnection) getConnection();

      c.getContext().rebind(name, obj);
    } catch (CommunicationException ex) {
      if (!tryReconnect) {
        throw getLogConfiguration().createException(ex);
      } else {
        try {
          c = (LDAPConnection) reconnect(c, ex);
          rebind(name, obj, false, c);
        } catch (PalioException e) {
          if (e.getCause() instanceof CommunicationException) {
            if (c != null) c.close();
          }
          throw e;
        }
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // Method unbinds [name] from DIT
  public void unbind(String name) throws PalioException {
    unbind(name, true, null);
  }

  /**
   * Same retry pattern as list; the JNDI call removes only the binding at name, not the entries
   * below it.
   */
  private void unbind(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) c = (LDAPConnection) getConnection();

      c.getContext().unbind(name);
    } catch (CommunicationException ex) {
      if (!tryReconnect) {
        throw getLogConfiguration().createException(ex);
      } else {
        try {
          c = (LDAPConnection) reconnect(c, ex);
          unbind(name, false, c);
        } catch (PalioException e) {
          if (e.getCause() instanceof CommunicationException) {
            if (c != null) c.close();
          }
          throw e;
        }
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // Method rename object which binded to [oldname] to [newname]
  public void rename(String oldName, String newName) throws PalioException {
    rename(oldName, newName, true, null);
  }

  /**
   * Same retry pattern as list; oldName and newName are both resolved against the pooled
   * connection's initial context.
   */
  private void rename(String oldName, String newName, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) c = (LDAPConnection) getConnection();

      c.getContext().rename(oldName, newName);
    } catch (CommunicationException ex) {
      if (!tryReconnect) {
        throw getLogConfiguration().createException(ex);
      } else {
        try {
          c = (LDAPConnection) reconnect(c, ex);
          rename(oldName, newName, false, c);
        } catch (PalioException e) {
          if (e.getCause() instanceof CommunicationException) {
            if (c != null) c.close();
          }
          throw e;
        }
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // Method create subcontext named [name]
  public void createSubcontext(String name) throws PalioException {
    createSubcontext(name, true, null);
  }

  /**
   * Same retry pattern as list; the context that JNDI returns is discarded, so callers learn only
   * that creation succeeded.
   */
  private void createSubcontext(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) c = (LDAPConnection) getConnection();

      c.getContext().createSubcontext(name);
    } catch (CommunicationException ex) {
      if (!tryReconnect) {
        throw getLogConfiguration().createException(ex);
      } else {
        try {
          c = (LDAPConnection) reconnect(c, ex);
          createSubcontext(name, false, c);
        } catch (PalioException e) {
          if (e.getCause() instanceof CommunicationException) {
            if (c != null) c.close();
          }
          throw e;
        }
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // Method destroys subcontext named [name]
  public void destroySubcontext(String name) throws PalioException {
    destroySubcontext(name, true, null);
  }

  /**
   * Same retry pattern as list; a failure from the directory, for example a non-empty subcontext,
   * comes back as a wrapped NamingException.
   */
  private void destroySubcontext(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) c = (LDAPConnection) getConnection();

      c.getContext().destroySubcontext(name);
    } catch (CommunicationException ex) {
      if (!tryReconnect) {
        throw getLogConfiguration().createException(ex);
      } else {
        try {
          c = (LDAPConnection) reconnect(c, ex);
          destroySubcontext(name, false, c);
        } catch (PalioException e) {
          if (e.getCause() instanceof CommunicationException) {
            if (c != null) c.close();
          }
          throw e;
        }
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // Methods for managing only that objects which have DirContext
  // Method returns attrubutes binded to [name]
  // Contract: [attrId->[attrValue]] - attrValue is a list because of existing in LDAP
  //                                   multiple values of attribytes.
  public LinkedList getAttributes(String name) throws PalioException {
    return getAttributes(name, true, null);
  }

  /**
   * Reads every attribute of the entry through the DirContext. Each result entry is {attributeId,
   * LinkedList of values as strings}; for example an entry with cn = "alpha" and "beta" yields
   * {"cn", ["alpha", "beta"]}.
   */
  private LinkedList getAttributes(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) c = (LDAPConnection) getConnection();

      Attributes answer = c.getDirContext().getAttributes(name);
      NamingEnumeration elements = answer.getAll();
      LinkedList resutlList = new LinkedList();

      while (elements.hasMore()) {
        Attribute attrItem = (Attribute) elements.next();
        LinkedList tmpList = new LinkedList();

        // Values are converted with toString, so values that are not strings, such as byte arrays,
        // come back as their toString form.
        for (NamingEnumeration elementsVal = attrItem.getAll(); elementsVal.hasMore(); )
          tmpList.add(elementsVal.next().toString());

        resutlList.add(new Object[]{attrItem.getID(), tmpList});
      }
      return resutlList;
    } catch (CommunicationException ex) {
      if (!tryReconnect) {
        throw getLogConfiguration().createException(ex);
      } else {
        try {
          c = (LDAPConnection) reconnect(c, ex);
          return getAttributes(name, false, c);
        } catch (PalioException e) {
          if (e.getCause() instanceof CommunicationException) {
            if (c != null) c.close();
          }
          throw e;
        }
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // Method returns attributes bindined to [name], but only attr from _attrIds
  public LinkedList getAttributes(String name, Object[] _attrIds) throws PalioException {
    return getAttributes(name, _attrIds, true, null);
  }

  /**
   * Same result shape as the single-argument version, limited to the requested IDs; an ID the
   * entry lacks simply produces no element. The connection is borrowed before the array is
   * converted, so a conversion failure still returns it in finally.
   */
  private LinkedList getAttributes(String name, Object[] _attrIds, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) c = (LDAPConnection) getConnection();

      // Each element must be a String or a ClassCastException escapes; a null array throws
      // NullPointerException; an empty array asks JNDI for no attributes.
      String[] attrIds = new String[_attrIds.length];
      for (int i = 0; i < attrIds.length; i++)
        attrIds[i] = (String) _attrIds[i];
      Attributes answer = c.getDirContext().getAttributes(name, attrIds);

      NamingEnumeration elements = answer.getAll();
      LinkedList resutlList = new LinkedList();
      while (elements.hasMore()) {
        Attribute attrItem = (Attribute) elements.next();

        LinkedList tmpList = new LinkedList();

        NamingEnumeration _elementsVal = attrItem.getAll();
        while (_elementsVal.hasMore())
          tmpList.add(_elementsVal.next().toString());

        resutlList.add(new Object[]{attrItem.getID(), tmpList});
      }
      return resutlList;
    } catch (CommunicationException ex) {
      if (!tryReconnect) {
        throw getLogConfiguration().createException(ex);
      } else {
        try {
          c = (LDAPConnection) reconnect(c, ex);
          return getAttributes(name, _attrIds, false, c);
        } catch (PalioException e) {
          if (e.getCause() instanceof CommunicationException) {
            if (c != null) c.close();
          }
          throw e;
        }
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // Method modifies only one attribute of [name]
  public void modifyAttribute(String name, Long mode, String attrName, String attrValue) throws PalioException {
    modifyAttribute(name, mode, attrName, attrValue, true, null);
  }

  /**
   * mode is one of the DirContext modification codes: 1 adds, 2 replaces, 3 removes. For example
   * mode 2 with ("mail", v) makes v the attribute's only value; a null mode throws
   * NullPointerException.
   */
  private void modifyAttribute(String name, Long mode, String attrName, String attrValue, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) c = (LDAPConnection) getConnection();

      // The true flag makes attribute IDs case-insensitive when the set is built.
      Attributes attrs = new BasicAttributes(true);
      attrs.put(attrName, attrValue);
      c.getDirContext().modifyAttributes(name, mode.intValue(), attrs);
    } catch (CommunicationException ex) {
      if (!tryReconnect) {
        throw getLogConfiguration().createException(ex);
      } else {
        try {
          c = (LDAPConnection) reconnect(c, ex);
          modifyAttribute(name, mode, attrName, attrValue, false, c);
        } catch (PalioException e) {
          if (e.getCause() instanceof CommunicationException) {
            if (c != null) c.close();
          }
          throw e;
        }
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // Method modifies attr from attrs of [name]
  public void modifyAttributes(String name, Long mode, Object[] attrs) throws PalioException {
    modifyAttributes(name, mode, attrs, true, null);
  }

  /**
   * Every element of attrs must be an Object[] of {id, value}; all pairs go to the server in one
   * call with the same mode. For example {{"cn","x"},{"sn","y"}} with mode 2 replaces both
   * attributes together.
   */
  private void modifyAttributes(String name, Long mode, Object[] attrs, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) c = (LDAPConnection) getConnection();

      // Unlike modifyAttribute this set is case-sensitive, and a repeated ID replaces the earlier
      // pair, so the last value wins.
      Attributes _attrs = new BasicAttributes();
      for (Object attr : attrs) {
        Object[] item = (Object[]) attr;
        _attrs.put((String) item[0], item[1]);
      }
      c.getDirContext().modifyAttributes(name, mode.intValue(), _attrs);
    } catch (CommunicationException ex) {
      if (!tryReconnect) {
        throw getLogConfiguration().createException(ex);
      } else {
        try {
          c = (LDAPConnection) reconnect(c, ex);
          modifyAttributes(name, mode, attrs, false, c);
        } catch (PalioException e) {
          if (e.getCause() instanceof CommunicationException) {
            if (c != null) c.close();
          }
          throw e;
        }
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  /**
   * This method is want to search contextName dir for item, which has matched attributes:
   * attrsNames - attributes names
   * attrsValues - attributes values
   */
  @Deprecated
  public LinkedList search(String contextName, Object[] attrsNames, Object[] attrsValues) throws PalioException {
    // Borrowed before the try, so the length check failing still returns the connection in
    // finally. This variant has no reconnect retry.
    LDAPConnection c = (LDAPConnection) getConnection();
    try {
      if (attrsNames.length != attrsValues.length)
        throw getLogConfiguration().createException(new Exception("Liczba atrybutów różna od liczby wartości"));
      Attributes matchAttrs = new BasicAttributes(true);
      // Pairs name i with value i; attrsNames elements are converted with toString.
      for (int i = 0; i < attrsNames.length; ) {
        matchAttrs.put(attrsNames[i].toString(), attrsValues[i]);
        i++;
      }
      LinkedList resutlList = new LinkedList();
      NamingEnumeration _elements = c.getDirContext().search(contextName, matchAttrs);
      while (_elements.hasMore()) {
        SearchResult _item = (SearchResult) _elements.next();
        // SearchResult names are relative to contextName, not full distinguished names.
        resutlList.add(_item.getName());
      }
      return resutlList;
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  public LinkedList search(String contextName, Object[] attributes) throws PalioException {
    return search(contextName, attributes, true, null);
  }

  /**
   * Each element of attributes is {name, value}; a null value builds an attribute with no values,
   * which in JNDI matching accepts any value of that attribute, i.e. a test for presence. Same
   * retry pattern and relative result names as the other searches.
   */
  private LinkedList search(String contextName, Object[] attributes, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) c = (LDAPConnection) getConnection();

      Attributes matchAttrs = new BasicAttributes(true);
      for (Object attribute : attributes) {
        Object[] attr = (Object[]) attribute;
        matchAttrs.put((attr[1] == null) ? new BasicAttribute(attr[0].toString()) : new BasicAttribute(attr[0].toString(), attr[1]));
      }
      LinkedList resutlList = new LinkedList();
      NamingEnumeration _elements = c.getDirContext().search(contextName, matchAttrs);
      while (_elements.hasMore()) {
        SearchResult _item = (SearchResult) _elements.next();
        resutlList.add(_item.getName());
      }
      return resutlList;
    } catch (CommunicationException ex) {
      if (!tryReconnect) {
        throw getLogConfiguration().createException(ex);
      } else {
        try {
          c = (LDAPConnection) reconnect(c, ex);
          return search(contextName, attributes, false, c);
        } catch (PalioException e) {
          if (e.getCause() instanceof CommunicationException) {
            if (c != null) c.close();
          }
          throw e;
        }
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

  // Method provides API for searching
  public LinkedList search(String contextName, String filter, Long scope, Long countLimit, Long timeLimit) throws PalioException {
    return search(contextName, filter, scope, countLimit, timeLimit, true, null);
  }

  /**
   * Filter search with optional controls; each null Long keeps the SearchControls default of
   * one-level scope and no count or time limit. Scope codes are 0 object, 1 one level, 2 subtree;
   * for example scope 2 with countLimit 10 returns at most 10 relative names from the whole
   * subtree.
   */
  public LinkedList search(String contextName, String filter, Long scope, Long countLimit, Long timeLimit, boolean tryReconnect, LDAPConnection c) throws PalioException {
    try {
      if (c == null) c = (LDAPConnection) getConnection();

      SearchControls ctls = new SearchControls();
      if (scope != null) ctls.setSearchScope(scope.intValue());
      // A result count above this limit makes hasMore throw SizeLimitExceededException, a
      // NamingException, so it is wrapped without retry and nothing partial is returned.
      if (countLimit != null) ctls.setCountLimit(countLimit);
      // The limit is in milliseconds, and zero means wait indefinitely.
      if (timeLimit != null) ctls.setTimeLimit(timeLimit.intValue());

      LinkedList resutlList = new LinkedList();
      NamingEnumeration _elements = c.getDirContext().search(contextName, filter, ctls);
      while (_elements.hasMore()) {
        SearchResult _item = (SearchResult) _elements.next();
        resutlList.add(_item.getName());
      }
      return resutlList;
    } catch (CommunicationException ex) {
      if (!tryReconnect) {
        throw getLogConfiguration().createException(ex);
      } else {
        try {
          c = (LDAPConnection) reconnect(c, ex);
          return search(contextName, filter, scope, countLimit, timeLimit, false, c);
        } catch (PalioException e) {
          if (e.getCause() instanceof CommunicationException) {
            if (c != null) c.close();
          }
          throw e;
        }
      }
    } catch (NamingException ex) {
      throw getLogConfiguration().createException(ex);
    } finally {
      putConnection(c);
    }
  }

}
