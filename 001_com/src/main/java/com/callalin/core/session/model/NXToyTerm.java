/*
 * One term of service as the server lists it: its ID and title, whether it is optional (0 required,
 * 1 optional), the user's answer (isAgree: 0 none yet, 1 agreed, 2 disagreed) and its kinds (type,
 * such as "adToast" or "nightToast" for the push-notification terms).
 */
package com.callalin.core.session.model;

import java.util.List;

public final class NXToyTerm {
    public String title;
    public int termID;
    public int optional;
    public int isAgree;
    public List<String> type;
}
