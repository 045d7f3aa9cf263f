/*
 * Builds the recommendation section of the search list as one lazy-list item: a header, then up to
 * 16 word chips in a wrapping row spaced 8 dp apart. The words come from the first non-empty of
 * three lists. Each chip gets a click object built from its word, the search callback and the
 * shared input and keyword states.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.ui.SectionHeader
import com.norsaro.app.ui.VSpacer

internal class TvSearchHotWordsItem(
    private val autoWords: MutableState<List<String>>,
    private val onSearch: (String) -> Unit,
    private val input: MutableState<String>,
    private val keyword: MutableState<String>
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionHeader("为你推荐")
        VSpacer(12)
        // Source hot words first, then auto-complete words, then the built-in list
        val words = SourceManager.hotWords.ifEmpty { autoWords.value.ifEmpty { hotWords } }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Only the first 16 words become chips. A shorter list shows every word, and an empty
            // one shows no chips under the header.
            words.take(16).forEach { word ->
                val onClick = remember(word, onSearch) {
                    TvSearchKeywordClick(word, onSearch, input, keyword)
                }
                HotWordChip(word, onClick)
            }
        }
    }
}
