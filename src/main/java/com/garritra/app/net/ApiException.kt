/*
 * Exception that exposes an integer code as a property alongside its message.
 */
package com.garritra.app.net

class ApiException(val code: Int, message: String) : Exception(message)
