package com.belsaria;

public final class R {
  private R() {}
}
