/*
 * Groups two consent and sharing flags with nested privacy settings in one immutable value.
 */
package com.brivaza.airpush.core.model

data class AppSettings(
    val hasBackgroundConnectionConsent: Boolean,
    val isPreciseLocationSharingEnabled: Boolean,
    val privacySettings: PrivacySettings,
)
