package com.zalvoza.translator.features.vocabularybook

import com.zalvoza.translator.shared.AppToastAccessory
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastStyle

/**
 * Each outcome maps to exactly one toast. All four use the same duration value, so change them
 * together.
 */
fun VocabularyAddOutcome.toastModel(): AppToastModel =
    when (this) {
        is VocabularyAddOutcome.Added ->
            AppToastModel(
                "添加成功",
                AppToastStyle.Success,
                AppToastAccessory.None,
                1_500_000_000L,
            )

        // A duplicate is shown as Info rather than Error.
        VocabularyAddOutcome.AlreadyExists ->
            AppToastModel(
                "该单词已在生词本中",
                AppToastStyle.Info,
                AppToastAccessory.None,
                1_500_000_000L,
            )

        VocabularyAddOutcome.UnsupportedToken ->
            AppToastModel(
                "暂不支持加入该词",
                AppToastStyle.Error,
                AppToastAccessory.None,
                1_500_000_000L,
            )

        VocabularyAddOutcome.DictionaryFailed ->
            AppToastModel(
                "添加失败",
                AppToastStyle.Error,
                AppToastAccessory.None,
                1_500_000_000L,
            )
    }
