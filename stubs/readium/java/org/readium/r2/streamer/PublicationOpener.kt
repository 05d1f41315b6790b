// Stand-in for Readium's publication opener, written for this app: hands the asset to the EPUB parser.
package org.readium.r2.streamer

import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.ReadError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.streamer.parser.DefaultPublicationParser

class PublicationOpener(private val publicationParser: DefaultPublicationParser) {
    /**
     * Ignores allowUserInteraction, which Readium passes to content protections.
     */
    fun open(asset: Asset, allowUserInteraction: Boolean): Try<Publication, ReadError> = publicationParser.parse(asset)
}
