package com.fendabex.peltevex.mdm

/**
 * MDM specific constants.
 */
object MdmConstants {

    /**
     * Key to supply the server hostname in an managed intent config object.
     */
    val GW_HOST_KEY = "GwHostKey"

    /**
     * Key to supply the server port in an managed intent config object.
     */
    val GW_PORT_KEY = "GwPortKey"

    /**
     * Key to supply the default user in an managed intent config object.
     */
    val GW_USER_KEY = "GwUserKey"

    /**
     * Key to supply the apiKey in an managed intent config object.
     */
    val GW_API_KEY = "GwApiKey"
}
