/*
 * Immutable user record with credentials, a role string, and optional guard identity fields that
 * default to empty.
 */
package com.Lantaren

data class User(
    val username: String,
    val password: String,
    val role: String,
    val guardId: String = "",
    val guardName: String = ""
)
