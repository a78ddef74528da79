/*
 * States a recovery gate reports; only IDLE lets a new run start.
 */
package com.lorvevo.strideup.serviceapp

enum class RunRecoveryState { IDLE, RECOVERING, FAILED }
