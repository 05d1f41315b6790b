/*
 * Room row for the catalogs table: each catalog gets a generated id, a name, a URL and optional
 * credentials.
 */
package ru.selvelin.librum.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "catalogs")
data class CatalogEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val url: String,
    /** null если без аутентификации. */
    val username: String? = null,
    val password: String? = null,
)
