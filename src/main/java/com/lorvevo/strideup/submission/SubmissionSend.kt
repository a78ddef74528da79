/*
 * Wraps the view model's send as a function of text, nickname and an onSent callback passed
 * through unchanged.
 */
package com.lorvevo.strideup.submission

internal class SubmissionSend(
    private val vm: SubmissionViewModel,
) : (String, String, () -> Unit) -> Unit {
    override fun invoke(text: String, nick: String, onSent: () -> Unit) {
        vm.send(text, nick, onSent)
    }
}
