package com.garmevex.dictate.ui.fragment

/**
 * The login screen's state: STARTING while the logo sits in its start position (a request is
 * about to go or in flight), NORMAL once the logo has moved up and the form is revealed.
 */
enum class AuthState {
    STARTING,
    NORMAL
}
