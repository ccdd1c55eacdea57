/*
 * Wraps fourteen captured values in a function object taking a Composer and an Int. When called,
 * it passes every captured value, then the composer and change flags supplied at call time, to one
 * function and returns that function's result.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.Composer

// Holds the captured arguments and forwards them together with the composer and change flags.
class RichLinkAndEmbedComponentsExternalSyntheticLambda1(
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
     * Argument order must match the target's parameters exactly. The captured changed, changed1
     * and defaultFlags travel alongside the new changedFlags, so both sets of flags reach it.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        `$r8$lambda$wy5jD6zxsXxT19axrrVVklDRUgw`(
            text, list, set, flag, otherSet, firstHandler, firstSlot, secondSlot, thirdSlot,
            secondHandler, thirdHandler, changed, changed1, defaultFlags, composer, changedFlags,
        )
}
