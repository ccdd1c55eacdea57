/*
 * Searches several direct-message conversations in parallel for one query and replaces the view
 * model's search results with the merged hits. Each hit is tagged with the title of the
 * conversation it came from, then duplicates are removed and the rest are sorted before a single
 * state update.
 */
package com.brivotor.app.viewmodel

import android.net.Uri
import com.brivotor.app.model.ChatMessage
import com.brivotor.app.model.DmConversation
import com.brivotor.app.model.JsonParsers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

internal class DmUniversalSearchRun(
    private val cleanQ: String,
    private val model: AppViewModel,
    private val targetConvos: List<DmConversation>,
) {
    suspend operator fun invoke() {
            // Encoded once and shared by every request URL.
            val encodedQ = Uri.encode(cleanQ)
            // coroutineScope waits for all requests; if any one throws, the search aborts and
            // searchResults is left unchanged.
            val bulkResults = coroutineScope {
                targetConvos.map { c ->
                    async {
                        val url = "dm/search.php?conversation_id=${c.conversationId}&q=$encodedQ&limit=35"
                        val res = model.api.get(url)
                        // A missing data object or messages array means no hits for that
                        // conversation, not an error.
                        val data = res.data ?: return@async emptyList<ChatMessage>()
                        val arr = data.optJSONArray("messages") ?: return@async emptyList<ChatMessage>()
                        val list = mutableListOf<ChatMessage>()
                        for (i in 0 until arr.length()) {
                            val msgObj = arr.optJSONObject(i) ?: continue
                            val parsedMsg = JsonParsers.parseMessage(msgObj)
                            list.add(
                                parsedMsg.copy(
                                    channelName = c.title,
                                    conversationId = if (parsedMsg.conversationId > 0) parsedMsg.conversationId else c.conversationId,
                                ),
                            )
                        }
                        list
                    }
                }.awaitAll().flatten()
            }
            
            // Keep the first message per conversation/message id pair, newest first.
            val uniqueCombined = bulkResults.groupBy { "${it.conversationId}_${it.id}" }.map { it.value.first() }
            // Sorting by descending id puts id 120 above id 45, whichever conversation each came
            // from.
            val sortedResults = uniqueCombined.sortedByDescending { it.id }
            // An empty conversation list still clears the results to an empty list.
            model._state.update { it.copy(searchResults = sortedResults) }
    }
}
