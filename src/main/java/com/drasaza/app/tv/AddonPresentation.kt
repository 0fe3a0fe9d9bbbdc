package com.drasaza.app.tv

import org.json.JSONObject

/** How a source's addon presents it: a [label] and, when different, a [detail] line. */
data class AddonPresentation(val label: String, val detail: String?)

/**
 * The first non-blank of the three as the label; as detail the description (else the original
 * title) when it differs from the label. Null when all three are blank.
 */
fun sourceAddonPresentation(streamLabel: String?, streamOriginalTitle: String?, streamDescription: String?): AddonPresentation? {
    val label = streamLabel?.takeIf { it.isNotBlank() }
    val original = streamOriginalTitle?.takeIf { it.isNotBlank() }
    val description = streamDescription?.takeIf { it.isNotBlank() }
    val shown = label ?: original ?: description ?: return null
    return AddonPresentation(shown, (description ?: original)?.takeIf { it != shown })
}

/** The description shown under a source's badge: the trimmed stream description, unless blank or only the label again. */
fun sourceBadgeDescription(streamLabel: String?, streamDescription: String?): String? =
    streamDescription?.trim()?.takeIf { it.isNotEmpty() && it != streamLabel?.trim() }

/** The string under [key], or null when it is absent, JSON null or empty. */
fun JSONObject.nullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
