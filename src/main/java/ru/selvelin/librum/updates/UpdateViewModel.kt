/*
 * Drives the in-app update flow as three user steps: check fetches the latest release, download
 * saves its APK, and install hands that file to the repository. Every step writes a new
 * UpdateUiState into one MutableStateFlow, which the UI reads through the read-only state. check
 * and download each refuse to start while either one is running. download needs a newer release
 * found by check, and install needs a file from a successful download, so the order is check,
 * download, install. The downloaded file is kept only in downloadedApk, not in the observable
 * state.
 */
package ru.selvelin.librum.updates

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.selvelin.librum.R
import ru.selvelin.librum.localization.LibrumText

class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Performs the check, download and install work; this class only maps the results and failures
     * into state.
     */
    internal val repository = UpdateRepository(application)
    internal val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    /**
     * Reset at the start of each download and set only after a successful one, so install cannot
     * pick up a file from a failed attempt.
     */
    private var downloadedApk: File? = null

    fun check() {
        // Ignored while a check or download is running, so a second check cannot overwrite an
        // active download's state.
        if (_state.value.checking || _state.value.downloading) return
        viewModelScope.launch {
            // Starts from a fresh state, dropping any earlier release, progress, message or error.
            _state.value = UpdateUiState(checking = true)
            runCatching { withContext(Dispatchers.IO) { repository.check() } }
                .onSuccess { release ->
                    val currentVersionCode = repository.currentVersionCode()
                    // Only a strictly newer release is offered: with release code 12 and installed
                    // code 12, available stays null and the up-to-date message is shown instead.
                    val updateAvailable = release.versionCode > currentVersionCode
                    _state.value = UpdateUiState(
                        available = release.takeIf { updateAvailable },
                        latestVersion = release.versionName,
                        message = if (updateAvailable) null else LibrumText.get(
                            R.string.librum_text_207,
                            "Установлена актуальная версия",
                        ),
                    )
                }
                .onFailure {
                    // Replaces the whole state, so a release found earlier is no longer offered.
                    _state.value = UpdateUiState(
                        error = LibrumText.get(
                            R.string.librum_text_208,
                            "Не удалось проверить обновления. Проверьте интернет или повторите позже.",
                        ),
                    )
                }
        }
    }

    fun download() {
        val release = _state.value.available ?: return
        // Only a release marked available by check can be downloaded, and not while another check
        // or download runs.
        if (_state.value.downloading || _state.value.checking) return
        viewModelScope.launch {
            downloadedApk = null
            // copy keeps available and latestVersion, so the UI can still show which release is
            // being fetched.
            _state.value = _state.value.copy(
                downloading = true,
                progress = 0,
                readyToInstall = false,
                error = null,
                message = null,
            )
            runCatching {
                withContext(Dispatchers.IO) {
                    // The callback runs on the IO dispatcher and writes each reported percent
                    // straight into the StateFlow.
                    repository.download(release) { progress ->
                        _state.value = _state.value.copy(progress = progress)
                    }
                }
            }
                .onSuccess { apk ->
                    downloadedApk = apk
                    // Progress is set to 100 whatever the last callback reported, and
                    // readyToInstall is switched on.
                    _state.value = _state.value.copy(
                        downloading = false,
                        progress = 100,
                        readyToInstall = true,
                        message = LibrumText.get(
                            R.string.librum_text_209,
                            "APK проверен и готов к установке",
                        ),
                    )
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        downloading = false,
                        error = error.message
                            ?: LibrumText.get(R.string.librum_text_210, "Не удалось скачать обновление"),
                    )
                }
        }
    }

    fun install() {
        // Does nothing until a download has succeeded, and runs synchronously on the caller's
        // thread without a coroutine.
        val apk = downloadedApk ?: return
        // A true result selects the confirm-in-system-dialog message. A false result asks the user
        // to allow installs from this source and tap install again, which reruns this method with
        // the same file.
        runCatching { repository.install(apk) }
            .onSuccess { granted ->
                _state.value = _state.value.copy(
                    error = null,
                    message = if (granted) {
                        LibrumText.get(R.string.librum_text_211, "Подтвердите обновление в системном окне")
                    } else {
                        LibrumText.get(
                            R.string.librum_text_212,
                            "Разрешите установку из этого источника, затем вернитесь и нажмите «Установить»",
                        )
                    },
                )
            }
            .onFailure { error ->
                _state.value = _state.value.copy(
                    error = error.message
                        ?: LibrumText.get(R.string.librum_text_213, "Не удалось открыть установщик"),
                )
            }
    }
}
