/*
 * One episode of a play line: its label and its raw play address.
 */
package com.norsaro.app.data.model

data class Episode(val name: String, val url: String)
