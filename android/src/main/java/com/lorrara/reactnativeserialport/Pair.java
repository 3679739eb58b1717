package com.lorrara.reactnativeserialport;

/**
 * Two values held together, as the module keeps an open port with its I/O manager.
 */
class Pair<F, S> {
  /**
   * Both fields are final, so a Pair never changes after it is built.
   */
  private final F first;
  private final S second;

  Pair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  F getFirst() {
    return first;
  }

  S getSecond() {
    return second;
  }
}
