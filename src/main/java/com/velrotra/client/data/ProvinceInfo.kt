/*
 * A province as the API lists it: the id goes back in the province query parameter, and the name
 * is shown.
 */
package com.velrotra.client.data

data class ProvinceInfo(val id: String, val name: String)
