package com.zalvoza.translator.features.listen.screen

/** Lazy-list content-type adapter for callers without a custom type. */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item reports null, so all items share a single content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
