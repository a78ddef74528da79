/*
 * Serializes a read claim for one crew message to JSON; a null senderId becomes JSONObject.NULL,
 * so the key stays present.
 */
package com.lorvevo.strideup.serviceapp

import org.json.JSONException
import org.json.JSONObject

data class ReadProof(val crewId: String, val messageId: Long, val clientId: String, val senderId: String?) { @Throws(JSONException::class) fun json(): JSONObject = JSONObject().put("crewId", crewId).put("messageId", messageId).put("clientId", clientId).put("senderId", senderId ?: JSONObject.NULL) }
