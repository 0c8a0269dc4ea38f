/*
 * Extends settings application with SDK initialization and configuration-applied callbacks.
 */
package com.fendabex.peltevex.mdm

interface IEvreMex : IAppConfigApply {

    fun isRealMdm(): Boolean
    fun applyAppConfig()

    fun initSDK()
    fun isSDKInitialized(): Boolean
    fun onSDKInitialized()

    fun onConfigurationApplied()
}
