package com.garvivel.engine.dictionary

import com.garvivel.cache.LoggerWrapper

/**
 * Package scoped log holder for reader
 *
 */
internal object ReaderLogHolder {
  /**
   * Logger shared by the classes of this package under the reader category.
   */
  @JvmField internal val log = LoggerWrapper.getLogger("com.xoolooengine.reader")
}
