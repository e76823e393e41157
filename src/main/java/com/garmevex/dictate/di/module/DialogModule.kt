package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.repository.GroupRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import dagger.Module
import dagger.Provides

/**
 * Bindings of the group picker: the repository of the groups and the user's group.
 */
@Module
class DialogModule {
    @Provides
    fun groupRepository(okHttpClientManager: OkHttpClientManager, authRepository: AuthRepository): GroupRepository =
        GroupRepository(okHttpClientManager, authRepository)
}
