package com.garmevex.dictate.ui.dialog

/** ConfirmApproveRejectDialog shows its card the way LoadingDialog does. */
typealias ApproveLayoutListener = LoadingLayoutListener
