/*
 * Tries to delete each file in the attachments directory, swallowing any error.
 */
package pl.zalnemex.app

internal fun AppCore.deliverClearHistory() {
  runCatching { AppCore.attachmentsDir.listFiles()?.forEach { it.delete() } }
}
