/*
 * Maps server responseCode tags to login error kinds, each with an English description and a
 * string resource for display.
 */
package com.cyvotor.igo.javaclient.login.api;

import com.vietmap.S2OBU.R;

import java.util.HashMap;
import java.util.Map;

public enum LoginError {
    INVALID_OTP("003", "OTP is not valid", R.string.vm_verifierNumberInvalid),
    EXPIRED_OTP("004", "OTP is expired", R.string.vm_verifierNumberExpired),
    TOO_MANY_OTP_REQUESTS("005", "You have request OTP too many times", R.string.vm_verifierPhoneNumberTooManyTimes),
    INVALID_USER("009", "User does not exist", R.string.vm_invalidUser),
    INVALID_PHONE("015", "Phone Number is not valid", R.string.vm_invalidPhoneNumber),
    TOO_MANY_WRONG_TRIES("017", "You have entered the wrong OTP too many times", R.string.vm_verifierWrongNumberTooManyTimes),
    /**
     * This tag and OTHER's are plain text rather than server codes. LoginRequest assigns
     * NO_INTERNET for any Volley error.
     */
    NO_INTERNET("No internet or 4G", "There’s no internet connection", R.string.vm_noInternet),
    NEW_IGO_VERSION_AVAILABLE("021", "Please use the latest version.", R.string.vm_newIGOVersionAvailable),
    ACCOUNTS_BLOCKED("022","Your accounts has been blocked.",R.string.vm_accountsBlocked),
    OTHER("Other error", "There’s an error", R.string.vm_otherError);

    /**
     * Filled by the static block from every constant's tag. The tags are all distinct, so each
     * constant is reachable.
     */
    private static final Map<String, LoginError> BY_TAG = new HashMap<>();

    static {
        for (LoginError e : values()) {
            BY_TAG.put(e.tag, e);
        }
    }

    public final String tag;
    public final String description;
    public final int stringRes;

    LoginError(String tag, String description, int stringRes) {
        this.tag = tag;
        this.description = description;
        this.stringRes = stringRes;
    }

    /**
     * Unknown tags fall back to OTHER: "004" gives EXPIRED_OTP, while "999" gives OTHER.
     */
    public static LoginError fromTag(String tag) {
        if (!BY_TAG.containsKey(tag)) {
            return OTHER;
        }
        return BY_TAG.get(tag);
    }
}
