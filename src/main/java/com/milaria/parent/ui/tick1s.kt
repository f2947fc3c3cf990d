/*
 * Emits wall-clock milliseconds roughly once per second, looping until the collector cancels.
 */
package com.milaria.parent.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun tick1s(): Flow<Long> = flow {
    while (true) {
        emit(System.currentTimeMillis())
        delay(1000L)
    }
}
