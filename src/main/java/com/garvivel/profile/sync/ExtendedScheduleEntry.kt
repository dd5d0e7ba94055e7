package com.garvivel.profile.sync

import com.garvivel.model.ItemKey
import kotlin.reflect.KProperty

/**
 * A schedule entry which can also hold a map of extra metadata.
 */
class ExtendedScheduleEntry : ScheduleEntry {
  var extras: MutableMap<String, Any?>? = null
    private set

  /**
   * Builds an immutable snapshot of a profile schedule slot composed of an item [key], [time] and the change [kind]
   * and optionally the metadata of the given entry. The metadata map is copied from the given entry to
   * ensure no inter-dependency will remain between the two if the previous one's metadata is changed.
   */
  @JvmOverloads
  constructor(key: ItemKey, time: Long, kind: ChangeOperation, source: ExtendedScheduleEntry? = null) : super(key, time, kind) {
    // An absent or empty source map leaves extras null, so no empty map is ever allocated or
    // shared.
    source?.extras?.let { if (it.isNotEmpty()) extras = HashMap(it) }
  }

  /**
   * Stores a new value of the given property, keyed by the property name.
   */
  fun putExtra(property: KProperty<*>, value: Any?) {
    val map = extras ?: HashMap<String, Any?>().also { extras = it }
    map[property.name] = value
  }

  override fun toString(): String {
    var r = super.toString() + "{ "
    // A null extras prints as "{  }", otherwise the map's own toString sits between the braces.
    r = extras?.let { "$r$it }" } ?: "$r }"
    return r
  }
}
