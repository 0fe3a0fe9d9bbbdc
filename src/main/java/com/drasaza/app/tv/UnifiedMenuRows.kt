package com.drasaza.app.tv

import callbacks.IptvZapFailureCallback
import callbacks.OneArgFunction

fun mrow(
    title: String,
    subtitle: String? = null,
    checked: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true,
    iconRes: Int? = null,
    expandable: Boolean = false,
    key: String? = null,
    onAction: IptvZapFailureCallback? = null,
    onChange: OneArgFunction? = null
): UnifiedMenuController.Row = UnifiedMenuController.Row(
    title,
    subtitle,
    checked,
    selected,
    enabled,
    iconRes,
    expandable,
    key,
    onAction,
    onChange
)
