/*
 * Maps an item key to the session's item, cast to the requested class. For applications and phone
 * numbers, a new item can be built when none exists and creation is requested.
 */
package com.garvivel.model

import com.garvivel.cache.ClassCasts
import java.util.Locale
import kotlin.reflect.KClass

/**
 * Resolves an item key to the actual item instance of the session.
 */
@JvmOverloads
fun <T : Item> resolve(session: SyncSession, key: ItemKey, create: Boolean, itemClass: KClass<T>): T? {
    return when (key.type) {
        // Info and Web keys ignore the name and always resolve to the session's single profile or
        // web settings.
        TargetType.Info -> ClassCasts.cast(itemClass, session.profile)
        TargetType.Web -> ClassCasts.cast(itemClass, session.webSettings)
        TargetType.Application -> {
            var application = session.getApplication(key.name)
            // A newly built item is only returned; this code does not add it to the session.
            if (application == null && create) {
                application = ApplicationPolicy(key.name)
            }
            ClassCasts.cast(itemClass, application)
        }
        TargetType.PhoneNumber -> {
            var phone = session.getPhoneNumber(key.name)
            if (phone == null && create) {
                // The key name is formatted to E.164 using the default locale's country.
                phone = FilterRule(key.name, Locale.getDefault().country)
            }
            ClassCasts.cast(itemClass, phone)
        }
    }
}

/**
 * Object wrapper that forwards to the top-level resolve function.
 */
object ItemResolver {
    fun <T : Item> resolve(session: SyncSession, key: ItemKey, create: Boolean, itemClass: KClass<T>): T? =
        com.garvivel.model.resolve(session, key, create, itemClass)
}
