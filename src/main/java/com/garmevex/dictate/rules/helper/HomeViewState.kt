package com.garmevex.dictate.rules.helper

/** What the home screen shows for the logged-in user's account and settings. */
data class HomeViewState(
    val isMultiline: Boolean = false,
    val hasProductsReferral: Boolean = false,
    val productsReferralCodeLength: Int = 0,
    val hasNoEdition: Boolean = false,
    val securityPinLength: Int = -1,
    val email: String? = null,
    val monitoring: Boolean = false,
    val draftEnabled: Boolean = false,
    val approvalEnabled: Boolean = false,
    val approvalCount: Int = 0
)
