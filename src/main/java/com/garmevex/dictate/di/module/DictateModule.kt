package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.repository.UserManualRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import dagger.Module
import dagger.Provides

/**
 * Bindings of the user manuals' screen: the repository of the manuals and their files.
 */
@Module
class DictateModule {
    @Provides
    fun userManualRepository(okHttpClientManager: OkHttpClientManager): UserManualRepository =
        UserManualRepository(okHttpClientManager)
}
