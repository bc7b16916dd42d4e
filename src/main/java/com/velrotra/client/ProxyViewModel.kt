/*
 * Holds the screen state of a proxy client in one StateFlow and turns user actions into calls on
 * ApiService, SharedPreferences and the ProxyVpnService foreground service. On creation, init
 * restores saved settings, starts loading provinces and begins a background VPN status poll, in
 * that order. Network calls run in viewModelScope coroutines. Each one sets a LOADING status and a
 * busy flag first, then replaces them with SUCCESS or ERROR. VPN start, restart and stop are sent
 * as Intents with action strings. Because the service gives no direct reply, the result is read
 * back after a fixed delay from ProxyVpnService.isRunning() and connectedProxy.
 */
package com.velrotra.client

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velrotra.client.data.ApiService
import com.velrotra.client.vpn.ProxyVpnService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so the Application context is available for SharedPreferences and for
 * starting the service without holding an Activity.
 */
class ProxyViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Private preferences with three string keys: base_url, proxy_key and selected_province. They
     * are read once by loadSettings and written by saveSettings and selectProvince.
     */
    private val prefs: SharedPreferences =
        application.getSharedPreferences("velrotra_prefs", Context.MODE_PRIVATE)
    private val apiService = ApiService()

    /**
     * Every update below replaces the whole value with a copy, so fields not named in the copy
     * keep their earlier values; for example, a failed province load leaves the previous provinces
     * list in place.
     */
    private val _uiState = MutableStateFlow(ProxyUiState())
    val uiState: StateFlow<ProxyUiState> = _uiState.asStateFlow()

    /**
     * loadSettings runs first so that apiService already has the saved base URL before the
     * coroutine in loadProvinces sends its request.
     */
    init {
        loadSettings()
        loadProvinces()
        startVpnStatusPolling()
    }

    /**
     * Missing keys fall back to defaults. The settings panel starts expanded only when no key is
     * saved, and the current proxy is fetched silently only when a key exists.
     */
    private fun loadSettings() {
        val savedUrl = prefs.getString("base_url", "https://proxy-api.example") ?: "https://proxy-api.example"
        val savedKey = prefs.getString("proxy_key", "") ?: ""
        val savedProvince = prefs.getString("selected_province", "") ?: ""

        apiService.updateBaseUrl(savedUrl)
        _uiState.value = _uiState.value.copy(
            baseUrl = savedUrl,
            proxyKey = savedKey,
            selectedProvinceId = savedProvince,
            settingsExpanded = savedKey.isBlank()
        )

        if (savedKey.isNotBlank()) {
            fetchCurrentIPSilent()
        }
    }

    /**
     * updateBaseUrl and updateProxyKey change only the in-memory state; nothing is stored or
     * passed to apiService until saveSettings runs.
     */
    fun updateBaseUrl(url: String) {
        _uiState.value = _uiState.value.copy(baseUrl = url)
    }

    fun updateProxyKey(key: String) {
        _uiState.value = _uiState.value.copy(proxyKey = key)
    }

    /**
     * Persists base URL and key with apply, which writes asynchronously, then pushes the URL to
     * apiService and collapses the panel once a non-blank key is saved. The key is stored as
     * typed; getExistingIP and changeIP trim it before use.
     */
    fun saveSettings() {
        val state = _uiState.value
        prefs.edit()
            .putString("base_url", state.baseUrl)
            .putString("proxy_key", state.proxyKey)
            .apply()
        apiService.updateBaseUrl(state.baseUrl)
        _uiState.value = state.copy(
            statusMessage = "Đã lưu cài đặt",
            statusType = StatusType.SUCCESS,
            settingsExpanded = state.proxyKey.isBlank()
        )
    }

    fun toggleSettings() {
        _uiState.value = _uiState.value.copy(
            settingsExpanded = !_uiState.value.settingsExpanded
        )
    }

    /**
     * Unlike the URL and key, the province choice is saved at once. An empty id is turned into
     * null by changeIP.
     */
    fun selectProvince(id: String) {
        _uiState.value = _uiState.value.copy(selectedProvinceId = id)
        prefs.edit().putString("selected_province", id).apply()
    }

    /**
     * Public so the UI can call it again to retry. On failure the exception message is shown and
     * isLoadingProvinces is still cleared, so the UI leaves its loading state either way.
     */
    fun loadProvinces() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                statusMessage = "Đang tải tỉnh thành...",
                statusType = StatusType.LOADING,
                isLoadingProvinces = true
            )

            try {
                val provinces = apiService.getProvinces()
                _uiState.value = _uiState.value.copy(
                    provinces = provinces,
                    statusMessage = "Đã tải ${provinces.size} tỉnh thành",
                    statusType = StatusType.SUCCESS,
                    isLoadingProvinces = false
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    statusMessage = "Lỗi tải tỉnh thành: ${e.message}",
                    statusType = StatusType.ERROR,
                    isLoadingProvinces = false
                )
            }
        }
    }

    /**
     * Startup refresh that reads the key inside the coroutine. It leaves state unchanged when the
     * server returns a blank proxy and swallows every exception, so no status message ever
     * appears.
     */
    private fun fetchCurrentIPSilent() {
        viewModelScope.launch {
            try {
                val key = _uiState.value.proxyKey
                if (key.isBlank()) return@launch

                val result = apiService.getCurrentProxy(key)
                if (result.proxy.isNotBlank()) {
                    _uiState.value = _uiState.value.copy(
                        currentIP = result.proxy,
                        currentProvince = result.province
                    )
                }
            } catch (_: Exception) {
                // Silent fail
            }
        }
    }

    /**
     * Checks the trimmed key before launching; a blank key opens the settings panel with an error
     * instead of calling the API. Unlike fetchCurrentIPSilent, a blank proxy in the result is
     * written to state as is.
     */
    fun getExistingIP() {
        val key = _uiState.value.proxyKey.trim()
        if (key.isBlank()) {
            _uiState.value = _uiState.value.copy(
                statusMessage = "Vui lòng nhập Proxy Key",
                statusType = StatusType.ERROR,
                settingsExpanded = true
            )
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                statusMessage = "Đang lấy IP hiện tại...",
                statusType = StatusType.LOADING,
                isFetchingIp = true
            )

            try {
                val result = apiService.getCurrentProxy(key)
                _uiState.value = _uiState.value.copy(
                    currentIP = result.proxy,
                    currentProvince = result.province,
                    statusMessage = "Đã lấy IP hiện tại",
                    statusType = StatusType.SUCCESS,
                    isFetchingIp = false
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    statusMessage = "Lỗi: ${e.message}",
                    statusType = StatusType.ERROR,
                    isFetchingIp = false
                )
            }
        }
    }

    /**
     * Makes two API calls in sequence, removeProxy and then getAvailableProxy. The current IP is
     * cleared between them, so if the second call throws, the state shows no IP rather than the
     * removed one.
     */
    fun changeIP() {
        val key = _uiState.value.proxyKey.trim()
        if (key.isBlank()) {
            _uiState.value = _uiState.value.copy(
                statusMessage = "Vui lòng nhập Proxy Key",
                statusType = StatusType.ERROR,
                settingsExpanded = true
            )
            return
        }

        // Read before the coroutine starts, so the restart decision reflects the VPN state when
        // changeIP was called, not after the API calls return.
        val wasConnected = _uiState.value.isVpnConnected

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                statusMessage = "Đang đổi IP...",
                statusType = StatusType.LOADING,
                isChangingIp = true
            )

            try {
                // Xóa IP hiện tại trước
                apiService.removeProxy(key)
                _uiState.value = _uiState.value.copy(currentIP = "", currentProvince = "")

                // Lấy IP mới
                val provinceId = _uiState.value.selectedProvinceId
                // A blank province id is passed as null rather than as an empty string; for
                // example, selectedProvinceId "" becomes null.
                val result = apiService.getAvailableProxy(
                    key,
                    provinceId.ifBlank { null }
                )
                _uiState.value = _uiState.value.copy(
                    currentIP = result.proxy,
                    currentProvince = result.province,
                    pendingProxy = result.proxy,
                    pendingProvince = result.province,
                    statusMessage = "Đã đổi IP thành công",
                    statusType = StatusType.SUCCESS,
                    isChangingIp = false
                )

                // Nếu VPN đang kết nối, ngắt rồi kết nối lại với IP mới
                if (wasConnected && result.proxy.isNotBlank()) {
                    restartVpnWithNewProxy(result.proxy)
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    statusMessage = "Lỗi: ${e.message}",
                    statusType = StatusType.ERROR,
                    isChangingIp = false
                )
            }
        }
    }

    /**
     * Sends the RESTART action with the new address and sets isVpnConnecting. That flag also keeps
     * the status poll from touching isVpnConnected until the check 1500 ms later writes the
     * outcome.
     */
    private fun restartVpnWithNewProxy(newProxyAddress: String) {
        _uiState.value = _uiState.value.copy(
            statusMessage = "Đang kết nối lại VPN với IP mới...",
            statusType = StatusType.LOADING,
            isVpnConnecting = true
        )

        val context = getApplication<Application>()
        val restartIntent = Intent(context, ProxyVpnService::class.java).apply {
            action = "com.velrotra.client.vpn.RESTART"
            putExtra("proxy_address", newProxyAddress)
        }
        // Android requires a service started this way to call startForeground shortly after it
        // starts.
        context.startForegroundService(restartIntent)

        viewModelScope.launch {
            delay(1500)
            val isRunning = ProxyVpnService.isRunning()
            _uiState.value = _uiState.value.copy(
                statusMessage = if (isRunning) "VPN đã kết nối lại với IP mới: $newProxyAddress" else "Lỗi kết nối lại VPN",
                statusType = if (isRunning) StatusType.SUCCESS else StatusType.ERROR,
                isVpnConnected = isRunning,
                isVpnConnecting = false,
                connectedProxy = if (isRunning) ProxyVpnService.connectedProxy else ""
            )
        }
    }

    /**
     * VpnService.prepare returns null when VPN permission is already granted. Otherwise the caller
     * must launch the returned Intent and get the user's approval before connectVpn can work.
     */
    fun prepareVpn(): Intent? {
        return VpnService.prepare(getApplication())
    }

    /**
     * Requires a non-blank current IP and starts the service with it. After 1000 ms the outcome is
     * read from the service's static state. The message shows the IP captured at call time, while
     * connectedProxy comes from the service.
     */
    fun connectVpn() {
        val state = _uiState.value
        if (state.currentIP.isBlank()) {
            _uiState.value = state.copy(
                statusMessage = "Chưa có IP proxy. Hãy lấy IP trước!",
                statusType = StatusType.ERROR
            )
            return
        }

        _uiState.value = state.copy(
            statusMessage = "Đang kết nối VPN...",
            statusType = StatusType.LOADING,
            isVpnConnecting = true
        )

        val context = getApplication<Application>()
        val startIntent = Intent(context, ProxyVpnService::class.java).apply {
            action = "com.velrotra.client.vpn.START"
            putExtra("proxy_address", state.currentIP)
        }
        context.startForegroundService(startIntent)

        // Check VPN status after a short delay
        viewModelScope.launch {
            delay(1000)
            val isRunning = ProxyVpnService.isRunning()
            _uiState.value = _uiState.value.copy(
                statusMessage = if (isRunning) "VPN đã kết nối qua ${state.currentIP}" else "Lỗi kết nối VPN",
                statusType = if (isRunning) StatusType.SUCCESS else StatusType.ERROR,
                isVpnConnected = isRunning,
                isVpnConnecting = false,
                connectedProxy = if (isRunning) ProxyVpnService.connectedProxy else ""
            )
        }
    }

    /**
     * Stop is sent with startService, and the state is set to disconnected at once without waiting
     * for the service to confirm.
     */
    fun disconnectVpn() {
        val context = getApplication<Application>()
        val stopIntent = Intent(context, ProxyVpnService::class.java).apply {
            action = "com.velrotra.client.vpn.STOP"
        }
        context.startService(stopIntent)
        _uiState.value = _uiState.value.copy(
            isVpnConnected = false,
            isVpnConnecting = false,
            connectedProxy = "",
            statusMessage = "VPN đã ngắt kết nối",
            statusType = StatusType.IDLE
        )
    }

    /**
     * Every 3000 ms, compares the service's running flag with the state and corrects it, for
     * example when the service stops on its own. It skips while isVpnConnecting is set, so it does
     * not override a connect or restart still waiting for its delayed check. The loop ends only
     * when viewModelScope is cancelled.
     */
    private fun startVpnStatusPolling() {
        viewModelScope.launch {
            while (true) {
                delay(3000)
                val running = ProxyVpnService.isRunning()
                if (_uiState.value.isVpnConnected != running && !_uiState.value.isVpnConnecting) {
                    _uiState.value = _uiState.value.copy(
                        isVpnConnected = running,
                        connectedProxy = if (running) ProxyVpnService.connectedProxy else ""
                    )
                }
            }
        }
    }

    /**
     * Clears only errorDetail; statusMessage and statusType keep their current values.
     */
    fun dismissError() {
        _uiState.value = _uiState.value.copy(errorDetail = null)
    }
}
