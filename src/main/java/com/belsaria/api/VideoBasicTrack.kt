package com.belsaria.api

/** A video track: a [BasicTrack] with its frame size. */
class VideoBasicTrack(
  id: Int,
  selected: Boolean,
  title: String?,
  language: String?,
  val width: Int,
  val height: Int
) : BasicTrack(id, selected, title, language)
