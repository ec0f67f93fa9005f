package com.fenbenix.core.player;

/**
 * The modes that the player supports.
 */
public enum PlayerMode {

  /**
   * FenbenixClient.pipMode selects Pip when enabled and Default otherwise.
   */
  Default,
  Pip,
}
