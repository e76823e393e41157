/*
 * Stand-in for the dictation server (with StubServer.kt): the routes it answers, one installer
 * per part of the app.
 */
package stubserver

object Routes {
    fun install(server: StubServer) {
        AuthRoutes.install(server)
        HistoryRoutes.install(server)
        TaskDetailRoutes.install(server)
        QueueRoutes.install(server)
        SettingsRoutes.install(server)
        PlaybackRoutes.install(server)
        NotesAttachmentsRoutes.install(server)
    }
}
