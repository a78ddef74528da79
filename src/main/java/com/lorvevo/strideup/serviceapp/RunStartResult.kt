/*
 * Outcome of RunStartGate.prepare: started, refused by the check, or skipped.
 */
package com.lorvevo.strideup.serviceapp

enum class RunStartResult { READY, REJECTED, IGNORED }
