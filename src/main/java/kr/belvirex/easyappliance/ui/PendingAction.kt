/*
 * Bundles a message string with an onConfirm callback as one immutable value.
 */
package kr.belvirex.easyappliance.ui

internal data class PendingAction(val message: String, val onConfirm: () -> Unit)
