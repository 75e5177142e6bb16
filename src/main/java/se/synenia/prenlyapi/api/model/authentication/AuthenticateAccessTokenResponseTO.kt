package se.synenia.prenlyapi.api.model.authentication

import com.fasterxml.jackson.annotation.JsonProperty

/** The user token the server issues at login. */
data class AuthenticateAccessTokenResponseTO(@JsonProperty("access_token") val accessToken: String = "")
