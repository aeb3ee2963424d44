// Stand-in for the LinkedIn SDK's Scope: a set of permission names.
package com.linkedin.platform.utils;

public class Scope {
    public static final Scope R_BASICPROFILE = new Scope("r_basicprofile");
    public static final Scope W_SHARE = new Scope("w_share");
    public static final Scope R_EMAILADDRESS = new Scope("r_emailaddress");

    private final String names;

    private Scope(String names) {
        this.names = names;
    }

    public static Scope build(Scope... scopes) {
        StringBuilder sb = new StringBuilder();
        for (Scope scope : scopes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(scope.names);
        }
        return new Scope(sb.toString());
    }
}
