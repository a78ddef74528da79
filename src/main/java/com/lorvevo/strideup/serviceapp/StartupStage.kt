/*
 * Startup steps that StartupPage uses to choose its failure and progress messages.
 */
package com.lorvevo.strideup.serviceapp

enum class StartupStage {
    RECORDS,
    SESSION,
    DELETION,
    RECOVERY,
}
