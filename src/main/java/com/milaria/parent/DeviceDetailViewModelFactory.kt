package com.milaria.parent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.milaria.parent.ui.DeviceDetailViewModel

/** 기기마다 제 DeviceDetailViewModel 을 만든다. */
class DeviceDetailViewModelFactory(private val deviceId: String) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = DeviceDetailViewModel(deviceId) as T
}
