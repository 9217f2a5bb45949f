/*
 * Implements ListenContentRepository on top of the listening HTTP API. Each method builds a path
 * with a query or JSON body, fetches a JsonElement through ListeningApiClient, decodes it into
 * private DTOs with the shared Json, and maps those to domain models. A body that fails to decode
 * gives an empty list, or null for albumDetail, but playbackUrl throws
 * ListenRequestError.Malformed instead. Entries whose id is null or blank are dropped rather than
 * failing the whole response.
 */
package com.zalvoza.translator.features.listen.persistence

import com.zalvoza.translator.features.listen.ListenAlbum
import com.zalvoza.translator.features.listen.ListenContentRepository
import com.zalvoza.translator.features.listen.ListenFilterDimension
import com.zalvoza.translator.features.listen.ListenFilterSelection
import com.zalvoza.translator.features.listen.ListenFilterTag
import com.zalvoza.translator.features.listen.ListenPlaybackSource
import com.zalvoza.translator.features.listen.ListenTrack
import com.zalvoza.translator.features.listen.sortedBySortOrder

import java.time.OffsetDateTime

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * baseUrl and apiKeyPlaceholder only feed the default client, so they have no effect when a client
 * is passed in.
 */
class ListenRemoteContentRepository(
  baseUrl: String,
  apiKeyPlaceholder: String,
  private val client: ListeningApiClient = ListeningApiClient(baseUrl, apiKeyPlaceholder),
  private val json: Json = ListeningApiClient.DefaultJson,
) : ListenContentRepository {
  override suspend fun filterDimensions(): List<ListenFilterDimension> {
    // A response that cannot be decoded yields no dimensions instead of an error.
    val data = decode(
      data = client.get(FilterParamPath, emptyList()),
      serializer = FilterParamData.serializer(),
    ) ?: return emptyList()
    return data.dimensions.mapNotNull { dimension ->
      val id = dimension.dimensionBizId?.takeIf(String::isNotBlank) ?: return@mapNotNull null
      ListenFilterDimension(
        bizId = id,
        name = dimension.dimensionName.orEmpty(),
        tags = dimension.tags.mapNotNull { tag ->
          val tagId = tag.tagBizId?.takeIf(String::isNotBlank) ?: return@mapNotNull null
          ListenFilterTag(tagId, tag.tagName.orEmpty(), tag.sortOrder)
        }.sortedBySortOrder(),
      )
    }
  }

  override suspend fun queryAlbums(
    filter: ListenFilterSelection,
    cursor: String?,
    limit: Int,
  ): List<ListenAlbum> {
    val data = decode(
      data = client.get(
        path = AlbumsListPath,
        query = buildList {
          // A null or blank cursor leaves the parameter out of the query entirely.
          if (!cursor.isNullOrBlank()) add("cursor" to cursor)
          add("limit" to limit.toString())
          // Each tag filter is sent as its own repeated pair, so two selected tags produce two
          // tagFilters entries.
          filter.tagFilters().forEach { add("tagFilters" to it) }
        },
      ),
      serializer = AlbumsData.serializer(),
    ) ?: return emptyList()
    // Albums that map to null because they have no usable id are dropped.
    return data.items.mapNotNull { it.toListenAlbumOrNull() }
  }

  /**
   * Returns null both when the body cannot be decoded and when the album has no usable id.
   */
  override suspend fun albumDetail(albumId: String): ListenAlbum? {
    val data = decode(
      data = client.get(AlbumDetailPath, listOf("albumId" to albumId)),
      serializer = AlbumDto.serializer(),
    ) ?: return null
    return data.toListenAlbumOrNull()
  }

  override suspend fun albumTracks(
    albumId: String,
    cursor: String?,
    limit: Int,
  ): List<ListenTrack> {
    val data = decode(
      data = client.get(
        path = AlbumTracksPath,
        query = buildList {
          add("albumId" to albumId)
          if (!cursor.isNullOrBlank()) add("cursor" to cursor)
          add("limit" to limit.toString())
        },
      ),
      serializer = TracksData.serializer(),
    ) ?: return emptyList()
    // Tracks without a non-blank contentId are skipped, and a missing title becomes empty.
    return data.items.mapNotNull { track ->
      val id = track.contentId?.takeIf(String::isNotBlank) ?: return@mapNotNull null
      ListenTrack(id, track.title.orEmpty())
    }
  }

  override suspend fun playbackUrl(
    albumId: String,
    trackId: String,
  ): ListenPlaybackSource {
    // Only one track is requested, but the request body carries a list, hence listOf(trackId).
    val requestBody = json.encodeToString(
      PlaybackUrlRequest.serializer(),
      PlaybackUrlRequest(albumId, listOf(trackId)),
    )
    // A decode failure becomes an empty list here, which then surfaces as the empty-response
    // Malformed error below.
    val items = decode(
      data = client.postJson(
        path = PlaybackUrlsPath,
        body = requestBody,
        timeoutMillis = PlaybackUrlTimeoutMillis,
      ),
      serializer = PlaybackUrlListSerializer,
    ).orEmpty()
    // Prefer the entry for the requested track, otherwise take whatever the server returned first.
    val item = items.firstOrNull { it.trackId == trackId } ?: items.firstOrNull()
      ?: throw ListenRequestError.Malformed(IllegalStateException("empty playback url response"))
    // trackId falls back to the requested id when the server omits it. A blank playableUrl throws,
    // while a blank audioFormat or an unparseable expiry only becomes null.
    return ListenPlaybackSource(
      trackId = item.trackId ?: trackId,
      url = item.playableUrl?.takeIf(String::isNotBlank)
        ?: throw ListenRequestError.Malformed(IllegalStateException("missing playableUrl")),
      audioFormat = item.audioFormat?.takeIf(String::isNotBlank),
      expiresAtMillis = item.expiresAt?.let(::parseExpiresAtMillis),
    )
  }

  /**
   * Converts the element to a string so the configured Json decodes it, and catches any exception,
   * returning null.
   */
  private fun <T> decode(data: JsonElement, serializer: KSerializer<T>): T? =
    runCatching { json.decodeFromString(serializer, data.toString()) }.getOrNull()

  /**
   * Expects an ISO-8601 timestamp with an offset, such as one ending in Z or +02:00. Any other
   * format gives null.
   */
  private fun parseExpiresAtMillis(value: String): Long? =
    runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()

  private companion object {
    const val FilterParamPath = "/v1/listening/filters/param"
    const val AlbumsListPath = "/v1/listening/albums/list"
    const val AlbumDetailPath = "/v1/listening/albums/detail"
    const val AlbumTracksPath = "/v1/listening/albums/tracks"
    const val PlaybackUrlsPath = "/v1/listening/playback/urls/generate"
    // Only the playback URL POST passes a timeout, and the GET calls pass none.
    const val PlaybackUrlTimeoutMillis = 10_000L
  }
}

private val PlaybackUrlListSerializer = ListSerializer(PlaybackUrlDto.serializer())

private fun AlbumDto.toListenAlbumOrNull(): ListenAlbum? {
  // Uses contentId when it is non-null, otherwise albumId, and returns null if the chosen value is
  // blank. Blank optional strings are normalized to null.
  val id = (contentId ?: albumId)?.takeIf(String::isNotBlank) ?: return null
  return ListenAlbum(
    id = id,
    title = title.orEmpty(),
    description = description.orEmpty(),
    coverUrl = coverUrl?.takeIf(String::isNotBlank),
    trackCount = trackCount,
    ageTagName = ageTagName?.takeIf(String::isNotBlank),
    categoryTagName = categoryTagName?.takeIf(String::isNotBlank),
  )
}
