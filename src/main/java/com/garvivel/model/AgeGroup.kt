package com.garvivel.model

/**
 * Web filter mode of a profile; the ordinal is stored in the profile database, so the order is fixed.
 */
enum class AgeGroup {
    /**
     * Append new modes after Disabled; reordering would misread the ordinals already stored.
     */
    Child, Teenager, Seventeen, Disabled
}
