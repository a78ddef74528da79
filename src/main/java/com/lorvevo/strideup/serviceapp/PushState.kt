/*
 * Holds the stored push-registration state of one installation and converts it to and from
 * version-1 JSON. create() makes a fresh state with a random id and secret. encoded() and decode()
 * round-trip every field, and decode uses require to reject input that breaks the format or the
 * cross-field rules. request() builds the JSON body for a given PushBinding, which carries the
 * installation secret.
 */
package com.lorvevo.strideup.serviceapp

import android.util.Base64
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

data class PushState(
    val installationId: String,
    val installationSecret: String,
    val revision: Long = 0,
    val consentOwner: String? = null,
    val consent: Boolean = false,
    val endpoint: String? = null,
    val sdkRegistered: Boolean = false,
    val sdkAt: Long = 0,
    val pending: PushBinding? = null,
    val acknowledged: PushBinding? = null,
    val acknowledgedAt: Long = 0,
) {
    /**
     * Hides the id, secret, endpoint and bindings, so logging the state does not expose them; the
     * generated data-class toString would print every field.
     */
    override fun toString(): String =
        "PushState(revision=$revision, consent=$consent, privateFields=redacted)"

    /**
     * Null optionals are written as JSONObject.NULL, so the keys stay present for decode's isNull
     * and nullString reads.
     */
    fun encoded(): JSONObject =
        JSONObject()
            .put("version", 1)
            .put("installationId", installationId)
            .put("installationSecret", installationSecret)
            .put("revision", revision)
            .put("consentOwner", consentOwner ?: JSONObject.NULL)
            .put("consent", consent)
            .put("endpoint", endpoint ?: JSONObject.NULL)
            .put("sdkRegistered", sdkRegistered)
            .put("sdkAt", sdkAt)
            .put("pending", pending?.encoded() ?: JSONObject.NULL)
            .put("acknowledged", acknowledged?.encoded() ?: JSONObject.NULL)
            .put("acknowledgedAt", acknowledgedAt)

    fun request(binding: PushBinding): JSONObject {
        val object_ = JSONObject()
            .put("installationSecret", installationSecret)
            .put("revision", binding.revision)
            .put("provider", "fcm_fid")
            .put("enabled", binding.enabled)
        // When the binding has no endpoint, the endpoint key is left out entirely rather than
        // written as null.
        binding.endpoint?.let { object_.put("endpoint", it) }
        return object_
    }

    companion object {
        /**
         * Thirty-two random bytes in unpadded URL-safe Base64 give exactly 43 characters, the
         * length that decode's secret pattern requires.
         */
        fun create(): PushState = PushState(
            installationId = UUID.randomUUID().toString(),
            installationSecret = Base64.encodeToString(
                ByteArray(32).also { SecureRandom().nextBytes(it) },
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
            ),
        )

        fun decode(raw: JSONObject): PushState {
            // Only format version 1 is accepted.
            require(raw.strictLong("version") == 1L)
            val state = PushState(
                installationId = raw.getString("installationId"),
                installationSecret = raw.getString("installationSecret"),
                revision = raw.strictLong("revision"),
                consentOwner = raw.nullString("consentOwner"),
                consent = raw.strictBool("consent"),
                endpoint = raw.nullString("endpoint"),
                sdkRegistered = raw.strictBool("sdkRegistered"),
                sdkAt = raw.strictLong("sdkAt"),
                pending = if (raw.isNull("pending")) null else PushBinding.decode(raw.getJSONObject("pending")),
                acknowledged = if (raw.isNull("acknowledged")) {
                    null
                } else {
                    PushBinding.decode(raw.getJSONObject("acknowledged"))
                },
                acknowledgedAt = raw.strictLong("acknowledgedAt"),
            )
            require(pushUUID(state.installationId))
            require(Regex("[A-Za-z0-9_-]{43}").matches(state.installationSecret))
            // revision must stay below 2^53
            require(state.revision in 0 until 9_007_199_254_740_992L)
            require(state.sdkAt >= 0 && state.acknowledgedAt >= 0)
            state.consentOwner?.let { require(pushUUID(it)) }
            // Consent without a recorded owner is rejected, but an owner may be present with
            // consent false.
            if (state.consent) require(state.consentOwner != null)
            state.endpoint?.let { require(Regex("[A-Za-z0-9_-]{20,200}").matches(it)) }
            // The pending binding must match the current revision, while the acknowledged one may
            // lag behind it; for example, revision 5 with acknowledged revision 3 is valid.
            state.pending?.let { require(it.revision == state.revision) }
            state.acknowledged?.let { require(it.revision <= state.revision) }
            return state
        }
    }
}
