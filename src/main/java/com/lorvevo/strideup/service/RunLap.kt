package com.lorvevo.strideup.service

// A single lap: its index, distance and split time.
data class RunLap(val index: Int, val km: Double, val splitSec: Long)
