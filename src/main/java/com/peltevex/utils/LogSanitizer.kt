/*
 * Removes carriage returns and line feeds from log text, then URL-encodes it as UTF-8.
 */
package com.peltevex.utils

import java.net.URLEncoder

class LogSanitizer {


    fun sanitize (logText: String): String {
        val newString = logText.replace ("\r", "")
            .replace("\n", "")

        return  URLEncoder.encode(newString, "UTF-8")
    }

}
