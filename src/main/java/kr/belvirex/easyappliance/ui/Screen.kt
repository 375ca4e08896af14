package kr.belvirex.easyappliance.ui

/**
 * The screens that AppRoot switches between.
 */
internal enum class Screen {
    HOME,
    ADMIN,
}
