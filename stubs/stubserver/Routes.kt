/*
 * Stand-in for the dictation server (with StubServer.kt): the routes it answers, one installer
 * per part of the app.
 */
package stubserver

object Routes {
    fun install(server: StubServer) {
        AuthRoutes.install(server)
        HomeRoutes.install(server)
        SubjectRoutes.install(server)
        HistoryRoutes.install(server)
        TaskDetailRoutes.install(server)
        QueueRoutes.install(server)
        SettingsRoutes.install(server)
        PickerRoutes.install(server)
        PlaybackRoutes.install(server)
        NotesAttachmentsRoutes.install(server)
        S3Routes.install(server)
        UploadRoutes.install(server)
        LogRoutes.install(server)
        PushRoutes.install(server)
    }
}
