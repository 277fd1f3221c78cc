/*
 * Shared thread pool for background work, with five core threads, up to ten threads, and idle
 * extra threads kept for 49 seconds.
 */
package com.talnetor.ketpet.common

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ThreadTaskManager {
    private val threadPoolExecutor =
        ThreadPoolExecutor(5, 10, 49, TimeUnit.SECONDS, LinkedBlockingDeque(), ThreadPoolExecutor.DiscardPolicy())


    /**
     * The action is not awaited, and it returns no result to the caller.
     */
    fun executor(action: () -> Unit) {
        threadPoolExecutor.execute(action)
    }
}
