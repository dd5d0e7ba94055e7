/*
 * Function object that assigns a fixed blocked flag to any FilterRule it is applied to.
 */
package com.garvivel.model

class BlockedSetter(private val value: Boolean) : (FilterRule) -> Unit {

    override fun invoke(rule: FilterRule) {
        rule.blocked = value
    }
}
