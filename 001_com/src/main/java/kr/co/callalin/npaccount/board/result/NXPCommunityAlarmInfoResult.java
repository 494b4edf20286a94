package kr.co.callalin.npaccount.board.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/** The community's alarm info: its code and texts, and in result.newRecordNum the records new to the user. */
public class NXPCommunityAlarmInfoResult extends NXToyResult {
    public final ResultSet result = new ResultSet();

    public NXPCommunityAlarmInfoResult() {
    }

    public NXPCommunityAlarmInfoResult(int errorCode, String errorText, String errorDetail) {
        super(errorCode, errorText, errorDetail);
    }

    public static class ResultSet {
        public int newRecordNum;
    }

    @Override
    public String toString() {
        return super.toString() + "{newRecordNum=" + result.newRecordNum + "}";
    }
}
