/*
 * Numeric caps: 1024 * 1024 = 1,048,576 control-message bytes, 256 files and 255-character file
 * names.
 */
package com.brivaza.airpush.core.protocol

object ProtocolLimits {
    const val MAX_CONTROL_MESSAGE_BYTES = 1024 * 1024
    const val MAX_FILE_COUNT = 256
    const val MAX_FILE_NAME_LENGTH = 255
}
