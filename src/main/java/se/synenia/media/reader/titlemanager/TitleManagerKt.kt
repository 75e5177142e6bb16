/*
 * Compares a favorite transfer list's previous title ids against its current ones and finds the
 * favorites that are missing now.
 */
@file:JvmName("TitleManagerKt")

package se.synenia.media.reader.titlemanager

import se.synenia.prenly.domain.model.FavoriteTransferList

val FavoriteTransferList.newFavorites: List<Int>
    get() {
        // A set makes each lookup in the filter below constant-time.
        val currentFavoriteIds = currentTitleIds.toSet()
        return if (currentFavoriteIds.isEmpty()) {
            // No current favorites, so every previous one is new
            previousTitleIds.toList()
        } else {
            // With previous [1, 2, 3] and current [2], the result is [1, 3]; the order and any
            // duplicates from previous are kept.
            previousTitleIds.filter { !currentFavoriteIds.contains(it) }
        }
    }

/**
 * Builds the whole newFavorites list on each call.
 */
fun FavoriteTransferList.hasNewFavorites(): Boolean = newFavorites.isNotEmpty()
