package com.zalvoza.translator.features.textbooks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppTheme

@Composable
@Preview(widthDp = 360, heightDp = 760)
private fun TextbookListPreview() {
    AppTheme {
        TextbookToolbar(
            selectedCourse = Course.Ccc,
            courses = Textbook.courseOptions,
            sortMode = TextbookSortMode.Series,
            uploadTextbookCount = 2,
            name = "",
            onNameChanged = { Unit },
            onBackClick = { Unit },
            onCourseClick = { Unit },
            onResortClick = { Unit },
            onUploadClick = { Unit },
            onDeleteClick = { Unit },
            onSettingsClick = { Unit }
        )
    }
}

@Composable
private fun TextbookGridSkeleton() {
    // One description replaces the semantics of every placeholder card, so a screen reader
    // announces loading once instead of visiting each card.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surfacePrimary)
            .clearAndSetSemantics { contentDescription = "教材加载中" }
    ) {
        // Column count follows width breakpoints: 600dp and wider gets 3, 840dp and wider 4, so a
        // 720dp window shows 3 columns and the 360dp preview width 2.
        val columns = when {
            maxWidth >= 840.dp -> 4
            maxWidth >= 600.dp -> 3
            else -> 2
        }
        // Scrolling is disabled because the grid holds only placeholders.
        LazyVerticalGrid(columns = GridCells.Fixed(columns), userScrollEnabled = false, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(36.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // Eight placeholders make 4 rows at 2 columns and 2 rows at 4 columns.
            items(8) { TextbookCardSkeleton(Modifier.fillMaxWidth()) }
        }
    }
}

// Setter for the selected-textbook state held by the list content.
private fun MutableState<Textbook?>.set(value: Textbook) { this.value = value }
