/*
 * Holds an environment, account id and ID token used together for deletion.
 */
package com.brivaza.airpush.phone.account

internal class DeletionGoogleCredential(
    val environment: String,
    val accountId: String,
    val idToken: String,
)
