/*
 * Callbacks through which OpenInWorkflow reports errors, login, cancellation and completion.
 */
package com.fendabex.peltevex.util

interface OpenInWorkflowDelegate {
    fun onError(errMsg: String)

    fun onUserLoggedIn()

    fun onOpenInWorkflowCancelled()

    fun onOpenInWorkflowFinished()
}
