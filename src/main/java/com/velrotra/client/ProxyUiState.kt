/*
 * Holds one immutable snapshot of the proxy screen's state; as a data class, updates go through
 * copy() with only the changed fields.
 */
package com.velrotra.client

import com.velrotra.client.data.ProvinceInfo

/**
 * Defaults give a fresh screen: idle status, nothing loading, VPN disconnected, settings expanded.
 */
data class ProxyUiState(
    val baseUrl: String = "https://proxyhost.example",
    val proxyKey: String = "",
    val provinces: List<ProvinceInfo> = emptyList(),
    val selectedProvinceId: String = "",
    val currentIP: String = "",
    val currentProvince: String = "",
    val pendingProxy: String = "",
    val pendingProvince: String = "",
    val statusMessage: String = "Sẵn sàng",
    val statusType: StatusType = StatusType.IDLE,
    val isFetchingIp: Boolean = false,
    val isChangingIp: Boolean = false,
    val isLoadingProvinces: Boolean = false,
    val settingsExpanded: Boolean = true,
    val errorDetail: String? = null,
    val isVpnConnected: Boolean = false,
    val isVpnConnecting: Boolean = false,
    val connectedProxy: String = ""
)
