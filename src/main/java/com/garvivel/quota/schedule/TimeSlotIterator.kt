/*
 * Walks the set-bit runs of a TimeSlots, keeping index at the next run's first bit or -1 once none
 * remain; removal is refused. Example: bits 9 to 11 set yield WeekInterval(540, 720).
 */
package com.garvivel.quota.schedule

internal class TimeSlotIterator(private val slots: TimeSlots) : MutableIterator<WeekInterval>
{
    private var index: Int = slots.slots.nextSetBit(0)

    override fun hasNext(): Boolean {
        return index >= 0
    }

    override fun remove() {
        throw IllegalArgumentException("TimeSettings is read-only")
    }

    // Each run of set bits becomes one interval, its bounds scaled by 60
    override fun next(): WeekInterval {
        val start = index
        val end = slots.slots.nextClearBit(index)
        assert(end > index)
        index = slots.slots.nextSetBit(end)
        return WeekInterval(start * 60, end * 60)
    }
}
