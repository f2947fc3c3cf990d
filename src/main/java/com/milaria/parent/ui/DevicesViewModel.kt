/*
 * Holds the parent screen's device state: a shared list of child devices from the repository, a
 * map of per-device summary pairs kept live by one collector job per listed device, and one-shot
 * pairing, error and info messages. Actions launch repository calls in the view model scope and
 * report their results by setting those flows. The UI clears the messages through the dismiss and
 * clear methods.
 */
package com.milaria.parent.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.milaria.parent.data.ChildDevice
import com.milaria.parent.data.DeviceRepository
import com.milaria.parent.data.PairingCode
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DevicesViewModel(private val repo: DeviceRepository = DeviceRepository()) : ViewModel() {

    /**
     * Any upstream error turns the list into an empty one and ends the flow. The init collector is
     * itself a subscriber, so sharing stays active for the view model's whole life.
     */
    val devices: StateFlow<List<ChildDevice>> = repo.observeDevices()
        .catch { emit(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** deviceId -> summary pair */
    private val _summaries = MutableStateFlow<Map<String, Pair<Int, Int>>>(emptyMap())
    val summaries: StateFlow<Map<String, Pair<Int, Int>>> = _summaries

    /**
     * Maps each device id to its summary collector job. It is only touched from the devices
     * collector on viewModelScope.
     */
    private val summaryJobs = mutableMapOf<String, Job>()

    private val _pairing = MutableStateFlow<PairingCode?>(null)
    val pairing: StateFlow<PairingCode?> = _pairing

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _info = MutableStateFlow<String?>(null)
    val info: StateFlow<String?> = _info

    init {
        // For every device, subscribe to its summary.
        viewModelScope.launch {
            devices.collect { list ->
                val ids = list.map { it.id }.toSet()
                // Start collectors for new devices
                list.forEach { device ->
                    if (summaryJobs[device.id] == null) {
                        // The map check keeps a device that appears in later lists from getting a
                        // second collector. After each list, ids no longer present have their jobs
                        // cancelled and removed.
                        summaryJobs[device.id] = viewModelScope.launch {
                            // Summary errors are swallowed, so the last pair stays in the map.
                            repo.observeDeviceSummary(device.id)
                                .catch { }
                                .collect { pair: Pair<Int, Int> ->
                                    _summaries.value = _summaries.value + (device.id to pair)
                                }
                        }
                    }
                }
                // Stop collectors for removed devices
                (summaryJobs.keys - ids).forEach { id -> summaryJobs.remove(id)?.cancel() }
            }
        }
    }

    fun addDevice(childName: String) {
        viewModelScope.launch {
            try {
                val code = repo.createDeviceWithPairingCode(childName)
                _pairing.value = code
            } catch (e: Exception) {
                // The fallback text is used when the exception has no localized message.
                _error.value = e.localizedMessage ?: "기기 등록 실패"
            }
        }
    }

    fun dismissPairing() { _pairing.value = null }
    fun clearError() { _error.value = null }
    fun clearInfo() { _info.value = null }

    /** Claims a device shared via a code and adds it to the device list. */
    fun claimShare(code: String) {
        viewModelScope.launch {
            try {
                val name = repo.claimSharedDevice(code)
                // A blank name is replaced by a generic label in the message.
                _info.value = "‘${name.ifBlank { "아이 기기" }}’ 기기가 내 목록에 추가됐어요."
            } catch (e: Exception) {
                _error.value = e.localizedMessage ?: "공유 코드 등록 실패"
            }
        }
    }

    fun deleteDevice(id: String) {
        viewModelScope.launch {
            // With no localized message, error is set to null.
            try { repo.deleteDevice(id) } catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }
}
