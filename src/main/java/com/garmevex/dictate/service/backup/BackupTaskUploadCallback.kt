package com.garmevex.dictate.service.backup

import android.content.Context
import com.amazonaws.AmazonClientException
import com.amazonaws.AmazonServiceException
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.amazonaws.services.s3.model.PutObjectRequest
import com.garmevex.dictate.rules.domain.helper.sendAllLogs
import com.garmevex.dictate.rules.domain.model.Credential
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.WhisperLog
import com.garmevex.dictate.rules.domain.repository.appendWhisperLog
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.util.FileDirectories
import okio.BufferedSource
import org.json.JSONObject
import java.io.File
import java.util.Date

/**
 * Takes the server's answer to the credentials request of a backup and puts each zip of files
 * (<uuid>.zip in the backup folder) in the storage the credentials are for, under
 * backups/<user id>/ (layers/ for a layer's backup). Each zip that went up leaves a diagnostic line;
 * a backup asked for from the monitor (fromPush) then sends the logs, so the monitor sees it.
 * Failures go to errorHandler.
 */
class BackupTaskUploadCallback(
    private val errorHandler: (ErrorMessage) -> Unit,
    private val context: Context,
    private val files: ArrayList<String>,
    private val isLayerBackup: Boolean,
    private val fromPush: Boolean,
    private val userId: Int
) {
    /** Reads source to its end before returning: the caller closes it afterwards. */
    operator fun invoke(code: Int, source: BufferedSource) {
        val body = try {
            JSONObject(source.readUtf8())
        } catch (e: Exception) {
            errorHandler(ErrorMessage(code, code, "Unreadable credentials: ${e.message ?: ""}"))
            return
        }
        val client = try {
            storageClient(body)
        } catch (e: Exception) {
            errorHandler(ErrorMessage(code, code, "Unreadable credentials: ${e.message ?: ""}"))
            return
        }
        val bucket = body.optString("bucket")
        val directory = FileDirectories.getDirectoryPath(context)
        files.forEach { uuid ->
            val zip = File(directory, "$uuid.zip")
            val key = "backups/$userId/" + (if (isLayerBackup) "layers/" else "") + zip.name
            try {
                client.putObject(PutObjectRequest(bucket, key, zip))
                appendWhisperLog(WhisperLog(userId, -1, uuid, Date(), "Backup uploaded: $key"))
            } catch (e: AmazonServiceException) {
                errorHandler(ErrorMessage(e.statusCode, e.statusCode, e.errorMessage ?: e.message ?: ""))
            } catch (e: AmazonClientException) {
                errorHandler(ErrorMessage(600, 600, e.message ?: ""))
            }
        }
        if (fromPush) {
            OkHttpClientManager().instance.sendAllLogs()
        }
    }

    private fun storageClient(body: JSONObject): AmazonS3Client {
        val credentials = Credential(
            body.getString("accessKeyId"),
            body.getString("secretAccessKey"),
            body.getString("sessionToken")
        )
        val options = ClientConfiguration().apply {
            connectionTimeout = 600000
            socketTimeout = 600000
        }
        val client = AmazonS3Client(
            BasicSessionCredentials(credentials.accessKeyId, credentials.secretAccessKey, credentials.sessionToken),
            options
        )
        body.optString("region").takeIf { it.isNotEmpty() }?.let { client.setRegion(Region.getRegion(Regions.fromName(it))) }
        if (!body.isNull("endpoint") && body.optString("endpoint").isNotEmpty()) {
            client.setEndpoint(body.getString("endpoint"))
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
        }
        return client
    }
}
