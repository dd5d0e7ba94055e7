/*
 * Function object that writes one fixed, possibly null, display name onto a FilterRule.
 */
package com.garvivel.model

class DisplayNameSetter(private val displayName: String?) : (FilterRule) -> Unit {

    override fun invoke(rule: FilterRule) {
        rule.displayName = displayName
    }
}
