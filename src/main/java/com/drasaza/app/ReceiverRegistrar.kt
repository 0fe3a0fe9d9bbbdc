package com.drasaza.app

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/** Calls of newer platform APIs, kept apart from the code that checks the release first. */
object ReceiverRegistrar {
    /** Registers [receiver] for the app's own broadcasts only (API 33+). */
    fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter): Intent? =
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)

    /** A query with query arguments (API 30+), e.g. one that matches pending MediaStore rows. */
    fun query(resolver: ContentResolver, uri: Uri, projection: Array<String>, queryArgs: Bundle): Cursor? =
        resolver.query(uri, projection, queryArgs, null)
}
