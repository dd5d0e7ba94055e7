package com.garvivel.profile.sync

import com.google.common.base.Objects
import com.garvivel.model.ItemKey

/**
 * An immutable entry made of an item [key], a [time]
 * and the kind of [change][ChangeOperation] that happens to that item
 * at that time.
 *
 * Equality and hash code are based on these three attributes.
 */
open class ScheduleEntry protected constructor(val key: ItemKey, val time: Long, val kind: ChangeOperation) : Comparable<ScheduleEntry> {
  /**
   * The hash covers the same three fields that equals compares, so equal entries always share a
   * hash.
   */
  override fun hashCode(): Int = Objects.hashCode(key, time, kind)

  override fun equals(other: Any?): Boolean = if (other !is ScheduleEntry) false
  else {
    if (time != other.time)
      false
    else if (kind != other.kind)
      false
    else if (key != other.key)
      false
    else true
  }

  override fun toString(): String = """${kind.name} '$key'"""

  /**
   * Orders by time, then by item key; kind is ignored, so two entries differing only in kind
   * compare as 0 while equals is false.
   */
  override fun compareTo(other: ScheduleEntry): Int {
    var r = time.compareTo(other.time)
    if (r == 0) r = key.compareTo(other.key)
    return r
  }
}
