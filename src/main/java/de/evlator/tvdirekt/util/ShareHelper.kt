package de.evlator.tvdirekt.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast

import de.evlator.gong.model.broadcast.BroadcastNG
import de.evlator.gong.model.session.AbstractSession
import de.evlator.ui.util.TextLayoutHelper
import de.evlator.engine.util.Log

import dalvodex.tvdirekt.R

import kotlin.jvm.JvmStatic

object ShareHelper {

    @JvmStatic
    fun doShareBroadcast(ctx: Context, broadcast: BroadcastNG?) {
        if (broadcast == null) {
            return
        }

        val channel = AbstractSession.getChannelById(broadcast.channelId)

        val builder = StringBuilder()

        builder.append("Meine TV-Empfehlung aus der TVdirekt-App:\n")

        // l1 marks where the title starts, right after the header; the shortening step below uses
        // it to find the title's end.
        var l1 = builder.length

        // append title if exist
        if (broadcast.cleanTitle != null) {
            builder.append(broadcast.cleanTitle).append('\n')
        }

        // append date time string
        val dateTimeStr = broadcast.normalizedDateYearString + '\n' + broadcast.normalizedTimeString + " Uhr\n"
        builder.append(dateTimeStr)

        // append channel string
        val channelNameStr = if (channel != null && channel.nameClean != null) channel.nameClean + '\n' else null
        if (channelNameStr != null) {
            builder.append(channelNameStr)
        }

        // Link
        // ------------------------------------------------------------------------
        val linkStr = ctx.getString(R.string.url_detail_share) + broadcast.id

        // The link is always appended last, so trimming only ever touches the header and the title
        // in front of it.
        builder.append(linkStr)

        var l = builder.length

        // above 140 chars: drop the first word of the header
        val spaceRequired = 6
        if (l > 140) {
            l = builder.delete(0, spaceRequired).length

            l1 -= spaceRequired
        }

        // still above 140 chars: shorten the title with an ellipsis
        val title = broadcast.cleanTitle
        if (l > 140 && title != null && title.isNotEmpty()) {
            // The title is cut so the text ends at 140 characters with the ellipsis counted as
            // one, or is replaced whole by the ellipsis when it is too short for that.
            // For example, l1 = 36, a 50-character title and l = 160 give cutOff 65 and
            // cutTill 86, so the result is 160 - 21 + 1 = 140.
            val cutOff = maxOf(l1, title.length + l1 + 140 - l - 1)
            val cutTill = l1 + title.length

            builder.replace(cutOff, cutTill, TextLayoutHelper.ELLIPSIS_SEQ)
        }

        // Open dialog
        // ------------------------------------------------------------------------
        doShareText(ctx, builder.toString())
    }

    @JvmStatic
    fun doShareText(ctx: Context, text: String?) {
        // Null and blank text show a message instead of opening an empty share sheet.
        if (text == null || text.isBlank()) {
            val errorText = "Es konnte kein Text zum Teilen gefunden werden."
            Toast.makeText(ctx, errorText, Toast.LENGTH_SHORT).show()
        } else {
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT, text)
                intent.type = "text/plain"
                ctx.startActivity(Intent.createChooser(intent, "Teilen über:"))
            } catch (ex: ActivityNotFoundException) {
                Log.e("SHARE", ex)
                val errorText = "Es konnte keine passende App zum Teilen gefunden werden."
                Toast.makeText(ctx, errorText, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
