// Stand-in for Brigadier (com.mojang:brigadier is not served here): only what the mod calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The suggested words. */
public record Suggestions(List<String> list) {
}
