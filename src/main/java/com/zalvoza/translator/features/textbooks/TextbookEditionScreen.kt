/*
 * Shows a textbook picker: a search pill at the top and, below it, either a spinner or a sectioned
 * list of options. The screen owns a TextbookEditionState built from the service. It reads that
 * state's query, loading flag, sections and two revision counters, and hands typing and search
 * requests back to it. Searches run in an effect keyed on the search-request revision, and list
 * changes scroll back to the top. A chosen row is passed to onSelect, and back presses go to
 * onBack; the screen does not navigate by itself.
 */
package com.zalvoza.translator.features.textbooks

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvoza.translator.R
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.appPlainClickable

/**
 * edition is only compared with each option's id to highlight the current choice. onSelect and
 * onBack are the caller's hooks for leaving the screen.
 */
@Composable
internal fun TextbookEditionScreen(
    service: TextbookEditionService,
    edition: String,
    onBack: () -> Unit,
    onSelect: (TextbookOption) -> Unit
) {
    // Keyed on service, so a new state, with an empty query and no results, is built only when a
    // different service instance is passed; otherwise the state survives recomposition.
    val state = remember(service) { TextbookEditionState(service) }
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    // Used by both the search icon and the keyboard's Search action. Focus is cleared first so the
    // keyboard hides before the request is recorded.
    val searchNow = {
        focusManager.clearFocus()
        state.requestSearch()
    }

    BackHandler(onBack = onBack)

    // Restarts whenever searchRequestRevision changes, which cancels a search still running in the
    // previous effect. The debounce flag is read at the moment the effect starts.
    LaunchedEffect(state, state.searchRequestRevision) {
        state.search(state.shouldDebounce)
    }

    // Runs on first composition and again whenever revision changes, so a new result list never
    // opens at the previous scroll offset.
    LaunchedEffect(state.revision) {
        listState.scrollToItem(0)
    }

    // The background comes before the inset paddings, so the surface colour fills behind the
    // system bars. imePadding then shrinks the content when the keyboard opens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surfacePrimary)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppPageHeader(
            title = "教材筛选",
            onBack = onBack,
            iconResId = R.drawable.textbook_picker_back
        )

        // The end inset is applied inside the clipped pill. The start inset sits on the icon box,
        // so the field and the clear button line up against a 14dp margin.
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp)
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(50))
                .background(Color(0xFFFAFAFA))
                .padding(end = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The Image has no description, so this box carries the label and Button role for
            // accessibility.
            Box(
                modifier = Modifier
                    .padding(start = 14.dp)
                    .height(44.dp)
                    .appPlainClickable { searchNow() }
                    .semantics {
                        contentDescription = "搜索"
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.textbook_search),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
            }
            // Every keystroke goes to updateQuery; whether typing alone starts a search is decided
            // by the state, not here.
            BasicTextField(
                value = state.query,
                onValueChange = { state.updateQuery(it) },
                modifier = Modifier
                    .weight(1f)
                    .semantics {
                        contentDescription = "搜索教材名称"
                    },
                textStyle = TextStyle(
                    color = AppColors.textPrimary,
                    fontSize = 14.sp,
                    lineHeight = 21.sp
                ),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Search
                ),
                keyboardActions = KeyboardActions(
                    onSearch = { searchNow() }
                ),
                singleLine = true,
                decorationBox = { innerTextField ->
                    Box {
                        // The hint is drawn in the same box as the text field, so it sits under
                        // the caret and disappears as soon as a character is typed.
                        if (state.query.isEmpty()) {
                            Text(
                                text = "搜索教材名称",
                                color = AppColors.textPrimary.copy(alpha = 0.45f),
                                fontSize = 14.sp,
                                lineHeight = 21.sp
                            )
                        }
                        innerTextField()
                    }
                }
            )
            // The clear button exists only while there is text to clear.
            if (state.query.isNotEmpty()) {
                Box(
                    modifier = Modifier
                        .sizeIn(minWidth = 44.dp)
                        .fillMaxHeight()
                        .appPlainClickable {
                            // force = true drops focus even if the focused field would otherwise
                            // keep it. The query is then reset to an empty string.
                            focusManager.clearFocus(force = true)
                            state.updateQuery("")
                        }
                        .semantics {
                            role = Role.Button
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "清除",
                        color = AppColors.textSecondary,
                        fontSize = 12.sp
                    )
                }
            }
        }

        when {
            // While loading, the whole area below the search pill is replaced by the spinner.
            // listState is still remembered, so it is not lost.
            state.isLoading -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState
                ) {
                    // Each section emits a header, its rows and a spacer. Rows are keyed as
                    // section id, colon, item id, so section "a" with item "1" gives "a:1".
                    // Compose rejects duplicate keys, so item ids must be unique within a section
                    // and section ids unique overall.
                    state.sections.forEach { section ->
                        item(key = "header:${section.id}") {
                            TextbookEditionSectionHeader(section)
                        }
                        items(
                            items = section.items,
                            key = { "${section.id}:${it.id}" }
                        ) { item ->
                            TextbookEditionItem(item, focusManager, onSelect, edition)
                        }
                        item(key = "space:${section.id}") {
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TextbookEditionSectionHeader(section: TextbookEditionSection) {
    // Section titles use the secondary colour and smaller text, which sets them apart from the
    // selectable rows.
    Text(
        text = section.title,
        color = AppColors.textSecondary,
        fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

// The row whose id equals the current edition is marked; choosing any row hides the keyboard
// before the choice is handed on.
@Composable
private fun TextbookEditionItem(
    item: TextbookOption,
    focusManager: FocusManager,
    onSelect: (TextbookOption) -> Unit,
    edition: String
) {
    // If no option's id equals edition, no row is highlighted. The same id in two sections
    // highlights both rows.
    val selected = item.id == edition
    // The background and click modifiers come before the padding, so the highlight and the tap
    // area both cover the full padded row.
    Text(
        text = item.name,
        color = AppColors.textPrimary,
        fontSize = 14.sp,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) AppColors.selectionBackground else Color.Transparent)
            .appPlainClickable {
                focusManager.clearFocus()
                onSelect(item)
            }
            .padding(horizontal = 16.dp, vertical = 12.dp)
    )
}
