package com.garvivel.timing

/**
 * One count per day of week, indexed by Weekday ordinal.
 */
class WeeklyQuota {

    private val counts : IntArray

    constructor() {
        counts = IntArray(7)
    }

    constructor(other : WeeklyQuota) {
        // Copies the array so the two quotas never share state.
        counts = other.counts.copyOf()
    }

    /**
     * Hash and equality compare contents, consistent with each other.
     */
    override fun hashCode(): Int {
        return counts.contentHashCode()
    }

    override fun equals(other : Any?) : Boolean {
        if (other === this) {
            return true
        }
        if (other !is WeeklyQuota) {
            return false
        }
        return counts.contentEquals(other.counts)
    }

    fun allZero() : Boolean {
        for (value in counts) {
            if (value != 0) {
                return false
            }
        }
        return true
    }

    fun countFor(of: Weekday): Int {
        // Ordinal indexing needs Weekday to have at most seven constants.
        return counts[of.ordinal]
    }

    fun setCount(type : Weekday, count: Int) {
        counts[type.ordinal] = count
    }
}
