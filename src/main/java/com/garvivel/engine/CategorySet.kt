package com.garvivel.engine

import com.garvivel.cache.EnumBitSet
import com.garvivel.xol.OptionSet
import com.garvivel.xol.XolFlag

class CategorySet : EnumBitSet<Category> {

    constructor() : super(Category::class.java)

    constructor(vararg categories: Category) : this() {
        for (category in categories) {
            add(category)
        }
    }


    /**
     * True when no category is set: such a result is only recorded, never blocked.
     */
    fun recording(): Boolean = isEmpty()

    /** A request starts with every category filtered: profiles have no per-category choice. */
    fun loadDefaults() = Category.all().forEach { add(it) }

    fun matches(entry: OptionSet): Boolean {
        // A direct flag match is checked first; the fallbacks below only apply when it fails.
        if (matches(entry.getFlags())) {
            // Some XOL flag has an identical meaning
            return true
        }

        // Any of these flags matches regardless of which categories this set holds.
        if (entry.contains(defaultCategories)) {
            // Some XOL flags have obviously a bad connotation
            return true
        }

        // Specific XOL flags that are not explicitly covered
        if (contains(Category.Porn) && entry.contains(XolFlag.AdultGame))
            return true
        if (contains(Category.Drug) && entry.contains(XolFlag.Alcool))
            return true
        return contains(Category.Casino) && entry.contains(XolFlag.OnlineGame)
    }

    companion object {

        private val defaultCategories = OptionSet(
            XolFlag.Shopping,
            XolFlag.Medicine,
            XolFlag.Fileshare,
            XolFlag.Pest,
            XolFlag.Null
        )

    }

}
