package com.velrotra.client

/**
 * Kind of status shown, paired with statusText in ProxyUiState.
 */
enum class StatusType {
    IDLE, LOADING, SUCCESS, ERROR
}
