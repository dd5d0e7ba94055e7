package com.garvivel.admin.request

import com.garvivel.messaging.MessageReader

/**
 * Reads two consecutive strings from a message as a pair.
 */
object PairExtractor : (MessageReader) -> Pair<String, String?> {
	/**
	 * The first string is read as non-null and the second may be null, so only the second half of
	 * the pair can be absent.
	 */
	override fun invoke(reader: MessageReader): Pair<String, String?> {
		val username = reader.readString()
		val profileId = reader.readNullableString()
		return username to profileId
	}
}
