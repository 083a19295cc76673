/*
 * Stand-in for the maker's jPALIO language library (pl.com.torn.jpalio), which cannot be
 * had; written from the calls the project makes.
 */
package pl.com.torn.jpalio.lang.modules;

import java.util.List;

import pl.com.torn.jpalio.lang.classes.PalioClassInfo;
import pl.com.torn.jpalio.lang.classes.PalioClassRegistryException;

/**
 * Describes one function of a module: the name page code calls it by, and the classes of
 * its parameters and result.
 */
public interface PalioModuleFunctionInfo {

    PalioModuleInfo getModule();

    String getPublicName();

    List<? extends PalioClassInfo> getParameters() throws PalioClassRegistryException;

    PalioClassInfo getResultClass() throws PalioClassRegistryException;
}
