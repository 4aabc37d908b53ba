// Stand-in for the TCL signage SDK (com.tclsy.extmanager), which Maven does not serve.
package com.tclsy.extmanager.authority;

/**
 * Licence check of the SDK: the vendor's key server is not here, so every key is refused.
 */
public class AuthorityManager {
    private static final AuthorityManager INSTANCE = new AuthorityManager();

    public static AuthorityManager getInstance() {
        return INSTANCE;
    }

    public boolean verify(String key) {
        return false;
    }
}
