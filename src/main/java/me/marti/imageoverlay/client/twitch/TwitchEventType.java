/*
 * Kinds of Twitch alert: a follow, three subscription tiers, and Prime.
 */
package me.marti.imageoverlay.client.twitch;

public enum TwitchEventType {
    FOLLOW,
    TIER1,
    TIER2,
    TIER3,
    PRIME
}
