package com.garmevex.dictate.di.module

import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.repository.DocumentTypeRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import dagger.Module
import dagger.Provides

/**
 * The document-type bindings of the settings screen and the pickers: the repository of a group's
 * document types and the user's default one.
 */
@Module
class DocumentTypeModule {
    @Provides
    fun documentTypeRepository(okHttpClientManager: OkHttpClientManager, authRepository: AuthRepository): DocumentTypeRepository =
        DocumentTypeRepository(okHttpClientManager, authRepository)
}
