package com.zalvoza.translator.services.asr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 서버에서 최종 ASR 트랜스크립트가 완료되었음을 알리는 이벤트의 페이로드 스키마이다.
 * item_id, language, emotion 은 누락될 수 있으므로 선택 필드로 둔다.
 */
@Serializable
private data class TranscriptCompletedPayload(
	@SerialName("event_id")
	val eventID: String,
	@SerialName("item_id")
	val itemID: String? = null,
	@SerialName("content_index")
	val contentIndex: Int,
	val language: String? = null,
	val emotion: String? = null,
	val transcript: String
) {
	/**
	 * 페이로드를 최종 ASR 트랜스크립트로 변환한다.
	 * - 언어는 페이로드의 것을 우선 사용하고, 없으면 defaultLanguage, 그것도 없으면 "und" 를 사용한다.
	 * - 아이템 ID 는 인자로 받은 값을 사용한다.
	 */
	fun makeFinalTranscript(itemID: String, defaultLanguage: ISO639x1LanguageString?): ASRTranscriptFinal {
		// The payload's nullable itemID is never read, so the final transcript always gets the
		// caller's non-null ID, even when the event had no item_id. "und" means undetermined
		// language.
		val asrtf = ASRTranscriptFinal(
			transcript = this.transcript,
			language = this.language ?: defaultLanguage ?: "und",
			eventID = this.eventID,
			itemID = itemID,
			contentIndex = this.contentIndex,
			emotion = this.emotion
		)
		return asrtf
	}
}
