/*
 * Fetches experience index data and activations over HTTP through the clients held by a
 * PlatformApp, and decodes each reply body with the app's Json instance. Distribution identifiers
 * go through app.apiClient and production identifiers through app.legacyApiClient. Every request
 * turns a 404 into ResourceNotFoundException and logs failures before rethrowing them.
 * getActivation posts a one-element JSON array and accepts either a bare array or a
 * status/code/data envelope in reply.
 */
package io.sourcesync.sdk.resource

import co.touchlab.kermit.Logger
import co.touchlab.kermit.loggerConfigInit
import co.touchlab.kermit.platformLogWriter
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.sourcesync.sdk.app.PlatformApp
import io.sourcesync.sdk.content.Activation
import io.sourcesync.sdk.experience.DistributionIdentifier
import io.sourcesync.sdk.experience.ExperienceIdentifier
import io.sourcesync.sdk.experience.ExperienceIndexData
import io.sourcesync.sdk.experience.ProductionIdentifier
import io.sourcesync.sdk.resource.SourceApiClient.ResourceNotFoundException
import io.sourcesync.sdk.resource.SourceApiClient.SourceApiClientException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put

/**
 * Holds no state besides the app and a logger, so one instance can serve many calls.
 */
class DefaultSourceApiClient(private val app: PlatformApp) : SourceApiClient {
    /**
     * The tag comes from the runtime class's simple name and falls back to "UnknownClass" when
     * that name is null.
     */
    private val log: Logger = Logger(
        config = loggerConfigInit(platformLogWriter()),
        tag = this::class.simpleName ?: "UnknownClass"
    )

    override suspend fun getExperienceIndexData(identifier: ExperienceIdentifier): ExperienceIndexData {
        log.d("Getting experience index data for identifier: $identifier")
        // Any identifier that is neither a DistributionId nor a ProductionId ends in
        // SourceApiClientException, not IllegalArgumentException.
        return when (identifier) {
            is ExperienceIdentifier.DistributionId -> {
                getDistributionIndexData(identifier.distId)
            }
            is ExperienceIdentifier.ProductionId -> {
                getProductionIndexData(identifier.prodId)
            }
            else -> {
                val errorMsg = "Could not resolve experience index data with identifier: $identifier"
                log.e(errorMsg)
                throw SourceApiClientException(errorMsg)
            }
        }
    }

    override suspend fun getDistributionIndexData(query: DistributionIdentifier): ExperienceIndexData {
        val (id, clientId) = query
        log.d("Getting distribution index data for id: $id, clientId: $clientId via WebSocket")

        // Delegates straight to the HTTP lookup; the destructuring above only feeds the log line.
        return getDistributionIndexDataHttp(query)
    }

    private suspend fun getDistributionIndexDataHttp(query: DistributionIdentifier): ExperienceIndexData {
        val (id, clientId) = query
        log.d("Falling back to HTTP: Getting distribution index data for id: $id, clientId: $clientId")

        // clientId wins over id: if both are set, the redirect endpoint is used and id is ignored.
        return when {
            clientId != null -> {
                val organizationObject = app.keyPayload.organizationObject
                // Double-quote characters are stripped, so a stored value of "\"org1\"" becomes
                // org1; a null organization object or id throws IllegalStateException.
                val organizationId = organizationObject?.id?.replace("\"", "") ?: run {
                    val errorMsg = "Organization ID is required"
                    log.e(errorMsg)
                    throw IllegalStateException(errorMsg)
                }
                val requestUrl = "/experience/redirect/data?clientId=$clientId&organizationId=$organizationId"
                // The second argument only shapes log and error messages and is not sent with the
                // request.
                fetchDataViaHttp(requestUrl, "clientId=$clientId&organizationId=$organizationId")
            }
            id != null -> {
                val requestUrl = "/experience/$id/data"
                fetchDataViaHttp(requestUrl, "id=$id")
            }
            else -> {
                val errorMsg = "Could not resolve experience index data with identifier: $query"
                log.e(errorMsg)
                throw IllegalArgumentException(errorMsg)
            }
        }
    }

    // Helper method for HTTP data fetching
    private suspend fun fetchDataViaHttp(requestUrl: String, logInfo: String): ExperienceIndexData {
        log.d("API Request: GET $requestUrl with $logInfo")
        // The outer catch sees every Exception, including the 404 and parse errors thrown inside
        // and coroutine cancellation, and rethrows each unchanged, so callers get the original
        // type.
        return try {
            val res = app.apiClient.get {
                url(requestUrl)
            }
            log.d("API Response status: ${res.status.value}")

            // Only 404 is singled out; other statuses, such as 500, fall through to decoding of
            // the body.
            if (res.status == HttpStatusCode.NotFound) {
                val errorMsg = "Could not resolve experience index data with $logInfo"
                log.e("$errorMsg (404 Not Found)")
                throw ResourceNotFoundException(errorMsg)
            }

            val responseText = res.bodyAsText()
            // Logs only the first 200 characters here; the full body is logged only when parsing
            // fails.
            log.d("HTTP Response received: ${responseText.take(200)}...")

            // Parse the response using our JSON instance
            try {
                app.json.decodeFromString<ExperienceIndexData>(responseText)
            } catch (e: SerializationException) {
                log.e("Failed to parse ExperienceIndexData: ${e.message}")
                log.e("Response was: $responseText")
                // The SerializationException is kept as the cause of the IllegalStateException.
                throw IllegalStateException("Failed to parse experience index data", e)
            }
        } catch (e: Exception) {
            log.e("Error fetching data via HTTP: ${e.message}", e)
            throw e
        }
    }

