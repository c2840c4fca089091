/*
 * Holds raw privacy publication settings and exposes checked views of them: trimmed text, a
 * validated contact email and HTTPS-only URLs. displayValues puts them in a six-slot array, and
 * the caller's placeholder fills any slot whose text is blank or whose check returns null.
 */
package com.brivaza.airpush.feature.mine

import java.net.URI

data class PrivacyPublicationDetails(
    val operator: String,
    val contactEmail: String,
    val logRetentionPeriod: String,
    val dataProcessors: String,
    val privacyPolicyUrl: String,
    val accountDeletionUrl: String,
) {
    /**
     * Slot order is fixed (operator, email, retention, processors, policy URL, deletion URL), and
     * callers that index the array depend on it.
     */
    fun displayValues(notConfigured: String): Array<String> = arrayOf(
        operator.trim().ifBlank { notConfigured },
        approvedContactEmail() ?: notConfigured,
        logRetentionPeriod.trim().ifBlank { notConfigured },
        dataProcessors.trim().ifBlank { notConfigured },
        approvedPolicyUrl() ?: notConfigured,
        approvedAccountDeletionUrl() ?: notConfigured,
    )

    fun approvedContactEmail(): String? {
        val email = contactEmail.trim()
        // The regex limits the local part to 1 to 64 characters and needs a dot in the domain, so
        // user@localhost is rejected.
        val isDeliverable = email.length <= 254 &&
            email.none { it.isWhitespace() || it.isISOControl() } &&
            CONTACT_EMAIL_PATTERN.matches(email)

        return email.takeIf { isDeliverable }
    }

    fun approvedPolicyUrl(): String? = approvedPublicUrl(privacyPolicyUrl)

    fun approvedAccountDeletionUrl(): String? = approvedPublicUrl(accountDeletionUrl)

    private fun approvedPublicUrl(value: String): String? {
        val trimmed = value.trim()
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        val isApproved = uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.fragment == null &&
            uri.port in listOf(-1, 443)

        // The scheme is normalized to lowercase "https".
        return if (isApproved) "https" + trimmed.substring(uri.scheme.length) else null
    }

    private companion object {
        private val CONTACT_EMAIL_PATTERN = Regex(
            "^[^\\s\\p{Cntrl}<>@\":/\\\\,;?#]{1,64}@" +
                "[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?" +
                "(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+$",
        )
    }
}
