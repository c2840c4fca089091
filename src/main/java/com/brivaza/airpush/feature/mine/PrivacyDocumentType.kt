/*
 * Declares six kinds of privacy document as constants carrying no other data.
 */
package com.brivaza.airpush.feature.mine

enum class PrivacyDocumentType {
    USER_AGREEMENT,
    PRIVACY_POLICY,
    LEGAL_STATEMENT,
    THIRD_PARTY_STATEMENT,
    PERMISSION_DESCRIPTION,
    SDK_LICENSES,
}
