package com.lanlero.campaign

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block in which a task computes its value: runs [work] and
 * returns whatever it produces.
 */
suspend fun <T> CoroutineScope.taskValue(work: () -> T): T = work()