    override suspend fun getProductionIndexData(identifier: ProductionIdentifier): ExperienceIndexData {
        log.d("Getting production index data for identifier: $identifier")

        // Without this check the interpolated path would contain the literal text null.
        if (identifier.id == null) {
            throw IllegalArgumentException("Production ID is required")
        }

        val requestUrl = "/productions/${identifier.id}/preview/data"
        log.d("API Request: GET $requestUrl")
        return try {
            // Uses the legacy client but otherwise mirrors fetchDataViaHttp's 404, logging and
            // parse handling.
            val res = app.legacyApiClient.get {
                url(requestUrl)
            }
            log.d("API Response status: ${res.status.value}")

            if (res.status == HttpStatusCode.NotFound) {
                val errorMsg = "Could not resolve experience index data with identifier: $identifier"
                log.e("$errorMsg (404 Not Found)")
                throw ResourceNotFoundException(errorMsg)
            }

            val responseText = res.bodyAsText()
            log.d("HTTP Response received: ${responseText.take(200)}...")

            // Parse the response using our JSON instance
            try {
                app.json.decodeFromString<ExperienceIndexData>(responseText)
            } catch (e: SerializationException) {
                log.e("Failed to parse ExperienceIndexData: ${e.message}")
                log.e("Response was: $responseText")
                throw IllegalStateException("Failed to parse experience index data", e)
            }
        } catch (e: Exception) {
            log.e("Error fetching production index data: ${e.message}", e)
            throw e
        }
    }

    /**
     * getActivation decodes this envelope with data left as a JsonElement, so data may be an array
     * or an object.
     */
    @Serializable
    data class PlatformResponse<TData>(
        val status: String,
        val code: Int,
        val data: TData
    )

    /**
     * Declares the exception types for callers outside Kotlin; any other failure is wrapped in
     * KMPException by the last catch.
     */
    @Throws(KMPException::class, ResourceNotFoundException::class, CancellationException::class)
    override suspend fun getActivation(id: String): Activation {
        val requestUrl = "/activations/populate"
        log.d("====API Request: POST $requestUrl with ID: $id")

        try {
            // Produces a body of the form [{"externalId":"<id>"}].
            val requestBody = buildJsonArray {
                addJsonObject { put("externalId", id) }
            }.toString()
            log.d("Request body: $requestBody")

            val result = app.apiClient.post {
                url(requestUrl)
                contentType(ContentType.Application.Json)
                setBody(requestBody)
            }

            log.d("API Response status: ${result.status.value}")
            if (result.status == HttpStatusCode.NotFound) {
                val errorMsg = "Could not resolve activation with ID: $id"
                log.e("$errorMsg (404 Not Found)")
                throw ResourceNotFoundException(errorMsg)
            }

            // Get raw response text
            val responseText = result.bodyAsText()
            log.d("Raw response body: $responseText")

            // Only a blank body or exactly "[]" is rejected here; "[ ]" gets through, decodes to
            // an empty list and is then rejected as an empty array.
            if (responseText.isNotBlank() && responseText != "[]") {
                try {
                    // Parse as an array response when the body is a JSON array
                    if (responseText.trim().startsWith("[")) {
                        val arrayResponse = app.json.decodeFromString<ArrayList<JsonElement>>(responseText)
                        if (arrayResponse.isNotEmpty()) {
                            // Only the first element is decoded; any further elements are ignored.
                            val activation = app.json.decodeFromJsonElement(
                                Activation.serializer(),
                                arrayResponse.first()
                            )
                            log.d("Successfully decoded activation from array: ${activation.id}")
                            return activation
                        } else {
                            throw ResourceNotFoundException("Empty array response for activation with ID: $id")
                        }
                    } else {
                        // Try parsing as platform response if not an array
                        val platformRes = app.json.decodeFromString<PlatformResponse<JsonElement>>(responseText)

                        // status must equal "success" exactly; the detailed message is only
                        // logged, while the thrown exception carries a shorter one.
                        if (platformRes.status != "success" ||
                            (platformRes.data is JsonArray && platformRes.data.isEmpty())
                        ) {
                            val errorMsg =
                                "Error resolving activation: $platformRes. Status: ${platformRes.status} Data: ${platformRes.data}"
                            log.e(errorMsg)
                            throw ResourceNotFoundException("Could not resolve activation with ID: $id")
                        }

                        // A non-empty array yields its first item; any other JsonElement, such as
                        // an object, is decoded as it is.
                        val item = if (platformRes.data is JsonArray) {
                            platformRes.data.first()
                        } else {
                            platformRes.data
                        }

                        val activation = app.json.decodeFromJsonElement(Activation.serializer(), item)
                        log.d("Successfully decoded activation: ${activation.id}")
                        return activation
                    }
                } catch (e: SerializationException) {
                    // Only SerializationException is caught here; the ResourceNotFoundException
                    // thrown above propagates to the outer handlers.
                    println("Serialization error: ${e.message}")
                    throw KMPException("Failed to parse response", e)
                }
            } else {
                log.e("Empty or empty array response received")
                throw ResourceNotFoundException("Empty response for activation with ID: $id")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResourceNotFoundException) {
            // Not-found errors keep their type instead of becoming KMPException.
            throw e
        } catch (e: Exception) {
            // Network errors and any other exception reach the caller as KMPException with the
            // original as cause.
            println("API error: ${e.message}")
            throw KMPException("API call failed", e)
        }
    }
}
