/*
 * Exposes the saved catalogs as a StateFlow and writes additions and deletions through the DAO.
 * Each write is launched on viewModelScope, so callers return before the database work ends.
 */
package ru.selvelin.librum.opds

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.selvelin.librum.LibrumApplication
import ru.selvelin.librum.data.db.CatalogDao
import ru.selvelin.librum.data.db.CatalogEntity

class CatalogViewModel(application: Application) : AndroidViewModel(application) {

    private val dao: CatalogDao = (application as LibrumApplication).database.catalogDao()

    /**
     * Collection of the DAO flow stops 5 seconds after the last subscriber leaves, and the value
     * is an empty list until the first emission.
     */
    val catalogs: StateFlow<List<CatalogEntity>> =
        dao.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun addCatalog(name: String, url: String, username: String, password: String) {
        viewModelScope.launch {
            // Every field except the password is trimmed, and an empty username or password is
            // stored as null.
            dao.insert(
                CatalogEntity(
                    name = name.trim(),
                    url = url.trim(),
                    username = username.trim().ifEmpty { null },
                    password = password.ifEmpty { null },
                ),
            )
        }
    }

    fun deleteCatalog(catalog: CatalogEntity) {
        viewModelScope.launch {
            dao.deleteById(catalog.id)
        }
    }
}
