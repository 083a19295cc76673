/*
 * Stand-in for the maker's jPALIO language library (pl.com.torn.jpalio), which cannot be
 * had; written from the calls the project makes.
 */
package pl.com.torn.jpalio.lang.modules;

import java.util.List;

/**
 * Describes a module: its name, version and functions.
 */
public interface PalioModuleInfo {

    String getName();

    String getVersion();

    List<? extends PalioModuleFunctionInfo> getFunctions();
}
