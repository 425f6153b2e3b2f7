/*
 * Fills in the request fields from parsed header lines. The request line gives the method, target
 * and version, and the target is made into a full URL to find the protocol and port. Later header
 * lines can change the host and port and set the chunked and gzip flags.
 */
package com.cynenix.hummingbird.handler

import java.net.URL

class HttpRequestHeader(isHttps: Boolean) : HttpHeader(isHttps) {
    var host = ""
    var port = 80
    var method = ""
    var url = ""
    var protocol = "http"

    override fun parseFirstItems(items: List<String>) {
        method = items[0]
        url = items[1]

        var fullUrl = url
        if (!fullUrl.contains("://")) {
            val urlItems: MutableList<String> = mutableListOf()
            if (isHttps || fullUrl.contains(":443")) {
                urlItems.add("https://")
            }else{
                urlItems.add("http://")
            }
            urlItems.add(fullUrl)

            fullUrl = urlItems.joinToString("")
        }

        val parsedUrl = URL(fullUrl)

        version = items[2]

        protocol = parsedUrl.protocol

        // Port 443 is the https default, an explicit port in the URL overrides it, and otherwise
        // port stays 80.
        if (protocol == "https") {
            port = 443
        }
        if (parsedUrl.port != -1) {
            port = parsedUrl.port
        }
    }

    override fun parseItems(items: List<String>) {
        if (items[0].lowercase() == "host") {
            host = items[1]

            // A Host value of example.com:8080 becomes host example.com and port 8080, replacing
            // the port taken from the request line.
            if (host.contains(":")) {
                val list = host.split(":")
                host = list[0]
                if (list.size > 1) {
                    port = list[1].toInt()
                }
            }

        }

        if (items[0].lowercase() == "transfer-encoding") {
            isChunked = items[1].contains("chunked")
        }

        if (items[0].lowercase() == "content-encoding") {
            isGzip = items[1].contains("gzip")
        }

        // Every header is also kept with its values appended in arrival order, so repeated names
        // keep all values under their original spelling.
        headers[items[0]] = (headers[items[0]] ?: arrayOf()).plus(items[1])
    }
}
