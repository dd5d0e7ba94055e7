package com.garvivel.profile.sync

import java.util.Comparator

/**
 * Both comparators skip kind, so entries that differ only in kind sort as equal.
 */
object ScheduleEntryComparators {
  /**
   * A comparator which sorts schedule entries by their item key and then by time in ascending
   * order.
   */
  @JvmField
  val BY_KEY_THEN_TIME: Comparator<ScheduleEntry> = Comparator(::compareByKeyThenTime)

  /**
   * A comparator which sorts schedule entries by their time in ascending order.
   */
  private val BY_TIME: Comparator<ScheduleEntry> = Comparator(::compareByTime)

  private fun compareByTime(o1: ScheduleEntry, o2: ScheduleEntry): Int {
    // Same instance short-circuits to 0 before any field is read.
    if (o1 === o2) return 0
    return o1.time.compareTo(o2.time)
  }

  /**
   * Item key first groups all entries of one item together, each group in ascending time.
   */
  private fun compareByKeyThenTime(o1: ScheduleEntry, o2: ScheduleEntry): Int {
    if (o1 === o2) return 0
    var c = o1.key.compareTo(o2.key)
    if (c == 0) c = o1.time.compareTo(o2.time)
    return c
  }
}
