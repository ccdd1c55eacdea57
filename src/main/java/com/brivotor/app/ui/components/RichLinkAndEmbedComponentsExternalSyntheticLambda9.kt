/*
 * Turns fourteen captured arguments into a callable of a Composer and an Int. Each call sends the
 * captured values, followed by that composer and those flags, to one function, and its result
 * becomes the return value.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.Composer

// Holds the captured arguments and forwards them together with the composer and change flags.
class RichLinkAndEmbedComponentsExternalSyntheticLambda9(
    val text: String,
    val list: List<*>,
    val set: Set<*>,
    val flag: Boolean,
    val otherSet: Set<*>,
    val firstHandler: Function1<*, *>,
    val firstSlot: Function2<*, *, *>,
    val secondSlot: Function2<*, *, *>,
    val thirdSlot: Function2<*, *, *>,
    val secondHandler: Function1<*, *>,
    val thirdHandler: Function1<*, *>,
    val changed: Int,
    val changed1: Int,
    val defaultFlags: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * Reordering arguments would silently mismatch the target's parameters. The captured flag ints
     * are forwarded as stored, next to the changedFlags passed in at each call.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        `$r8$lambda$qsXpnROneCKiJA1Tjb62xcxNUR4`(
            text, list, set, flag, otherSet, firstHandler, firstSlot, secondSlot, thirdSlot,
            secondHandler, thirdHandler, changed, changed1, defaultFlags, composer, changedFlags,
        )
}
