/*
 * Immutable snapshot of the demo's data: welcome flag, user name, crews, messages, runs, and an
 * active run that may be null.
 */
package com.lorvevo.strideup.submission

data class DemoState(
    val welcomed: Boolean = false,
    val name: String = "지우",
    val crews: List<DemoCrew>,
    val messages: List<DemoMessage>,
    val runs: List<DemoRun>,
    val active: DemoActiveRun? = null
)
