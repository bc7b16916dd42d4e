package com.velrotra.client

/**
 * Kind of status shown, paired with statusMessage in ProxyUiState.
 */
enum class StatusType {
    IDLE, LOADING, SUCCESS, ERROR
}
