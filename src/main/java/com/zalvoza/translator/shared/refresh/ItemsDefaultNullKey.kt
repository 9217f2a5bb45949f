/*
 * Key function that returns null for every item it receives.
 */
package com.zalvoza.translator.shared.refresh

private object ItemsDefaultNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
