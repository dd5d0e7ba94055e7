package com.garvivel.model

/**
 * This class is used to identify different items in a session.  Those items can be information elements,
 * web settings, applications or phone numbers.
 *
 *
 * This class is immutable.
 */
class ItemKey(val type: TargetType, val name: String) : Comparable<ItemKey> {
    override fun toString(): String {
        return type.prefix + name
    }

    /**
     * Orders Info keys first, then Web, then Application, then every other type; only Application
     * and the remaining types compare by name.
     */
    override operator fun compareTo(other: ItemKey): Int {
        if (other === this) {
            // this fast check is used commonly as keys are shared.
            return 0
        }
        // Two Info keys are always equal in order whatever their names, as are two Web keys.
        if (type === TargetType.Info) {
            // InformationElements First
            return if (other.type === TargetType.Info) {
                // same type
                0
            } else
                -1
        } else if (other.type === TargetType.Info) {
            // other is InformationElement, so we are greater than other
            return 1
        }
        if (type === TargetType.Web) {
            // second, web settings
            return if (other.type === TargetType.Web) {
                // same type
                0
            } else
                -1
        } else if (other.type === TargetType.Web) {
            // other is web protection settings, so we are greater than other
            return 1
        }
        if (type === TargetType.Application) {
            // third, application, keys are sorted by application id
            return if (other.type === TargetType.Application) {
                // same type
                name.compareTo(other.name)
            } else
                -1
        } else if (other.type === TargetType.Application) {
            // other is an application, so we are greater than other
            return 1
        }
        // Two keys of different types that are neither Info, Web nor Application are ordered by
        // name alone, so ties between types can give 0.
        return name.compareTo(other.name)
    }

    override fun hashCode(): Int {
        // Combines type and name, matching equals; for example a type hash of 2 and a name hash of
        // 5 give 2 * 31 + 5 = 67.
        var hc: Int = type.hashCode()
        hc = hc * 31 + name.hashCode()
        return hc
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ItemKey) return false
        // Types are compared by identity, which is valid since the enum constants are singletons.
        if (type !== other.type) return false
        if (name != other.name) return false
        return true
    }

    companion object {
        @JvmField
        val WEB_KEY: ItemKey = ItemKey(TargetType.Web, "")
        @JvmField
        val INFO_KEY: ItemKey = ItemKey(TargetType.Info, "")
    }

}
