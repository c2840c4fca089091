/*
 * One-off feedback results carrying an ownerId: a successful submission, or a failure with a code.
 */
package com.brivaza.airpush.feature.mine

internal sealed interface FeedbackUiEffect {
    val ownerId: String

    data class Submitted(override val ownerId: String) : FeedbackUiEffect

    data class ShowFailure(
        val code: String,
        override val ownerId: String
    ) : FeedbackUiEffect
}
