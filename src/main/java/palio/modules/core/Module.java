package palio.modules.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.modules.Lang;

/**
 * Abstrakcyjny modu³.
 * 
 */
abstract public class Module 
implements CurrentModuleDataKeys
{

    /**
     * Tablica obiektów z metodami opisuj¹cymi us³ugi zwi¹zane z modu³em.
     */
    private final Object [] description;    
    
    /**
     * W³asciwoœci konfiguracyjne modu³u.
     */
    private final Properties parameters;
    
    /**
     * Wyst¹pienie aplikacji zwi¹zane z modu³em.
     */
    protected final Instance instance;    

    /**
     * Konstruktor modu³u.
     * 
     */
    @Deprecated
    public Module(Instance instance) 
    {
    	// Passes null parameters, so getConfigParam on a module built this way always returns
    	// null.
    	this(instance, null);
    }
    
    /**
     * Konstruktor modu³u.
     * 
     */
    public Module(Instance instance, Properties parameters) 
    {
        this.instance = instance;
        ArrayList<Method> methods = new ArrayList<Method>();
        // Only public methods declared directly on the concrete subclass are collected, not
        // inherited ones. The list is taken once, at construction, and getDescription hands out
        // this same array.
        for(Method method : this.getClass().getDeclaredMethods())
        {
            if((method.getModifiers() & Modifier.PUBLIC) != 0)
            {
                methods.add(method);
            }
        }
        this.description = methods.toArray();  
        this.parameters = parameters;
    }
        
    /**
     * Pobiera wersje modu³u.
     */
    abstract public String getVersion();
    
    /**
     * 
     * Pobiera nazwê modu³u.
     */
    public String getName()
    {
    	return this.getClass().getSimpleName();
    }
            
    /**
     * Pobiera tablicê obiektów z opisem udostêpnionych metod modu³u. 
     */
    public final Object [] getDescription() 
    {
        return this.description;
    }

    /**
     * Pobiera wartoœæ parametru konfiguracyjnego modu³u.
     */
    public final String getConfigParam(String name) 
    {
    	String result = null;
    	// A missing parameter set or a null name gives null rather than an exception.
    	if(this.parameters != null && name != null)
        {
            result = this.parameters.getProperty(name);
        }
    	return result;
    }
    
    /**
     * Volatile so that a thread passing the unsynchronized check sees the flag only after another
     * thread has finished initModuleTranslations.
     */
    private volatile boolean translationsNotInited = true;
    
    public String getModuleTranslation(String key)
    {
    	try
		{
			Lang lang = (Lang)this.instance.getModule("lang");
			if(translationsNotInited)
			{
				synchronized (this)
				{
					if(translationsNotInited)
					{
						initModuleTranslations();
						translationsNotInited = false;
					}
				}
			}
			return lang.getTranslation(key, getClass().getName());
		}
		catch(PalioException ex)
		{
			Logger.error(Instance.getCurrent().getInstance(), "["+getClass().getName()+"] getting translation error for key: "+key, ex);
		}
    	// On any PalioException the key itself is returned in place of the translation.
    	return key;
    }
    
    /**
     * Inicjuje t³umaczenia modu³u.</br>
     * Do przes³oniêcia w klasach pochodnych.</br>
     * Implementacja w Module jest pusta.
     * @throws PalioException Wyst¹pi³ b³¹d.
     */
    protected void initModuleTranslations() throws PalioException
    {
    	
    }
    

    /**
     * Ustawia t³umaczenie dla danego klucza, modu³u ,  jêzyka.</br>
     * @param key Klucz t³umaczenia.
     * @param languageCode Kod jêzyka t³umaczenia.
     * @param value T³umaczenie.
     * @throws PalioException Wyst¹pi³ b³¹d.
     */
    protected void setModuleTranslation(String key, String languageCode, String value) throws PalioException
    {
    	Lang lang = (Lang)this.instance.getModule("lang");
    	lang.insertTranslation(key, languageCode, getClass().getName(), value);
    }
    
}
