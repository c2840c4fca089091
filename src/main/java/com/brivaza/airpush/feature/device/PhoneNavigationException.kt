/*
 * Carries a navigation failure code, which also becomes the exception message.
 */
package com.brivaza.airpush.feature.device

class PhoneNavigationException(val code: String) : Exception(code)
