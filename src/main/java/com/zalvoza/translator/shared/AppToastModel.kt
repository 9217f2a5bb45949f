/*
 * Describes one toast by message, style, accessory and an optional duration in nanoseconds,
 * identified by a UUID that is random unless one is given. Equality, hashing and toString are
 * written by hand over all five fields. Two toasts with identical text but different ids are
 * therefore unequal, and a copy made without an explicit id never equals its source.
 */
package com.zalvoza.translator.shared

import java.util.UUID

class AppToastModel(
    val message: String,
    val style: AppToastStyle,
    val accessory: AppToastAccessory,
    val durationNanoseconds: Long?,
    val id: UUID = UUID.randomUUID(),
) {
    // A copy gets a fresh id unless one is passed explicitly.
    fun copy(
        message: String = this.message,
        style: AppToastStyle = this.style,
        accessory: AppToastAccessory = this.accessory,
        durationNanoseconds: Long? = this.durationNanoseconds,
        id: UUID = UUID.randomUUID(),
    ): AppToastModel = AppToastModel(message, style, accessory, durationNanoseconds, id)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppToastModel) return false
        return id == other.id &&
            message == other.message &&
            style == other.style &&
            accessory == other.accessory &&
            durationNanoseconds == other.durationNanoseconds
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + style.hashCode()
        result = 31 * result + accessory.hashCode()
        // A null duration adds 0, so it hashes like a duration of 0L, while equals still tells the
        // two apart.
        result = 31 * result + (durationNanoseconds?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "AppToastModel(id=$id, message=$message, style=$style, accessory=$accessory, " +
            "durationNanoseconds=$durationNanoseconds)"
}
