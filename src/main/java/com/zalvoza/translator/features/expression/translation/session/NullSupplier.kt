/*
 * Provides a session-directory creator that creates nothing and always returns null.
 */
package com.zalvoza.translator.features.expression.translation.session

import java.io.File

internal typealias SessionDirectoryCreator = () -> File?

internal val nullSupplier: SessionDirectoryCreator = { null }
