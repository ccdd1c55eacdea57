package com.brivotor.app.viewmodel

/** Where the session stands: restoring a saved token, signed out, waiting for a code, or in. */
enum class AuthStage {
    BOOTING,
    SIGNED_OUT,
    VERIFY_LOGIN_OTP,
    VERIFY_REGISTER_OTP,
    AUTHENTICATED,
}
