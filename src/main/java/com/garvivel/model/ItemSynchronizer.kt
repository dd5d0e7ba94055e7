/*
 * Queues per-property handlers and applies them in one sync call. With a session, sync locks it,
 * loads the current item, runs each handler on a copy, keeps the names whose getter value changed,
 * saves the copy and returns the Change the subclass builds. Without a session, the handlers edit
 * the item in place and sync returns null.
 */
package com.garvivel.model

import kotlin.reflect.KProperty1

abstract class ItemSynchronizer<T : Item> protected constructor(
    rootItem: T,
    private val store: ItemStore<T>,
) {
    private val identifier = rootItem.id
    private val repository = rootItem.repository

    // Items without a repository are edited in place instead of being synchronized
    private val rootItem = if (repository != null) null else rootItem
    /**
     * Keyed by property name, so registering the same property twice keeps only the last handler.
     */
    protected val handlers = HashMap<String, PropertyHandler<T>>()

    protected abstract fun createChange(
        timestamp: Long,
        oldItem: T,
        newItem: T,
        changedKeys: Set<String>,
    ): Change<T>

    @JvmOverloads
    fun sync(dispatch: Boolean, timestamp: Long? = null): Change<T>? {
        if (rootItem != null) {
            assert(rootItem.repository == null)
            for ((name, handler) in handlers) {
                handler.setter(rootItem)
            }
            return null
        } else {
            val currentRepository = this.repository!!
            synchronized(currentRepository) {
                val currentTimestamp = timestamp ?: currentRepository.currentTime()
                val oldItem = store.load(identifier, currentRepository)
                var change: Change<T>? = null
                // No change is produced when the session has no item for this id or no handlers
                // are pending.
                if (oldItem != null && handlers.size > 0) {
                    val newItem = store.copy(oldItem)
                    val changedKeys = HashSet<String>(handlers.size)
                    for ((name, handler) in handlers) {
                        handler.setter(newItem)
                        // Values are compared with equals, so setting a value equal to the old one
                        // adds no key.
                        if (handler.getter(oldItem) != handler.getter(newItem)) {
                            changedKeys.add(name)
                        }
                    }
                    if (changedKeys.size > 0) {
                        newItem.repository = currentRepository
                        store.save(newItem, changedKeys, currentRepository)
                        // The new copy takes over the session link and the old item is detached,
                        // so only the stored copy stays attached.
                        oldItem.repository = null
                        change = createChange(
                            currentTimestamp,
                            oldItem,
                            newItem,
                            changedKeys,
                        )
                    }
                }
                val result = change
                // Handlers are cleared only on this path; the in-place path leaves them registered
                // for later calls.
                handlers.clear()
                if (dispatch && result != null) {
                    currentRepository.dispatchChanges(listOf(result))
                }
                return result
            }
        }
    }

    companion object {
        protected fun <T : Item> register(
            registeredHandlers: HashMap<String, PropertyHandler<T>>,
            property: KProperty1<T, *>,
            handler: PropertyHandler<T>,
        ) {
            registeredHandlers[property.name] = handler
        }
    }
}
