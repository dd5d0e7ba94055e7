package com.garvivel.database

class ColumnDef @JvmOverloads constructor(
    val name: String,
    val type: ColumnType,
    val length: Int = 0,
    constraint: Constraint? = null,
    val defaultValue: String? = null
) {
    /**
     * IDENTITY always resolves to PRIMARY_KEY; with assertions disabled, any other requested
     * constraint is silently replaced.
     */
    val constraint: Constraint? = when {
        type == ColumnType.IDENTITY -> {
            // Sanity check: an IDENTITY column may only carry a PRIMARY_KEY constraint.
            assert(constraint == null || constraint == Constraint.PRIMARY_KEY)
            // IDENTITY columns are always the primary key.
            Constraint.PRIMARY_KEY
        }
        else -> constraint
    }

    /**
     * Length defaults to 0 and the default value to null.
     */
    constructor(name: String, type: ColumnType, constraint: Constraint?) :
            this(name, type, 0, constraint, null)
}
