/*
 * Names the five phases a party can be in.
 */
package com.lorvevo.strideup.data.repo

enum class PartyPhase { IDLE, LOBBY, COUNTDOWN, RUNNING, FINISHED }
