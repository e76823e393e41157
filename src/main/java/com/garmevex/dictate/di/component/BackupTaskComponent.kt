package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.PerScreen
import com.garmevex.dictate.service.backup.BackupTaskService
import dagger.Component

/**
 * The backup service's component: its HTTP client.
 */
@PerScreen
@Component(dependencies = [AppComponent::class])
interface BackupTaskComponent {
    fun inject(service: BackupTaskService)
}

/** The backup service is injected from the app-wide component through its own. */
fun AppComponent.inject(service: BackupTaskService) =
    DaggerBackupTaskComponent.builder().appComponent(this).build().inject(service)
