/*
 * Pairs a loaded message window with whether it replaced cached messages.
 */
package com.lorvevo.strideup.serviceapp

internal data class ChatRefresh(val window: MessageWindow, val replaced: Boolean)
