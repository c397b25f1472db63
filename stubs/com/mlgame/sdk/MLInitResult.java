package com.mlgame.sdk;

/** Stand-in for the game SDK, which no registry serves: an empty type. */
public class MLInitResult {
}
