/*
 * Function object that writes one fixed, possibly null, label onto a FilterRule.
 */
package com.garvivel.model

class LabelSetter(private val label: String?) : (FilterRule) -> Unit {

    override fun invoke(rule: FilterRule) {
        rule.label = label
    }
}
