// Stand-in for Anko's doAsync (Anko is not served here): runs the block off the main thread.
package org.jetbrains.anko

import java.util.concurrent.Executors
import java.util.concurrent.Future

private val executor = Executors.newSingleThreadExecutor()

/**
 * Runs tasks one at a time, unlike Anko's thread pool.
 */
fun doAsync(task: () -> Unit): Future<*> = executor.submit(task)
