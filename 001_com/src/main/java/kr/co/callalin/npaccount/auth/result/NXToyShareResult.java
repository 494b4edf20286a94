package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;

/** The share dialog's result: its code and texts, and in result.shareAppNo the target's type. */
public class NXToyShareResult extends NXToyResult {
    public final ResultSet result = new ResultSet();

    public NXToyShareResult(int errorCode, String errorText, String errorDetail) {
        super(errorCode, errorText, errorDetail, NXToyRequestTag.Share.getValue());
    }

    public static class ResultSet {
        /** The NXToyShareType type of the target used. */
        public int shareAppNo;
    }

    @Override
    public String toString() {
        return super.toString() + "{shareAppNo=" + result.shareAppNo + "}";
    }
}
