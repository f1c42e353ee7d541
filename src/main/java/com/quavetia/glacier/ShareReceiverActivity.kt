/*
 * Forwards a share or view intent received by this activity to MainActivity and then finishes, so
 * it shows no screen of its own. It copies action, data, type and extras, and carries shared URIs
 * as ClipData taken from the incoming ClipData, a single EXTRA_STREAM URI or a list of them. If
 * starting that intent throws SecurityException, it retries once with an intent that has no
 * ClipData or grant flag.
 */
package com.quavetia.glacier

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class ShareReceiverActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val incomingIntent = getIntent()

        if (incomingIntent != null) {
            val mainIntent = Intent(this, MainActivity::class.java).apply {
                action = incomingIntent.action
                // setDataAndType is used because setting data or type on its own clears the other.
                setDataAndType(incomingIntent.data, incomingIntent.type)

                // URI grant flags cover the ClipData URIs, so the stream URIs are moved into
                // ClipData for the read grant to reach them.
                if (incomingIntent.clipData != null) {
                    clipData = incomingIntent.clipData
                } else {
                    val streamUri = incomingIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    if (streamUri != null) {
                        clipData = ClipData.newRawUri("shared_file", streamUri)
                    } else {
                        // Multi-file shares store a list under the same key; the first URI starts
                        // the ClipData and the rest are added, e.g. three URIs give three items.
                        val streamUris = incomingIntent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                        if (!streamUris.isNullOrEmpty()) {
                            val firstUri = streamUris[0]
                            val newClipData = ClipData.newRawUri("shared_file", firstUri)
                            for (i in 1 until streamUris.size) {
                                newClipData.addItem(ClipData.Item(streamUris[i]))
                            }
                            clipData = newClipData
                        }
                    }
                }

                incomingIntent.extras?.let { extras ->
                    putExtras(extras)
                }

                // With CLEAR_TOP and SINGLE_TOP, an already running MainActivity at the top
                // receives this intent through onNewIntent instead of being recreated.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                
                // The read grant is passed on only when the sender gave it to this activity.
                if (incomingIntent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0) {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }

            try {
                try {
                    startActivity(mainIntent)
                } catch (e: SecurityException) {
                    // This retry carries the URIs only in data and extras, without ClipData or a
                    // read grant.
                    val fallbackIntent = Intent(this, MainActivity::class.java).apply {
                        action = incomingIntent.action
                        setDataAndType(incomingIntent.data, incomingIntent.type)
                        incomingIntent.extras?.let { putExtras(it) }
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                    startActivity(fallbackIntent)
                }
            } catch (e: Exception) {
            }
        }

        // Finishing in every case, including a failed start, keeps this activity off the back
        // stack.
        finish()
    }
}
