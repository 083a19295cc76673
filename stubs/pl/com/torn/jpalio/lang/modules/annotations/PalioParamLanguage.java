/*
 * Stand-in for the maker's jPALIO language library (pl.com.torn.jpalio), which cannot be
 * had; written from the calls the project makes.
 */
package pl.com.torn.jpalio.lang.modules.annotations;

/**
 * The language a module function's text parameter or result is written in.
 */
public enum PalioParamLanguage {
    NO_LANGUAGE,
    HTML,
    JAVA_SCRIPT,
    SQL
}
