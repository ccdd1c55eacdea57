/*
 * Keeps fourteen captured arguments so a caller holding only a Composer and an Int can later run
 * one function with them. Invocation appends those two call-time values after the captured ones
 * and returns whatever the function returns.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.Composer

// Holds the captured arguments and forwards them together with the composer and change flags.
class RichLinkAndEmbedComponentsExternalSyntheticLambda25(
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
     * Order is fixed: the captured fields in constructor order, then composer and changedFlags.
     * The stored change and default flags are passed unchanged beside the fresh changedFlags.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        `$r8$lambda$nQkWQS7etBlnzVfhcI8lxBA0H3Q`(
            text, list, set, flag, otherSet, firstHandler, firstSlot, secondSlot, thirdSlot,
            secondHandler, thirdHandler, changed, changed1, defaultFlags, composer, changedFlags,
        )
}
