/*
 * Lists two error categories, Country and Network.
 */
package com.zenmelio.pribet

enum class ErrorType { Country, Network }
