/*
 * Stand-in for the maker's jPALIO language library (pl.com.torn.jpalio), which cannot be
 * had; written from the calls the project makes.
 */
package pl.com.torn.jpalio.lang.modules.annotations;

/**
 * What a module function's parameter or result stands for, so that tools can offer fitting
 * values.
 */
public enum PalioParamMeaning {
    NO_MEANING,
    CONNECTOR_NAME,
    ROLE_ID,
    ROLE_NAME,
    PRIV_ID,
    PRIV_CODE,
    PAGE_ID,
    PAGE_CODE,
    PAGE_ID_OR_CODE,
    OBJECT_ID,
    OBJECT_CODE,
    MEDIA_ID,
    MEDIA_CODE,
    MIME_TYPE
}
