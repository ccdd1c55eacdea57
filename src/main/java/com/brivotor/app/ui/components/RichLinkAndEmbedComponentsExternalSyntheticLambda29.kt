/*
 * Stores fourteen values given at construction and exposes them as a function of a Composer and an
 * Int. Calling it forwards the stored values plus the two call arguments to a single function and
 * returns its result unchanged.
 */
package com.brivotor.app.ui.components

import androidx.compose.runtime.Composer

// Holds the captured arguments and forwards them together with the composer and change flags.
class RichLinkAndEmbedComponentsExternalSyntheticLambda29(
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
     * Positions must line up with the target's parameter list. The stored changed, changed1 and
     * defaultFlags are handed over as captured, separate from the changedFlags given at call time.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        `$r8$lambda$9D1yNX8RYm_38ANFrsBPQTgt2SY`(
            text, list, set, flag, otherSet, firstHandler, firstSlot, secondSlot, thirdSlot,
            secondHandler, thirdHandler, changed, changed1, defaultFlags, composer, changedFlags,
        )
}
