/*
 * Holds one prebuilt composable lambda per field, all built together when the object is first
 * accessed, so callers reuse the same instances across recompositions instead of allocating new
 * ones. Each field wraps a separately defined block through composableLambdaInstance and casts the
 * result to the function shape its caller invokes. No field reads another, and the only ordering
 * is Kotlin's own object initialization.
 */
package com.brivotor.app.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas of the theme, each created once and shared.
object ThemeComposableLambdas {

    /**
     * composableLambdaInstance takes an integer key, a tracked flag and the block. False means
     * calls are not tracked for invalidation, which suits a block that is fixed once built. The
     * cast to Function2 exposes the invoke that takes the Composer and the Int of change flags.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2101270144, false, `ComposableSingletons$ThemeKt$1`) as Function2<Composer, Int, Unit>
    /**
     * Field numbers and block suffixes do not run in step: lambda_2 wraps block 12, while
     * lambda_10 below wraps block 2. Find a field's body by the block name it is built from, not
     * by counting.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-118352842, false, `ComposableSingletons$ThemeKt$12`) as Function2<Composer, Int, Unit>
    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-196343113, false, `ComposableSingletons$ThemeKt$18`) as Function2<Composer, Int, Unit>
    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1721613136, false, `ComposableSingletons$ThemeKt$19`) as Function2<Composer, Int, Unit>
    internal val lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1417082777, false, `ComposableSingletons$ThemeKt$20`) as Function2<Composer, Int, Unit>
    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2056244848, false, `ComposableSingletons$ThemeKt$21`) as Function2<Composer, Int, Unit>
    internal val lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1840009681, false, `ComposableSingletons$ThemeKt$22`) as Function2<Composer, Int, Unit>
    internal val lambda_8: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2113817636, false, `ComposableSingletons$ThemeKt$23`) as Function2<Composer, Int, Unit>
    internal val lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(99641830, false, `ComposableSingletons$ThemeKt$24`) as Function2<Composer, Int, Unit>
    internal val lambda_10: Function2<Composer, Int, Unit> =
        composableLambdaInstance(357989992, false, `ComposableSingletons$ThemeKt$2`) as Function2<Composer, Int, Unit>
    internal val lambda_11: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2142523288, false, `ComposableSingletons$ThemeKt$3`) as Function2<Composer, Int, Unit>
    /**
     * This is the only field with a RowScope receiver, so it is cast to Function3 and needs a
     * RowScope to be called, passed first and followed by the Composer and the flags.
     */
    internal val lambda_12: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1862728927, false, `ComposableSingletons$ThemeKt$4`) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_13: Function2<Composer, Int, Unit> =
        composableLambdaInstance(333779196, false, `ComposableSingletons$ThemeKt$5`) as Function2<Composer, Int, Unit>
    internal val lambda_14: Function2<Composer, Int, Unit> =
        composableLambdaInstance(626557956, false, `ComposableSingletons$ThemeKt$6`) as Function2<Composer, Int, Unit>
    internal val lambda_15: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-364784505, false, `ComposableSingletons$ThemeKt$7`) as Function2<Composer, Int, Unit>
    internal val lambda_16: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1320268091, false, `ComposableSingletons$ThemeKt$8`) as Function2<Composer, Int, Unit>
    internal val lambda_17: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2122902782, false, `ComposableSingletons$ThemeKt$9`) as Function2<Composer, Int, Unit>
    internal val lambda_18: Function2<Composer, Int, Unit> =
        composableLambdaInstance(842304892, false, `ComposableSingletons$ThemeKt$10`) as Function2<Composer, Int, Unit>
    internal val lambda_19: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1644939583, false, `ComposableSingletons$ThemeKt$11`) as Function2<Composer, Int, Unit>
    /**
     * Block suffixes pick up again at 13 here, because 12 was already used by lambda_2 above.
     */
    internal val lambda_20: Function2<Composer, Int, Unit> =
        composableLambdaInstance(364341693, false, `ComposableSingletons$ThemeKt$13`) as Function2<Composer, Int, Unit>
    internal val lambda_21: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1166976384, false, `ComposableSingletons$ThemeKt$14`) as Function2<Composer, Int, Unit>
    internal val lambda_22: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1693911294, false, `ComposableSingletons$ThemeKt$15`) as Function2<Composer, Int, Unit>
    internal val lambda_23: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1379725896, false, `ComposableSingletons$ThemeKt$16`) as Function2<Composer, Int, Unit>
    /**
     * The last field wraps block 17, since blocks 18 to 24 were used earlier by lambda_3 through
     * lambda_9.
     */
    internal val lambda_24: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1018694767, false, `ComposableSingletons$ThemeKt$17`) as Function2<Composer, Int, Unit>
}
