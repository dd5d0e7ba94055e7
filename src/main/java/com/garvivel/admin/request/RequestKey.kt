/*
 * Map key pairing a request type with an action code. Equality is by value, so RequestRouter finds
 * a handler with a key built fresh for each request.
 */
package com.garvivel.admin.request

internal class RequestKey<T: Enum<T>>(private val type: T, private val action: Int) {

    override fun toString(): String {
        return "Request(type=$type, action=$action)"
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        // For the same type, actions 1 and 2 give hashes that differ by exactly 1.
        result = 31 * result + action.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RequestKey<*>) return false
        if (type != other.type) return false
        if (action != other.action) return false
        return true
    }
}
