// Stand-in for the LINE SDK (a sign-in service): not the real library. No LINE account is reachable here, so every login ends cancelled.
package com.linecorp.linesdk;

public final class Scope {
    public static final Scope PROFILE = new Scope("profile");

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
