/*
 * Sets who may control a TV; next toggles between the two values, and byName falls back to
 * EVERYONE for an unknown non-null name.
 */
package net.valreren.functionaltvs.tv;

/**
 * Who may control a TV.
 */
public enum TvAccess {
	EVERYONE,
	OWNER_ONLY;

	public TvAccess next() {
		return this == EVERYONE ? OWNER_ONLY : EVERYONE;
	}

	public static TvAccess byName(String name) {
		try {
			return TvAccess.valueOf(name);
		} catch (IllegalArgumentException e) {
			return EVERYONE;
		}
	}
}
