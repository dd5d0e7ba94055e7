/*
 * Delegates header name checks to the shared name validator.
 */
package com.garvivel.http.validation;

public final class HttpNames {

    public static void validateName(CharSequence name) {
        NameValidator.validator.validateName(name);
    }

}
