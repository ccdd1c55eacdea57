/*
 * Holds the composable bodies of the profile and app settings screens as long-lived singletons.
 * Each body is wrapped once and reused, rather than rebuilt as a new lambda on every
 * recomposition. Each field pairs a fixed integer key with one ProfileAndAppSettingsScreensLambda
 * body. It exposes that body as a plain two-argument function taking the Composer and an Int of
 * change flags, ready to pass into a slot.
 */
package com.brivotor.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Being a Kotlin object, all twenty-one instances are created together the first time any field is
 * read, under JVM class initialization, and are then shared by every caller.
 */
object ProfileAndAppSettingsComposableLambdas {

    /**
     * The integer is the group key the runtime uses to identify this lambda. False requests no
     * scope tracking, since the block stays fixed for the object's lifetime. The cast exposes the
     * result as a raw Function2.
     */
    internal val lambda_1 = composableLambdaInstance(-1154360899, false, ProfileAndAppSettingsScreensLambda1) as Function2<Composer, Int, Unit>

    /**
     * Field numbers do not follow the body suffixes: lambda_2 wraps Lambda12 and lambda_10 wraps
     * Lambda2. Find a field's body by what it references, not by its index.
     */
    internal val lambda_2 = composableLambdaInstance(-1035676780, false, ProfileAndAppSettingsScreensLambda12) as Function2<Composer, Int, Unit>

    internal val lambda_3 = composableLambdaInstance(1752984853, false, ProfileAndAppSettingsScreensLambda15) as Function2<Composer, Int, Unit>

    internal val lambda_4 = composableLambdaInstance(1831381778, false, ProfileAndAppSettingsScreensLambda16) as Function2<Composer, Int, Unit>

    internal val lambda_5 = composableLambdaInstance(-868437133, false, ProfileAndAppSettingsScreensLambda17) as Function2<Composer, Int, Unit>

    internal val lambda_6 = composableLambdaInstance(-1897089475, false, ProfileAndAppSettingsScreensLambda18) as Function2<Composer, Int, Unit>

    internal val lambda_7 = composableLambdaInstance(-1090021256, false, ProfileAndAppSettingsScreensLambda19) as Function2<Composer, Int, Unit>

    internal val lambda_8 = composableLambdaInstance(290862393, false, ProfileAndAppSettingsScreensLambda20) as Function2<Composer, Int, Unit>

    internal val lambda_9 = composableLambdaInstance(538009851, false, ProfileAndAppSettingsScreensLambda21) as Function2<Composer, Int, Unit>

    internal val lambda_10 = composableLambdaInstance(-1610325199, false, ProfileAndAppSettingsScreensLambda2) as Function2<Composer, Int, Unit>

    internal val lambda_11 = composableLambdaInstance(736965888, false, ProfileAndAppSettingsScreensLambda3) as Function2<Composer, Int, Unit>

    internal val lambda_12 = composableLambdaInstance(1097355227, false, ProfileAndAppSettingsScreensLambda4) as Function2<Composer, Int, Unit>

    internal val lambda_13 = composableLambdaInstance(22811524, false, ProfileAndAppSettingsScreensLambda5) as Function2<Composer, Int, Unit>

    internal val lambda_14 = composableLambdaInstance(-1909859502, false, ProfileAndAppSettingsScreensLambda6) as Function2<Composer, Int, Unit>

    internal val lambda_15 = composableLambdaInstance(540760251, false, ProfileAndAppSettingsScreensLambda7) as Function2<Composer, Int, Unit>

    internal val lambda_16 = composableLambdaInstance(-1627602600, false, ProfileAndAppSettingsScreensLambda8) as Function2<Composer, Int, Unit>

    internal val lambda_17 = composableLambdaInstance(601084815, false, ProfileAndAppSettingsScreensLambda9) as Function2<Composer, Int, Unit>

    internal val lambda_18 = composableLambdaInstance(-633619748, false, ProfileAndAppSettingsScreensLambda10) as Function2<Composer, Int, Unit>

    internal val lambda_19 = composableLambdaInstance(-1810408765, false, ProfileAndAppSettingsScreensLambda11) as Function2<Composer, Int, Unit>

    internal val lambda_20 = composableLambdaInstance(1889537900, false, ProfileAndAppSettingsScreensLambda13) as Function2<Composer, Int, Unit>

    internal val lambda_21 = composableLambdaInstance(1184677579, false, ProfileAndAppSettingsScreensLambda14) as Function2<Composer, Int, Unit>
}
