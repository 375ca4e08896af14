package kr.belvirex.easyappliance.ui

/**
 * Private, so only code in this file can refer to these values.
 */
private enum class Screen {
    HOME,
    ADMIN,
}
