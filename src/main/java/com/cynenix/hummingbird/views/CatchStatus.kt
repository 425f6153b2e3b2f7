/*
 * Enumerates five states named for catching, with no transitions defined here.
 */
package com.cynenix.hummingbird.views

enum class CatchStatus {
    Catching,
    Stop,
    Stopping,
    Pause,
    Starting
}
