package display

import java.io.File

/** What the offers inbox showed for a contact offer, checked again before the offer is accepted. */
object OfferDisplay {
    /**
     * True when the offer is sealed ([digest] present), the sender shown is the offer's
     * [counterpart] and the file name shown is a plain name (no path).
     */
    fun matches(displayedSender: String, displayedFileName: String, digest: String?, counterpart: String): Boolean =
        !digest.isNullOrBlank() && displayedSender == counterpart &&
            displayedFileName.isNotBlank() && File(displayedFileName).name == displayedFileName
}
