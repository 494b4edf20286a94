/*
 * The successful answer of the funds-settlement policy put: result.isSubscription is the purchase
 * rule that applies to the user (0 or 2 for a minor, who must agree first; 1 for an adult).
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

public class NXToyFundsSettlementPolicyResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public int isSubscription;
    }
}
