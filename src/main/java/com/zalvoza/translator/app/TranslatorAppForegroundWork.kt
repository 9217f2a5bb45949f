/*
 * Runs the route container's foreground work from a suspending caller.
 */
package com.zalvoza.translator.app

private suspend fun runForegroundWork(container: TranslatorAppRouteContainer) {
    container.performForegroundWork()
}
