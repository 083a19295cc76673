package jpalio.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamLanguage;
import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 * Describes a module function for tools: whether its result depends on its arguments alone
 * (predictable), and the meaning and language of its result.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PalioMethod {

	boolean predictable() default false;

	PalioParamLanguage language() default PalioParamLanguage.NO_LANGUAGE;

	PalioParamMeaning meaning() default PalioParamMeaning.NO_MEANING;
}
