package com.evbetia.player.app.services.guard.monitor.process

/**
 * Only NONE means no error; every other value counts as active.
 */
enum class ProcessErrorReason {
    NONE, // проблем не обнаружено, процесс в активном состоянии
    ANR, // процесс находится в errored состоянии из-за анр
    PROBABLE_DEAD, // процесс обнаружен как вероятно умерший
    CRASH // процесс находится в errored состоянии из-за краша
}
