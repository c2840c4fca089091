/*
 * Lists the states a system permission decision can take.
 */
package com.brivaza.airpush.core.model

enum class PermissionDecision { UNKNOWN, GRANTED, DENIED, PERMANENTLY_DENIED }
