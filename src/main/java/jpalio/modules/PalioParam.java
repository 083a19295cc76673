package jpalio.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamLanguage;
import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 * Describes a parameter of a module function for tools: what its value stands for and the
 * language its text is written in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface PalioParam {

	PalioParamLanguage language() default PalioParamLanguage.NO_LANGUAGE;

	PalioParamMeaning meaning() default PalioParamMeaning.NO_MEANING;
}
