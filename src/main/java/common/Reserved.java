package common;

/**
 * Element type of the custom font glyph tables.
 */
public final class Reserved {
}
