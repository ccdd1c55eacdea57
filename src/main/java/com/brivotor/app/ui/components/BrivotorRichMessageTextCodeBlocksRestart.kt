/*
 * Restart lambda of BrivotorRichMessageText at its second exit (after the code blocks). It held
 * the same fields and made the same call as BrivotorRichMessageTextRestart, which it now names.
 */
package com.brivotor.app.ui.components

typealias BrivotorRichMessageTextCodeBlocksRestart = BrivotorRichMessageTextRestart
