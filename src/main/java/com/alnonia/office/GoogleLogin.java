package com.alnonia.office;

/** The signed-in user, kept in memory from the server's sign-in answer; sign-out forgets it. */
final class GoogleLogin implements PlayCheckout.Session {
    record Profile(String email, String subject) { }

    private VpsGoogle.Identity identity;

    void keep(VpsGoogle.Identity identity) { this.identity = identity; }

    void signOut() { identity = null; }

    /** Null when signed out. */
    Profile profile() { return identity == null ? null : new Profile(identity.email(), identity.id()); }

    /** Signed in and within the time the app trusts the identity. */
    boolean fresh() { return identity != null && System.currentTimeMillis() < identity.freshUntil(); }

    @Override public String subject() { return identity == null ? null : identity.id(); }

    /** The server's bearer token. */
    @Override public String credential() { return identity == null ? null : identity.access(); }
}
