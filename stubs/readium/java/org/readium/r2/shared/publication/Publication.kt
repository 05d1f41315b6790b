// Stand-in for Readium's Publication and Link, written for this app: an opened EPUB's metadata, spine and contents.
package org.readium.r2.shared.publication

import org.readium.r2.shared.util.Url

/** [href] is relative to the publication root ("OEBPS/chapter.xhtml"); TOC hrefs keep their "#fragment". */
data class Link(
    val href: Url,
    val mediaType: String? = null,
    val title: String? = null,
    val children: List<Link> = emptyList(),
)

data class Contributor(val name: String)

data class Metadata(val title: String?, val authors: List<Contributor>)

class Publication internal constructor(
    val metadata: Metadata,
    val readingOrder: List<Link>,
    val tableOfContents: List<Link>,
    internal val coverHref: String?,
    /** The OPF spine's page-progression-direction is "rtl". */
    internal val rtl: Boolean,
    private val reader: (String) -> ByteArray?,
    private val onClose: () -> Unit,
) {
    /**
     * The start of [link]'s resource in the reading order (null if it is not there): progression 0,
     * position = index + 1, totalProgression = index / count, the link's fragment kept.
     */
    fun locatorFromLink(link: Link): Locator? {
        val index = readingOrder.indexOfFirst { it.href.toString() == link.href.resourceHref }
        if (index < 0) return null
        val resource = readingOrder[index]
        return Locator(
            href = resource.href,
            mediaType = resource.mediaType ?: "application/xhtml+xml",
            title = link.title ?: resource.title,
            locations = Locator.Locations(
                fragments = listOfNotNull(link.href.fragment),
                progression = 0.0,
                position = index + 1,
                totalProgression = index.toDouble() / readingOrder.size,
            ),
        )
    }

    /** The bytes of a resource (its fragment ignored), or null when missing or closed. */
    internal fun read(href: String): ByteArray? = runCatching { reader(href.substringBefore('#')) }.getOrNull()

    fun close() = onClose()
}
