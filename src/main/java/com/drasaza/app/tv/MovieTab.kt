package com.drasaza.app.tv

import android.widget.TextView

/** A collection tab of the playlist overlay: its view, the group it shows and the group's name. */
data class MovieTab(val view: TextView, val groupIndex: Int, val name: String)
