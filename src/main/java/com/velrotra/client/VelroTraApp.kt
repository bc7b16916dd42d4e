/*
 * Draws the whole proxy-rental screen from ProxyViewModel's uiState and sends every tap and edit
 * back to the view model, so the composable itself decides nothing about proxies or the VPN. Data
 * goes one way: the view model's state flow is collected here, each widget reads one field of it,
 * and each callback calls one view model method, which then publishes a new state that recomposes
 * the screen. The only state kept locally is the copy confirmation flag. Connecting to the VPN is
 * a two-step path: prepareVpn may hand back a consent intent, and only after the system's consent
 * activity returns OK does connectVpn run.
 */
package com.velrotra.client

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun VelroTraApp(viewModel: ProxyViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    val clipboard = LocalClipboardManager.current
    val showCopied = remember { mutableStateOf(false) }
    // Keyed on the flag's value, so the effect restarts each time the flag flips, and every copy
    // tap starts its own reset.
    LaunchedEffect(showCopied.value) { resetCopiedAfterDelay(showCopied) }
    val vpnConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A denied or cancelled consent leaves the state unchanged, so the connect button simply
        // stays available.
        if (it.resultCode == Activity.RESULT_OK) viewModel.connectVpn()
    }

    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The heading doubles as the toggle for the settings fields, and its arrow shows
                // whether they are open.
                Text(
                    "Cài đặt " + if (state.settingsExpanded) "▲" else "▼",
                    Modifier.clickable(onClick = viewModel::toggleSettings),
                    style = MaterialTheme.typography.titleMedium
                )
                if (state.settingsExpanded) {
                    OutlinedTextField(state.baseUrl, viewModel::updateBaseUrl, Modifier.fillMaxWidth(), label = { Text("Base URL") }, singleLine = true)
                    OutlinedTextField(state.proxyKey, viewModel::updateProxyKey, Modifier.fillMaxWidth(), label = { Text("Proxy Key") }, singleLine = true)
                    Button(viewModel::saveSettings) { Text("Lưu cài đặt") }
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Tỉnh thành", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    if (state.isLoadingProvinces) CircularProgressIndicator(Modifier.size(20.dp))
                    TextButton(viewModel::loadProvinces) { Text("Tải lại") }
                }
                // Every province is drawn as a row, and the row counts as selected when its id
                // equals selectedProvinceId; with no selection yet, no row matches.
                state.provinces.forEach { province ->
                    val selected = province.id == state.selectedProvinceId
                    Row(
                        Modifier.fillMaxWidth().selectable(selected) { viewModel.selectProvince(province.id) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The radio gets a null onClick so that the whole row's selectable
                        // modifier takes the tap and the row reads as one selectable item.
                        RadioButton(selected, null)
                        Text(province.name)
                    }
                }

                // The colour follows statusType; SUCCESS uses a fixed green because the Material
                // colour scheme has no success role.
                Text(
                    state.statusMessage,
                    color = when (state.statusType) {
                        StatusType.IDLE -> MaterialTheme.colorScheme.onSurfaceVariant
                        StatusType.LOADING -> MaterialTheme.colorScheme.primary
                        StatusType.SUCCESS -> Color(0xFF2E7D32)
                        StatusType.ERROR -> MaterialTheme.colorScheme.error
                    }
                )

                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("IP hiện tại", style = MaterialTheme.typography.labelMedium)
                        // A blank IP shows the placeholder, and the copy button below appears only
                        // when there is an IP to copy.
                        Text(state.currentIP.ifBlank { "Chưa có" }, style = MaterialTheme.typography.headlineSmall)
                        Text(state.currentProvince)
                        if (state.currentIP.isNotBlank()) {
                            TextButton({
                                clipboard.setText(AnnotatedString(state.currentIP))
                                // Setting the flag both changes the button label and restarts the
                                // LaunchedEffect above, which clears it again.
                                showCopied.value = true
                            }) { Text(if (showCopied.value) "Đã sao chép ✓" else "Sao chép") }
                        }
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ProgressButton("Lấy IP hiện tại", state.isFetchingIp, viewModel::getExistingIP)
                    ProgressButton("Đổi IP", state.isChangingIp, viewModel::changeIP)
                }
                if (state.isVpnConnected) {
                    Text("VPN qua ${state.connectedProxy}")
                    OutlinedButton(viewModel::disconnectVpn) { Text("Ngắt VPN") }
                } else {
                    ProgressButton("Kết nối VPN", state.isVpnConnecting) {
                        // launch returns Unit, which is not null, so connectVpn runs here only
                        // when prepareVpn gives null. For example, with consent already granted
                        // the result is null and connectVpn runs at once. With a consent intent,
                        // it is launched instead, and connectVpn waits for the launcher callback
                        // to see RESULT_OK.
                        viewModel.prepareVpn()?.let(vpnConsent::launch) ?: viewModel.connectVpn()
                    }
                }

                // errorDetail stays on screen until it is dismissed, independent of the status
                // line above.
                state.errorDetail?.let {
                    Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.errorContainer)) {
                        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(it, Modifier.weight(1f))
                            TextButton(viewModel::dismissError) { Text("Đóng") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The button is disabled while its action runs, so a second tap can't start the same request
 * twice; the spinner sits before the label.
 */
@Composable
private fun ProgressButton(text: String, loading: Boolean, onClick: () -> Unit) {
    Button(onClick, enabled = !loading) {
        if (loading) CircularProgressIndicator(Modifier.size(16.dp).padding(end = 4.dp), strokeWidth = 2.dp)
        Text(text)
    }
}
