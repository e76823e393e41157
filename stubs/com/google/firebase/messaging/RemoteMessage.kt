/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseMessaging.kt): one push
 * message, with its data and, for a text push, its notification. Only the members the project
 * calls.
 */
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String>,
    val messageId: String? = null,
    val notification: Notification? = null
) {
    /** The title and text of a text push. */
    class Notification(val title: String?, val body: String?)
}
