/*
 * Keeps a fixed set of sensitive settings encrypted with an AES-GCM key held in the Android
 * Keystore, and moves plaintext copies out of a named legacy SharedPreferences file as they are
 * read or written. Reads check one encrypted preferences file shared by all stores first, then
 * fall back to the legacy file and save what they find there in encrypted form. Every write,
 * including Editor commits and clears, goes through writeChanges. writeChanges first wipes the
 * encrypted file if the key has vanished, then commits the encrypted edit before the legacy one.
 * Reads, clears, removals and Editor commits lock on the store instance, and SecureValues locks
 * its own key lookups.
 */
package com.brivaza.airpush.phone.settings

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * legacyPreferenceName names the plaintext file and is also the namespace hashed into storage keys
 * and bound into the AAD, so stores with different names cannot read each other's entries in the
 * shared encrypted file. onReset runs after a write finds the key gone and has wiped the encrypted
 * file.
 */
class SecurePreferenceStore(
    context: Context,
    private val legacyPreferenceName: String,
    sensitiveKeys: Set<String>,
    private val onReset: () -> Unit,
) {
    private val appContext = context.applicationContext
    private val legacyPreferences = appContext.getSharedPreferences(
        legacyPreferenceName,
        Context.MODE_PRIVATE,
    )
    /**
     * The only keys this store accepts. Reads, writes and Editor puts reject any other key with
     * IllegalArgumentException, and a clear touches only these keys.
     */
    private val allowedKeys = sensitiveKeys.toSet()

    init {
        require(allowedKeys.isNotEmpty())
    }

    @Synchronized
    fun getString(key: String, defaultValue: String?): String? {
        // The key check sits outside the try, so an unsupported key still throws. Only read
        // failures, such as a bad envelope or a lost key, fall back to defaultValue.
        requireAllowed(key)
        return try {
            getStringOrThrow(key, defaultValue)
        } catch (_: Exception) {
            defaultValue
        }
    }

    @Synchronized
    internal fun getStringOrThrow(key: String, defaultValue: String?): String? {
        requireAllowed(key)
        return try {
            readString(key, defaultValue)
        } catch (error: Exception) {
            Log.w(TAG, "event=secure_store_read_failed namespace=$legacyPreferenceName error_type=${error.javaClass.simpleName}")
            throw error
        }
    }

    /**
     * A legacy value that is not a String, such as a Long, counts as missing here. The result of
     * the migration write is not checked: the plaintext is returned even if writeChanges returns
     * false, and a later read tries the migration again.
     */
    private fun readString(key: String, defaultValue: String?): String? {
        SecureValues.read(appContext, legacyPreferenceName, key)?.let { return it }
        val legacy = legacyPreferences.all[key] as? String
            ?: return defaultValue
        writeChanges(mapOf(key to legacy), clearRequested = false)
        return legacy
    }

    @Synchronized
    fun getLong(key: String, defaultValue: Long): Long {
        requireAllowed(key)
        return try {
            getLongOrThrow(key, defaultValue)
        } catch (_: Exception) {
            defaultValue
        }
    }

    @Synchronized
    internal fun getLongOrThrow(key: String, defaultValue: Long): Long {
        requireAllowed(key)
        return try {
            // An encrypted or legacy string of "42" gives 42. A string of "abc" throws
            // NumberFormatException, which is logged and rethrown, so getLong returns its default.
            readString(key, null)?.let { encrypted ->
                return encrypted.toLongOrNull() ?: throw NumberFormatException("secure_long_invalid")
            }
            // A legacy value stored as a real Long is saved as its decimal string under encryption
            // and removed from the plaintext file.
            val legacy = legacyPreferences.all[key] as? Long ?: return defaultValue
            writeChanges(mapOf(key to legacy.toString()), clearRequested = false)
            legacy
        } catch (error: Exception) {
            Log.w(
                TAG,
                "event=secure_store_read_failed namespace=$legacyPreferenceName " +
                    "operation=read_long error_type=${error.javaClass.simpleName}"
            )
            throw error
        }
    }

    /**
     * The Editor only collects changes. Nothing is locked or written until commit.
     */
    fun edit(): Editor = Editor()

    @Synchronized
    fun clearSensitive() {
        writeChanges(changes = emptyMap(), clearRequested = true)
    }

    @Synchronized
    fun removeKeysStrict(keys: Set<String>): Boolean {
        // An empty set succeeds without opening either file.
        if (keys.isEmpty()) return true
        return try {
            // Unlike writeChanges, this check is inside the try, so an unsupported key gives false
            // instead of throwing. This path also skips the lost-key reset.
            keys.forEach(::requireAllowed)
            val encrypted = SecureValues.preferences(appContext).edit()
            val legacy = legacyPreferences.edit()
            keys.forEach { key ->
                encrypted.remove(
                    SecureValues.storageKey(legacyPreferenceName, key),
                )
                legacy.remove(key)
            }
            // The encrypted removal is committed first. If it fails, the legacy file is left
            // untouched and the method returns false.
            val encryptedWritten = encrypted.commit()
            if (!encryptedWritten) {
                Log.w(TAG, "event=secure_store_keys_remove_failed stage=encrypted_commit key_count=${keys.size}")
                return false
            }
            val legacyWritten = legacy.commit()
            if (!legacyWritten) {
                Log.w(TAG, "event=secure_store_keys_remove_failed stage=legacy_commit key_count=${keys.size}")
            }
            legacyWritten
        } catch (error: Exception) {
            Log.w(
                TAG,
                "event=secure_store_keys_remove_failed key_count=${keys.size} " +
                    "error_type=${error.javaClass.simpleName}"
            )
            false
        }
    }

    private fun writeChanges(changes: Map<String, String?>, clearRequested: Boolean): Boolean {
        // An unsupported key throws before the try. Any failure after that, including a lost key
        // that cannot be reset, is logged and turned into false.
        changes.keys.forEach(::requireAllowed)
        return try {
            writeChangesInternal(changes, clearRequested)
        } catch (error: Exception) {
            Log.w(
                TAG,
                "event=secure_store_write_failed namespace=$legacyPreferenceName " +
                    "is_clear_requested=$clearRequested error_type=${error.javaClass.simpleName}"
            )
            false
        }
    }

    private fun writeChangesInternal(
        changes: Map<String, String?>,
        clearRequested: Boolean,
    ): Boolean {
        // secretKey will not create a key while encrypted entries exist. Wiping the whole shared
        // file, across all namespaces, lets the encrypt calls below generate a fresh key, and
        // onReset is told that data was dropped.
        if (SecureValues.resetIfKeyLost(appContext)) onReset()
        val encrypted = SecureValues.preferences(appContext).edit()
        val legacy = legacyPreferences.edit()

        // A clear removes every allowed key from both files before the pending changes apply. The
        // changes then write over the cleared state.
        if (clearRequested) {
            allowedKeys.forEach { key ->
                encrypted.remove(SecureValues.storageKey(legacyPreferenceName, key))
                legacy.remove(key)
            }
        }

        changes.forEach { (key, value) ->
            val storageKey = SecureValues.storageKey(legacyPreferenceName, key)
            // A null value comes from Editor.remove or putString(key, null) and deletes the
            // encrypted entry.
            if (value == null) {
                encrypted.remove(storageKey)
            } else {
                encrypted.putString(
                    storageKey,
                    SecureValues.encrypt(appContext, legacyPreferenceName, key, value),
                )
            }
            // Remove the plaintext representation even when its value was not a string.
            legacy.remove(key)
        }

        // Encrypted secrets are authoritative. Do not report success unless they persist;
        // legacy cleanup failure is logged separately.
        val encryptedWritten = encrypted.commit()
        if (!encryptedWritten) {
            Log.w(TAG, "event=secure_store_write_failed namespace=$legacyPreferenceName stage=encrypted_commit")
            return false
        }
        val legacyWritten = legacy.commit()
        if (!legacyWritten) {
            Log.w(TAG, "event=secure_store_write_failed namespace=$legacyPreferenceName stage=legacy_commit")
        }
        return legacyWritten
    }

    private fun requireAllowed(key: String) {
        require(key in allowedKeys) { "unsupported_secure_key" }
    }

    inner class Editor {
        /**
         * Insertion-ordered. A second put for the same key replaces the earlier pending value.
         */
        private val changes = linkedMapOf<String, String?>()
        private var clearRequested = false

        fun putString(key: String, value: String?): Editor {
            requireAllowed(key)
            changes[key] = value
            return this
        }

        fun putLong(key: String, value: Long): Editor = putString(key, value.toString())

        fun remove(key: String): Editor = putString(key, null)

        fun clear(): Editor {
            clearRequested = true
            // Changes queued before clear are dropped. Puts made after it are still written once
            // the clear has run.
            changes.clear()
            return this
        }

        /**
         * Locks on the outer store, so a commit cannot interleave with reads or other writes.
         */
        fun commit(): Boolean = synchronized(this@SecurePreferenceStore) {
            writeChanges(changes, clearRequested)
        }

        fun apply() {
            // Writes synchronously through commit and discards the result.
            commit()
        }
    }

    private object SecureValues {
        private const val ENCRYPTED_PREFERENCES = "airpush_encrypted_values_v1"
        private const val KEY_ALIAS = "airpush_sensitive_aes_v1"
        private const val ENVELOPE_VERSION = "v1"
        private const val TAG_SEPARATOR = ":"
        private const val KEYSTORE = "AndroidKeyStore"

        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences(ENCRYPTED_PREFERENCES, Context.MODE_PRIVATE)

        /**
         * The storage key is the SHA-256 of "namespace:key", encoded as URL-safe Base64 without
         * padding. The 32-byte digest becomes 43 characters, so key names never appear in the
         * shared file.
         */
        fun storageKey(namespace: String, key: String): String = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256")
                .digest("$namespace:$key".toByteArray(StandardCharsets.UTF_8)),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )

        fun read(context: Context, namespace: String, key: String): String? {
            val stored = preferences(context).getString(storageKey(namespace, key), null)
                ?: return null
            return decrypt(context, namespace, key, stored)
        }

        fun encrypt(context: Context, namespace: String, key: String, value: String): String {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(context, createIfMissing = true))
            // The AAD binds the ciphertext to its namespace and key. An envelope copied under
            // another storage key fails GCM authentication on decrypt.
            cipher.updateAAD(aad(namespace, key))
            val ciphertext = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
            val encodedIv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            val encodedCiphertext = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
            // The envelope is "v1:<iv>:<ciphertext>". Standard Base64 never contains ':', so
            // decrypt can split it back into exactly three parts.
            return listOf(ENVELOPE_VERSION, encodedIv, encodedCiphertext)
                .joinToString(TAG_SEPARATOR)
        }

        private fun decrypt(context: Context, namespace: String, key: String, envelope: String): String {
            // limit = 3 keeps any later separators inside the ciphertext part, and the require
            // rejects other versions or missing parts.
            val parts = envelope.split(TAG_SEPARATOR, limit = 3)
            require(parts.size == 3 && parts[0] == ENVELOPE_VERSION) { "invalid_envelope" }
            val iv = Base64.decode(parts[1], Base64.NO_WRAP)
            val ciphertext = Base64.decode(parts[2], Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(context, createIfMissing = false),
                GCMParameterSpec(128, iv),
            )
            cipher.updateAAD(aad(namespace, key))
            return String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8)
        }

        private fun aad(namespace: String, key: String): ByteArray =
            "$namespace:$key".toByteArray(StandardCharsets.UTF_8)

        /**
         * Drops entries that no key can decrypt when the key is gone, so a new key can be made.
         */
        @Synchronized
        fun resetIfKeyLost(context: Context): Boolean {
            val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            // Nothing is lost if the key still exists or the file is empty, so nothing is reset.
            if (keyStore.getKey(KEY_ALIAS, null) is SecretKey || preferences(context).all.isEmpty()) {
                return false
            }
            // A failed clear becomes an exception, which writeChanges logs and turns into false.
            if (!preferences(context).edit().clear().commit()) {
                throw UnrecoverableKeyException("secure_key_unavailable")
            }
            return true
        }

        @Synchronized
        private fun secretKey(context: Context, createIfMissing: Boolean): SecretKey {
            val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
            // A new key could not decrypt the existing entries, so creation is refused until
            // resetIfKeyLost has emptied the file.
            if (!createIfMissing || preferences(context).all.isNotEmpty()) {
                throw UnrecoverableKeyException("secure_key_unavailable")
            }

            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                KEYSTORE,
            )
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            return generator.generateKey()
        }
    }

    companion object {
        private const val TAG = "AirPushSecureStore"
    }
}
