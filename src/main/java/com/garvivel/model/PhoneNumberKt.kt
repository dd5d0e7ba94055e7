/*
 * Normalizes phone numbers with libphonenumber, dropping any extension and yielding E.164 text or
 * a placeholder when parsing fails.
 */
package com.garvivel.model

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.garvivel.model2.AppLog

private val phoneUtil = PhoneNumberUtil.getInstance()

private fun parseAndFormat(number: String?, region: String, format: PhoneNumberUtil.PhoneNumberFormat?): String? {
    if (number == null || number.isEmpty())
        return null
    try {
        // region is the default country used for numbers written without an international prefix.
        val phoneNumber = phoneUtil.parse(number, region)
        phoneNumber.clearExtension()
        // A null format keeps the layout the number was typed in.
        return if (format != null) phoneUtil.format(phoneNumber, format)
        else phoneUtil.formatInOriginalFormat(phoneNumber, region)
    } catch (e: NumberParseException) {
        AppLog.logger.debugWithArgs("invalid phone number: '{}'", number)
    }

    return null
}

fun formatE164(number: String, region: String): String {
    val result = parseAndFormat(number, region, PhoneNumberUtil.PhoneNumberFormat.E164)
    // Null, empty or unparsable input gives the literal "<invalid>" instead of null, so callers
    // always get a string.
    return if (result == null || result.isEmpty()) "<invalid>" else result
}
