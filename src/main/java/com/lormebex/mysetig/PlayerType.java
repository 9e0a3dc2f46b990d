/*
 * A single constant, so the PLAYER_TYPE extra taken from its ordinal is always 0.
 */
package com.lormebex.mysetig;

/**
 * Kind of player the audio service runs; its ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType
{
	STREAM
}
