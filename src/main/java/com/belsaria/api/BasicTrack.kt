package com.belsaria.api

/** A player track as reported to JS; title and language are left out when null. */
open class BasicTrack(
  val id: Int,
  val selected: Boolean,
  val title: String?,
  val language: String?
)
