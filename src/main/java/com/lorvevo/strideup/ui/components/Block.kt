package com.lorvevo.strideup.ui.components

/** One route-map block: top-left (u,v) + size (bw,bh). */
data class Block(val u: Float, val v: Float, val bw: Float, val bh: Float)
