/*
 * Holds optional MDM values; null fields are skipped when the settings are applied.
 */
package com.fendabex.peltevex.mdm

class MdmSettings() {
    var gateway: Pair<String, Int>? = null
    var user: String? = null
    var apiKey: String? = null
}
