/*
 * Gson adapter that writes a StatementScope as an object with its name under "scope" and reads
 * that form back, falling back to UnknownScope.
 */
package com.welrolix.sdkcore.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class ScopeSerializer : JsonDeserializer<StatementScope>, JsonSerializer<StatementScope> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): StatementScope {
        // A null element or a missing "scope" key yields UnknownScope, and UnknownScope is also
        // the default handed to find; a non-object element makes asJsonObject throw.
        return json?.asJsonObject?.get("scope")?.let {
            StatementScope.find(it.asString, StatementScope.UnknownScope)
        }
        ?: StatementScope.UnknownScope
    }

    override fun serialize(scope: StatementScope, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonObject().apply {
            addProperty("scope", scope.name)
        }
    }
}
